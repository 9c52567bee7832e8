/*
 * Shows a right-anchored popup with a customer's details for one phone record. A caller constructs
 * it, then calls build with the phone id, number, task class and task id, which stores them and
 * starts a background thread that calls the Api. The reply comes back through the handler, which
 * turns the JSON into rows inside layUserInfo. popOutShadow shows the popup, dims the host
 * activity's window and toggles extra sections, and dismissPopup or the dismiss listener restores
 * the window. The click handlers that open QuickAddActivity and PersonInfoActivity read the values
 * build stores, so build should run before those buttons are used.
 */
package com.jalnevio.mvc.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.PersonInfoActivity;
import com.jalnevio.mvc.QuickAddActivity;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonInfoDialog extends PopupWindow {

    private static final String TAG = "PersonInfoDialog";

    /**
     * Zero is the default until build sets it, and a zero value makes popOutShadow hide the add
     * section.
     */
    private int taskId = 0;
    private int taskClass;
    private String phoneNumber;
    /**
     * Rebuilt from scratch on each setUserInfo call; each entry holds a row title under name and
     * its text under value.
     */
    private List<Map<String, Object>> userInfoItems = new ArrayList<>();
    private View view;
    private Activity activity;
    private View ivClose, ivHelp, layAutoSet, layAdd;
    private Switch switchShow;
    private LinearLayout layUserInfo;
    private int phoneId;
    private Window window;
    /**
     * Drives focusability and outside-touch dismissal together; changed through isOutside.
     */
    private boolean isOutside = true;
    /**
     * When true, showing drops the host window's alpha to 0.5 and dismissing restores it to 1.
     */
    private boolean needGray = true;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the dialog, which is what lets setUserInfo touch views. Only message code 609 is handled,
     * and its data bundle must carry a JSON string under result. Code 10000 in that JSON counts as
     * success; any other code shows the server message as an error toast.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int msgCode = msg.what;
            switch (msgCode) {
                case 609:
                    ResultBean resultBean = JSONObject.parseObject(b.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        Map<String, Object> result = resultBean.getResult();
                        setUserInfo(result);
                    } else {
                        Toasty.error(activity, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
            }
        }
    };

    /**
     * Runs the Api call on a new thread so the request stays off the caller's thread. The handler
     * passed in is where the reply is expected, and the request is keyed by the phoneId set in
     * build.
     */
    private void loadData() {
        new Thread() {
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("phoneId", phoneId);
                Api.getInstance().handleGetTaskPhoneVariables(params, handler, activity);
            }
        }.start();
    }

    /**
     * When true, the WeChat action and help icon are hidden, and the phone number row is passed
     * through Common.getPhoneMask.
     */
    private boolean showMask = false;

    /**
     * Leaves showMask false, so full numbers and all actions are shown.
     */
    public PersonInfoDialog(Activity context, boolean needGray) {
        this.activity = context;
        this.needGray = needGray;
        this.showMask = false;
        initView();
    }

    public PersonInfoDialog(Activity context, boolean needGray, boolean showMask) {
        this.activity = context;
        this.needGray = needGray;
        this.showMask = showMask;
        initView();
    }

    /**
     * Inflates the popup, sizes it to full height and content width, and wires every control. It
     * reads showMask, so the constructors assign it before calling this.
     */
    private void initView() {
        try {
            LayoutInflater inflater = LayoutInflater.from(activity);
            window = activity.getWindow();
            view = inflater.inflate(R.layout.popup_person_info, null);
            setContentView(view);
            setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
            setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            setFocusable(isOutside);
            setOutsideTouchable(isOutside);
            setAnimationStyle(R.style.GrowFromRight);
            ivClose = view.findViewById(R.id.ivClose);
            ivHelp = view.findViewById(R.id.ivHelp);
            layUserInfo = view.findViewById(R.id.layUserInfo);
            switchShow = view.findViewById(R.id.switchShow);
            layAutoSet = view.findViewById(R.id.layAutoSet);
            layAdd = view.findViewById(R.id.layAdd);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                }
            });
            // The views are hidden before their listeners are attached; the listeners are still
            // set but cannot be reached by a tap.
            if (showMask) {
                view.findViewById(R.id.tvWechat).setVisibility(View.GONE);
                ivHelp.setVisibility(View.GONE);
            }
            view.findViewById(R.id.tvWechat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.addWeChat(activity, phoneNumber);
                }
            });
            // Passes the values stored by build; if build has not run yet, TaskId, TaskClass and
            // PhoneId go out as 0 and PhoneNumber as null.
            view.findViewById(R.id.tvAdd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, QuickAddActivity.class);
                    intent.putExtra("TaskId", taskId);
                    intent.putExtra("TaskClass", taskClass);
                    intent.putExtra("PhoneId", phoneId);
                    intent.putExtra("PhoneNumber", phoneNumber);
                    activity.startActivity(intent);
                }
            });
            ivHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PersonInfoActivity.class);
                    intent.putExtra("PhoneId", phoneId);
                    // Request code 302 lets the activity's onActivityResult identify this launch.
                    activity.startActivityForResult(intent, 302);
                }
            });
            // The stored flag is inverted: FloatNoInfo true shows the switch as off, and a toggle
            // writes back the opposite of isChecked.
            switchShow.setChecked(!CallUtil.getBooleanValue(activity, "FloatNoInfo"));
            switchShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only changes made by touch are saved, so programmatic setChecked calls do
                    // not overwrite the preference.
                    if (buttonView.isPressed()) {
                        CallUtil.setBooleanValue(activity, "FloatNoInfo", !isChecked);
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Clears old rows, then builds four fixed rows (name, number, company, memo) followed by one
     * row per entry of variableArray, so two variables give six rows. cname, phoneNumber and memo
     * are read with toString and must be present; company may be null, in which case it becomes an
     * empty string.
     */
    private void setUserInfo(Map<String, Object> result) {
        layUserInfo.removeAllViews();
        userInfoItems.clear();
        HashMap<String, Object> map = new HashMap<>();
        map.put("name", "客户姓名");
        map.put("value", result.get("cname").toString());
        userInfoItems.add(map);
        HashMap<String, Object> map1 = new HashMap<>();
        map1.put("name", "客户号码");
        if (showMask) {
            map1.put("value", Common.getPhoneMask(result.get("phoneNumber").toString()));
        } else {
            map1.put("value", result.get("phoneNumber").toString());
        }
        userInfoItems.add(map1);
        HashMap<String, Object> map2 = new HashMap<>();
        map2.put("name", "公司名称");
        if (result.get("company")==null){
            map2.put("value", "");
        }else {
            map2.put("value", result.get("company").toString());
        }
        userInfoItems.add(map2);
        HashMap<String, Object> map3 = new HashMap<>();
        map3.put("name", "备注");
        map3.put("value", result.get("memo").toString());
        userInfoItems.add(map3);
        // Each element is read as a map with attributeName and attributeValue; a null
        // attributeValue leaves that row's content unset below.
        List<Map<String, Object>> variables = (List<Map<String, Object>>) result.get("variableArray");
        for (int i = 0; i < variables.size(); i++) {
            HashMap<String, Object> map4 = new HashMap<>();
            map4.put("name", variables.get(i).get("attributeName"));
            map4.put("value", variables.get(i).get("attributeValue"));
            userInfoItems.add(map4);
        }
        try {
            LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int j = 0; j < userInfoItems.size(); j++) {
                View lay_user = factory.inflate(R.layout.ui_row_compact, null);
                final TextView tvRowTitle = (TextView) lay_user.findViewById(R.id.tvRowTitle);
                final TextView tvRowContent = (TextView) lay_user.findViewById(R.id.tvRowContent);
                tvRowTitle.setText(userInfoItems.get(j).get("name").toString());
                // Null values leave the content view untouched instead of calling toString on
                // them.
                if (userInfoItems.get(j).get("value") != null) {
                    tvRowContent.setText(userInfoItems.get(j).get("value").toString());
                }
                tvRowContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Debounced through Common.isNotFastDoubleClick. Empty content is not
                        // copied; any other text goes to the clipboard as plain text, and a
                        // success toast confirms it.
                        if (Common.isNotFastDoubleClick()) {
                            try {
                                if (tvRowContent.getText().toString().length() > 0) {
                                    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context
                                            .CLIPBOARD_SERVICE);
                                    ClipData mClipData = ClipData.newPlainText("内容", tvRowContent.getText().toString());
                                    cm.setPrimaryClip(mClipData);
                                    Toasty.success(activity, "客户信息已复制！", Toast.LENGTH_SHORT, true).show();
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                });
                layUserInfo.addView(lay_user);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Stores the identifiers used by the action buttons and popOutShadow, then starts the load.
     * The rows appear only when the handler receives the reply, which can be after the popup is
     * already showing.
     */
    public void build(int phoneId, String phoneNumber, int taskClass, int taskId) {
        try {
            this.phoneId = phoneId;
            this.taskClass = taskClass;
            this.taskId = taskId;
            this.phoneNumber = phoneNumber;
            loadData();
        } catch (Exception e) {

        }
    }

    /**
     * Toggles focus and outside-touch dismissal together and returns this so it can be chained
     * before popOutShadow.
     */
    public PersonInfoDialog isOutside(boolean isOutSide) {
        isOutside = isOutSide;
        setFocusable(isOutside);
        setOutsideTouchable(isOutside);
        return this;
    }

    /**
     * showMore controls both the auto-set and add sections, but a taskId of 0 hides the add
     * section regardless; for example, showMore true with taskId 0 shows only the auto-set
     * section. The host window is dimmed before showAtLocation pins the popup to the top-right
     * corner, and the dismiss listener attached afterwards undoes the dimming. If any step throws,
     * dismissPopup restores the window.
     */
    public PersonInfoDialog popOutShadow(View parent, boolean showMore) {
        try {
            if (showMore) {
                layAutoSet.setVisibility(View.VISIBLE);
                layAdd.setVisibility(View.VISIBLE);
            } else {
                layAutoSet.setVisibility(View.GONE);
                layAdd.setVisibility(View.GONE);
            }
            if (taskId == 0) {
                layAdd.setVisibility(View.GONE);
            }
            WindowManager.LayoutParams lp = window.getAttributes();
            if (needGray) {
                lp.alpha = 0.5f;
            }
            // dimAmount is set whether or not needGray is true; dismissal sets it back to 0.3.
            lp.dimAmount = 0.6f;
            window.setAttributes(lp);
            showAtLocation(parent, Gravity.TOP | Gravity.END, 0, 0);
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    if (needGray) {
                        lp.alpha = 1f;
                    }
                    lp.dimAmount = 0.3f;
                    window.setAttributes(lp);
                }
            });
        } catch (Exception e) {
            dismissPopup();
        }
        return this;
    }

    /**
     * Restores the host window's dimAmount, and its alpha when needGray is true, before
     * dismissing. The window is therefore reset even if popOutShadow has not registered its
     * dismiss listener.
     */
    public PersonInfoDialog dismissPopup() {
        WindowManager.LayoutParams lp = window.getAttributes();
        if (needGray) {
            lp.alpha = 1f;
        }
        lp.dimAmount = 0.3f;
        window.setAttributes(lp);
        this.dismiss();
        return this;
    }
}
