/*
 * Runs phone-number cleaning for one task and shows the result. getData requests the cleaning
 * balance (message 178). On success the handler stores it in remain and requests the task's
 * unwashed total (176), and Save is enabled only when that total fits the balance. Save opens a
 * loading dialog and starts the job (175), whose returned cloud task id drives a one-second Timer
 * poll (177) until status 2 or 3 stops it. All results come back as Messages to the single
 * handler, which also handles 999 and 998 as connection failure and timeout, and 997 as a forced
 * return to the login screen.
 */
package com.jalnevio.mvc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DataCleanActivity extends AppCompatActivity {
    private static final String TAG = "DataCleanActivity";

    public static final String TITLE = "Title";
    public static final String TASK_ID = "TaskId";

    private String title;
    private int taskId;
    /**
     * Cleaning balance from the 178 response; the 176 branch compares the task's unwashed total
     * against it.
     */
    private int remain = 0;

    private View layResult;
    private View layMain;
    private TextView tvResult;
    private TextView tvDataCleanRemain;
    private TextView btnDataCleanPay;
    private TextView tvDataCleanNotEnough;
    private TextView tvChoseTotal;
    private TextView btnSave;
    private TextView tvTooLittle;

    /**
     * Cloud task id from a successful 175 response, read by each poll of the timer task.
     */
    private int cloutTaskUid;

    /**
     * timerUpload and timerUploadTask are created together in initUploadTimer and cleared together
     * in destroyUploadTimer.
     */
    private Timer timerUpload;
    private TimerTask timerUploadTask;

    /**
     * Created on each Save press; dismissed when starting fails or the poll reaches a final
     * status.
     */
    private LoadingDialog progressDialog;

    private View layRight;
    private ImageView ivRight;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            if(msg.what == 175) {
                ResultBean rb = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if(rb.getCode() == 10000) {
                    cloutTaskUid = (int) rb.getResult().get("cloudTaskId");

                    Common.setDataChangedFlag(DataCleanActivity.this);
                    // On success the loading dialog stays up; the poll dismisses it once a final
                    // status arrives.
                    startUploadTimer();
                } else {
                    progressDialog.dismiss();
                    Toasty.error(DataCleanActivity.this, rb.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if(msg.what == 177) {
                ResultBean rb = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);

                // Every poll response switches to the result layout and shows the server message,
                // even while the job is still running.
                layMain.setVisibility(View.GONE);
                layResult.setVisibility(View.VISIBLE);
                tvResult.setText(rb.getMessage());

                // Status 2 ends polling with the success marker and 3 with the error marker; any
                // other status leaves the timer running.
                if((int) rb.getResult().get("cloudTaskStatus") == 2) {
                    destroyUploadTimer();
                    progressDialog.dismiss();

                    findViewById(R.id.tvSuccess).setVisibility(View.VISIBLE);
                } else if((int) rb.getResult().get("cloudTaskStatus") == 3) {
                    destroyUploadTimer();
                    progressDialog.dismiss();

                    findViewById(R.id.tvError).setVisibility(View.VISIBLE);
                }
            } else if(msg.what == 178) {
                ResultBean rb = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if(rb.getCode() == 10000) {
                    Map<String, Object> para = new HashMap<>();
                    para.put("taskId", taskId);

                    // A successful balance response triggers the unwashed-total request for the
                    // same taskId, so the 176 check follows each balance refresh.
                    Api.getInstance().handleTaskUnwashedCount(para, handler, DataCleanActivity.this);

                    remain = (int) rb.getResult().get("cleanBalance");
                    tvDataCleanRemain.setText(Common.covertToCash(remain));
                } else {
                    Toasty.error(DataCleanActivity.this, rb.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            } else if(msg.what == 176) {
                ResultBean rb = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if(rb.getCode() == 10000) {
                    int total = (int) rb.getResult().get("taskUnwashedTotal");
                    tvChoseTotal.setText(Common.covertToCash(total));

                    // With a total of 500 and a balance of 300, Save is disabled and the
                    // not-enough notice shows; a total equal to the balance enables Save.
                    if(total > remain){
                        btnSave.setEnabled(false);
                        tvDataCleanNotEnough.setVisibility(View.VISIBLE);
                    } else {
                        btnSave.setEnabled(true);
                        tvDataCleanNotEnough.setVisibility(View.GONE);
                    }
                } else {
                    Toasty.error(DataCleanActivity.this, rb.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            } else if(msg.what == 999) {
                Toasty.error(DataCleanActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if(msg.what == 998) {
                Toasty.error(DataCleanActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if(msg.what == 997) {
                Toasty.error(DataCleanActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();

                finish();

                // FLAG_ACTIVITY_NEW_TASK together with CLEAR_TASK starts login in a fresh task and
                // removes the existing activities from it.
                Intent intent1 = new Intent();
                intent1.setClass(getApplicationContext(), LoginActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_clean);

        Intent myIntent = getIntent();
        title = myIntent.getStringExtra(TITLE);
        taskId = myIntent.getIntExtra(TASK_ID, 0);

        initView();
        initEvent();
        getData();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        tvDataCleanRemain = findViewById(R.id.tvDataCleanRemain);
        btnDataCleanPay = findViewById(R.id.btnDataCleanPay);
        tvDataCleanNotEnough = findViewById(R.id.tvDataCleanNotEnough);
        tvChoseTotal = findViewById(R.id.tvChoseTotal);
        btnSave = findViewById(R.id.btnSave);
        tvTooLittle = findViewById(R.id.tvTooLittle);

        layMain = findViewById(R.id.layMain);
        layResult = findViewById(R.id.layResult);

        tvResult = findViewById(R.id.tvResult);

        layRight = findViewById(R.id.layRight);
        // The right header button shows a rotating tip icon and opens ShowTipActivity with the
        // cleaning-result image.
        layRight.setVisibility(View.VISIBLE);

        ivRight = findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);

        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(hyperspaceJumpAnimation);

        findViewById(R.id.tvOther).setVisibility(View.VISIBLE);
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    finish();
                }
            }
        });

        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DataCleanActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId", R.mipmap.tip_data_clean_result);
                startActivity(intent);
            }
        });

        btnDataCleanPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Agent users only get a dialog telling them to contact their account manager;
                    // all others open DataCleanPayActivity with request code 209.
                    if (UserData.getForAgent(DataCleanActivity.this)) {
                        MessageDialog.Builder builder = new MessageDialog.Builder(DataCleanActivity.this);
                        builder.setMessage("购买数据清洗流量，请联系您的客户经理！");
                        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else {
                        Intent intent = new Intent(DataCleanActivity.this, DataCleanPayActivity.class);
                        startActivityForResult(intent, 209);
                    }
                }
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    LoadingDialog.Builder builder = new LoadingDialog.Builder(DataCleanActivity.this);
                    // The dialog ignores back and outside taps but has a close button; closing it
                    // does not stop the poll, which is independent of the dialog.
                    builder.setShowClose(true);
                    builder.setTitle("正在清洗号码数据，请稍候几秒...\n您可以关闭当前弹窗，或等待清洗结果");

                    progressDialog = builder.create();
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // Starting the job is a network call, so it runs on a worker thread with the
                    // taskId sent as a JSON string.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            JSONObject req = new JSONObject();
                            req.put("taskId", taskId);
                            Api.getInstance().handleTaskPhoneClean(req.toString(), handler, DataCleanActivity.this);
                        }
                    };
                    thread.start();
                }
            }
        });
    }

    private void startUploadTimer() {
        // Both timer fields are null after destroyUploadTimer, so a later start builds a fresh
        // Timer and task pair.
        if(timerUpload == null) {
            initUploadTimer();
        }

        // A delay of 0 and a period of 1000 ms give one poll right away and then one each second.
        timerUpload.schedule(timerUploadTask, 0, 1000);
    }

    public void initUploadTimer() {
        timerUploadTask = new TimerTask() {
            // Runs on the Timer's own thread; each poll result is delivered back through handler
            // to the main thread.
            public void run() {
                Map<String, Object> param = new HashMap<>();
                param.put("cloudTaskId", cloutTaskUid);
                Api.getInstance().handleTaskPhoneCleanResult(param, handler, DataCleanActivity.this);
            }
        };

        timerUpload  = new Timer();
    }

    @Override
    protected void onDestroy() {
        // Stops polling here as well, in case the screen is destroyed without a finishing pause.
        destroyUploadTimer();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Here polling stops only when the screen is finishing. A plain pause keeps polling.
        if(isFinishing()) {
            destroyUploadTimer();
        }
        super.onPause();
    }

    private void destroyUploadTimer() {
        if(timerUpload != null) {
            // Cancelling the Timer stops its future runs; nulling both fields lets
            // startUploadTimer build a new pair.
            timerUpload.cancel();
            timerUpload = null;
        }
        if(timerUploadTask != null) {
            timerUploadTask.cancel();
            timerUploadTask = null;
        }
    }

    /**
     * Used at start and after a payment screen reports a change; the reply begins the 178 then 176
     * chain.
     */
    private void getData() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Api.getInstance().handleCleanBalance(handler, DataCleanActivity.this);
            }
        };
        thread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; the balance is refetched only when request 209 returns
        // DataChanged equal to "Y".
        Bundle bundle = Common.getIntentExtras(data);
        if (requestCode == 209) {
            if(bundle != null && bundle.getString("DataChanged").equals("Y")) {
                getData();
            }
        }
    }
}
