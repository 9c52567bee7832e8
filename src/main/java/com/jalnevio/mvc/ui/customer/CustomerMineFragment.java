/*
 * Shows the signed-in seat's own customers as a paged, pull-to-refresh list with a slide-in filter
 * popup, and starts call, SMS, log, detail, appointment and spreadsheet-export flows from each
 * row. Customer pages and the tag list are requested on worker threads through Api with this
 * fragment's Handler, whose message codes route each reply to code that appends rows, updates
 * total and calls setupListView to bring the refresh layout, the loading and empty views, and the
 * adapter back in line. Filter state lives in the popup's views and the selected tag lists, and
 * dataFromAPI reads it again for every page, so page and dataList must be reset together before
 * page 1 is fetched. Screens started for a result report back through onActivityResult, which
 * reloads the list or updates the extra-tag filter. An appointment first writes a calendar event,
 * and only when that succeeds is it sent to the server and saved locally.
 */
package com.jalnevio.mvc.ui.customer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.AXBCallActivity;
import com.jalnevio.mvc.AXBDCallActivity;
import com.jalnevio.mvc.CBCallActivity;
import com.jalnevio.mvc.CBDCallActivity;
import com.jalnevio.mvc.CBTCallActivity;
import com.jalnevio.mvc.CustomerDetailActivity;
import com.jalnevio.mvc.CustomerEditActivity;
import com.jalnevio.mvc.CustomerLogEditActivity;
import com.jalnevio.mvc.MyPermission;
import com.jalnevio.mvc.OtherTagsChoseActivity;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.SendSMSActivity;
import com.jalnevio.mvc.ShowTipActivity;
import com.jalnevio.mvc.SimCallActivity;
import com.jalnevio.mvc.SipCallActivity;
import com.jalnevio.mvc.calendar.CalendarEvent;
import com.jalnevio.mvc.calendar.CalendarProviderManager;
import com.jalnevio.mvc.data.obj.AppointmentObj;
import com.jalnevio.mvc.data.service.AppointmentService;
import com.jalnevio.mvc.dialog.AppointmentDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.ui.BaseLazyFragment;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.Excel2007Utils;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.util.snake.TopSnackbar;
import com.jalnevio.mvc.widget.LabelsView;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Overrides the BaseLazyFragment hooks for the layout id, view binding, first data load and
 * listener wiring; the nested adapter reads dataList directly and reaches back into this
 * fragment's fields.
 */
public class CustomerMineFragment extends BaseLazyFragment {

    private static final String TAG = "CustomerMineFragment";

    /**
     * Set in onAttach and cleared in onDetach; the handler, the worker threads and the dialogs all
     * take their Context from here.
     */
    private Context mCtx;

    private RecyclerView recyclerView;
    private FloatingActionButton fabAdd, fabHelp;
    private View layNoData, layLoading;
    private PopupWindow searchWindow;
    private RefreshLayout mRefreshLayout;
    private TextView tvRecordCount, tvFilter, tvTags, tvTagsId;
    private View tvReset, tvSearch, ivSearchTip, tvExcel, layOtherTags;
    private EditText etCustomerNumber, etCustomerName;
    /**
     * Built in initView around dataList itself, so the list changes by mutating dataList and then
     * calling notifyDataSetChanged in setupListView.
     */
    private SimpleItemRecyclerViewAdapter adapter;
    private CheckBox checkBoxStage0, checkBoxStage1, checkBoxStage2, checkBoxStage3, checkBoxStage4, checkBoxStage5;
    private LabelsView labelsOther;
    private AppointmentDialog appDialog;

    /**
     * Holds the rows of every page loaded since the last reset; loadData and doSearch clear it,
     * the 214 reply appends to it, and setupListView compares its size with total.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * Rebuilt by setTagsData in the map shape passed to Control.DataChoice, with keys
     * ListItemImage, ListItemTitle and ListItemId.
     */
    private List<Map<String, Object>> tagsItems = new ArrayList<>();
    /**
     * Filled in initView in stage order, so a box's index in this list is the stage number that
     * dataFromAPI sends as visitProgress.
     */
    private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>() {
    };
    /**
     * Both lists are replaced outright, not merged, when the tag picker returns with request code
     * 606; the ids go out as businessTagId and the names fill the labels.
     */
    private ArrayList<Integer> selectedTagIdList = new ArrayList<>();  //选中的标签ID列表
    private ArrayList<String> selectedTagNameList = new ArrayList<>();  //选中的标签名称列表

    /**
     * Sent with each appointment and passed as TaskClass to every call screen this list opens.
     */
    private int taskClass = 4;
    //页面码
    private int total = 0;
    /**
     * One-based page index: set to 1 on reload or search, incremented before a load-more, and
     * decremented again when that page's request fails, so the next load-more asks for the same
     * page.
     */
    private int page = 1;

    //handler
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            //子线程UI操作
            if (msg.what == 214) {
                Bundle b = msg.getData();
                String result = b.getString("result");
                ListResultBean listResultBean = JSONObject.parseObject(result, ListResultBean.class);
                // Code 10000 is the success value; rows are appended rather than replacing the
                // list, because loadData and doSearch already cleared dataList before page 1.
                if (listResultBean.getCode() == 10000) {
                    dataList.addAll(listResultBean.getResult());
                    total = listResultBean.getTotal();
                    setupListView();
                } else {
                    Toasty.error(mCtx, listResultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    // The failed page is rolled back, and setupListView still runs so the loading
                    // view and refresh indicators close.
                    if (page > 1) page--;
                    setupListView();
                }
            } else if (msg.what == 999) {
                try {
                    // The loading view is up only while a page is requested; 132 fails here too.
                    if (page > 1 && layLoading.getVisibility() == View.VISIBLE) page--;
                    mRefreshLayout.finishRefresh();
                    hideProgressDialog();
                    setupListView();
                    // The snackbar is attached to the hosting activity's decor view; any
                    // exception, such as getResources() on a fragment no longer attached, is
                    // swallowed and the notice is simply not shown.
                    TopSnackbar snackbar = TopSnackbar.make(Common.getActivityByContext(mCtx).getWindow().getDecorView(), "\n网络连接失败，请检查手机网络...", 0);
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    snackbar.show();
                } catch (Exception ignore) {
                }
            } else if (msg.what == 998) {
                try {
                    if (page > 1 && layLoading.getVisibility() == View.VISIBLE) page--;
                    mRefreshLayout.finishRefresh();
                    hideProgressDialog();
                    setupListView();
                    TopSnackbar snackbar = TopSnackbar.make(Common.getActivityByContext(mCtx).getWindow().getDecorView(), "\n网络连接超时，请检查手机网络...", 0);
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    snackbar.show();
                } catch (Exception ignore) {
                }
            } else if (msg.what == 233) {
                Bundle b = msg.getData();
                String result = b.getString("result");
                ListResultBean listResultBean = JSONObject.parseObject(result, ListResultBean.class);
                if (listResultBean.getCode() == 10000) {
                    setTagsData(listResultBean.getResult());   //将标签ListResultBean赋给标签items
                } else {
                    Toasty.error(mCtx, listResultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 132) {
                Bundle b = msg.getData();
                String result = b.getString("result");
                ResultBean resultBean = JSONObject.parseObject(result, ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    Toasty.success(mCtx, "回访提醒已提交，请关注手机提醒！", Toast.LENGTH_SHORT, true).show();
                } else {
                    Toasty.error(mCtx, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }
        }
    };

    /**
     * Explains why calendar access is needed before asking. When the stored "Calendar" flag is
     * "Never", written after a do-not-ask-again denial, the system prompt would not appear, so
     * MyPermission is opened instead; otherwise the runtime request is made.
     */
    private void perCheckGrantCalendar() {
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("请开启日历访问授权，以便我们可以设置预约提醒。");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (PermissionCheck.getValue(mCtx, "Calendar").equals("Never")) {
                    Intent intent = new Intent(mCtx, MyPermission.class);
                    intent.putExtra("Message", "请开启读写日期权限，以便我们设置提醒服务！");
                    startActivityForResult(intent, 702);
                } else {
                    getPermissionCalendar();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Requests WRITE_CALENDAR. A grant does not resubmit the pending appointment; the toast asks
     * the user to fill it in again. A denial records "Never" or "False" so perCheckGrantCalendar
     * knows which route to take next time.
     */
    private void getPermissionCalendar() {
        XXPermissions.with(this)
                .permission(Permission.WRITE_CALENDAR)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (allGranted) {
                            Toasty.warning(mCtx, "请重新填写预约回访提醒试试！", Toast.LENGTH_LONG, true).show();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        if (doNotAskAgain) {
                            PermissionCheck.setValue(mCtx, "Calendar", "Never");
                        } else {
                            PermissionCheck.setValue(mCtx, "Calendar", "False");
                        }
                        noPermissionExitCalendar();
                    }
                });
    }

    /**
     * Final notice after a calendar denial; it only closes itself.
     */
    private void noPermissionExitCalendar() {
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("您未同意日历权限，无法设置回访提醒服务。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Entry point from the appointment dialog: writes the reminder at once when calendar access is
     * granted, and otherwise starts the permission dialogs, dropping the entered values.
     */
    private void addAppointment(String dateValue, String content, int phoneId, String phoneNumber, String customerName) {
        if (XXPermissions.isGranted(mCtx, Permission.WRITE_CALENDAR)) {  //有权限
            setAppointment(dateValue, content, phoneId, phoneNumber, customerName);
        } else {
            perCheckGrantCalendar();
        }
    }

    /**
     * The event title is the phone number, followed by the customer name in parentheses when the
     * name is not empty. The event lasts one minute: the start is dateValue in milliseconds and
     * the end is that plus 60 * 1000, so a reminder at 10:00 ends at 10:01.
     */
    private void setAppointment(String dateValue, String content, int phoneId, String phoneNumber, String customerName) {
        String eventTitle = "回访提醒 - " + phoneNumber;
        if (!customerName.equals("")) {
            eventTitle += "(" + customerName + ")";
        }
        CalendarEvent calendarEvent = new CalendarEvent(
                eventTitle,
                content,
                "",
                Common.getTimeMillisFromString(dateValue),
                Common.getTimeMillisFromString(dateValue) + 60 * 1000,
                0,
                null);
        long eventId = CalendarProviderManager.addCalendarEvent(mCtx, calendarEvent);
        // -1 and -2 are taken as failures from addCalendarEvent; in that case nothing is sent to
        // the server or saved locally.
        if (eventId != -1 && eventId != -2) {
            // Server call and local database write run off the UI thread; the server reply comes
            // back to the handler as message 132.
            new Thread() {
                public void run() {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("phoneId", phoneId);
                    jsonObject.put("visitContent", content);
                    jsonObject.put("taskClass", taskClass);
                    jsonObject.put("eventId", eventId);
                    jsonObject.put("visitDatetime", dateValue);
                    // The same remind type 2 is stored locally as the string "2" below, so the two
                    // values should change together.
                    jsonObject.put("remindType", 2);
                    //创建预约回访
                    Api.getInstance().handleCreateAppointment(jsonObject.toJSONString(), handler, mCtx);
                    //保存提醒信息到我的预约
                    try {
                        // The local record gets a fresh random UUID and keeps the calendar event
                        // id as a string; any failure here is swallowed and does not affect the
                        // server request already made.
                        AppointmentService appointmentService = new AppointmentService(mCtx);
                        AppointmentObj appointmentObj = new AppointmentObj();
                        appointmentObj.setAppointmentId(UUID.randomUUID().toString());
                        appointmentObj.setEventId(String.valueOf(eventId));
                        appointmentObj.setNoticeTime(dateValue);
                        appointmentObj.setRemindType("2");
                        appointmentObj.setPhoneId(phoneId);
                        appointmentObj.setPhoneNumber(phoneNumber);
                        appointmentObj.setCName(customerName);
                        appointmentObj.setContent(content);
                        appointmentService.add(appointmentObj);
                    } catch (Exception ignored) {
                    }
                }
            }.start();
        }
    }

    /**
     * No argument bundle is set; everything the fragment needs comes from UserData and its own
     * views.
     */
    public static CustomerMineFragment newInstance() {
        return new CustomerMineFragment();
    }

    /**
     * The older Activity overload also records the context, so mCtx is set whichever callback the
     * framework delivers.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        this.mCtx = activity;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no context while detached.
        mCtx = null;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_customer_mine;
    }

    @Override
    protected void initView(@NonNull View rootView) {
        super.initView(rootView);
        recyclerView = rootView.findViewById(R.id.customer_item_list);

        fabHelp = rootView.findViewById(R.id.fabHelp);
        layNoData = rootView.findViewById(R.id.layNoData);
        layLoading = rootView.findViewById(R.id.layLoading);
        mRefreshLayout = rootView.findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableHeaderTranslationContent(true);
        tvRecordCount = rootView.findViewById(R.id.tvRecordCount);
        tvFilter = rootView.findViewById(R.id.tvFilter);
        ivSearchTip = rootView.findViewById(R.id.ivSearchTip);
        //列表缓存设置
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // 垂直布局管理器
        WrapContentLinearLayoutManager manager = new WrapContentLinearLayoutManager(mCtx, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        // The adapter receives this fragment as parent, which it uses to start activities for a
        // result so the replies land in onActivityResult here.
        adapter = new SimpleItemRecyclerViewAdapter(this, dataList);
        recyclerView.setAdapter(adapter);
        //菜单
        fabAdd = rootView.findViewById(R.id.fabAdd);
        tvExcel = rootView.findViewById(R.id.tvExcel);

        //设置搜索弹窗
        LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 获取搜索弹窗布局的视图
        View searchView = inflater.inflate(R.layout.popup_customer_search, null);   //填充布局

        // Full-height, content-width popup; being focusable with input mode NEEDED lets its
        // EditTexts take the soft keyboard, and ADJUST_RESIZE shrinks the popup rather than
        // covering it.
        searchWindow = new PopupWindow(searchView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        searchWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        searchWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        searchWindow.setFocusable(true);
        // showSearchWindow dims the activity with Common.setGray; this undoes it however the popup
        // is closed, including by doSearch.
        searchWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Common.setNormal(Common.getActivityByContext(mCtx));
            }
        });

        tvReset = searchView.findViewById(R.id.tvReset);
        tvSearch = searchView.findViewById(R.id.tvSearch);
        checkBoxStage0 = searchView.findViewById(R.id.checkBoxStage0);
        checkBoxStage1 = searchView.findViewById(R.id.checkBoxStage1);
        checkBoxStage2 = searchView.findViewById(R.id.checkBoxStage2);
        checkBoxStage3 = searchView.findViewById(R.id.checkBoxStage3);
        checkBoxStage4 = searchView.findViewById(R.id.checkBoxStage4);
        checkBoxStage5 = searchView.findViewById(R.id.checkBoxStage5);
        tvTags = searchView.findViewById(R.id.tvTags);
        tvTagsId = searchView.findViewById(R.id.tvTagsId);
        labelsOther = searchView.findViewById(R.id.labelsOther);
        layOtherTags = searchView.findViewById(R.id.layOtherTags);
        etCustomerNumber = searchView.findViewById(R.id.etCustomerNumber);
        etCustomerName = searchView.findViewById(R.id.etCustomerName);
        //隐藏坐席
        View laySeat = searchView.findViewById(R.id.laySeat);
        laySeat.setVisibility(View.GONE);
        View lineSeat = searchView.findViewById(R.id.lineSeat);
        lineSeat.setVisibility(View.GONE);

        // This order fixes the stage indices: checkBoxStage0 is stage 0, through checkBoxStage5 as
        // stage 5.
        checkBoxes.add(checkBoxStage0);
        checkBoxes.add(checkBoxStage1);
        checkBoxes.add(checkBoxStage2);
        checkBoxes.add(checkBoxStage3);
        checkBoxes.add(checkBoxStage4);
        checkBoxes.add(checkBoxStage5);

        //角色类型为2或3时显示帮助
        if (UserData.getRoleType(mCtx) == 2 || UserData.getRoleType(mCtx) == 3) {
            fabHelp.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initData() {
        super.initData();
        loadCustomerTags();
        loadData(true);
    }

    private void loadCustomerTags() {
        // Asks only for customer tags that are not default ones; the reply comes back as message
        // 233.
        new Thread() {
            public void run() {
                Map<String, Object> params = new HashMap<>();
                //请求客户标签
                params.put("isDefault", false);
                params.put("isCustomer", true);
                Api.getInstance().handleListTag(params, handler, mCtx);
            }
        }.start();
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        appDialog = new AppointmentDialog(getActivity());
        appDialog.build();
        appDialog.setSubmitListener(new AppointmentDialog.SubmitListener() {
            @Override
            public void onSubmitClick(String dateValue, String content, int phoneId, String phoneNumber, String customerName) {
                addAppointment(dateValue, content, phoneId, phoneNumber, customerName);
            }
        });

        tvFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchWindow();
            }
        });

        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isNotFastDoubleClick drops rapid repeat taps; the other buttons and rows use the
                // same guard.
                if (Common.isNotFastDoubleClick()) {
                    doSearch();
                }
            }
        });

        fabHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(mCtx, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_crm_mine);
                    // With the show-help flag set, web page extras are added; without them only
                    // the image id is sent.
                    if (UserData.getShowHelp(mCtx)) {
                        intent.putExtra("Event", "EventWeb");  //通过web触发
                        intent.putExtra("WebTitle", "如何添加数据到“我的客户”？");
                        intent.putExtra("WebUrl", "https://help.example/h-nd-89.html");
                    }
                    startActivity(intent);
                }
            }
        });

        // Restores the same defaults that doSearch treats as "no filter": stages 0 to 4 checked,
        // stage 5 unchecked, no tag, no extra tags and empty text fields. It does not reload; the
        // next search applies it.
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvTags.setText("全部");
                tvTagsId.setText("");
                //重置成默认
                checkBoxStage0.setChecked(true);
                checkBoxStage1.setChecked(true);
                checkBoxStage2.setChecked(true);
                checkBoxStage3.setChecked(true);
                checkBoxStage4.setChecked(true);
                checkBoxStage5.setChecked(false);

                selectedTagIdList.clear();
                selectedTagNameList.clear();
                labelsOther.removeAllViews();
                etCustomerName.setText("");
                etCustomerNumber.setText("");
            }
        });

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    // A new customer can be added only when Common.checkExpire allows it; the
                    // editor returns with request code 407.
                    if (Common.checkExpire(mCtx)) {
                        addCustomer();
                    }
                }
            }
        });

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A refresh started while the list is still scrolling is refused, and
                // finishRefresh closes the header so it does not stay open.
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    Toasty.info(mCtx, "请慢一点！", Toast.LENGTH_SHORT, true).show();
                    mRefreshLayout.finishRefresh(); //不用重新加载
                    return;
                }
                // false skips the progress dialog, because the refresh header is already showing
                // activity.
                loadData(false);
            }
        });

        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Incremented before the request; the handler rolls it back if this page fails.
                page++;
                getRecordData();
            }
        });

        tvExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    exportExcel();
                }
            }
        });

        tvTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    // tvTags and tvTagsId are handed to the chooser, and dataFromAPI later reads
                    // the tag id back from tvTagsId's text.
                    Control.DataChoice(mCtx, tagsItems, tvTags, tvTagsId, "请选择客户标签：");
                }
            }
        });

        layOtherTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    setOtherTags();
                }
            }
        });

        labelsOther.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView label, Object data, int position) {
                if (Common.isNotFastDoubleClick()) {
                    setOtherTags();
                }
            }
        });
    }

    /**
     * Passes the current selection to the picker so it opens pre-selected; the new lists come back
     * with request code 606.
     */
    private void setOtherTags() {
        Intent intent = new Intent(getContext(), OtherTagsChoseActivity.class);
        intent.putIntegerArrayListExtra("SelectedTagIdList", selectedTagIdList);
        intent.putStringArrayListExtra("SelectedTagNameList", selectedTagNameList);
        startActivityForResult(intent, 606);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (UserData.getCustomerRefresh(mCtx)) {
            loadData(true);
        }
    }

    /**
     * Restarts from page 1 with the current filters. page and dataList are reset before the fetch;
     * otherwise new rows would be appended after stale ones. The refresh flag is cleared here,
     * before the reply arrives.
     */
    private void loadData(boolean firstLoad) {
        if (firstLoad) {
            showProgressDialog("正在加载");
        }
        page = 1;
        dataList.clear();
        UserData.setCustomerRefresh(mCtx, false); //刷新结束后为False
        getRecordData();
    }

    /**
     * Shows the loading view and hides both the list and the empty view until setupListView runs;
     * the 999 and 998 branches use this loading view's visibility to decide whether to roll page
     * back.
     */
    private void getRecordData() {
        layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        new Thread() {
            public void run() {
                dataFromAPI();
            }
        }.start();
    }

    /**
     * Builds the page query from the popup's current state. The stage string is the indices of the
     * checked boxes joined by commas, so boxes 0, 2 and 3 give "0,2,3", and none checked gives "".
     * With 40 rows per page, a total of 95 comes in as pages of 40, 40 and 15.
     */
    private void dataFromAPI() {
        int tagId = 0;
        // With no tag chosen, tagId stays 0.
        if (!tvTagsId.getText().toString().isEmpty()) {
            tagId = Common.parseInt(tvTagsId.getText().toString());
        }
        //取出选中的Checkbox的序号
        List<Integer> selectedList = new ArrayList<>();
        for (CheckBox checkbox : checkBoxes) {
            if (checkbox.isChecked()) {
                // indexOf finds each box's position because the six CheckBox objects are distinct.
                selectedList.add(checkBoxes.indexOf(checkbox));
            }
        }
        String stage = "";
        if (selectedList.size() > 0) {
            stage = TextUtils.join(",", selectedList);
        }

        String otherTags = "";
        if (selectedTagIdList.size() > 0) {
            otherTags = TextUtils.join(",", selectedTagIdList);
        }

        String cname = etCustomerName.getText().toString();
        String phoneNumber = etCustomerNumber.getText().toString();
        //初始化HashMap
        Map<String, Object> params = new HashMap<>();
        params.put("cname", cname);
        params.put("phoneNumber", phoneNumber);
        params.put("visitProgress", stage);
        params.put("tagId", tagId);
        params.put("seatId", UserData.getUserId(mCtx));
        params.put("businessTagId", otherTags);
        params.put("pageSize", 40);
        params.put("page", page);
        Api.getInstance().handleListCustomerPrivateSea(params, handler, mCtx);
    }

    /**
     * Rebuilds the picker choices from scratch, skipping each tag whose tagIsHide is true, and
     * maps tagColor, tagName and tagId to the keys the chooser reads.
     */
    private void setTagsData(List<Map<String, Object>> listResult) {
        tagsItems.clear();
        HashMap<String, Object> map;
        for (int i = 0; i < listResult.size(); i++) {
            if (!(Boolean) listResult.get(i).get("tagIsHide")) {
                map = new HashMap<>();
                map.put("ListItemImage", listResult.get(i).get("tagColor"));
                map.put("ListItemTitle", listResult.get(i).get("tagName"));
                map.put("ListItemId", listResult.get(i).get("tagId"));
                tagsItems.add(map);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {   //回调函数
        Bundle bundle = Common.getIntentExtras(data);
        if (requestCode == 405
                || requestCode == 406
                || requestCode == 407) {
            if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
                loadData(true);
            }
        }
        if (requestCode == 301
                || requestCode == 303
                || requestCode == 304
                || requestCode == 305
                || requestCode == 306
                || requestCode == 705
                || requestCode == 706) {
            loadData(true);
        }
        if (requestCode == 606) {
            // The presence of ReturnTagIdList is taken to mean the picker returned a selection;
            // otherwise the previous lists are kept.
            if (bundle != null && bundle.containsKey("ReturnTagIdList")) {
                selectedTagIdList = bundle.getIntegerArrayList("ReturnTagIdList");
                selectedTagNameList = bundle.getStringArrayList("ReturnTagNameList");
                labelsOther.setLabels(selectedTagNameList);
            }
        }
    }

    /**
     * Opens the editor in the mode for adding a customer to this list.
     */
    private void addCustomer() {
        Intent intent = new Intent(mCtx, CustomerEditActivity.class);
        intent.putExtra("EditMode", "NewCustomerMine");
        startActivityForResult(intent, 407);
    }

    /**
     * The search tip icon is hidden only when every filter matches the reset defaults, and is
     * shown whenever any filter is active. The search then restarts from page 1 with no progress
     * dialog and closes the popup.
     */
    private void doSearch() {
        if (etCustomerNumber.getText().toString().isEmpty()
                && etCustomerName.getText().toString().isEmpty()
                && (tvTagsId.getText().toString().isEmpty()) && selectedTagIdList.size() <= 0
                && checkBoxStage0.isChecked()
                && checkBoxStage1.isChecked()
                && checkBoxStage2.isChecked()
                && checkBoxStage3.isChecked()
                && checkBoxStage4.isChecked()
                && !checkBoxStage5.isChecked()) {
            ivSearchTip.setVisibility(View.GONE);
        } else {
            ivSearchTip.setVisibility(View.VISIBLE);
        }
        page = 1;
        dataList.clear();
        getRecordData();
        searchWindow.dismiss();
    }

    /**
     * Toggles the popup: it slides in anchored to the top-end of the window and dims the activity,
     * or closes if it is already open.
     */
    private void showSearchWindow() {
        if (!searchWindow.isShowing()) {
            // 显示PopupWindow
            searchWindow.setAnimationStyle(R.style.GrowFromRight);
            searchWindow.showAtLocation(tvFilter, Gravity.TOP | Gravity.END, 0, 0);
            Common.setGray(Common.getActivityByContext(mCtx));
        } else {
            searchWindow.dismiss();
        }
    }

    /**
     * Export needs MANAGE_EXTERNAL_STORAGE; otherwise the storage permission dialogs run first.
     */
    private void exportExcel() {
        if (XXPermissions.isGranted(mCtx, Permission.MANAGE_EXTERNAL_STORAGE)) {  //有权限
            exportExcelFile();
        } else {
            perCheckGrant();
        }
    }

    /**
     * Mirrors perCheckGrantCalendar with the "Storage" flag: after a do-not-ask-again denial it
     * opens MyPermission, and otherwise it makes the runtime request.
     */
    private void perCheckGrant() {
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("请开启手机存储访问授权，以便我们可以导出数据文件。");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (PermissionCheck.getValue(mCtx, "Storage").equals("Never")) {
                    Intent intent = new Intent(mCtx, MyPermission.class);
                    intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以导出数据文件！");
                    startActivityForResult(intent, 702);
                } else {
                    getPermission();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Unlike the calendar request, a grant goes straight on to the export confirmation; a denial
     * records "Never" or "False" under "Storage".
     */
    private void getPermission() {
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (allGranted) {
                            exportExcelFile();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        if (doNotAskAgain) {
                            PermissionCheck.setValue(mCtx, "Storage", "Never");
                        } else {
                            PermissionCheck.setValue(mCtx, "Storage", "False");
                        }
                        noPermissionExit();
                    }
                });
    }

    /**
     * Final notice after a storage denial; it only closes itself.
     */
    private void noPermissionExit() {
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("您未同意存储访问权限，无法导出数据文件。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Exports dataList as loaded so far, so only the pages already fetched are written, not the
     * whole total. The file name is the prefix followed by an eight-digit year-month-day stamp,
     * and the export runs on the UI thread between showing and hiding the progress dialog.
     */
    private void exportExcelFile() {
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("是否确认导出当前列表显示的客户数据？");
        builder.setShowClose(false);
        builder.setPositiveButton("确认", (dialog, which) -> {
            showProgressDialog("正在导出");
            //文件设定
            String filename_prefix = "我的客户";
            String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String filename = filename_prefix + date;
            Excel2007Utils.exportCustomerData(getActivity(), filename, dataList, filename_prefix);
            hideProgressDialog();
        });
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Called after each page reply or failure. When the loaded count equals total, load-more is
     * closed with no more data: for example, 95 of 95 after three pages; with 80 of 95 it is
     * reopened. An empty result, with total 0 or after a failure on page 1, shows the empty view
     * and hides the export button.
     */
    private void setupListView() {
        if (dataList.size() == total) {
            mRefreshLayout.finishLoadMoreWithNoMoreData();
        } else {
            mRefreshLayout.resetNoMoreData();
            mRefreshLayout.finishLoadMore();
        }
        mRefreshLayout.finishRefresh();
        hideProgressDialog();
        if (dataList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            tvExcel.setVisibility(View.GONE);
        } else {
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
            // The export button is shown only for role type 3, and only while the list has rows.
            if (UserData.getRoleType(mCtx) == 3) {
                tvExcel.setVisibility(View.VISIBLE);
            }
        }
        //显示记录数目
        String recordText = MessageFormat.format("共有 {0} 位客户，已加载 {1} 位", Common.covertToCash(total), Common.covertToCash(dataList.size()));
        tvRecordCount.setText(recordText);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An inner class, so it uses the fragment's appDialog, tvFilter and taskClass directly.
     * phoneNumber, cName and company are scratch fields shared by all rows and overwritten on each
     * tap.
     */
    private class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<Map<String, Object>> mValues;
        private final Fragment mParent;
        private String phoneNumber, cName, company;
        private String[] colorArray;

        SimpleItemRecyclerViewAdapter(Fragment parent, List<Map<String, Object>> items) {
            mValues = items;
            mParent = parent;
            this.phoneNumber = "";
            this.cName = "";
            this.company = "";
            // May be null; binding then falls back to a fixed circle colour.
            this.colorArray = Common.getColorArray(parent.getContext());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 使用item_customer_list为每列的布局
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_customer_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.tvIndex.setText("[ " + (position + 1) + " ]");
            //处理首字母显示
            String nameStr = ((String) mValues.get(position).get("cname"));
            // A row with no name shows the placeholder image; otherwise the first character of the
            // name is drawn on a coloured circle.
            if (nameStr.isEmpty()) {
                holder.iconText.setText("");
                holder.iconText.setVisibility(View.GONE);
                holder.iconImage.setVisibility(View.VISIBLE);
            } else {
                holder.iconText.setText(nameStr.substring(0, 1));
                holder.iconText.setVisibility(View.VISIBLE);
                holder.iconImage.setVisibility(View.GONE);
                //设置圆圈背景色
                int itemColor;
                // Falls back to a fixed blue when there is no colour array. Otherwise the index
                // wraps around past the end. For example, with 10 colours, position 12 uses
                // colorArray[2].
                if (colorArray == null) {
                    itemColor = Color.parseColor("#3198F2");
                } else if (position < colorArray.length) {
                    itemColor = Common.parseInt(colorArray[position]);
                } else {
                    itemColor = Common.parseInt(colorArray[position % colorArray.length]);
                }
                // The circle is the iconText background, which must be a GradientDrawable; it is
                // recoloured on every bind.
                GradientDrawable gb = (GradientDrawable) holder.iconText.getBackground();
                gb.setColor(itemColor);
            }
            //显示姓名
            String nameDisplay = MessageFormat.format("姓名：{0}", nameStr);
            holder.tvName.setText(nameDisplay);
            holder.tvCompany.setText("公司：" + (String) mValues.get(position).get("company"));
            holder.tvPhone.setText("号码：" + mValues.get(position).get("phoneNumber"));
            holder.tvMemo.setText(MessageFormat.format("客户备注：{0}", mValues.get(position).get("memo").toString()));
            holder.tvLastLog.setText(MessageFormat.format("最近日志：{0}", mValues.get(position).get("lastFollowupContent").toString()));
            holder.tvCustomerFrom.setText("来源：" + Common.phoneSourceMap.get(mValues.get(position).get("phoneSource")));
            // A missing follow-up time leaves the label with nothing after it, rather than
            // printing null.
            if (mValues.get(position).get("lastFollowupDatetime") == null) {
                holder.tvLastLogDate.setText("最后跟进时间：");
            } else {
                holder.tvLastLogDate.setText(MessageFormat.format("最后跟进时间：{0}", mValues.get(position).get("lastFollowupDatetime").toString()));
            }
            // visitProgress holds the stage number, matching the indices the filter sends.
            Common.setStage(holder.tvStage, (Integer) mValues.get(position).get("visitProgress"));
            String customerTagName = (String) mValues.get(position).get("tagName");
            // An empty tag name hides the tag; otherwise tagColor, parsed by Color.parseColor in a
            // form such as "#FF0000", fills a rounded background, and an empty colour removes the
            // background.
            if (customerTagName.isEmpty()) {
                holder.tvCustomerTag.setVisibility(View.GONE);
            } else {
                String customerTagColor = (String) mValues.get(position).get("tagColor");  //Color Str
                if (!customerTagColor.isEmpty()) {
                    GradientDrawable gd = new GradientDrawable();  //创建drawable
                    gd.setColor(Color.parseColor(customerTagColor));
                    gd.setCornerRadius(20);
                    holder.tvCustomerTag.setBackground(gd);
                } else {
                    holder.tvCustomerTag.setBackground(null);
                }
                holder.tvCustomerTag.setText(customerTagName);
                holder.tvCustomerTag.setVisibility(View.VISIBLE);
            }

            // Extra tags arrive as a fastjson JSONArray whose elements are turned into strings.
            // With none, the labels are cleared and the divider hidden, since a recycled row would
            // otherwise keep the previous customer's labels.
            JSONArray tagListArray = (JSONArray) mValues.get(position).get("businessTagNameArray");
            if (tagListArray.size() > 0) {
                ArrayList<String> tags = new ArrayList<>();
                for (int i = 0; i < tagListArray.size(); i++) {
                    tags.add(tagListArray.get(i).toString());
                }
                holder.labelsOther.setLabels(tags);
                holder.lineOther.setVisibility(View.VISIBLE);
            } else {
                holder.labelsOther.removeAllViews();
                holder.lineOther.setVisibility(View.GONE);
            }
            // Both the expiry check and the over-limit check must pass. After the user has
            // confirmed once, the HasCallRemind flag makes later taps dial straight away; before
            // that, a confirmation worded by call type is shown, and accepting it sets the flag.
            holder.layDial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Common.isNotFastDoubleClick()) {
                        if (!(Common.checkExpire(mParent.getActivity()) && Common.checkOverLimit(mParent.getActivity()))) {
                            return;
                        }
                        phoneNumber = mValues.get(position).get("phoneNumber").toString();  //取当前位置的字段的号码
                        cName = mValues.get(position).get("cname").toString();
                        company = mValues.get(position).get("company").toString();
                        int phoneId = (int) mValues.get(position).get("phoneId");
                        if (UserData.getHasCallRemind(mParent.getContext())) {
                            callTheNumber(phoneId, phoneNumber, cName, company);  //直接拨打
                        } else {
                            String remindInfo;
                            // This grouping is used only for the prompt wording and differs from
                            // callTheNumber's routing; type 6, for example, shares the prompt of
                            // types 3 and 7 but opens CBTCallActivity.
                            if (UserData.getCallType(mParent.getContext()) == 1) {
                                remindInfo = "是否开始用网络电话外呼？";
                            } else if (UserData.getCallType(mParent.getContext()) == 3 || UserData.getCallType(mParent.getContext()) == 6 || UserData.getCallType(mParent.getContext()) == 7 || UserData.getCallType(mParent.getContext()) == 8 || UserData.getCallType(mParent.getContext()) == 11 || UserData.getCallType(mParent.getContext()) == 13 || UserData.getCallType(mParent.getContext()) == 14) {
                                remindInfo = "是否开始用回拨模式外呼？";
                            } else if (UserData.getCallType(mParent.getContext()) == 4) {
                                remindInfo = "是否开始用呼转模式外呼？";
                            } else if (UserData.getCallType(mParent.getContext()) == 5) {
                                remindInfo = "是否开始用AXB模式外呼？";
                            } else if (UserData.getCallType(mParent.getContext()) == 9) {
                                remindInfo = "是否开始用AXB模式外呼？";
                            } else {
                                remindInfo = "是否开始外呼？";
                            }
                            MessageDialog.Builder builder = new MessageDialog.Builder(mParent.getContext());
                            builder.setMessage(remindInfo);
                            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UserData.setHasCallRemind(mParent.getContext(), true);
                                    callTheNumber(phoneId, phoneNumber, cName, company);
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }
                }
            });
            //发送短信
            holder.layCustomerSMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Common.isNotFastDoubleClick()) {
                        phoneNumber = mValues.get(position).get("phoneNumber").toString();  //取当前位置的字段的号码
                        cName = mValues.get(position).get("cname").toString();  //取当前位置的字段的名字
                        int phoneId = (int) mValues.get(position).get("phoneId");  //取当前位置的字段的Id

                        Context context = view.getContext();
                        Intent intent = new Intent();
                        intent.setClass(context, SendSMSActivity.class);
                        intent.putExtra("PhoneNumber", phoneNumber);
                        intent.putExtra("Name", cName);
                        intent.putExtra("PhoneId", phoneId);
                        mParent.startActivity(intent);
                    }
                }
            });
            //添加日志
            holder.layAddLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Common.isNotFastDoubleClick()) {
                        int customerId = (int) mValues.get(position).get("phoneId");
                        Context context = view.getContext();
                        Intent intent = new Intent(context, CustomerLogEditActivity.class);
                        intent.putExtra("LogMode", "NewLog");
                        intent.putExtra("CustomerId", customerId);
                        mParent.startActivityForResult(intent, 406);
                    }
                }
            });
            //预约
            holder.layAppointment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Common.isNotFastDoubleClick()) {
                        int phoneId = (int) mValues.get(position).get("phoneId");
                        phoneNumber = mValues.get(position).get("phoneNumber").toString();  //取当前位置的字段的号码
                        cName = mValues.get(position).get("cname").toString();
                        appDialog.build(phoneId, phoneNumber, cName);
                        appDialog.popOutShadow(tvFilter);
                    }
                }
            });
            //查看详情
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Common.isNotFastDoubleClick()) {
                        phoneNumber = mValues.get(position).get("phoneNumber").toString();  //取当前位置的字段的号码
                        int customerId = (int) mValues.get(position).get("phoneId");
                        Context context = view.getContext();
                        Intent intent = new Intent(context, CustomerDetailActivity.class);
                        intent.putExtra("CustomerId", customerId);
                        mParent.startActivityForResult(intent, 405);
                    }
                }
            });
            //数据关联
            holder.itemView.setTag(mValues.get(position));
        }

        /**
         * Picks the call screen from the stored call type: 1 opens SipCallActivity (301), 8, 11,
         * 13 and 14 open CBDCallActivity (706), 3 and 7 open CBCallActivity (304), 5 opens
         * AXBCallActivity (305), 6 opens CBTCallActivity (306), 9 opens AXBDCallActivity (705),
         * and any other type opens SimCallActivity (303). Every request code here reloads the list
         * unconditionally in onActivityResult.
         */
        private void callTheNumber(int phoneId, String phoneNumber, String cName, String company) {
            int callWay = UserData.getCallType(mParent.getContext());
            if (callWay == 1) {  //SIP 外呼
                Intent intent = new Intent(mParent.getContext(), SipCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", phoneNumber);
                intent.putExtra("PhoneId", phoneId);
                intent.putExtra("FromCRM", true);
                intent.putExtra("TaskClass", taskClass);  //来源：我的客户
                // Every branch sends CallWay 11 whatever the stored call type is; only some
                // branches also send the name, and only the SIM branch sends the company.
                intent.putExtra("CallWay", 11);
                mParent.startActivityForResult(intent, 301);
            } else if (callWay == 8 || callWay == 11 || callWay == 13 || callWay == 14) {
                Intent intent = new Intent(mParent.getContext(), CBDCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", phoneNumber);
                intent.putExtra("PhoneId", phoneId);
                intent.putExtra("Name", cName);
                intent.putExtra("FromCRM", true);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("CallWay", 11);
                mParent.startActivityForResult(intent, 706);
            } else if (callWay == 3 || callWay == 7) {
                Intent intent = new Intent(mParent.getContext(), CBCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", phoneNumber);
                intent.putExtra("PhoneId", phoneId);
                intent.putExtra("FromCRM", true);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("CallWay", 11);
                mParent.startActivityForResult(intent, 304);
            } else if (callWay == 5) {
                Intent intent = new Intent(mParent.getContext(), AXBCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", phoneNumber);
                intent.putExtra("Name", cName);
                intent.putExtra("PhoneId", phoneId);
                intent.putExtra("FromCRM", true);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("CallWay", 11);
                mParent.startActivityForResult(intent, 305);
            } else if (callWay == 6) {
                Intent intent = new Intent(mParent.getContext(), CBTCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", phoneNumber);
                intent.putExtra("PhoneId", phoneId);
                intent.putExtra("Name", cName);
                intent.putExtra("FromCRM", true);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("CallWay", 11);
                mParent.startActivityForResult(intent, 306);
            } else if (callWay == 9) {  //AXBD
                Intent intent = new Intent(mParent.getContext(), AXBDCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", phoneNumber);
                intent.putExtra("Name", cName);
                intent.putExtra("PhoneId", phoneId);
                intent.putExtra("FromCRM", true);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("CallWay", 11);
                mParent.startActivityForResult(intent, 705);
            } else {  //SIM 外呼
                Intent intent = new Intent(mParent.getContext(), SimCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", phoneNumber);
                intent.putExtra("Name", cName);
                intent.putExtra("Company", company);
                intent.putExtra("PhoneId", phoneId);
                intent.putExtra("FromCRM", true);
                intent.putExtra("TaskClass", taskClass);  //来源：我的客户
                intent.putExtra("CallWay", 11);
                mParent.startActivityForResult(intent, 303);
            }
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Looks up every row view once when the holder is created, so binding only sets values.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvName, tvPhone, tvCompany, tvMemo, tvLastLog, tvCustomerFrom, tvLastLogDate, iconText, tvStage, tvCustomerTag, tvIndex;
            final ImageView iconImage;
            final View layDial, layCustomerSMS, layAddLog, layAppointment, lineOther;
            final LabelsView labelsOther;

            ViewHolder(View view) {
                super(view);
                tvName = view.findViewById(R.id.tvName);
                tvPhone = view.findViewById(R.id.tvPhone);
                tvCompany = view.findViewById(R.id.tvCompany);
                tvMemo = view.findViewById(R.id.tvMemo);
                tvLastLog = view.findViewById(R.id.tvLastLog);
                tvCustomerFrom = view.findViewById(R.id.tvCustomerFrom);
                tvLastLogDate = view.findViewById(R.id.tvLastLogDate);
                iconImage = view.findViewById(R.id.iconImage);
                iconText = view.findViewById(R.id.iconText);
                tvStage = view.findViewById(R.id.tvStage);
                layDial = view.findViewById(R.id.layDial);
                layCustomerSMS = view.findViewById(R.id.layCustomerSMS);
                layAddLog = view.findViewById(R.id.layAddLog);
                layAppointment = view.findViewById(R.id.layAppointment);
                tvCustomerTag = view.findViewById(R.id.tvCustomerTag);
                labelsOther = view.findViewById(R.id.labelsOther);
                lineOther = view.findViewById(R.id.lineOther);
                tvIndex = view.findViewById(R.id.tvIndex);
            }
        }
    }
}
