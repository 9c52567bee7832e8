/*
 * Lets the user pick seats from a server-provided list and assign a task's unassigned phone
 * numbers to them, either split evenly or as a fixed count per seat in free-draw mode. onCreate
 * wires the views and listeners, then loadData starts three background requests. Their replies
 * arrive in the shared handler, which fills remainTotal, the seat rows and the saved draw
 * settings. Each selection or mode change funnels into setData, which rebuilds the summary text
 * and enables or disables submit from remainTotal, selList, assignType and drawNumber. saveData
 * posts the assignment (and, in free mode, the draw settings), and the handler closes the screen
 * when it succeeds.
 */
package com.jalnevio.mvc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.adapter.CommonChoiceListViewAdapter;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.SelectorDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds all screen state in fields, and the handler is where network replies are applied to that
 * state and to the views.
 */
public class TaskRecordAssignActivity extends AppCompatActivity {

    /**
     * Key of the int extra holding the task id; onCreate reads it and onPause removes it once the
     * activity is finishing.
     */
    public static final String TASK_ID = "TaskId";
    private static final String TAG = "TaskRecordAssignActivity";
    // 当前任务
    private int taskId;
    /**
     * 1 splits evenly across the selected seats and 2 is free draw with a per-seat count; the
     * radio group sets it and saveData sends it as taskPhoneAssignType.
     */
    private int assignType;
    /**
     * One map per seat row, keyed ListItemImage, ListItemTitle, ListItemId (the seat's userId) and
     * ListItemCheck (a check icon resource, or null when unchecked); the adapter reads these same
     * maps, so edits show on the next redraw.
     */
    private List<Map<String,Object>> seatAllItems = new ArrayList<Map<String,Object>>();
    /**
     * Ids of the checked seats, stored as Integer. As a raw List, remove(Object) with a boxed id
     * removes by value, not by index. saveData sends it as seatIdArray.
     */
    private List selList = new ArrayList<Integer>();
    /**
     * Unassigned number count from the 180 reply; while it is 0, setData keeps submit disabled.
     */
    private int remainTotal = 0;

    // 组件部分
    private View fabAll,fabNotAll,layDraw,layNoData;
    private ListView lvSelect;
    private TextView tvAssignResult, tvTotalRemain, tvDrawNumber;
    private RadioGroup rgAssignType;
    private RadioButton rdAssignDraw;
    private TextView btnSubmit;
    private RefreshLayout mRefreshLayout;

    //底部刷帮助图标
    private ImageView ivHelp;

    // 进度框
    private LoadingDialog progressDialog;
    private SelectorDialog selectorDialog;
    private ToggleButton tbDrawType;
    /**
     * 1 or 2, following the toggle (checked gives 2); saveData sends it as getWayType.
     */
    private int drawType;
    /**
     * Per-seat count in free mode, set from the selector or the 196 reply; 0 means no numbers are
     * assigned.
     */
    private int drawNumber;
    /**
     * Selector labels, in the order initSelector adds them.
     */
    private ArrayList<String> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_record_assign);
        // 取得当前任务ID
        Intent intent = getIntent();
        // Falls back to 0 when the extra is absent; every request sends this id.
        taskId = intent.getIntExtra(TASK_ID,0);
        // 初始化基本配置项
        assignType = 2;
        drawType = 1;
        initView();
        initEvent();
        initSelector();
        // Passing true shows a blocking loading dialog for the first load; pull-to-refresh passes
        // false and relies on the refresh header instead.
        loadData(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The id extra is dropped only when the activity is finishing, so an ordinary pause keeps
        // it.
        if (isFinishing()) {
            getIntent().removeExtra(TASK_ID);
        }
        super.onPause();
    }


    // 初始化组件
    private void initView(){
        layNoData = findViewById(R.id.layNoData);
        tvTotalRemain = findViewById(R.id.tvTotalRemain);
        lvSelect = findViewById(R.id.lvSelect);
        rgAssignType = findViewById(R.id.rgAssignType);
        rdAssignDraw = findViewById(R.id.rdAssignDraw);
        tvAssignResult = findViewById(R.id.tvAssignResult);
        btnSubmit = findViewById(R.id.btnSubmit);
        tvDrawNumber = findViewById(R.id.tvDrawNumber);
        tbDrawType = findViewById(R.id.tbDrawType);
        layDraw = findViewById(R.id.layDraw);
        fabAll = findViewById(R.id.fabAll);
        fabNotAll = findViewById(R.id.fabNotAll);
        mRefreshLayout = findViewById(R.id.refreshLayout);
        mRefreshLayout.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(false));

        ivHelp = findViewById(R.id.ivHelp);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);//加载动画资源文件
        ivHelp.startAnimation(animation); //给组件播放动画效果
        // The help icon is hidden when the user's show-help preference is off, though its rotation
        // was already started.
        if(!UserData.getShowHelp(TaskRecordAssignActivity.this))
            ivHelp.setVisibility(View.GONE);
    }

    // 初始化事件
    private void initEvent(){
        // 关闭
        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //刷新
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Reloads all three sources without a dialog; the handler ends the refresh when
                // the first reply arrives.
                loadData(false);

            }
        });
        //帮助悬浮按钮
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against quick repeated taps opening several help pages.
                if(Common.isNotFastDoubleClick()){
                    // 打开帮助页面
                    Intent intent = new Intent(TaskRecordAssignActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://help.example/h-nd-51.html");
                    intent.putExtra("Title", "如何将号码分配给坐席？");
                    startActivity(intent);
                }

            }
        });

        fabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()) {
                    Toasty.info(TaskRecordAssignActivity.this, "正在全选记录，请稍等...", Toast.LENGTH_SHORT, true).show();
                    // Select-all rebuilds selList from scratch: each row gets the check icon and
                    // its id appended, so afterwards selList holds every row's id.
                    selList.clear();
                    Map<String,Object> tmpItem;
                    for (int i = 0; i < seatAllItems.size(); i++) {
                        tmpItem = seatAllItems.get(i);
                        if (selList.size() > 0) {
                            // Removes by value. Because selList was just cleared and ids are
                            // appended one row at a time, this only drops an id that an earlier
                            // row already added.
                            selList.remove(tmpItem.get("ListItemId"));
                        }
                        tmpItem.put("ListItemCheck", R.mipmap.item_check);
                        selList.add(((Integer) tmpItem.get("ListItemId")).intValue());
                        seatAllItems.set(i, tmpItem);
                    }
                    // Binds a fresh adapter so the new check icons show, then recomputes the
                    // summary.
                    setMultiData(TaskRecordAssignActivity.this, seatAllItems, lvSelect, selList);
                    setData();
                }

            }
        });
        fabNotAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()) {
                    Toasty.info(TaskRecordAssignActivity.this, "正在取消全选记录，请稍等...", Toast.LENGTH_SHORT, true).show();
                    // Clear-all empties selList and nulls each row's check so the adapter draws
                    // every row unchecked.
                    selList.clear();
                    Map<String,Object> tmpItem;
                    for (int i = 0; i < seatAllItems.size(); i++) {
                        tmpItem = seatAllItems.get(i);
                        tmpItem.put("ListItemCheck", null);
                        seatAllItems.set(i, tmpItem);
                    }
                    setMultiData(TaskRecordAssignActivity.this, seatAllItems, lvSelect, selList);
                    setData();
                }

            }
        });

        // 完成按钮
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()) {
                    saveData();
                }

            }
        });

        // 分配类型切换
        rgAssignType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    // Even split hides the draw settings panel and free draw shows it; in both
                    // cases setData then rewrites the summary for the new mode.
                    case R.id.rdAssignAll:
                        assignType = 1;
                        layDraw.setVisibility(View.GONE);
                        break;
                    case R.id.rdAssignDraw:
                        assignType = 2;
                        layDraw.setVisibility(View.VISIBLE);
                        break;
                    default: break;
                }
                setData();
            }
        });

        // 领取方式
        tbDrawType.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only drawType changes here. saveData reads it, but the summary does not depend
                // on it, so setData is not called.
                if (isChecked) {
                    drawType = 2;
                } else {
                    drawType = 1;
                }
            }
        });

        // 单次可领取条数选择框
        tvDrawNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the count selector anchored to the tapped view.
                selectorDialog.popOutShadow(v);
            }
        });
    }

    // 初始化组件--列表
    private void initSelector(){
        // 可选条数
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
        // The selector receives the label list; the button and title texts are set before build is
        // called.
        selectorDialog = new SelectorDialog(this,list);
        selectorDialog.setButtonText("确认").setTitleText("选择坐席单次可领取条数");
        selectorDialog.build();
        selectorDialog.setSelectorListener(new SelectorDialog.SelectorClickListener() {
            @Override
            public void onSelectorClick(int position, String text) {
                // The picked label is shown, drawNumber is set by the position chain below
                // (positions outside 1 to 10 leave it unchanged), and setData refreshes the
                // summary before the popup closes.
                tvDrawNumber.setText(text);
                if(position == 1) {
                    drawNumber = 0;
                }else if(position == 2) {
                    drawNumber = 10;
                }else if(position == 3) {
                    drawNumber = 20;
                }else if(position == 4) {
                    drawNumber = 30;
                }else if(position == 5) {
                    drawNumber = 40;
                }else if(position == 6) {
                    drawNumber = 50;
                }else if(position == 7) {
                    drawNumber = 80;
                }else if(position == 8) {
                    drawNumber = 100;
                }else if(position == 9) {
                    drawNumber = 150;
                }else if(position == 10) {
                    drawNumber = 200;
                }
                setData();
                selectorDialog.dismissPopup();
            }
        });
    }

    // 保存数据
    private void saveData(){
        // The dialog can't be cancelled; the handler dismisses it when the first reply arrives.
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setTitle("正在分配,请稍候...");
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The network calls run off the main thread, and their replies come back through handler.
        new Thread(){
            @Override
            public void run() {
                JSONObject job = new JSONObject();
                job.put("taskId",taskId);
                job.put("taskPhoneAssignType",assignType);
                job.put("seatIdArray",selList);
                // 自由分配
                if(assignType == 2){
                    // In free mode each selected seat gets an entry in assignDetailArray, and
                    // every entry carries the same count.
                    List<Map<String,Integer>> assignDetailArray = new ArrayList<Map<String, Integer>>();
                    //整体进行评估，防止超过可分配数量
                    int evalNum = drawNumber;
                    // If the per-seat count times the number of seats exceeds what remains, every
                    // seat gets 1 instead. Example: remainTotal 100, 3 seats and drawNumber 50
                    // give needNum -50, so each seat gets 1; with drawNumber 20, needNum is 40 and
                    // each seat gets 20.
                    int needNum = remainTotal - selList.size() * drawNumber;
                    if(needNum < 0)
                        evalNum = 1;
                    //列出每个被分配的用户和条数
                    for(Object selItem: selList){
                        Map<String,Integer> drawObj = new HashMap<String,Integer>();
                        drawObj.put("assignNumber",evalNum);
                        drawObj.put("seatId",((Integer)selItem).intValue());
                        assignDetailArray.add(drawObj);
                    }
                    job.put("assignDetailArray",assignDetailArray);

                    // 将设置记录更新
                    JSONObject jobSet = new JSONObject();
                    // The draw way and count are saved by their own request, issued before the
                    // assignment request; its reply comes back as what 195.
                    jobSet.put("taskId",taskId);
                    jobSet.put("getWayType",drawType);  //领取方式
                    jobSet.put("getNumber",drawNumber); //领取条数
                    Api.getInstance().handleUpdateTaskReceiveSetting(jobSet.toJSONString(), handler, TaskRecordAssignActivity.this);
                }

                // Sent in both modes; its 179 reply closes the screen on success.
                Api.getInstance().handleBatchAssignTaskPhone(job.toString(), handler, TaskRecordAssignActivity.this);

            }
        }.start();

    }

    // 加载资料
    private void loadData(boolean isDialog){
        if(isDialog) {
            // Each request below runs in its own thread, so the replies can reach the handler in
            // any order, and each handler branch updates only its own part of the state.
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setTitle("正在加载");
            progressDialog = builder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // 剩余数量
        new Thread(){
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("taskId", taskId);   //任务ID
                // The reply arrives as what 180 and sets remainTotal.
                Api.getInstance().handleTaskUndistributedCount(params, handler,TaskRecordAssignActivity.this);
            }
        }.start();

        // 坐席列表
        new Thread(){
            @Override
            public void run() {
                // The reply arrives as what 305 and rebuilds the seat rows.
                Api.getInstance().handleListSeatOptions(handler,TaskRecordAssignActivity.this);
            }
        }.start();

        // 领取设置记录
        new Thread(){
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("taskId", taskId);
                // The reply arrives as what 196 and restores the saved draw count and way.
                Api.getInstance().handleGetTaskReceiveSetting(params, handler,TaskRecordAssignActivity.this);
            }
        }.start();
    }

    // 数据处理
    private void setData(){
        // The checks run in order: no remaining numbers, then no seats chosen, then the summary
        // for the current mode. Each branch sets whether submit is enabled.
        int tmpNum = selList.size();
        if(remainTotal == 0){
            tvAssignResult.setText("当前无号码需要分配...");
            btnSubmit.setEnabled(false);
        }else if(tmpNum == 0){
            tvAssignResult.setText("请通过点击，选择要分配的坐席...");
            btnSubmit.setEnabled(false);
        }else {
            // 分平方式分配
            if (assignType == 1) {
                // 每个坐席分配的条数
                String format = getResources().getString(R.string.task_assign_all_result);
                // Even split, for example: remainTotal 10 over 3 seats gives 3 each with 1 left
                // over. 3 numbers over 5 seats gives 0 each, so submit is disabled.
                int avgNum = remainTotal / tmpNum;
                int needNum = remainTotal % tmpNum;
                String res = MessageFormat.format(format,
                        selList.size(),
                        Common.covertToCash(avgNum),
                        Common.covertToCash(needNum));
                tvAssignResult.setText(res);
                // 如果分配条数为0，则不能提交
                if (avgNum == 0) {
                    btnSubmit.setEnabled(false);
                } else {
                    btnSubmit.setEnabled(true);
                }
                // 自由领取方式
            } else {
                // 如果设置了分配条数，则评估整体可分配数量
                if (drawNumber > 0) {
                    String format = getResources().getString(R.string.task_assign_init_result);
                    // 分配条数
                    int needNum = remainTotal - drawNumber * tmpNum;
                    String res = "";
                    if (needNum >= 0) {
                        res = MessageFormat.format(format,
                                selList.size(),
                                drawNumber,
                                Common.covertToCash(needNum));
                        btnSubmit.setEnabled(true);
                    } else {
                        res = MessageFormat.format(format,
                                selList.size(),
                                1,
                                remainTotal - tmpNum);
                        // 号码不足每个坐席1条，则不能提交
                        if (remainTotal - tmpNum < 0) {
                            btnSubmit.setEnabled(false);
                        } else {
                            btnSubmit.setEnabled(true);
                        }
                    }
                    tvAssignResult.setText(res);
                } else {
                    // A count of 0 still allows submit; the text says no numbers are assigned and
                    // drawing is blocked.
                    tvAssignResult.setText("已选择 " + tmpNum + " 位坐席，不分配号码，并禁止领取号码");
                    btnSubmit.setEnabled(true);
                }
            }
        }
    }

    // 框处理
    private void setAllSeatData(List<Map<String,Object>> records){
        // 清空列表
        seatAllItems.clear();
        // A fresh seat list discards the previous selection, so each reload starts with nothing
        // checked.
        selList.clear();

        // An empty reply shows the no-data layout in place of the list.
        if(records.isEmpty()){
            layNoData.setVisibility(View.VISIBLE);
            lvSelect.setVisibility(View.GONE);
        }else{
            layNoData.setVisibility(View.GONE);
            lvSelect.setVisibility(View.VISIBLE);
            Map<String,Object> item;
            Map<String,Object> listItem;
            for(int i = 0; i< records.size(); i++){
                item = records.get(i);
                listItem = new HashMap<String,Object>();
                // Each row gets a portrait address built from the photo field, a two-line title
                // from the name and seat number, and userId as its id. ListItemCheck is left
                // unset, so every row starts unchecked.
                listItem.put("ListItemImage", "https://cc.example/static/portrait/" + item.get("photo") );
                listItem.put("ListItemTitle", "坐席名：" + item.get("uname").toString() + "\n" + "坐席号：" + item.get("seatNum").toString());
                listItem.put("ListItemId", item.get("userId"));
                seatAllItems.add(listItem);
            }
            setMultiData(this,seatAllItems,lvSelect,selList);
        }
        // Runs in both branches so the summary reflects the cleared selection.
        setData();
    }

    // 数据处理--列表
    private void setMultiData(Activity act,
                              final List<Map<String,Object>> listItem,
                              final ListView list,
                              final List<Integer> selList){
        // A new adapter is bound on every call, and it reads ListItemCheck from the shared maps.
        CommonChoiceListViewAdapter listViewAdapter = new CommonChoiceListViewAdapter(act,listItem);
        list.setAdapter(listViewAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /*
             * item item数据项
             * position 点击行位置
             */
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // A tap toggles the row. The id is first removed by value and then re-added only
                // if the row was unchecked, so the tapped id appears at most once in selList.
                Map<String,Object> item = listItem.get(position);
                //选择功能（如果选择了先清除数据，再添加）
                if(selList.size() > 0){
                    selList.remove(item.get("ListItemId"));
                }
                if(item.get("ListItemCheck") == null ){
                    item.put("ListItemCheck", R.mipmap.item_check);
                    selList.add(((Integer)item.get("ListItemId")).intValue());
                }else{
                    item.put("ListItemCheck", null);
                }
                listItem.set(position,item);
                // The scroll position is captured before the redraw and restored after it, since
                // binding a new adapter resets the list to the top.
                int index = list.getFirstVisiblePosition();
                //重绘列表
                setMultiData(act,listItem,list,selList);
                list.setSelection(index);
                //数据变更
                setData();
            }
        });
    }

    /**
     * The handler is created on the main thread and bound to its looper, so handleMessage runs
     * there and may update views.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any reply dismisses the current dialog and ends the refresh, so when several
            // requests are pending the first reply closes the dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();;
            }
            mRefreshLayout.finishRefresh();
            Bundle bun = msg.getData();
            //msg为从服务器获得的验证信息
            //305接口(获取坐席列表)
            if (msg.what == 305) {
                // Each reply carries a JSON string under "result". Code 10000 takes the success
                // branch, and any other code shows the server's message.
                ListResultBean bean = JSONObject.parseObject(bun.getString("result"), ListResultBean.class);
                if (bean.getCode() == 10000) {
                    setAllSeatData(bean.getResult());
                } else {
                    Toasty.error(TaskRecordAssignActivity.this, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            //180接口
            } else if (msg.what == 180) {
                ResultBean bean = JSONObject.parseObject(bun.getString("result"), ResultBean.class);
                if (bean.getCode() == 10000) {
                    // The unassigned total shown here also drives setData.
                    remainTotal = (Integer)bean.getResult().get("taskUnassignedTotal");
                    tvTotalRemain.setText(Common.covertToCash(remainTotal));
                    setData();
                } else {
                    Toasty.error(TaskRecordAssignActivity.this, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            //196接口
            } else if (msg.what == 196) {
                ResultBean bean = JSONObject.parseObject(bun.getString("result"), ResultBean.class);
                if (bean.getCode() == 10000) {
                    // The settings are applied only when getNumber is present; otherwise the
                    // defaults stay.
                    if(bean.getResult().get("getNumber") != null) {
                        drawNumber = (Integer)bean.getResult().get("getNumber");
                        tvDrawNumber.setText(drawNumber + " 条");
                        // Selector indexes here count from 0 in label order; a count that is not
                        // in the list leaves the selection unchanged.
                        if(drawNumber == 0){
                            selectorDialog.setSeletion(0);
                        }else if(drawNumber == 10){
                            selectorDialog.setSeletion(1);
                        }else if(drawNumber == 20){
                            selectorDialog.setSeletion(2);
                        }else if(drawNumber == 30){
                            selectorDialog.setSeletion(3);
                        }else if(drawNumber == 40){
                            selectorDialog.setSeletion(4);
                        }else if(drawNumber == 50){
                            selectorDialog.setSeletion(5);
                        }else if(drawNumber == 80){
                            selectorDialog.setSeletion(6);
                        }else if(drawNumber == 100){
                            selectorDialog.setSeletion(7);
                        }else if(drawNumber == 150){
                            selectorDialog.setSeletion(8);
                        }else if(drawNumber == 200){
                            selectorDialog.setSeletion(9);
                        }
                        //领取设置
                        drawType = (Integer)bean.getResult().get("getWayType");
                        tbDrawType.setChecked(drawType == 2);
                        // Checking the draw radio fires the group listener, which sets assignType
                        // to 2, shows the draw panel and runs setData.
                        if(drawType != 1)
                            rdAssignDraw.setChecked(true);
                    }
                } else {
                    Toasty.error(TaskRecordAssignActivity.this, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
                //195接口
            } else if (msg.what == 195) {
                ResultBean bean = JSONObject.parseObject(bun.getString("result"), ResultBean.class);
                // The reply to saving the draw settings is only reported when it fails.
                if (bean.getCode() != 10000) {
                    Toasty.error(TaskRecordAssignActivity.this, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
                //179接口
            } else if (msg.what == 179) {
                ResultBean bean = JSONObject.parseObject(bun.getString("result"), ResultBean.class);
                if (bean.getCode() == 10000) {
                    Toasty.success(TaskRecordAssignActivity.this, bean.getMessage(), Toast.LENGTH_SHORT, true).show();
                    // On success the data-changed flag is set through Common and the screen
                    // closes.
                    Common.setDataChangedFlag(TaskRecordAssignActivity.this);
                    finish();
                } else {
                    Toasty.error(TaskRecordAssignActivity.this, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                }

            } else if (msg.what == 999) {
                // Codes 999 and 998 only show an error toast.
                Toasty.error(TaskRecordAssignActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                Toasty.error(TaskRecordAssignActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 997) {
                // Code 997 closes this screen and opens login in a new, cleared task.
                Toasty.error(TaskRecordAssignActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                finish();
                Intent intent = new Intent().setClass(getApplicationContext(),LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };
}
