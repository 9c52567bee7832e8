/*
 * Configures the repeat-dial warning: a time window in minutes and a call count, kept as
 * "CallRepeatTimes" and "CallRepeatNumber" in the "CallConfig" preferences. initView loads both
 * (30 and 3 when unset) into the inputs and into an explanatory sentence; submit validates them
 * and saves both together before closing, while Cancel closes without saving.
 */
package com.jalnevio.mvc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;

import java.text.MessageFormat;

/**
 * 拨号重复提示
 */
public class CallRepeatActivity extends AppCompatActivity {
    private static final String TAG = "CallRepeatActivity";

    private View tvOk, tvCancel;
    private TextView tvMark;
    private EditText etRepeatTimes, etRepeatNumber;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_repeat);
        initView();
        initEvent();
    }

    private void initView() {
        etRepeatTimes = findViewById(R.id.etRepeatTimes);
        etRepeatNumber = findViewById(R.id.etRepeatNumber);
        tvOk = findViewById(R.id.tvOk);
        tvCancel = findViewById(R.id.tvCancel);
        tvMark = findViewById(R.id.tvMark);

        SharedPreferences sp = getSharedPreferences("CallConfig", MODE_PRIVATE);
        int callRepeatTimes = sp.getInt("CallRepeatTimes", 30);
        int callRepeatNumber = sp.getInt("CallRepeatNumber", 3);

        etRepeatTimes.setText(String.valueOf(callRepeatTimes));
        etRepeatNumber.setText(String.valueOf(callRepeatNumber));
        String format = "在拨打电话前，监测在近 {0} 分钟内，拨打超过 {1} 次时，提示预警。避免因为某种误操作，导致重复拨打，从而引发客户投诉。";
        // MessageFormat formats the ints in the default locale's number style, so a window of 1000
        // shows as "1,000" in an English locale; the text reflects the saved values and is not
        // refreshed while the user edits.
        String s = MessageFormat.format(format, callRepeatTimes, callRepeatNumber);
        tvMark.setText(s);
    }

    private void initEvent() {
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    submit();
                }
            }
        });
    }

    /**
     * Checks run in order: empty window, empty count, then non-positive window and count after
     * parsing; the first failure shows a warning and leaves the screen open with nothing saved.
     * For example, window "0" with count "" stops at the empty-count warning.
     */
    private void submit() {
        String strCallRepeatTimes = etRepeatTimes.getText().toString().trim();
        String strCallRepeatNumber = etRepeatNumber.getText().toString().trim();
        if (strCallRepeatTimes.isEmpty()) {
            Toasty.warning(this, "请输入监测时间区间！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (strCallRepeatNumber.isEmpty()) {
            Toasty.warning(this, "请输入预警拨打次数！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        int callRepeatTimes = Common.parseInt(strCallRepeatTimes);
        int callRepeatNumber = Common.parseInt(strCallRepeatNumber);

        if (callRepeatTimes <= 0) {
            Toasty.warning(this, "请输入正确的监测时间区间！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (callRepeatNumber <= 0) {
            Toasty.warning(this, "请输入正确的预警拨打次数！", Toast.LENGTH_SHORT, true).show();
            return;
        }


        SharedPreferences sp = getSharedPreferences("CallConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Both keys go through one editor, so a valid pair is written together.
        editor.putInt("CallRepeatTimes", callRepeatTimes);
        editor.putInt("CallRepeatNumber", callRepeatNumber);
        editor.apply();
        finish();

    }


}
