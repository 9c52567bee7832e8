/*
 * Shows a full-screen notice image from a URL and tracks in SharedPreferences whether the notice
 * has been shown today. setTodayShow records today's date with a count of 1, and getTodayShow
 * returns that count only while the stored date is still today.
 */
package com.jalnevio.mvc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalnevio.mvc.util.Common;

/**
 * 显示通知的界面
 */
public class ShowNoticeActivity extends AppCompatActivity {
    public final static String CONFIG = "ShowNotice";
    public final static String DATE = "Date";
    public final static String SHOW_COUNT = "ShowCount";
    public final static String IMAGE_URL = "ImageUrl";
    private ImageView ivContent;

    public static void setTodayShow(Context context) {
        //设置今天显示了
        try {
            // Any exception while opening or editing the prefs is ignored, and nothing is applied
            // in that case.
            SharedPreferences sharedPreferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String lastDate = sharedPreferences.getString(DATE, "");
            if (lastDate.isEmpty() || !lastDate.equals(Common.getToday())) {
                //日期不一样，更新日期
                editor.putString(DATE, Common.getToday());
            }
            // The count is set to 1 rather than incremented, so it records only whether the notice
            // was shown today.
            editor.putInt(SHOW_COUNT, 1); //保存信息
            editor.apply();
        }catch (Exception e){
            //保存失败时忽略
        }
    }

    public static int getTodayShow(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // An empty or older date means nothing was recorded today; a date stored yesterday returns
        // 0 even though its count is 1.
        String lastDate = sharedPreferences.getString(DATE, "");
        //读出上次显示的日期
        if(!lastDate.isEmpty()&&lastDate.equals(Common.getToday()))
            //如果不为空，且今天显示过，则返回保存的值
            return sharedPreferences.getInt(SHOW_COUNT, 0);//返回今天的显示次数
        else{
            return 0;//返回0，表示新的一天，肯定没显示过
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_notice);
        Intent intent = getIntent();
        String imageUrl = intent.getStringExtra(IMAGE_URL);

        ivContent = findViewById(R.id.ivContent);
        // A null or empty URL leaves the image view blank.
        if (imageUrl != null && imageUrl.length() > 0) {
            // Memory and disk caches are both skipped so a new image published under the same URL
            // is fetched instead of a cached copy.
            Glide.with(this).load(imageUrl)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)//不使用磁盘缓存，否则没有修改将不会改变
                    .into(ivContent);
        }
        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
