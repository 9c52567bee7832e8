/*
 * Shows the user's account entitlements: membership expiry, balances, data-clean count, call mode,
 * risk-protection status and a list of pay records. onCreate binds views, sets visibility from
 * values already stored in UserData, then loadData starts a background thread whose Api calls post
 * replies to handler. handler parses each reply's "result" JSON, checks for code 10000, writes
 * fields back to UserData and refreshes the matching views. Pay and recharge screens are started
 * for a result with request codes 602, 209, 605 and 715. When one returns with DataChanged "Y",
 * onActivityResult asks the Api again for balance and pay records.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.linphone.LinphoneServer;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

/**
 * Every view field is bound once in initView; initEvent, initShow and handler all depend on it
 * having run first.
 */
public class MyRightActivity extends AppCompatActivity {
    private static final String TAG = MyRightActivity.class.getSimpleName();
    private TextView tvJxsDataEndDate, tvVipEndDate, tvProtectSIP, tvRiskStatus, tvRecordCount,
            tvSystemBalance, tvProtect, tvDataCleanRemain, tvMoneyRemain;
    private RefreshLayout mRefreshLayout;

    private RecyclerView recyclerView;
    private View layNoData, layLoading, layVipDate, layProtectSIP, ivRada, layProtect, layJxsData, layDataClean,
            layRisk, laySystemBalance, layMoneyRemain;

    /**
     * Created only by loadData(true), which onCreate calls, so it exists before any click or
     * handler message uses it. It is closed by any message handler receives and shown again by the
     * SIP refresh click.
     */
    private LoadingDialog progressDialog;

    /**
     * Read once from the launching intent in onCreate and consumed in onStart, so the membership
     * pay screen opens automatically only once.
     */
    private boolean goPay = false;
    /**
     * Extra key callers set to true to have this screen open VipPayActivity right after it starts.
     */
    public static final String GO_PAY = "GoPay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_right);

        // A missing extra defaults to false, so a normal launch never opens the pay screen.
        goPay = getIntent().getBooleanExtra(GO_PAY, false);

        // initView must run first because initEvent, initShow and setVipData read the fields it
        // binds; loadData comes last so its replies find every view ready.
        initView();
        initEvent();
        initShow();
        setVipData();
        loadData(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (goPay) {
            // Cleared before starting the pay screen; otherwise the onStart that follows each
            // return from VipPayActivity would open it again.
            goPay = false;
            Intent intent = new Intent();
            intent.putExtra("Type", "TypeSelf");
            intent.setClass(this, VipPayActivity.class);
            // Uses the same request code 602 as the membership row click, so onActivityResult
            // handles both routes in one branch.
            startActivityForResult(intent, 602);
        }
    }

    /**
     * Sets visibility from values stored by earlier sessions; it is not rerun when handler stores
     * fresh values, so these rows keep the state they had at creation.
     */
    private void initShow() {
        // The row is hidden for every user, yet initEvent still gives it a click listener.
        layJxsData.setVisibility(View.GONE);

        if (UserData.getForOEM(this)) {
            layVipDate.setVisibility(View.GONE);
        } else {
            layVipDate.setVisibility(View.VISIBLE);
        }

        // Only role type 1 sees the system balance row.
        if (UserData.getRoleType(this) == 1) {
            laySystemBalance.setVisibility(View.VISIBLE);
        } else {
            laySystemBalance.setVisibility(View.GONE);
        }

        // Compared in lower case, so any capitalisation of the device brand matches.
        if (Build.BRAND.toLowerCase().equals("huawei")) {
            layRisk.setVisibility(View.GONE);
        }

        String bindType = UserData.getBindType(this);

        // Only these stored bind types can show the money-remaining row; any other value,
        // including an empty one, hides it.
        if (bindType.equals("SIP") || bindType.equals("CB") || bindType.equals("AXB") || bindType.equals("CBXW") || bindType.equals("CBT") || bindType.equals("CBDF") || bindType.equals("AXBDF")
                || bindType.equals("CBXW_V2") || bindType.equals("CBYX") || bindType.equals("CBBDY")){
            // Roles 1, 4 and 5 never see it, even with a matching bind type.
            if (UserData.getRoleType(this) == 1 || UserData.getRoleType(this) == 4 || UserData.getRoleType(this) == 5) {
                layMoneyRemain.setVisibility(View.GONE);
            } else {
                layMoneyRemain.setVisibility(View.VISIBLE);
            }
        } else {
            layMoneyRemain.setVisibility(View.GONE);
        }

        // When the risk flag is set, the text turns to the active state and the radar image spins;
        // otherwise the image is hidden.
        if (UserData.getRiskStatus(this)) {
            tvRiskStatus.setText("正在为您防护");
            tvRiskStatus.setTextColor(getResources().getColor(R.color.redPrimaryDark));
            // 1000 turns (360000 degrees) spread over 3000000 ms gives one full turn every 3000
            // ms, and the linear interpolator keeps that speed even. With an infinite repeat count
            // the spin never visibly restarts.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 1000 * 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(3000000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            // Keeps the last rotated frame when the animation ends, so the image doesn't snap back
            // to zero degrees.
            rotateAnimation.setFillAfter(true);
            ivRada.startAnimation(rotateAnimation);
        } else {
            tvRiskStatus.setText("未开启服务");
            tvRiskStatus.setTextColor(getResources().getColor(R.color.colorTextAssistant));
            ivRada.setVisibility(View.GONE);
        }
    }

    /**
     * caller is shown only in SIP mode; the other modes ignore it. handler calls this after
     * storing the new bind type and status.
     */
    private void setCallSet(String caller){
        // Hidden first so that every mode except SIP leaves the refresh row off.
        layProtectSIP.setVisibility(View.GONE);
        String bindType = UserData.getBindType(this);

        // With no active binding the whole protect row is hidden, whatever the bind type is.
        if (UserData.getBindStatus(this)) {
            if (bindType.equals("CB") || bindType.equals("CBT") || bindType.equals("CBXW") || bindType.equals("CBDF") || bindType.equals("CBXW_V2") || bindType.equals("CBYX") || bindType.equals("CBBDY")) {
                tvProtect.setText("已开通回拨模式");
            } else if (bindType.equals("AXB") || bindType.equals("AXBDF")) {
                tvProtect.setText("已开通AXB模式");
            } else if (bindType.equals("SIP")) {
                tvProtect.setText("已开通SIP模式");
                layProtectSIP.setVisibility(View.VISIBLE);
                tvProtectSIP.setText(caller + " [点击刷新]");
            }
            // Shown for any bound state; a bind type outside these lists leaves tvProtect showing
            // its earlier text.
            layProtect.setVisibility(View.VISIBLE);
        } else {
            layProtect.setVisibility(View.GONE);
        }
    }

    /**
     * Binds every view the rest of the class uses.
     */
    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.tool_right);

        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);
        recyclerView = findViewById(R.id.transactions_item_list);
        // Vertical, not reversed; the pay-record adapter is set later in setupRecyclerView.
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mRefreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);

        tvJxsDataEndDate = findViewById(R.id.tvJxsDataEndDate);
        layJxsData = findViewById(R.id.layJxsData);

        tvVipEndDate = findViewById(R.id.tvVipEndDate);
        layVipDate = findViewById(R.id.layVipDate);

        laySystemBalance = findViewById(R.id.laySystemBalance);
        tvSystemBalance = findViewById(R.id.tvSystemBalance);

        layMoneyRemain = findViewById(R.id.layMoneyRemain);
        tvMoneyRemain = findViewById(R.id.tvMoneyRemain);

        layDataClean = findViewById(R.id.layDataClean);
        tvDataCleanRemain = findViewById(R.id.tvDataCleanRemain);

        layRisk = findViewById(R.id.layRisk);
        tvRiskStatus = findViewById(R.id.tvRiskStatus);
        ivRada = findViewById(R.id.ivRada);

        tvRecordCount = findViewById(R.id.tvRecordCount);

        layProtect = findViewById(R.id.layProtect);
        tvProtect = findViewById(R.id.tvProtect);
        layProtectSIP = findViewById(R.id.layProtectSIP);
        tvProtectSIP = findViewById(R.id.tvProtectSIP);

        // Hidden only when the data-clean flag is off; otherwise the layout's own visibility
        // stays.
        if (!UserData.getDataClean(this)){
            layDataClean.setVisibility(View.GONE);
        }
    }

    /**
     * Wires click and refresh handlers; each guarded click ignores taps that
     * Common.isNotFastDoubleClick rejects as too quick.
     */
    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(v -> finish());

        // Pull-to-refresh reloads without the blocking dialog; the refresh spinner stops when a
        // pay-record reply or an error message arrives.
        mRefreshLayout.setOnRefreshListener(refreshlayout -> loadData(false));

        laySystemBalance.setOnClickListener(v -> {
            if (Common.isNotFastDoubleClick()) {
                Intent intent = new Intent();
                intent.setClass(MyRightActivity.this, SystemRechargeActivity.class);
                // Request code 715 makes onActivityResult refetch balance and pay records when the
                // recharge screen reports a change.
                startActivityForResult(intent, 715);
            }
        });

        layMoneyRemain.setOnClickListener(v -> {
            if (Common.isNotFastDoubleClick()) {
                // Agent accounts get a dialog telling them to contact their account manager
                // instead of a pay screen; the same pattern repeats in the listeners below.
                if (UserData.getForAgent(MyRightActivity.this)) {
                    MessageDialog.Builder builder = new MessageDialog.Builder(MyRightActivity.this);
                    builder.setMessage("账户充值，请联系您的客户经理！");
                    builder.setPositiveButton("关闭", (dialog, which) -> dialog.dismiss());
                    builder.create().show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(MyRightActivity.this, AccountPayActivity.class);
                    intent.putExtra("Type", "TypeSelf");
                    // Request code 605 makes onActivityResult refetch balance and pay records
                    // after an account top-up.
                    startActivityForResult(intent, 605);
                }
            }
        });

        // Only role types 2 and 3 get a listener, so for other roles the membership row does
        // nothing when tapped.
        if (UserData.getRoleType(this) == 2 || UserData.getRoleType(this) == 3) {
            layVipDate.setOnClickListener(v -> {
                if (Common.isNotFastDoubleClick()) {
                    if (UserData.getForAgent(MyRightActivity.this)) {
                        MessageDialog.Builder builder = new MessageDialog.Builder(MyRightActivity.this);
                        builder.setMessage("会员续费，请联系您的客户经理！");
                        builder.setPositiveButton("关闭", (dialog, which) -> dialog.dismiss());
                        builder.create().show();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("Type", "TypeSelf");
                        intent.setClass(MyRightActivity.this, VipPayActivity.class);
                        startActivityForResult(intent, 602);
                    }
                }
            });
        }

        layJxsData.setOnClickListener(v -> {
            if (Common.isNotFastDoubleClick()) {
                if (UserData.getForAgent(MyRightActivity.this)) {
                    Intent intent = new Intent();
                    intent.setClass(MyRightActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_good_data_sale);
                    // The extra is added only for OEM accounts; otherwise ShowTipActivity gets
                    // only the image id.
                    if (UserData.getIsOEM(MyRightActivity.this)) {
                        intent.putExtra("Event2", "Event2Service");
                    }
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(MyRightActivity.this, JxsDataPayActivity.class);
                    // Request code 714 has no branch in onActivityResult, so nothing reloads when
                    // this screen returns.
                    startActivityForResult(intent, 714);
                }
            }
        });

        layDataClean.setOnClickListener(v -> {
            if (Common.isNotFastDoubleClick()) {
                if (UserData.getForAgent(MyRightActivity.this)) {
                    MessageDialog.Builder builder = new MessageDialog.Builder(MyRightActivity.this);
                    builder.setMessage("购买数据清洗流量，请联系您的客户经理！");
                    builder.setPositiveButton("关闭", (dialog, which) -> dialog.dismiss());
                    builder.create().show();
                } else {
                    Intent intent = new Intent(MyRightActivity.this, DataCleanPayActivity.class);
                    // Request code 209 makes onActivityResult refetch balance and pay records on
                    // return.
                    startActivityForResult(intent, 209);
                }
            }
        });

        layProtectSIP.setOnClickListener(v -> {
            if (Common.isNotFastDoubleClick()) {
                // Reuses the dialog made by loadData(true); the reply with what 116 dismisses it
                // and updates the caller text through setCallSet.
                progressDialog.show();

                new Thread() {
                    @Override
                    public void run() {
                        // The Api call runs off the UI thread and reports back only through
                        // handler.
                        Api.getInstance().handleDialingCallType(handler, MyRightActivity.this);
                    }
                }.start();
            }
        });
    }

    /**
     * Reads the flag that handler stored from the reply with what 268.
     */
    private void setJxsData() {
        if (UserData.getJxsDataEnabled(MyRightActivity.this)) {
            tvJxsDataEndDate.setText("已开通");
        } else {
            tvJxsDataEndDate.setText("点击开通");
        }
    }

    /**
     * Roles 1, 4 and 5 get fixed permanent-membership text and a hidden VIP icon; all other roles
     * show the stored expiry date as formatted by Common.getExpireDate.
     */
    private void setVipData() {
        if (UserData.getRoleType(this) == 1 || UserData.getRoleType(this) == 4 || UserData.getRoleType(this) == 5) {
            tvVipEndDate.setText("赠永久会员");
            findViewById(R.id.ivVip).setVisibility(View.INVISIBLE);
            // Hides the SIP refresh row for these roles; a later setCallSet call may show it
            // again.
            layProtectSIP.setVisibility(View.GONE);
        } else {
            tvVipEndDate.setText(Common.getExpireDate(UserData.getExpireDate(this)));
        }
    }

    /**
     * showLoad is true only from onCreate; pull-to-refresh passes false and relies on the refresh
     * layout's own spinner.
     */
    private void loadData(boolean showLoad) {
        if (showLoad) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(MyRightActivity.this);
            builder.setTitle("正在加载");
            progressDialog = builder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // The requests run one after another on a single worker thread, each posting its own reply
        // message. The first message to arrive closes the dialog, even though others are still
        // pending.
        new Thread() {
            @Override
            public void run() {
                Api.getInstance().handleListPayRecords(handler, MyRightActivity.this);
                Api.getInstance().handleGetUserBalance(handler, MyRightActivity.this);
                Api.getInstance().handleGetJxs(handler, MyRightActivity.this);

                // Call-type and expiry data are fetched only for role types 2 and 3, matching the
                // roles that can open the membership pay screen.
                if (UserData.getRoleType(MyRightActivity.this) == 2 || UserData.getRoleType(MyRightActivity.this) == 3) {
                    Api.getInstance().handleDialingCallType(handler, MyRightActivity.this);
                    Api.getInstance().handleUserExpireDate(handler, MyRightActivity.this);
                }
            }
        }.start();
    }

    /**
     * Created as a field while the activity is built on the main thread, so the no-argument
     * Handler runs handleMessage there, and view updates from it are allowed.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every message, including errors, so a failed request also releases the
            // blocking dialog.
            if (progressDialog != null)
                progressDialog.dismiss();

            Bundle data = msg.getData();
            // pay records
            if (msg.what == 186) {
                // Code 10000 marks success in every branch below; any other code shows the
                // server's message.
                ListResultBean element = JSONObject.parseObject(data.getString("result"), ListResultBean.class);
                if (element.getCode() == 10000) {
                    setupRecyclerView(element.getResult());
                } else {
                    // The success path stops the spinner inside setupRecyclerView; this failure
                    // path must do it here.
                    mRefreshLayout.finishRefresh();
                    layLoading.setVisibility(View.GONE);
                    Toasty.error(MyRightActivity.this, element.getMessage(), 0, true).show();
                }
            // vip expire date
            } else if (msg.what == 166) {
                ResultBean element = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if (element.getCode() == 10000) {
                    // Stores today's date under GET_EXPIRE, which marks when expiry data was last
                    // fetched.
                    CallUtil.setValue(MyRightActivity.this, "GET_EXPIRE", Common.getToday());
                    // The casts expect these keys to hold Boolean and String values; each value is
                    // saved to UserData before setVipData reads it back.
                    UserData.setHasExpire(MyRightActivity.this, (Boolean) element.getResult().get("hasExpired"));
                    UserData.setExpireDate(MyRightActivity.this, (String) element.getResult().get("expireDate"));
                    UserData.setVipHasBought(MyRightActivity.this, (Boolean) element.getResult().get("vipIsBought"));
                    setVipData();
                }
            // balances
            } else if (msg.what == 211) {
                ResultBean element = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if (element.getCode() == 10000) {
                    Log.e(TAG, element.getResult().toString());
                    // The count is expected to arrive as an Integer; Common.covertToCash formats
                    // it before the unit is added.
                    int cleanBalance = (int) element.getResult().get("cleanBalance");
                    tvDataCleanRemain.setText(Common.covertToCash(cleanBalance) + " 条");

                    BigDecimal balance = Common.parseBigDecimal(element.getResult().get("rechargeBalance"));
                    // doubleValue drops trailing zeros when printed: a value of 12.50 becomes
                    // "12.5 元".
                    tvMoneyRemain.setText(balance.doubleValue() + " 元");

                    BigDecimal systemBalance = Common.parseBigDecimal(element.getResult().get("systemBalance"));
                    BigDecimal complimentaryBalance = Common.parseBigDecimal(element.getResult().get("complimentaryBalance"));
                    // Each part is cut to an int before adding, so fractions are lost: 10.8 and
                    // 5.5 give 10 + 5 = 15.
                    tvSystemBalance.setText(Common.covertToCash(systemBalance.intValue() + complimentaryBalance.intValue()) + " 元");
                } else {
                    Toasty.error(MyRightActivity.this, element.getMessage(), 0, true).show();
                }
            // connection failed
            } else if (msg.what == 999) {
                // Error replies stop the refresh and loading views, which would otherwise spin
                // with no data.
                mRefreshLayout.finishRefresh();
                layLoading.setVisibility(View.GONE);
                Toasty.error(MyRightActivity.this, "连接失败！", 1, true).show();
            // connection timed out
            } else if (msg.what == 998) {
                mRefreshLayout.finishRefresh();
                layLoading.setVisibility(View.GONE);
                Toasty.error(MyRightActivity.this, "连接超时！", 1, true).show();
            // login expired
            } else if (msg.what == 997) {
                // Finishes this screen, then starts login with NEW_TASK and CLEAR_TASK. That
                // clears the back stack, and NEW_TASK is required because the start uses the
                // application context.
                Toasty.error(MyRightActivity.this, "请重新登录！", 1, true).show();
                MyRightActivity.this.finish();
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            // jxs data flag
            } else if (msg.what == 268) {
                ResultBean element = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if (element.getCode() == 10000) {
                    // The flag is stored before setJxsData runs, because setJxsData reads it back
                    // from UserData.
                    UserData.setJxsDataEnabled(MyRightActivity.this, (Boolean) element.getResult().get("organization_jxs_enabled"));
                    setJxsData();
                } else {
                    Toasty.error(MyRightActivity.this, element.getMessage(), 0, true).show();
                }
            // line / call type info
            } else if (msg.what == 116) {
                ResultBean element = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if (element.getCode() == 10000) {
                    // Each recognised value overwrites bindType, so the last match in the array
                    // wins: [3, 5] ends as "AXB". Values 2 and 4 only set transfer status; unknown
                    // values are skipped. An empty array leaves bindType "" and hasRetCode false.
                    JSONArray callerType = (JSONArray) element.getResult().get("permissibleCallTypeArray");
                    boolean hasRetCode = false;
                    String bindType = "";
                    String caller = "";
                    for (int i = 0; i < callerType.size(); i++) {
                        int value = (int) callerType.get(i);
                        switch (value) {
                            case 1:
                                bindType = "SIP";
                                hasRetCode = true;

                                // Saves the SIP registration settings to the "lineInfo"
                                // preferences; the casts expect port and line type as Integer and
                                // the other keys to be present.
                                SharedPreferences lineInfo = getApplicationContext().getSharedPreferences("lineInfo", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = lineInfo.edit();
                                editor.putString("sipRegIP", element.getResult().get("sipRegIP").toString());
                                editor.putString("sipRegUser", element.getResult().get("sipRegUser").toString());
                                editor.putString("sipRegPassword", element.getResult().get("sipRegPassword").toString());
                                editor.putString("sipCallerName", element.getResult().get("sipCallerName").toString());
                                editor.putInt("sipRegPort", (int) element.getResult().get("sipRegPort"));
                                editor.putInt("sipLineType", (int) element.getResult().get("sipLineType"));
                                editor.putString("sipLineCode", element.getResult().get("sipLineCode").toString());
                                editor.putString("sipLinePrefix", element.getResult().get("sipLinePrefix").toString());
                                editor.putString("sipAttributionCode", element.getResult().get("sipAttributionCode").toString());
                                // apply updates the in-memory preferences at once, so
                                // getRegisterData below already reads these values.
                                editor.apply();

                                // Kept so setCallSet can show it beside the refresh hint.
                                caller = element.getResult().get("sipCallerName").toString();
                                break;
                            case 2:
                                UserData.setTransferStatus(MyRightActivity.this, false);
                                break;
                            case 3:
                                bindType = "CB";
                                hasRetCode = true;
                                break;
                            case 4:
                                UserData.setTransferStatus(MyRightActivity.this, true);
                                break;
                            case 5:
                                bindType = "AXB";
                                hasRetCode = true;
                                break;
                            case 6:
                                bindType = "CBT";
                                hasRetCode = true;
                                break;
                            case 7:
                                bindType = "CBXW";
                                hasRetCode = true;
                                break;
                            case 8:
                                bindType = "CBDF";
                                hasRetCode = true;
                                break;
                            case 9:
                                bindType = "AXBDF";
                                hasRetCode = true;
                                break;
                            case 11:
                                bindType = "CBXW_V2";
                                hasRetCode = true;
                                break;
                            case 13:
                                bindType = "CBYX";
                                hasRetCode = true;
                                break;
                            case 14:
                                bindType = "CBBDY";
                                hasRetCode = true;
                                break;
                            default:
                                break;
                        }
                    }

                    // Stored before setCallSet runs, because setCallSet reads the bind type and
                    // status back from UserData.
                    UserData.setBindType(MyRightActivity.this, bindType);
                    UserData.setBindStatus(MyRightActivity.this, hasRetCode);
                    // Called after the lineInfo preferences and bind values are written, so it
                    // sees this reply's settings.
                    LinphoneServer.getInstance().getRegisterData(getApplicationContext());
                    UserData.setRiskStatus(MyRightActivity.this, (Boolean) element.getResult().get("sensitiveFilterEnabled"));
                    UserData.setSoundStatus(MyRightActivity.this, (Boolean) element.getResult().get("audioMonitorEnabled"));
                    UserData.setSeatDataSecret(MyRightActivity.this, (Boolean) element.getResult().get("isPreventCollision"));

                    // Forced recording is taken from the server only for non-agent accounts;
                    // agents keep their stored value.
                    if (!UserData.getForAgent(MyRightActivity.this)) {
                        UserData.setForceSound(MyRightActivity.this, (Boolean) element.getResult().get("isMandatoryRecording"));
                    }

                    // The risk and bind values saved above do not re-run initShow, so only the
                    // protect rows change now.
                    setCallSet(caller);
                } else {
                    Toasty.error(MyRightActivity.this, element.getMessage(), 1, true).show();
                }
            }
        }
    };

    /**
     * Every branch reloads only when the returned extras carry DataChanged "Y". These Api calls
     * are made directly from this method, not from a new Thread as in loadData.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Extracts the result intent's extras through Common.getIntentExtras; the null check below
        // covers the case of no bundle.
        Bundle bundle = Common.getIntentExtras(data);

        if (requestCode == 602) {
            if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
                // Refreshes the membership text from values already in UserData; the expiry itself
                // is not refetched here.
                setVipData();
                Api.getInstance().handleListPayRecords(handler, this);
            }
        } else if (requestCode == 209) {
            if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
                Api.getInstance().handleGetUserBalance(handler, this);
                Api.getInstance().handleListPayRecords(handler, this);
            }
        } else if (requestCode == 605) {
            if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
                Api.getInstance().handleGetUserBalance(handler, this);
                Api.getInstance().handleListPayRecords(handler, this);
            }
        } else if (requestCode == 715) {
            if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
                Api.getInstance().handleGetUserBalance(handler, this);
                Api.getInstance().handleListPayRecords(handler, this);
            }
        }
    }

    /**
     * A new adapter is built on each successful load, replacing the old list.
     */
    private void setupRecyclerView(List<Map<String, Object>> data) {
        mRefreshLayout.finishRefresh();

        String s;
        // An empty list shows the no-data view and a count of 0 instead of an empty RecyclerView.
        if (data.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            s = MessageFormat.format("共有 {0} 条交易记录", 0);
        } else {
            recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(MyRightActivity.this, data));
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
            // The count goes through Common.covertToCash before formatting; 3 records give "共有 3
            // 条交易记录" if covertToCash returns the plain number.
            s = MessageFormat.format("共有 {0} 条交易记录", Common.covertToCash(data.size()));
        }
        tvRecordCount.setText(s);
    }

    /**
     * Binds one pay-record map per row; the list it gets is used as it is, with no copy or
     * sorting.
     */
    private class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final MyRightActivity mParent;
        private final List<Map<String, Object>> mValues;

        SimpleItemRecyclerViewAdapter(MyRightActivity parent,
                                      List<Map<String, Object>> items) {
            mValues = items;
            mParent = parent;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_transactions_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            // content and createTime are cast to String and shown as they are.
            holder.tvContent.setText((String) mValues.get(position).get("content"));
            holder.tvDate.setText((String) mValues.get(position).get("createTime"));

            // If totalFee is missing or not an Integer, the cast or unboxing throws and the row
            // shows "* 元" instead.
            try {
                int totalFee = (int) mValues.get(position).get("totalFee");
                holder.tvPayMoney.setText(totalFee + " 元");
            } catch (Exception e) {
                holder.tvPayMoney.setText("* 元");
            }

            // goodsType 1 gets the VIP icon; every other value gets the data icon. A missing
            // goodsType throws during unboxing.
            int goodsType = (int) mValues.get(position).get("goodsType");
            if (goodsType == 1) {
                holder.ivFlag.setImageResource(R.mipmap.ic_transaction_vip);
            } else {
                holder.ivFlag.setImageResource(R.mipmap.ic_transaction_data);
            }

            // Reset on every bind because a recycled holder may still show text from an earlier
            // row.
            holder.tvOther.setVisibility(View.GONE);
            // Payment codes 1, 3 and 5 show the WeChat icon, 2 and 6 the Alipay icon, and 4 the
            // balance icon; 5 and 6 also show the scan-from-another-phone note.
            int payWay = (int) mValues.get(position).get("payWay");
            if (payWay == 1) {
                holder.ivPay.setImageResource(R.mipmap.ic_pay_wechat);
            } else if (payWay == 2) {
                holder.ivPay.setImageResource(R.mipmap.ic_pay_alipay);
            } else if (payWay == 3) {
                holder.ivPay.setImageResource(R.mipmap.ic_pay_wechat);
            } else if (payWay == 6) {
                holder.ivPay.setImageResource(R.mipmap.ic_pay_alipay);
                holder.tvOther.setText("其他手机扫码付");
                holder.tvOther.setVisibility(View.VISIBLE);
            } else if (payWay == 5) {
                holder.ivPay.setImageResource(R.mipmap.ic_pay_wechat);
                holder.tvOther.setText("其他手机扫码付");
                holder.tvOther.setVisibility(View.VISIBLE);
            } else if (payWay == 4) {
                holder.ivPay.setImageResource(R.mipmap.ic_pay_balance);

                // Balance payments with an online top-up report it: onlinePaymentFee 30 and
                // onlinePayWay 2 give "余额不足，支付宝支付30元"; any other onlinePayWay names WeChat.
                int onlinePaymentFee = (int) mValues.get(position).get("onlinePaymentFee");
                if (onlinePaymentFee > 0) {
                    String payWayName;
                    int onlinePayWay = (int) mValues.get(position).get("onlinePayWay");
                    payWayName = onlinePayWay == 2 ? "支付宝支付" : "微信支付";

                    holder.tvOther.setText("余额不足，" + payWayName + onlinePaymentFee + "元");
                    holder.tvOther.setVisibility(View.VISIBLE);
                }
            }

            // Attaches the row's map to its view.
            holder.itemView.setTag(mValues.get(position));
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Looks up the row's views once, when the holder is created, so binding doesn't repeat
         * findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvContent, tvDate, tvPayMoney, tvOther;
            final ImageView ivFlag, ivPay;

            ViewHolder(View view) {
                super(view);

                tvContent = view.findViewById(R.id.tvContent);
                tvDate = view.findViewById(R.id.tvDate);
                tvPayMoney = view.findViewById(R.id.tvPayMoney);
                ivFlag = view.findViewById(R.id.ivFlag);
                ivPay = view.findViewById(R.id.ivPay);
                tvOther = view.findViewById(R.id.tvOther);
            }
        }
    }
}
