/*
 * Shows one task's detail screen: its counts and completion rates, a pie chart of intention-tag
 * statistics, the seats taking part, and a status badge that can start, pause or resume the task.
 * Each load starts three requests, each on its own worker thread, and every reply comes back to
 * handler, which parses it and fills the matching part of the screen. Status changes made from the
 * badge or the top menu post an update request whose reply (what 110) redraws the badge. Status,
 * type and a refresh flag are kept in a TaskViewModel shared with the host activity, and onResume
 * reloads when that flag is raised.
 */
package com.jalnevio.mvc.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.jalnevio.mvc.AAChartCoreLib.AAChartConfiger.AAChartModel;
import com.jalnevio.mvc.AAChartCoreLib.AAChartConfiger.AAChartView;
import com.jalnevio.mvc.AAChartCoreLib.AAOptionsModel.AAPie;
import com.jalnevio.mvc.BaseApp;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.TaskDetailActivity;
import com.jalnevio.mvc.TaskEditActivity;
import com.jalnevio.mvc.TaskRecordAssignActivity;
import com.jalnevio.mvc.adapter.TaskSeatGridViewAdapter;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.dialog.TaskGuideDialog;
import com.jalnevio.mvc.menu.TaskDetailTopMenu;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.ui.BaseLazyFragment;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.CircularProgressView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskManageDetailFragment extends BaseLazyFragment {

    private final static String TAG = "TaskManageDetailFragment";
    /**
     * Set in onAttach and cleared in onDetach. Handler treats null as the sign that the fragment
     * is gone, and most calls here pass it as the Android context.
     */
    private Context mCtx;
    /**
     * Used as the argument key and also as the extra name for the edit and assign activities this
     * fragment launches.
     */
    public static final String TASK_ID = "TaskId";
    public static final String UNAME = "UName";
    private TaskGuideDialog taskGuideDialog;
    /**
     * Read from the arguments in onCreate and stays 0 if there are none. It is sent as "taskId" in
     * every request and given to the guide dialog, the seat adapter and the child activities.
     */
    private int taskId;
    /**
     * Compared with the signed-in user name in setTaskTip to decide whether a role-4 user keeps
     * the management controls.
     */
    private String uname;
    /**
     * Each onCreate points it at the current activity's TaskViewModel. Sibling fragments of the
     * same activity read and write the same status, type and refresh values.
     */
    private TaskViewModel taskViewModel;
    private View layCount;
    private RefreshLayout mRefreshLayout;
    private TextView tvCreateTime;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private TextView tvTaskType;
    private TextView tvTaskTip;
    private TextView tvTaskSeat;
    private GridView gridView;
    private TextView tvTaskMyTotal;
    private TextView tvTaskInterest;
    private CircularProgressView progressTaskComplete;
    private CircularProgressView progressIntersetRate;
    private FloatingActionButton fabMore;
    private TextView tvAssign;
    private ImageView ivTaskStatus;
    private TaskSeatGridViewAdapter seatGridViewAdapter;
    private TextView tvSeat;
    private AAChartView aaChartView;
    private AAChartModel aaChartModel;
    /**
     * One [name, value] row per tag, at the same index as its colour in willingColorArray, so each
     * slice gets its own colour.
     */
    private Object[][] willingArray;
    private String[] willingColorArray;
    /**
     * Per the case comments: 1 empty call, 2 not started, 3 in progress, 4 paused, 5 done, 6
     * terminated. Loaded from the server in setTaskTip and set locally just before each
     * status-update request, so the 110 reply redraws from the value just requested.
     */
    private int statusValue = 0;//任务状态
    /**
     * "1" picks the outbound-call wording and icons, and any other value picks the group-call
     * ones. It is also handed to the top menu.
     */
    private String typeValue = "1";//任务类型
    private TextView tvHelp;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mCtx = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mCtx = context;
    }

    /**
     * Clearing the context here makes late network replies return early in handler instead of
     * touching the views of a detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.mCtx = null;
    }


    /**
     * Puts the id and name into the arguments so that onCreate can read them back, including when
     * the fragment is re-created.
     */
    public static TaskManageDetailFragment newInstance(int taskId, String uname) {
        TaskManageDetailFragment fragment = new TaskManageDetailFragment();
        Bundle args = new Bundle();
        args.putInt(TASK_ID, taskId);
        args.putString(UNAME, uname);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            taskId = args.getInt(TASK_ID);
            uname = args.getString(UNAME);
        }
        // Uses the activity as the ViewModel owner, not this fragment, so every fragment of the
        // same activity gets the same instance. getActivity is available here because onCreate
        // runs after onAttach.
        taskViewModel = new ViewModelProvider(getActivity()).get(TaskViewModel.class);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_task_manage_detail;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        tvHelp = (TextView) view.findViewById(R.id.tvHelp);
        // Hidden at first. setTaskTip shows it only when the task has no phone numbers.
        tvHelp.setVisibility(View.GONE);
        layCount = view.findViewById(R.id.layCount);
        ivTaskStatus = (ImageView) view.findViewById(R.id.ivTaskStatus);
        aaChartView = view.findViewById(R.id.AAChartView);
        tvTaskSeat = (TextView) view.findViewById(R.id.tvTaskSeat);
        gridView = (GridView) view.findViewById(R.id.gridView);
        tvCreateTime = (TextView) view.findViewById(R.id.tvCreateTime);
        tvStartTime = (TextView) view.findViewById(R.id.tvStartTime);
        tvEndTime = (TextView) view.findViewById(R.id.tvEndTime);
        tvTaskType = (TextView) view.findViewById(R.id.tvTaskType);
        tvTaskTip = (TextView) view.findViewById(R.id.tvTaskTip);
        tvTaskMyTotal = (TextView) view.findViewById(R.id.tvTaskMyTotal);
        tvTaskInterest = (TextView) view.findViewById(R.id.tvTaskInterest);
        progressTaskComplete = view.findViewById(R.id.progressTaskComplete);
        progressIntersetRate = view.findViewById(R.id.progressIntersetRate);
        fabMore = view.findViewById(R.id.fabMore);
        tvAssign = view.findViewById(R.id.tvAssign);
        tvSeat = view.findViewById(R.id.tvSeat);
        mRefreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableHeaderTranslationContent(true);
    }

    @Override
    protected void initData() {
        super.initData();
        // The first load shows the blocking progress dialog. The guide dialog is built now so that
        // showGuide can use it later from the menu.
        loadData(true);
        taskGuideDialog = new TaskGuideDialog(Common.getActivityByContext(mCtx), taskId);
        taskGuideDialog.build();
    }

    @Override
    protected void initEvent() {
        super.initEvent();

        fabMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against double taps. The menu opens only if Common.checkExpire passes,
                // and the choice made in it is posted to menuHandler.
                if (Common.isNotFastDoubleClick()) {
                    if (Common.checkExpire(mCtx))
                        new TaskDetailTopMenu(view, menuHandler, typeValue)
                                .showLikePopDownMenu();
                }
            }
        });

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh reloads without the progress dialog. The spinner is stopped by
                // finishRefresh in handler.
                loadData(false);
            }
        });

        tvAssign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(mCtx, TaskRecordAssignActivity.class);
                    intent.putExtra(TASK_ID, taskId);
                    // Request code 402 sends the result to the assign branch of onActivityResult.
                    startActivityForResult(intent, 402);
                }
            }
        });

        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the host to page 1 only when it is a TaskDetailActivity. With any other
                // host the tap does nothing.
                if (Common.isNotFastDoubleClick())
                    if (getActivity() instanceof TaskDetailActivity)
                        ((TaskDetailActivity) getActivity()).switchToPage(1);
            }
        });
    }

    /**
     * opt true shows the blocking progress dialog and is used for the first load and after
     * returning from edits. false is used for pull-to-refresh. The shared refresh flag is lowered
     * first, so onResume does not reload again until something raises it.
     */
    private void loadData(boolean opt) {
        taskViewModel.setTaskDetailRefresh(false);
        if (opt)
            showProgressDialog("正在加载");
        // The same map, with taskClass fixed at 1, is read by all three request threads. None of
        // them change it after start.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("taskId", taskId);
        dataMap.put("taskClass", 1);

        // The three requests run at the same time and may reply in any order. Each reply fills
        // only its own views, so the order does not matter.
        new Thread() {
            @Override
            public void run() {
                Api.getInstance().handleTaskDataInfo(dataMap, handler, mCtx);//求呼任务详情
            }
        }.start();

        new Thread() {
            @Override
            public void run() {
                Api.getInstance().handleTaskTagStatistics(dataMap, handler, mCtx);
            }
        }.start();

        new Thread() {
            @Override
            public void run() {
                Api.getInstance().handleListTaskJoinSeat(dataMap, handler, mCtx);//任务参与坐席列表
            }
        }.start();
    }

    /**
     * Runs on the main thread, so worker-thread requests can touch views here. Messages that
     * arrive after detach are dropped. Every other message, including the first of the three load
     * replies, dismisses the progress dialog and ends the refresh animation.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (mCtx == null)
                return;
            hideProgressDialog();
            mRefreshLayout.finishRefresh();
            //网络请求结果处理
            Bundle bundle = msg.getData();
            switch (msg.what) {
                // Reply to handleUpdateTaskStatus. The body is not read: the badge is redrawn from
                // the statusValue that was set before the request.
                case 110:// 更新任务状态
                    setIvTaskStatus();
                    break;
                case 172://修改任务查询原始任务
                    // Reply to modifyTask's handleGetTaskInfo. As in every branch, code 10000
                    // means success. The tag group id is read as an int and passed on as a string,
                    // while name, memo and group name pass through unchanged.
                    ResultBean taskInfo = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (taskInfo.getCode() == 10000) {
                        Intent intent = new Intent(BaseApp.sContext, TaskEditActivity.class);
                        intent.putExtra("TaskMode", "MODIFY_TASK");
                        intent.putExtra(TASK_ID, taskId);
                        intent.putExtra("taskName", (String) taskInfo.getResult().get("taskName"));
                        intent.putExtra("memo", (String) taskInfo.getResult().get("memo"));
                        intent.putExtra("tagsGroupId", Integer.toString((int) taskInfo.getResult().get("tagGroupId")));
                        intent.putExtra("tagsGroupName", (String) taskInfo.getResult().get("tagGroupName"));
                        // Called on the fragment, so the result comes back to this fragment's
                        // onActivityResult under code 203.
                        startActivityForResult(intent, 203);
                    } else {
                        Toasty.error(mCtx, taskInfo.getMessage(), Toast.LENGTH_LONG, true).show();
                    }

                    break;
                case 611://求呼任务数据
                    // Task totals, rates, times and status go to setTaskTip. On failure only the
                    // server message is shown, and the views keep their old values.
                    ResultBean taskData = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (taskData.getCode() == 10000) {
                        setTaskTip(taskData.getResult());

                    } else {
                        Toasty.error(mCtx, taskData.getMessage(), Toast.LENGTH_LONG, true).show();
                    }

                    break;
                case 613://求呼意愿标签统计
                    // The tag counts feed the pie chart through setTaskWilling.
                    ResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        setTaskWilling(resultBean.getResult());
                    } else {
                        Toasty.error(mCtx, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }

                    break;
                case 614://任务参与坐席
                    // The seat list comes as a ListResultBean, whose result is a list of maps, one
                    // per seat.
                    ListResultBean resultSeatBean = JSONObject.parseObject(bundle.getString("result"), ListResultBean.class);
                    if (resultSeatBean.getCode() == 10000) {
                        setSeatCount(resultSeatBean.getResult());
                    } else {
                        Toasty.error(mCtx, resultSeatBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }

                    break;
                case 998://连接超时
                    // Timeout and failure replies only show a toast. The data already on screen
                    // stays.
                    mRefreshLayout.finishRefresh();
                    try {
                        hideProgressDialog();
                        Toasty.error(mCtx, "连接超时！", Toast.LENGTH_LONG, true).show();
                    } catch (Exception e) {
                    }

                    break;
                case 999://请求异常
                    mRefreshLayout.finishRefresh();
                    hideProgressDialog();
                    Toasty.error(mCtx, "连接失败！", Toast.LENGTH_LONG, true).show();
                    break;
            }
        }
    };

    /**
     * Copies each server seat into a new map with the keys the grid adapter reads, turning the
     * photo file name into a Uri under the portrait base address. The seat names are also gathered
     * into tvSeat, which showGuide highlights.
     */
    private void setSeatCount(List<Map<String, Object>> result) {
        List<Map<String, Object>> list = new ArrayList<>();
        //重新加载时清空原有坐席名单
        tvSeat.setText("");
        for (Map<String, Object> object : result) {
            Map<String, Object> map = new HashMap<>();
            map.put("photo", Uri.parse("https://cc.portal.example/static/portrait/" + object.get("photo")));
            map.put("appOnlineStatus", object.get("appOnlineStatus"));
            map.put("webOnlineStatus", object.get("webOnlineStatus"));
            map.put("uname", object.get("uname"));
            map.put("seatNum", object.get("seatNum"));
            map.put("departmentName", object.get("departmentName"));
            map.put("calledRate", object.get("calledRate"));
            map.put("assignPhoneTotal", object.get("assignPhoneTotal"));
            map.put("seatId", object.get("seatId"));
            map.put("isPaused", object.get("isPaused"));
            list.add(map);
            // A comma is added before every name except the first, so the names A, B and C give
            // "A,B,C".
            if (tvSeat.getText().toString().length() > 0) {
                tvSeat.append(",");
            }
            tvSeat.append(object.get("uname").toString());
        }
        int total = list.size();
        tvTaskSeat.setText(String.valueOf(total));
        // The grid has two columns, so rows = ceil(total / 2). For example, 5 seats give 2 + 1 = 3
        // rows, and 0 seats give 0 rows and a height of 0.
        int row = total / 2;
        if (total % 2 > 0) {
            row++;
        }
        // The cast assumes the grid sits in a LinearLayout. The height is fixed at 200dp per row,
        // converted to pixels, so the whole grid is laid out at once.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = row * Common.getPixelsFromDp(mCtx, 200);
        gridView.setLayoutParams(params);
        // A new adapter on every load replaces the previous seat list completely.
        seatGridViewAdapter = new TaskSeatGridViewAdapter(mCtx, list, taskId);
        gridView.setAdapter(seatGridViewAdapter);
    }

    /**
     * Maps statusValue to the badge icon, the menu button's visibility and the tip text. When
     * UserData.getHasExpire is true the plain icons are used and fab stays false, so no tap action
     * is attached. Values outside 1–5, such as 6, change nothing here.
     */
    private void setStatusImage() {
        boolean fab = false;
        switch (statusValue) {
            case 1://空呼
                ivTaskStatus.setImageResource(R.mipmap.ic_task_empty);
                fabMore.setVisibility(View.VISIBLE);
                tvTaskTip.setText("");
                break;
            case 2://未开始
                if (UserData.getHasExpire(mCtx))
                    ivTaskStatus.setImageResource(R.mipmap.ic_task_notstart);
                else {
                    ivTaskStatus.setImageResource(R.mipmap.check_task_new);
                    fab = true;
                }
                fabMore.setVisibility(View.VISIBLE);
                tvTaskTip.setText("“未开始”任务，坐席看不到");

                // With a fixed label and a show count of 1, the guide library is asked to
                // highlight the badge for a not-started task only once, not on every load.
                NewbieGuide.with(Common.getActivityByContext(mCtx)).setLabel("guide_task_start").setShowCounts(1)
                        .addGuidePage(GuidePage.newInstance()
                                .addHighLightWithOptions(ivTaskStatus, HighLight.Shape.OVAL, null)
                                .setLayoutRes(R.layout.view_guide_task_start))
                        .show();
                break;
            case 3://处理中
                if (UserData.getHasExpire(mCtx)) {
                    if (typeValue.equals("1"))
                        ivTaskStatus.setImageResource(R.mipmap.ic_task_run);
                    else
                        ivTaskStatus.setImageResource(R.mipmap.ic_task_qh);

                } else {
                    if (typeValue.equals("1"))
                        ivTaskStatus.setImageResource(R.mipmap.check_task_on1);
                    else
                        ivTaskStatus.setImageResource(R.mipmap.check_task_on2);
                    fab = true;
                }
                fabMore.setVisibility(View.VISIBLE);
                tvTaskTip.setText("“处理中”任务，坐席可以拨打");
                break;
            case 4://暂停
                if (UserData.getHasExpire(mCtx)) {
                    ivTaskStatus.setImageResource(R.mipmap.ic_task_stop);
                } else {
                    ivTaskStatus.setImageResource(R.mipmap.check_task_off);
                    fab = true;
                }
                fabMore.setVisibility(View.VISIBLE);
                tvTaskTip.setText("“暂停中”任务，坐席不能拨打");
                break;
            case 5://完成
                ivTaskStatus.setImageResource(R.mipmap.ic_task_done);
                fabMore.setVisibility(View.GONE);
                tvTaskTip.setText("任务已完成");
                break;
        }
        // The listener checks statusValue again when tapped, because a later load or update may
        // have changed it since the listener was attached. 2 or 4 leads to 3, and 3 leads to 4.
        if (fab)
            ivTaskStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Common.isNotFastDoubleClick() && (statusValue == 4 || statusValue == 2 || statusValue == 3)) {
                        String message;
                        //任务状态：暂停或未开始->处理中；处理中->暂停
                        if (statusValue == 4 || statusValue == 2) {
                            // The wording depends on typeValue: "1" uses the outbound-call
                            // phrasing, and any other value uses the group-call phrasing.
                            if (typeValue.equals("1"))
                                message = "请确认是否安排外呼？";
                            else message = "请确认是否开始群呼？";
                        } else {
                            if (typeValue.equals("1"))
                                message = "请确认是否撤回任务？";
                            else message = "请确认是否暂停群呼？";
                        }
                        new MessageDialog.Builder(mCtx)
                                .setMessage(message)
                                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        // The new status is stored locally before the request so
                                        // that the 110 reply redraws the badge with it. For
                                        // example, 3 sends 4 and the local value becomes 4.
                                        JSONObject taskStatus = new JSONObject();
                                        taskStatus.put("taskId", taskId);
                                        if (statusValue == 3) {
                                            taskStatus.put("taskStatus", 4);
                                            statusValue = 4;
                                        } else {
                                            taskStatus.put("taskStatus", 3);
                                            statusValue = 3;
                                        }
                                        Api.getInstance().handleUpdateTaskStatus(taskStatus.toJSONString(), handler, mCtx);
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                }
            });
    }

    /**
     * The title view belongs to the activity layout, not this fragment. If the cast fails or the
     * view is missing, that step is skipped.
     */
    private void setTaskTip(Map<String, Object> result) {
        try {
            TextView tvTitle = ((AppCompatActivity) mCtx).findViewById(R.id.tvTitle);
            tvTitle.setText((String) result.get("taskName"));
        } catch (Exception ignored) {
        }
        // With no phone numbers the help link is shown, the chart becomes invisible but keeps its
        // space, and the count block is removed.
        if ((int) result.get("phoneTotal") == 0) {
            tvHelp.setVisibility(View.VISIBLE);
            aaChartView.setVisibility(View.INVISIBLE);
            layCount.setVisibility(View.GONE);
        } else {
            tvHelp.setVisibility(View.GONE);
            aaChartView.setVisibility(View.VISIBLE);
            layCount.setVisibility(View.VISIBLE);
        }

        tvTaskMyTotal.setText(result.get("phoneTotal").toString());
        tvTaskInterest.setText(result.get("willingTotal").toString());
        // Rates come as whole percents. For example, calledRate 45 becomes 0.45 for the progress
        // animation.
        float task_rate = (int) result.get("calledRate") / 100f;
        float task_intersect = (int) result.get("willingRate") / 100f;
        progressTaskComplete.startAnim(task_rate, true);
        progressIntersetRate.startAnim(task_intersect, true);
        tvCreateTime.setText("创建时间：" + result.get("createTime"));
        // An empty start time hides the label instead of showing an empty value.
        if (result.get("startTime").toString().equals(""))
            tvStartTime.setVisibility(View.GONE);
        else
            tvStartTime.setText("开始时间：" + result.get("startTime"));
        tvEndTime.setVisibility(View.GONE);
        // The status from the server drives the badge first and is then published, together with
        // the type, to the shared ViewModel.
        statusValue = (int) result.get("taskStatus");
        setStatusImage();
        taskViewModel.setTaskStatusValue(statusValue);
        taskViewModel.setTaskTypeValue(typeValue);

        // For role type 4 on a task whose uname is not the signed-in user, the assign, menu, badge
        // and help controls are all hidden, overriding what setStatusImage set.
        if (UserData.getRoleType(mCtx) == 4 && !UserData.getUserName(mCtx).equals(uname)) {//坐席
            tvAssign.setVisibility(View.GONE);
            fabMore.setVisibility(View.GONE);
            ivTaskStatus.setVisibility(View.GONE);
            tvHelp.setVisibility(View.GONE);
        }
    }

    private void setTaskWilling(Map<String, Object> result) {

        // Each array item has name, value and color. Two tags, for example, give a 2×2 data array
        // and two colours. An empty array gives an empty chart.
        JSONArray tagStatisticsArray = (JSONArray) result.get("tagStatisticsArray");
        willingArray = new Object[tagStatisticsArray.size()][2];
        willingColorArray = new String[tagStatisticsArray.size()];
        int i = 0;
        for (Object item : tagStatisticsArray) {
            JSONObject jsonObject = (JSONObject) item;
            willingArray[i][0] = jsonObject.get("name");
            willingArray[i][1] = jsonObject.get("value");
            willingColorArray[i] = (String) jsonObject.get("color");
            i++;
        }
        aaChartModel = configurePieChart();
        aaChartView.aa_drawChartWithChartModel(aaChartModel);
    }

    /**
     * Reads willingArray and willingColorArray, so it must run after setTaskWilling fills them.
     * innerSize 30% draws the pie as a ring.
     */
    AAChartModel configurePieChart() {
        return new AAChartModel()
                .chartType("pie")
                .backgroundColor("#ffffff")
                .title("")
                .colorsTheme(willingColorArray)
                .subtitle("")
                .dataLabelsEnabled(true)
                .series(new AAPie[]{new AAPie().name("标签统计")
                        .innerSize("30%")
                        .data(willingArray)
                });
    }

    /**
     * Menu choice 1. It uses the dialog built in initData to spotlight the seat-name line.
     */
    private void showGuide() {
        taskGuideDialog.popOutShadow(tvSeat);
    }

    //修改任务
    private void modifyTask() {
        // Menu choice 2. The reply, what 172, opens the edit screen with the current values.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("taskId", taskId);
        Api.getInstance().handleGetTaskInfo(dataMap, handler, mCtx);
    }

    //完成任务
    private void setTaskComplete() {
        // Menu choice 3. On confirm, status 5 is stored in the ViewModel and locally before the
        // request, so the 110 reply shows the done badge and hides the menu button.
        new MessageDialog.Builder(mCtx)
                .setMessage("任务“完成”后，坐席将无法继续外呼，\n是否确认？")
                .setPositiveButton("确认完成", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        taskViewModel.setTaskStatusValue(5);
                        statusValue = 5;
                        JSONObject taskStatus = new JSONObject();
                        taskStatus.put("taskId", taskId);
                        taskStatus.put("taskStatus", 5);
                        Api.getInstance().handleUpdateTaskStatus(taskStatus.toJSONString(), handler, mCtx);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    //终止任务
    private void setTaskTerminate() {
        new MessageDialog.Builder(mCtx)
                .setMessage("任务“终止”后，在APP中将不再显示（可在PC端管理），是否确认？")
                .setPositiveButton("确认终止", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Menu choice 4. Only the confirm button sends the request; cancel just
                        // closes the dialog.
                        JSONObject taskStatus = new JSONObject();
                        taskStatus.put("taskId", taskId);
                        // Like complete: the local status becomes 6 (terminated) before the
                        // request, so the 110 reply shows the closing notice.
                        statusValue = 6;
                        taskStatus.put("taskStatus", 6);
                        Api.getInstance().handleUpdateTaskStatus(taskStatus.toJSONString(), handler, mCtx);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    //坐席参与/退出
    private void setSeatJoin() {

    }

    /**
     * Runs on each 110 reply. It redraws the badge, marks the host activity as changed through
     * Common, and for status 6 shows a notice whose close button finishes the activity.
     */
    private void setIvTaskStatus() {
        setStatusImage();
        Common.setDataChangedFlag(Common.getActivityByContext(mCtx));
        if (statusValue == 6)
            new MessageDialog.Builder(mCtx)
                    .setMessage("当前任务已终止！")
                    .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            Common.getActivityByContext(mCtx).finish();
                        }
                    }).create().show();
    }

    /**
     * Public so that TaskDetailTopMenu can post the chosen item. Its what values 1–5 match the
     * menu entries: guide, edit, complete, terminate and seat join/leave.
     */
    public Handler menuHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://引导
                    showGuide();
                    break;
                case 2://编辑
                    modifyTask();
                    break;
                case 3://完成
                    setTaskComplete();
                    break;
                case 4://终止
                    setTaskTerminate();
                    break;
                case 5://坐席参与/退出
                    setSeatJoin();
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode 203 comes back from the edit screen, and 402 from the assign screen. Both
        // act only when the extras carry DataChanged "Y".
        Bundle extras = Common.getIntentExtras(data);
        if (requestCode == 203) {
            if (extras != null) {
                if (extras.getString("DataChanged").equals("Y")) {
                    // After an edit, the task is reloaded and the host activity is marked as
                    // changed.
                    loadData(true);
                    Common.setDataChangedFlag(Common.getActivityByContext(mCtx));
                }
            }
        } else if (requestCode == 402) {
            if (extras != null) {
                if (extras.getString("DataChanged").equals("Y")) {
                    // Raises the shared refresh flag for other readers of the TaskViewModel and
                    // then reloads. loadData lowers the flag again for this fragment.
                    taskViewModel.setTaskDetailRefresh(true);
                    loadData(true);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //需要刷新时重新加载数据
        if (taskViewModel.getTaskDetailRefresh().getValue()) {
            // Reloads when another fragment of the same activity raised the shared refresh flag
            // while this page was not showing.
            loadData(true);
        }
    }
}
