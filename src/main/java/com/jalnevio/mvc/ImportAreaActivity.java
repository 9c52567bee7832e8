/*
 * Lets the user pick a city and a count of 500, 1000, 1500 or 2000 numbers, then asks the server
 * through Api to generate phone numbers for that area, either for a task or as a track import.
 * Saving shows a loading dialog and sends the request on a background thread. The handler parses
 * each reply; on success it stores cloudTaskId and starts a Timer that polls for the result every
 * second, and it stops the timer and dismisses the dialog when the job completes or fails.
 * Dismissing the dialog finishes the activity, so every branch that dismisses it also closes this
 * screen.
 */
package com.jalnevio.mvc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.citypicker.CityInfo;
import com.jalnevio.mvc.dialog.citypicker.CityPickerHelper;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ImportAreaActivity extends AppCompatActivity {
    private static final String TAG = "ImportAreaActivity";
    public static final String TYPE = "Type";
    public static final String TYPE_TASK = "TypeTask";
    public static final String TYPE_TRACK = "TypeTrack";
    public static final String TASK_ID = "TaskId";
    /**
     * Read from the TYPE extra. TYPE_TASK sends taskId with the request, and any other non-null
     * value is sent as taskClass 3.
     */
    private String type;
    /**
     * Defaults to 0 when the TASK_ID extra is absent, and is only sent for TYPE_TASK.
     */
    private int taskId;


    private TextView tvLoaction;
    private TextView tvCity;
    private RadioGroup rgType;
    /**
     * Stays null until a city is loaded from UserData or picked, and doImportData refuses to run
     * while it is null.
     */
    private String city;
    /**
     * Requested count of numbers, set to 500 in onCreate and changed by the radio group.
     */
    private int numbers;
    private TextView btnSave;

    //上传状态定时器
    private Timer timerUpload;
    private TimerTask timerUploadTask;
    private LoadingDialog progressDialog;
    /**
     * Job id from the generate reply, read by each polling tick on the timer thread.
     */
    private int cloudTaskId;

    /**
     * Created with the activity on the main thread, so its branches can touch views. It dispatches
     * on msg.what, and for 628 and 629 it parses the bundle's "result" string into a ResultBean.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // 628 handles the generate reply. Code 10000 starts polling; anything else shows the
            // message and dismisses the dialog.
            if (msg.what == 628) {
                ResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    //打开定时器
                    cloudTaskId = (Integer) resultBean.getResult().get("cloudTaskId");
                    startUploadTimer();
                } else {
                    Toasty.error(ImportAreaActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    progressDialog.dismiss();
                }
            } else if (msg.what == 629) {
                ResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    // Status 2 stops polling and opens ShowTipActivity, and status 3 reports the
                    // message and stops. Any other status leaves the timer running, so the next
                    // tick asks again.
                    if ((Integer) resultBean.getResult().get("cloudTaskStatus") == 2) {
                        //已完成，关闭定时器，关闭等待框，结束当前页面
                        destroyUploadTimer();
                        progressDialog.dismiss();
                        finish();
                        // The tip screen is started after finish, so backing out of it does not
                        // return here.
                        Intent intent = new Intent();
                        intent.setClass(ImportAreaActivity.this, ShowTipActivity.class);
                        intent.putExtra("ImageSrcId", R.mipmap.tip_data_clean);
                        startActivity(intent);
                    } else if ((Integer) resultBean.getResult().get("cloudTaskStatus") == 3) {
                        //任务失败，提示失败原因，关闭定时器，关闭等待框
                        Toasty.error(ImportAreaActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                        destroyUploadTimer();
                        progressDialog.dismiss();
                    }
                } else {
                    //任务失败，提示失败原因，关闭定时器，关闭等待框
                    Toasty.error(ImportAreaActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                    destroyUploadTimer();
                    progressDialog.dismiss();
                }
            } else if (msg.what == 999) {
                // Both connection errors stop polling and dismiss the dialog, which through its
                // dismiss listener also finishes the activity.
                Toasty.error(ImportAreaActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
                destroyUploadTimer();
                progressDialog.dismiss();
            } else if (msg.what == 998) {
                Toasty.error(ImportAreaActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
                destroyUploadTimer();
                progressDialog.dismiss();
            } else if (msg.what == 997) {
                // 997 leaves the timer to onPause, which stops it once finish is underway.
                Toasty.error(ImportAreaActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                finish();
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                // CLEAR_TASK with NEW_TASK empties the back stack, so login becomes the only
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_area);
        Intent intent = getIntent();
        type = intent.getStringExtra(TYPE);
        taskId = intent.getIntExtra(TASK_ID, 0);
        initView();
        initEvent();
        // Default count used when the user never changes the radio selection.
        numbers = 500;
        // With a saved city, the label shows province plus city and city is pre-filled. Otherwise
        // the location label is hidden and city stays null until one is picked.
        if (!UserData.getCity(this).isEmpty()) {
            tvCity.setText(UserData.getProvince(this) + UserData.getCity(this));
            this.city = UserData.getCity(this);
        } else {
            tvCity.setText("请选择您需要的城市");
            tvLoaction.setVisibility(View.INVISIBLE);
        }
    }


    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.task_data_from_area);
        tvLoaction = findViewById(R.id.tvLoaction);
        tvCity = findViewById(R.id.tvCity);
        rgType = findViewById(R.id.rgType);
        btnSave = findViewById(R.id.btnSave);
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fast-double-click check guards each click handler here against repeated
                // taps.
                if (Common.isNotFastDoubleClick()) {
                    finish();
                }
            }
        });
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                // Ids not listed leave numbers unchanged.
                switch (i) {
                    case R.id.rd500:
                        numbers = 500;
                        break;
                    case R.id.rd1000:
                        numbers = 1000;
                        break;
                    case R.id.rd1500:
                        numbers = 1500;
                        break;
                    case R.id.rd2000:
                        numbers = 2000;
                        break;
                }
            }
        });

        tvCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {

                    CityPickerHelper.getInstance(ImportAreaActivity.this).showCitys(new CityPickerHelper.CityCallBack() {
                        @Override
                        public void onChooseCity(CityInfo cityInfo) {
                            tvCity.setText(cityInfo.provinceFullName + cityInfo.cityFullName);
                            // Only the city's full name is kept for the request; the province is
                            // shown but not stored.
                            city = cityInfo.cityFullName;
                            // Hides the location label when a saved city exists and differs from
                            // the picked cityInfo.city, the short field rather than cityFullName
                            // stored above.
                            if ((UserData.getCity(ImportAreaActivity.this) != null) && (!UserData.getCity(ImportAreaActivity.this).isEmpty()) && (!UserData.getCity(ImportAreaActivity.this).equals(cityInfo.city)))
                                tvLoaction.setVisibility(View.INVISIBLE);
                        }
                    });

                }
            }

        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    doImportData();
                }
            }
        });
    }

    private void doImportData() {
        // Null is the only check; a city set from UserData is never empty, because onCreate only
        // copies a non-empty one.
        if (city == null) {
            Toasty.warning(this, "请选择需要导入的地区！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setTitle("正在导入号码数据，请稍候几秒...\n您可以关闭当前弹窗，或等待入库结果");
        progressDialog = builder.create();
        // Cannot be cancelled with back or by tapping outside.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Any dismissal, on success or error, ends this activity.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        // The request runs off the main thread, with handler passed along to Api.
        new Thread() {
            @Override
            public void run() {
                Common.setDataChangedFlag(ImportAreaActivity.this);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("phoneLocCity", city);
                jsonObject.put("limitNumber", numbers);
                // For TYPE_TASK the body carries taskId and taskClass 1; otherwise it carries only
                // taskClass 3, for example for TYPE_TRACK.
                if (type.equals(TYPE_TASK)) {
                    jsonObject.put("taskId", taskId);
                    jsonObject.put("taskClass", 1);
                } else {
                    jsonObject.put("taskClass", 3);
                }
                Api.getInstance().handleTaskPhoneAreaGenerate(jsonObject.toString(), handler, ImportAreaActivity.this);
            }
        }.start();
    }


    //开启定时器
    private void startUploadTimer() {
        // Created lazily. destroyUploadTimer nulls both fields, so a later start builds a fresh
        // Timer and TimerTask, since cancelled ones cannot be scheduled again.
        if (timerUpload == null)
            initUploadTimer();
        // A delay of 0 and a period of 1000 ms poll at once, then about once a second until
        // cancelled.
        timerUpload.schedule(timerUploadTask, 0, 1000);
    }

    //初始化定时器(每秒查询一次导入结果)
    public void initUploadTimer() {
        // Ticks run on the Timer's own thread, so a tick only sends the status request and hands
        // handler to Api, never touching views.
        timerUploadTask = new TimerTask() {
            @Override
            public void run() {
                Map<String, Object> jsonParam = new HashMap<>();
                jsonParam.put("cloudTaskId", cloudTaskId);
                Api.getInstance().handleTaskPhoneAreaGenerateResult(jsonParam, handler, ImportAreaActivity.this);
            }
        };
        timerUpload = new Timer();
    }

    //关闭定时器
    private void destroyUploadTimer() {
        // The null checks let this run more than once, as it does from the error branches, onPause
        // and onDestroy.
        if (timerUpload != null) {
            timerUpload.cancel();
            timerUpload = null;
        }
        if (timerUploadTask != null) {
            timerUploadTask.cancel();
            timerUploadTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        destroyUploadTimer();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops polling as soon as the activity is finishing instead of waiting for onDestroy, so
        // no more ticks go out for a closing screen.
        if (this.isFinishing()) {
            destroyUploadTimer();
        }
        super.onPause();
    }
}
