/*
 * Shows one task in two swipeable tabs: a detail fragment and a record fragment, both created from
 * the task id and user name passed in the launching Intent. onCreate reads those extras before
 * calling initView, initData and initEvent. initData needs both the values and the ViewPager and
 * TabLayout found by initView. switchToPage lets fragments or other callers move between the two
 * tabs. When the activity is finishing, onPause removes the two extras from its Intent.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalnevio.mvc.adapter.BaseFragmentAdapter;
import com.jalnevio.mvc.ui.task.TaskManageDetailFragment;
import com.jalnevio.mvc.ui.task.TaskManageRecordFragment;
import com.jalnevio.mvc.util.UserData;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class TaskDetailActivity extends AppCompatActivity {
    private static final String TAG = "TaskDetailActivity";
    /**
     * Intent extra keys that callers use to pass the task id and the user name into this screen.
     */
    public static final String TASK_ID = "TaskId";
    public static final String UNAME = "UName";

    private View layRight;
    private ImageView ivRight;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;//定义ViewPager对象--》实现滑动功能，必须给每个标签加上Fragment页面
    private List<Fragment> mFragments;//创建Fragment集合
    private BaseFragmentAdapter mAdapter;

    private int taskId;
    private String uname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);

        Intent intent = getIntent();
        // The task id falls back to 0 if the extra is missing, while uname stays null in that
        // case.
        taskId = intent.getIntExtra(TASK_ID, 0);
        uname = intent.getStringExtra(UNAME);

        initView();
        initData();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The extras are stripped only when the activity is actually finishing, not on an ordinary
        // pause, so the Intent still holds them while the screen is alive.
        if(isFinishing()){
            Intent intent = getIntent();
            intent.removeExtra(TASK_ID);
            intent.removeExtra(UNAME);
        }
        super.onPause();
    }

    private void initView() {
        // The help button is looked up and wired only when help is enabled. When it is not,
        // layRight and ivRight remain null.
        if (UserData.getShowHelp(this)) {
            layRight = findViewById(R.id.layRight);
            layRight.setVisibility(View.VISIBLE);
            ivRight = findViewById(R.id.ivRight);
            ivRight.setImageResource(R.mipmap.ic_tip);
            Animation ra = AnimationUtils.loadAnimation(this, R.anim.rotate);
            ivRight.startAnimation(ra);
            findViewById(R.id.tvOther).setVisibility(View.VISIBLE);

            layRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TaskDetailActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://m.app.example/h-nd-66.html");
                    intent.putExtra("Title", "关于任务管理模块");
                    startActivityForResult(intent, 103);
                }
            });
        }

        mTabLayout = (TabLayout) findViewById(R.id.tlTabs);
        mViewPager = (ViewPager) findViewById(R.id.vpTabs);
        // These two tabs are placeholders. setupWithViewPager in initData rebuilds the tab list
        // from the adapter.
        mTabLayout.addTab(mTabLayout.newTab().setText("任务详情"));
        mTabLayout.addTab(mTabLayout.newTab().setText("任务清单"));
    }

    private void initData() {
        mFragments = new ArrayList<>();
        mFragments.add(TaskManageDetailFragment.newInstance(taskId, uname));
        mFragments.add(TaskManageRecordFragment.newInstance(taskId, uname));


        //给ViewPager添加适配器
        mAdapter = new BaseFragmentAdapter(getSupportFragmentManager(),
                1, mFragments);
        // Setting the offscreen page limit to the fragment count keeps both pages alive, so
        // switching tabs does not recreate either fragment.
        mViewPager.setAdapter(mAdapter);
        //最多有几个Fragment界面
        mViewPager.setOffscreenPageLimit(mFragments.size());
        // Linking the tabs to the pager replaces the tabs added in initView, which is why both
        // titles are set again by index. Index 1 exists only because exactly two fragments were
        // added.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.getTabAt(0).setText("任务详情");
        mTabLayout.getTabAt(1).setText("任务清单");
    }

    /**
     * Expects 0 for the detail tab or 1 for the record tab, and scrolls there with animation.
     */
    public void switchToPage(int page) {
        mViewPager.setCurrentItem(page, true);
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
