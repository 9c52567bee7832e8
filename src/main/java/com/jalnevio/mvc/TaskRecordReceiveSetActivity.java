/*
 * Lets the user view and change how agents claim numbers for one task: how many they get per
 * claim, and whether they must finish calling the numbers they hold before claiming more. onCreate
 * reads the task id from the intent, wires the close, submit, toggle and count controls, fills the
 * count selector, then loads the current setting on a worker thread. Api replies come back to the
 * Handler as messages, which closes the loading dialog and then fills the fields, closes the
 * screen after a save, or reports errors. drawType and drawNumber are the shared state: listeners
 * and the load reply change them, setData shows them as text, and SaveData sends them.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.SelectorDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetTextI18n")
public class TaskRecordReceiveSetActivity extends AppCompatActivity {
    private static final String TAG = "TaskRecordReceiveSetActivity";

    private TextView tvMark;
    private TextView tvDrawNumber;
    private ToggleButton tbDrawType;
    private int taskId;
    // drawType: 1 = draw at any time, 2 = draw only after the drawn numbers are all called
    private int drawType, drawNumber;

    private LoadingDialog progressDialog;

    /**
     * Selector labels in ascending order; the handler maps a loaded count back to its position in
     * this list.
     */
    private ArrayList<String> list = new ArrayList<>();
    private SelectorDialog selectorDialog;


    public static final String TASK_ID = "TaskId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task_record_receive_set);

        Intent intent = getIntent();
        // Falls back to 0 when the intent carries no task id.
        taskId = intent.getIntExtra(TASK_ID, 0);

        // Matches the toggle's unchecked state, so saving without touching the toggle sends 1.
        drawType = 1;

        // Order matters: initEvent and initSelector use the views found in initView, and the load
        // reply calls into the selectorDialog built by initSelector.
        initView();
        initEvent();
        initSelector();
        loadData();
    }

    private void initView() {
        tvMark = findViewById(R.id.tvMark);
        tvDrawNumber = findViewById(R.id.tvDrawNumber);
        tbDrawType = findViewById(R.id.tbDrawType);
    }

    private void initEvent() {
        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveData();
            }
        });

        // Checked maps to 2 and unchecked to 1. This also runs when the load reply calls
        // setChecked with a changed state, so the text stays in step either way.
        tbDrawType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    drawType = 2;
                } else {
                    drawType = 1;
                }

                setData();
            }
        });

        tvDrawNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectorDialog.popOutShadow(view);
            }
        });
    }

    private void initSelector() {

        list.add("0 条");
        list.add("10 条");
        list.add("20 条");
        list.add("30 条");
        list.add("40 条");
        list.add("50 条");
        list.add("80 条");
        list.add("100 条");
        list.add("150 条");
        list.add("200 条");

        selectorDialog = new SelectorDialog(this, list);
        selectorDialog.setButtonText("确认").setTitleText("选择坐席单次可领取条数");
        selectorDialog.build();

        selectorDialog.setSelectorListener(new SelectorDialog.SelectorClickListener() {
            @Override
            public void onSelectorClick(int index, String item) {
                // The chosen label is shown as is, while drawNumber is set from the index; an
                // index that matches no branch leaves drawNumber unchanged.
                tvDrawNumber.setText(item);

                if (index == 1) {
                    drawNumber = 0;
                } else if (index == 2) {
                    drawNumber = 10;
                } else if (index == 3) {
                    drawNumber = 20;
                } else if (index == 4) {
                    drawNumber = 30;
                } else if (index == 5) {
                    drawNumber = 40;
                } else if (index == 6) {
                    drawNumber = 50;
                } else if (index == 7) {
                    drawNumber = 80;
                } else if (index == 8) {
                    drawNumber = 100;
                } else if (index == 9) {
                    drawNumber = 150;
                } else if (index == 10) {
                    drawNumber = 200;
                }

                // Closes the popup first, then refreshes the explanation so it names the new
                // count.
                selectorDialog.dismissPopup();
                setData();
            }
        });
    }

    /**
     * Shows the rule in words. A count of 0 wins over drawType; otherwise drawType picks the text.
     * For example, drawNumber 20 with drawType 2 gives the "finish calling first" message with 20.
     */
    private void setData() {
        if (drawNumber == 0) {
            tvMark.setText("该任务禁止坐席领取号码，只能由管理员分配");
        } else {
            if (drawType == 1) {
                tvMark.setText("该任务下，坐席可以随时领取号码，每次可以领取" + drawNumber + "个号码");
            } else {
                tvMark.setText("该任务下，坐席只有将已领取的号码拨打完毕，才可以继续领取号码。每次可以领取" + drawNumber + "个号码");
            }
        }
    }

    /**
     * Built during field setup on the main thread, so it binds to the main looper. handleMessage
     * therefore runs on the UI thread and may touch views, even though the requests run on worker
     * threads.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed for every reply, errors included, so the non-cancelable
            // dialog never stays up.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Bundle data = msg.getData();

            if (msg.what == 999) {
                Toasty.error(TaskRecordReceiveSetActivity.this, "连接失败！", 1, true).show();
            } else if (msg.what == 998) {
                Toasty.error(TaskRecordReceiveSetActivity.this, "连接超时！", 1, true).show();
            } else if (msg.what == 997) {
                // On an expired login this screen finishes, and LoginActivity opens with NEW_TASK
                // and CLEAR_TASK, which clears the back stack so Back cannot return here.
                Toasty.error(TaskRecordReceiveSetActivity.this, "请重新登录！", 1, true).show();
                finish();
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else if (msg.what == 196) {
                // receive setting loaded
                ResultBean resultBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                // 10000 is the success code. The fields change only when getNumber is present;
                // otherwise the screen keeps its defaults.
                if (resultBean.getCode() == 10000) {
                    if (resultBean.getResult().get("getNumber") != null) {
                        drawNumber = (int) resultBean.getResult().get("getNumber");
                        tvDrawNumber.setText(drawNumber + " 条");

                        // Moves the selector to the list position of the loaded count, for example
                        // 50 goes to position 5 ("50 条"). A count that is not in the list leaves
                        // the selection unchanged.
                        if (drawNumber == 0) {
                            selectorDialog.setSeletion(0);
                        } else if (drawNumber == 10) {
                            selectorDialog.setSeletion(1);
                        } else if (drawNumber == 20) {
                            selectorDialog.setSeletion(2);
                        } else if (drawNumber == 30) {
                            selectorDialog.setSeletion(3);
                        } else if (drawNumber == 40) {
                            selectorDialog.setSeletion(4);
                        } else if (drawNumber == 50) {
                            selectorDialog.setSeletion(5);
                        } else if (drawNumber == 80) {
                            selectorDialog.setSeletion(6);
                        } else if (drawNumber == 100) {
                            selectorDialog.setSeletion(7);
                        } else if (drawNumber == 150) {
                            selectorDialog.setSeletion(8);
                        } else if (drawNumber == 200) {
                            selectorDialog.setSeletion(9);
                        }

                        // getWayType is read only when getNumber exists, and the cast requires the
                        // parsed value to be an Integer.
                        drawType = (int) resultBean.getResult().get("getWayType");

                        tbDrawType.setChecked(drawType == 2);

                        setData();
                    }
                } else {
                    Toasty.error(TaskRecordReceiveSetActivity.this, resultBean.getMessage(), 1, true).show();
                }
            } else if (msg.what == 195) {
                // receive setting saved
                ResultBean resultBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                // Closes the screen only on success; after a failure it stays open so the user can
                // try again.
                if (resultBean.getCode() == 10000) {
                    Toasty.success(TaskRecordReceiveSetActivity.this, "坐席领取号码设置修改成功！", 0, true).show();
                    finish();
                } else {
                    Toasty.error(TaskRecordReceiveSetActivity.this, resultBean.getMessage(), 1, true).show();
                }
            }
        }
    };

    private void loadData() {

        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setTitle("正在加载");
        // The non-cancelable dialog blocks input until the handler dismisses it.
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The network call runs off the main thread; its result comes back only through handler.
        new Thread() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();

                params.put("taskId", taskId);

                Api.getInstance().handleGetTaskReceiveSetting(params, handler, TaskRecordReceiveSetActivity.this);
            }
        }.start();
    }

    private void SaveData() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setTitle("正在保存,请稍候...");
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                // Sends the current drawType and drawNumber, which the UI thread wrote, as a JSON
                // body.
                JSONObject parameter = new JSONObject();
                parameter.put("taskId", taskId);
                parameter.put("getWayType", drawType);
                parameter.put("getNumber", drawNumber);

                Api.getInstance().handleUpdateTaskReceiveSetting(parameter.toJSONString(), handler, TaskRecordReceiveSetActivity.this);
            }
        }.start();
    }

    @Override
    protected void onPause() {
        // Drops the task id from the intent only when the screen is really closing, not when it is
        // just paused.
        if (isFinishing()) {
            Intent intent = getIntent();
            intent.removeExtra(TASK_ID);
        }

        super.onPause();
    }
}
