/*
 * Screen for creating a seat or editing an existing one, chosen by the SEAT_MODE extra and, when
 * editing, a nonzero SEAT_ID extra. onCreate binds views and listeners. loadData then opens a
 * loading dialog and sends the phone-number, department and, when editing, seat-detail requests
 * from a worker thread. Every reply comes back as a message to one shared handler, which counts
 * down pendingLoads to close the dialog and fills the form. The three toggles keep isHide, isSound
 * and isSecret in step with the UI, and saveData validates the fields, packs them into JSON and
 * sends a create or update request.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.wechat.ShareUtils;
import com.jalnevio.mvc.wechat.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Worker threads started by loadData and saveData read the view and flag fields directly and hand
 * every reply back through handler.
 */
public class SeatEditActivity extends AppCompatActivity {
    private static final String TAG = "SeatEditActivity";

    /**
     * Values expected in the SEAT_MODE extra; mode is compared against them to choose the title,
     * the defaults, which requests load and whether save creates or updates.
     */
    public static final String MODE_NEW = "NEW_SEAT";
    public static final String MODE_MODIFY = "MODIFY_SEAT";
    /**
     * Intent extra keys read in onCreate; SEAT_ID defaults to 0 when absent, which in modify mode
     * sends the screen to noDataExit.
     */
    public static final String SEAT_ID = "SeatId";
    public static final String SEAT_MODE = "SeatMode";

    /**
     * Keys of the extras put in the result intent after a successful create.
     */
    public static final String RESULT_PHONE = "ResultPhone";
    public static final String RESULT_NUM = "ResultNum";
    public static final String RESULT_PASS = "ResultPass";

    private EditText etName;
    private EditText etNumber;

    private TextView tvDepart;
    private TextView tvDepartId;
    private TextView tvPhone;
    private TextView tcTip;
    private ToggleButton tbPhoneHidden;
    private ToggleButton tbSound;
    private ToggleButton tbSecret;
    /**
     * These mirror the three toggles: the checked-change listeners and setData write them, and
     * saveData sends them as isHide, isMandatoryRecording and isPreventCollision.
     */
    private boolean isHide;
    private boolean isSecret;
    private boolean isSound;
    private TextView tvHiddenShow;
    private TextView tvSoundShow;
    private TextView tvSecretShow;
    private View layRight;
    private ImageView ivRight;

    /**
     * Picker entries rebuilt by setDepartData and handed to Control.DataChoice; each map carries
     * ListItemImage, ListItemTitle and ListItemId.
     */
    private List<Map<String, Object>> departItems = new ArrayList<>();

    private String mode;//判断是新增还是修改模式
    private int seatId;
    /**
     * Replaced by each loadData or saveData call; handler dismisses whichever dialog is current.
     */
    private LoadingDialog progressDialog;
    private View btnSend;
    /**
     * Count of load replies still expected, set to 2 or 3 by loadData and counted down by handler.
     * saveData leaves it untouched, so once the loads are done it is 0 and the save reply closes
     * the dialog at once.
     */
    private int pendingLoads;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every reply shares the same loading dialog. When several load requests are in flight,
            // it closes on the last reply, not the first.
            if (pendingLoads > 0) {
                pendingLoads--;
            }
            // Example in modify mode: pendingLoads starts at 3, the three replies take it to 2, 1
            // and 0, and only the third one dismisses. Messages 998 and 999 pass through this
            // countdown like any other.
            if (pendingLoads == 0) {
                progressDialog.dismiss();
            }
            Bundle bundle = msg.getData();
            switch (msg.what) {
                // Code 10000 is the only success value checked in each case. On success the result
                // map fills the form through setData; otherwise the server message is shown.
                case 156: {
                    ResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        setData(resultBean.getResult());
                    } else {
                        Toasty.error(SeatEditActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                }
                // On success, a plain toast is shown when UserData.getIsOEM is true; otherwise
                // ShowTipActivity opens with the share text. Either way the caller gets result
                // code 204 and the screen closes.
                case 189: {
                    ResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        String tempPhone = tvPhone.getText().toString();
                        if (UserData.getIsOEM(SeatEditActivity.this)) {
                            Toasty.warning(SeatEditActivity.this, "坐席创建成功！" , Toast.LENGTH_LONG, true).show();
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(SeatEditActivity.this, ShowTipActivity.class);
                            intent.putExtra("ImageSrcId", R.mipmap.tip_seat_add);
                            intent.putExtra("Event", "EventSeatSend");
                            intent.putExtra("SeatSend", getShareContent());
                            startActivity(intent);
                        }
                        Bundle extras = new Bundle();
                        extras.putString(RESULT_PHONE, tempPhone);
                        extras.putString(RESULT_NUM, etNumber.getText().toString());
                        // The password is characters 5 to 10 of the phone text, the same as in the
                        // tip set by case 188. For 13812345678 this gives 345678.
                        extras.putString(RESULT_PASS, tvPhone.getText().toString().substring(5,11));
                        // Marks the result so the caller can tell that seat data changed.
                        extras.putString("DataChanged", "Y");
                        Intent mIntent = new Intent();
                        mIntent.putExtras(extras);
                        SeatEditActivity.this.setResult(204, mIntent);
                        finish();
                    } else {
                        Toasty.warning(SeatEditActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                }
                // Update success shows a toast and finishes without setting a result.
                case 157: {
                    ResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        Toasty.success(SeatEditActivity.this, "坐席更新成功" , Toast.LENGTH_LONG, true).show();
                        finish();
                    } else {
                        Toasty.warning(SeatEditActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                }
                // Fills the login phone and the tip text that shows the default password, derived
                // the same way as in getShareContent and case 189.
                case 188 : {
                    ResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        tvPhone.setText((String)resultBean.getResult().get("phoneNumber"));
                        tcTip.setText("坐席以登录账号+坐席号登录，密码默认为：" + ((String)resultBean.getResult().get("phoneNumber")).substring(5, 11));
                    } else {
                        Toasty.error(SeatEditActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                }
                // The department list arrives as a ListResultBean whose result is a list of maps,
                // which is passed to setDepartData.
                case 304 : {
                    ListResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ListResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        setDepartData(resultBean.getResult());
                    } else {
                        Toasty.error(SeatEditActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                }
                // 998 and 999 read no result bundle and only show a toast.
                case 998:
                    Toasty.error(SeatEditActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
                    break;
                case 999: {
                    Toasty.error(SeatEditActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler handleOpen = new Handler() {
        public void handleMessage(Message msg) {
            if (UserData.getRoleType(SeatEditActivity.this) == 4) {
                if (mode.equals(SeatEditActivity.MODE_NEW)) {
                    MessageDialog.Builder builder = new MessageDialog.Builder(SeatEditActivity.this);
                    builder.setMessage("您是主管，无法创建坐席哦！\n请联系管理员帮您操作");
                    builder.setCancelAble(false);
                    builder.setPositiveButton("关闭",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    builder.create().show();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mode comes from SEAT_MODE. In modify mode a missing or zero SEAT_ID stops setup here, so
        // no views are bound and no requests go out.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seat_edit);
        Intent intent = getIntent();
        mode = intent.getStringExtra(SeatEditActivity.SEAT_MODE);
        seatId = intent.getIntExtra(SeatEditActivity.SEAT_ID, 0);
        if (mode.equals(SeatEditActivity.MODE_MODIFY) && seatId == 0) {
            noDataExit();
        } else {
            // Order matters: initView binds the views that initEvent attaches listeners to and
            // that the replies to loadData's requests write into.
            initView();
            initEvent();
            loadData();
            // The runnable is passed to ThreadUtil.sleepRun with 300. It only posts to handleOpen,
            // so the role check and its dialog run on handleOpen's thread rather than the
            // runnable's.
            ThreadUtil.sleepRun( new Runnable() {
                @Override
                public void run() {
                    handleOpen.sendEmptyMessage(0);
                }
            }, 300);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The mode and id extras are removed from the intent only when the activity is finishing;
        // a pause without finishing keeps them.
        if (this.isFinishing()) {
            Intent intent = this.getIntent();
            intent.removeExtra(SeatEditActivity.SEAT_MODE);
            intent.removeExtra(SeatEditActivity.SEAT_ID);
        }
        super.onPause();
    }

    /**
     * Dialog shown instead of the form when modify mode lacks a seat id; its one button closes the
     * screen.
     */
    private void noDataExit() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("传入数据异常！");
        builder.setPositiveButton("退出",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Binds views and sets mode-specific defaults. In new mode only isSecret is set true here,
     * while isHide and isSound keep their false defaults to match the unchecked toggles. The share
     * button is hidden because there is no seat to share yet.
     */
    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        etName = findViewById(R.id.etName);
        etNumber = findViewById(R.id.etNumber);
        tvDepart = findViewById(R.id.tvDepart);
        tvDepartId = findViewById(R.id.tvDepartId);
        tbPhoneHidden = findViewById(R.id.tbPhoneHidden);
        tvHiddenShow = findViewById(R.id.tvHiddenShow);
        tbSound = findViewById(R.id.tbSound);
        tvSoundShow = findViewById(R.id.tvSoundShow);
        tbSecret = findViewById(R.id.tbSecret);
        tvSecretShow = findViewById(R.id.tvSecretShow);
        tvPhone = findViewById(R.id.tvPhone);
        tcTip = findViewById(R.id.tcTip);
        layRight = findViewById(R.id.layRight);
        ivRight = findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        // The tip icon rotates as soon as the screen loads. The help area and tvOther are made
        // visible only when UserData.getShowHelp is true; otherwise they keep their layout
        // visibility.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(animation);
        if(UserData.getShowHelp(this)) {
            layRight.setVisibility(View.VISIBLE);
            findViewById(R.id.tvOther).setVisibility(View.VISIBLE);
        }
        btnSend = findViewById(R.id.btnSend);
        if (mode.equals(SeatEditActivity.MODE_NEW)) {
            tvTitle.setText(R.string.seat_mode_new);
            tbPhoneHidden.setChecked(false);
            tvHiddenShow.setText("该坐席看到任务号码显示如18888888888");
            tbSound.setChecked(false);
            tvSoundShow.setText("该坐席需要开启通话录音，才能拨打电话（限安卓APP）");
            tbSecret.setChecked(true);
            isSecret = true;
            tvSecretShow.setText("通过号码查看关联的历史外呼时，该坐席无法看到其他坐席拨打的录音、通话时长和客户标记信息");
            btnSend.setVisibility(View.GONE);
        } else {
            tvTitle.setText(R.string.seat_mode_modify);
            btnSend.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Wires navigation, save, department picking, the three toggles and sharing. It requires
     * initView to have bound every view used here.
     */
    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tIntent = new Intent(SeatEditActivity.this, WebActivity.class);
                tIntent.putExtra("Url", "https://m.vendor.example/h-nd-52.html");
                tIntent.putExtra("Title", "如何添加新的坐席？");
                startActivityForResult(tIntent, 103);
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Common.isNotFastDoubleClick gates save, department picking and sharing, so a
                // quick repeat tap does not fire them twice.
                if (Common.isNotFastDoubleClick()) {
                    saveData();
                }
            }
        });
        // Role type 4 cannot pick a department: no listener is attached and the field's compound
        // drawables are cleared.
        if (UserData.getRoleType(this) != 4) {
            tvDepart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Common.isNotFastDoubleClick()) {
                        Control.DataChoice(SeatEditActivity.this, departItems, tvDepart, tvDepartId, "请选择坐席所属部门：");
                    }
                }
            });
        } else {
            tvDepart.setCompoundDrawables(null, null, null, null);
        }
        // Each toggle listener keeps its flag and help text in step. The setChecked calls in
        // setData also fire these listeners when the state changes.
        tbPhoneHidden.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tvHiddenShow.setText("坐席看到任务号码显示如188****8888");
                    isHide = true;
                } else {
                    tvHiddenShow.setText("坐席看到任务号码显示如18888888888");
                    isHide = false;
                }
            }
        });
        tbSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tvSoundShow.setText("该坐席需要开启通话录音，才能拨打电话（限安卓APP）");
                    isSound = true;
                } else {
                    tvSoundShow.setText("该坐席可以不开启通话录音");
                    isSound = false;
                }
            }
        });
        tbSecret.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tvSecretShow.setText("通过号码查看关联的历史外呼时，该坐席无法看到其他坐席拨打的录音、通话时长和客户标记信息");
                    isSecret = true;
                } else {
                    tvSecretShow.setText("通过号码查看关联的历史外呼时，不对该坐席做限制");
                    isSecret = false;
                }
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // The share target comes from the SysConfig preference ShareByWechat, which
                    // defaults to true when unset.
                    SharedPreferences sharedPreferences = getSharedPreferences("SysConfig", MODE_PRIVATE);
                    if (sharedPreferences.getBoolean("ShareByWechat", true)) {
                        ShareUtils.shareWechatContent(SeatEditActivity.this, getShareContent());
                    } else {
                        ShareUtils.shareQQContent(SeatEditActivity.this, getShareContent());
                    }
                }
            }
        });
    }

    /**
     * Builds the text shared from btnSend and passed to ShowTipActivity after a create: name,
     * login phone, seat number and password, plus the app download text unless UserData.getIsOEM
     * is true. Any exception yields an empty string.
     */
    private String getShareContent() {
        String result = "";
        try {
            StringBuffer stringBuffer = new StringBuffer("坐席姓名：");
            stringBuffer.append(etName.getText());
            stringBuffer.append("\n登录账号：");
            stringBuffer.append(tvPhone.getText());
            stringBuffer.append("\n坐席号：");
            stringBuffer.append(etNumber.getText());
            stringBuffer.append("\n密码：");
            // The password is left blank when the phone text has fewer than 11 characters.
            String phoneText = tvPhone.getText().toString();
            stringBuffer.append(phoneText.length() >= 11 ? phoneText.substring(5, 11) : "");
            stringBuffer.append("\n\n");
            if (!UserData.getIsOEM(this)) {
                stringBuffer.append("APP下载地址：https://m.vendor.example/app_download.html （支持安卓和苹果手机）\n\n也可以在微信小程序搜索“示例电销外呼”");
            }
            result = stringBuffer.toString();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Both loaders only forward to Api with handler, so their replies arrive through
     * handleMessage.
     */
    public void loadManagerPhoneNumber() {
        Api.getInstance().handleManagerPhoneNumber(handler, this);
    }

    private void loadOptionsDepartment() {
        Api.getInstance().handleListDepartmentOptions(handler, this);
    }


    /**
     * pendingLoads is set before the worker thread starts, so no reply can arrive while the count
     * still holds its old value. It is 3 when editing (phone, departments, seat detail) and 2 when
     * creating.
     */
    private void loadData() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setTitle("正在加载");
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();
        pendingLoads = mode.equals(SeatEditActivity.MODE_MODIFY) ? 3 : 2;

        // The requests are sent off the main thread; seatId travels in the map under userId.
        new Thread() {
            @Override
            public void run() {
                loadManagerPhoneNumber();
                loadOptionsDepartment();
                if (mode.equals(SeatEditActivity.MODE_MODIFY)) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("userId", seatId);
                    Api.getInstance().handleSeatDetail(map, handler, SeatEditActivity.this);

                }
            }
        }.start();

    }

    /**
     * 设置部门数据
     */
    private void setDepartData(List<Map<String, Object>> detailBeanList) {
        // Clearing first means a repeated reply replaces the entries instead of duplicating them.
        departItems.clear();
        for (int i = 0; i < detailBeanList.size(); i++) {
            Map<String, Object> temp = new HashMap<>();
            Map<String, Object> tempItem = detailBeanList.get(i);
            temp.put("ListItemImage", R.mipmap.ic_depart);
            temp.put("ListItemTitle", tempItem.get("departmentName"));
            temp.put("ListItemId", tempItem.get("departmentId"));
            departItems.add(temp);
            // In new mode the first department is preselected, filling both the visible name and
            // the id that saveData checks; an empty list selects nothing. Modify mode keeps the
            // department set by setData.
            if (i == 0 && mode.equals(SeatEditActivity.MODE_NEW)) {
                tvDepart.setText(tempItem.get("departmentName").toString());
                tvDepartId.setText(tempItem.get("departmentId").toString());
            }

        }
    }

    /**
     * Fills the form from the seat detail map. The casts expect Boolean values for isHide,
     * isMandatoryRecording and isPreventCollision and an Integer departmentId, which is stored as
     * text in tvDepartId for saveData to parse back.
     */
    private void setData(Map<String, Object> bean) {
        etName.setText((String) bean.get("uname"));
        tvDepart.setText((String) bean.get("departmentName"));
        etNumber.setText((String) bean.get("seatNum"));
        isHide = (boolean) bean.get("isHide");
        tbPhoneHidden.setChecked(isHide);
        // Only the checked case rewrites the hidden-number text; when isHide is false the text
        // stays as it was.
        if (isHide) {
            tvHiddenShow.setText("坐席看到任务号码显示如188****8888");
        }
        isSound = (boolean) bean.get("isMandatoryRecording");
        tbSound.setChecked(isSound);
        if (isSound) {
            tvSoundShow.setText("该坐席需要开启通话录音，才能拨打电话（限安卓APP）");
        } else {
            tvSoundShow.setText("该坐席可以不开启通话录音");
        }
        isSecret = (boolean) bean.get("isPreventCollision");
        tbSecret.setChecked(isSecret);
        if (isSecret) {
            tvSecretShow.setText("通过号码查看关联的历史外呼时，该坐席无法看到其他坐席拨打的录音、通话时长和客户标记信息");
        } else {
            tvSecretShow.setText("通过号码查看关联的历史外呼时，不对该坐席做限制");
        }
        tvDepartId.setText(Integer.toString((int) bean.get("departmentId")));

    }

    /**
     * Checks run in order and only the first failure is reported, so with both number and name
     * empty the user sees the seat-number message. Lengths are counted before spaces are removed:
     * a 13-character number containing one space passes and is sent as 12 characters.
     */
    private void saveData() {
        String tipMessage = "";
        if (etNumber.getText().toString().isEmpty()) {
            tipMessage = "请输入坐席号！";
        } else if (etNumber.getText().toString().length() > 13) {
            tipMessage = "坐席号不能超过13个字！";
        } else if (etName.getText().toString().isEmpty()) {
            tipMessage = "请输入坐席姓名！";
        } else if (etName.getText().toString().length() > 11) {
            tipMessage = "坐席姓名不能超过11个字！";
        } else if (tvDepartId.getText().toString().isEmpty()) {
            tipMessage = "请选择坐席所在部门！";
        }
        if (tipMessage.isEmpty()) {
            // A new dialog replaces progressDialog. pendingLoads is not reset, so handler
            // dismisses this dialog on the first reply once the loads have finished.
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setTitle("正在保存...");
            progressDialog = builder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The worker thread reads the fields and flags at send time, so the request reflects
            // the form as it stands then.
            new Thread() {
                @Override
                public void run() {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("uname", etName.getText().toString().replaceAll(" ", ""));
                    jsonObject.put("departmentId", Common.parseInt(tvDepartId.getText().toString()));
                    jsonObject.put("isHide", isHide);
                    // isMandatoryRecording is left out of the request when UserData.getForAgent is
                    // true.
                    if (!UserData.getForAgent(SeatEditActivity.this)) {
                        jsonObject.put("isMandatoryRecording", isSound);
                    }
                    jsonObject.put("isPreventCollision", isSecret);
                    jsonObject.put("seatNum", etNumber.getText().toString().replaceAll(" ", ""));
                    // Create sends no userId, while update adds seatId under userId.
                    if (mode.equals(SeatEditActivity.MODE_NEW)) {
                        Api.getInstance().handleCreateSeat(jsonObject.toString(), handler, SeatEditActivity.this);
                    } else {
                        jsonObject.put("userId", seatId);
                        Api.getInstance().handleUpdateSeat(jsonObject.toString(), handler, SeatEditActivity.this);
                    }
                }
            }.start();
        } else {
            // A validation failure only shows a short warning; no dialog opens and no request is
            // sent.
            Toasty.warning(this, tipMessage, Toast.LENGTH_SHORT, true).show();
        }
    }
}
