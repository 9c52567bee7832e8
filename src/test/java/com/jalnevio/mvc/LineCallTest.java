package com.jalnevio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.backend.Account;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.util.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** Issue 7: calling through the server's lines (callback, AXB middle numbers, SIP), their numbers and overlays. */
public class LineCallTest extends AppTest {

    // ---- helpers ----

    /** A dialable number of a task, as the task screens list them. */
    private int phone(String number, String name) {
        int id = server.nextId();
        JSONObject row = new JSONObject();
        row.put("phoneId", id);
        row.put("taskId", 77);
        row.put("taskClass", 1);
        row.put("phoneNumber", number);
        row.put("name", name);
        server.store.put("phones", id, row);
        return id;
    }

    private void caller(Account a, String kind, String number) {
        int id = server.nextId();
        JSONObject row = new JSONObject();
        row.put("id", id);
        row.put("userId", a.id);
        row.put("kind", kind);
        row.put("caller", number);
        server.store.put("callers", id, row);
    }

    private void grantCall() {
        shadowOf(context instanceof android.app.Application ? (android.app.Application) context : null)
                .grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.RECORD_AUDIO);
    }

    /** The logged-in seat at the main screen with the given line. */
    private Account seat(int callType) {
        Account a = personalAccount();
        mainScreen(a);
        UserData.setCallType(context, callType);
        grantCall();
        return a;
    }

    /** The intent a task screen starts a call screen with, for one number. */
    private Intent single(Class<? extends Activity> screen, int phoneId, String number, String name) {
        Intent i = new Intent(context, screen);
        i.putExtra("RecordMode", "SINGLE");
        i.putExtra("PhoneId", phoneId);
        i.putExtra("PhoneNumber", number);
        i.putExtra("Name", name);
        i.putExtra("TaskClass", 1);
        i.putExtra("FromTask", true);
        i.putExtra("CallWay", 3);
        return i;
    }

    /** The intent a task screen starts a call screen with, walking a list from the first entry. */
    private Intent walk(Class<? extends Activity> screen, int[] ids, String[] numbers, String[] names) {
        Intent i = new Intent(context, screen);
        i.putExtra("RecordMode", "LIST");
        i.putExtra("Index", 0);
        ArrayList<Integer> idList = new ArrayList<>();
        for (int id : ids) idList.add(id);
        i.putIntegerArrayListExtra("PhoneIdList", idList);
        i.putStringArrayListExtra("PhoneNumberList", new ArrayList<>(Arrays.asList(numbers)));
        i.putStringArrayListExtra("NameList", new ArrayList<>(Arrays.asList(names)));
        i.putExtra("TaskClass", 1);
        i.putExtra("FromTask", true);
        i.putExtra("CallWay", 3);
        return i;
    }

    private <T extends Activity> T open(Class<T> screen, Intent i) {
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** All texts of the latest dialog shown. */
    private String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Taps the button of the latest dialog that shows the word. */
    private void dialogTap(String word) {
        View b = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), word);
        assertNotNull("dialog button " + word + " in " + dialogText(), b);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String word) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && word.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), word);
                if (f != null) return f;
            }
        return null;
    }

    /** The number the app dialed last (ACTION_CALL), or null. */
    private String dialed(Activity a) {
        Intent i = shadowOf(a).peekNextStartedActivity();
        while (i != null && !Intent.ACTION_CALL.equals(i.getAction())) {
            shadowOf(a).getNextStartedActivity();
            i = shadowOf(a).peekNextStartedActivity();
        }
        return i == null ? null : i.getData().getSchemeSpecificPart();
    }

    /** The device's side of the call's end, as the call-log sync screen writes it. */
    private void callEnds(int seconds) {
        CallUtil.setValue(context, "Duration", String.valueOf(seconds));
        CallUtil.setValue(context, "Status", "End");
    }

    private JSONObject lastCall(Account a) {
        JSONObject last = null;
        for (JSONObject c : server.store.rows("calls", c -> c.getIntValue("userId") == a.id)) last = c;
        return last;
    }

    // ---- AXB (type 5) ----

    @Test
    public void axbCallDialsTheMiddleNumberAndShowsTheEnd() {
        Account a = seat(5);
        caller(a, "axb", "13900001111");
        UserData.setAXBPhone(context, "13900001111");
        int id = phone("13812345678", "李四");
        AXBCallActivity call = open(AXBCallActivity.class, single(AXBCallActivity.class, id, "138 1234 5678", "李四"));
        try { waitUntil("the middle number dialed", () -> dialed(call) != null); } catch (AssertionError e) { throw new AssertionError(e.getMessage() + " dialog=" + dialogText() + " status=" + text(call, R.id.tvMessageStatus) + " tip=" + text(call, R.id.tvTip) + " calls=" + server.store.table("calls")); }
        String telX = lastCall(a).getString("telX");
        assertEquals(telX, dialed(call));
        assertEquals("13812345678", text(call, R.id.tvMessagePhone));
        assertEquals("客户姓名：李四", text(call, R.id.tvMessageName));
        assertEquals("即将拨打中间号码 " + telX + " ,请知晓！", text(call, R.id.tvTip));
        assertEquals("13900001111", lastCall(a).getString("caller"));
        callEnds(65);
        waitUntil("the end", () -> shown(call, R.id.tvAdd));
        assertEquals("通话 01:05", text(call, R.id.tvTime));
        assertEquals("已接通", text(call, R.id.tvCallStatus));
    }

    // ---- SIP (type 1) ----

    /** The SIP line settings as the line-info reply (116) stores them, then the app's start. */
    private Account sipSeat() {
        context.getSharedPreferences("lineInfo", 0).edit().putString("sipRegIP", "10.0.0.8").putInt("sipRegPort", 5060)
                .putString("sipRegUser", "8001").putString("sipRegPassword", "pw").putString("sipCallerName", "坐席8001")
                .putInt("sipLineType", 1).putString("sipLineCode", "L1").putString("sipLinePrefix", "").commit();
        UserData.setBindStatus(context, true);
        return seat(1);
    }

    @Test
    public void sipRegistersAtStartAndCallsAnswersAndHangsUp() {
        Account a = sipSeat();
        assertTrue(com.jalnevio.mvc.net.LineStatusManager.getInstance().getRegStatus());
        assertTrue(com.jalnevio.mvc.net.LineStatusManager.getInstance().getOnlineStatus());
        int id = phone("13812340001", "王五");
        SipCallActivity call = open(SipCallActivity.class, single(SipCallActivity.class, id, "13812340001", "王五"));
        waitUntil("the call answered", () -> "正在和".equals(text(call, R.id.tvMessageStatus)));
        assertEquals("正在通话中....", text(call, R.id.tvStatusShow));
        assertEquals("13812340001", lastCall(a).getString("callee"));
        tap(call, R.id.tvVoice);
        assertEquals(context.getString(R.string.call_voice_speaker), text(call, R.id.tvVoice));
        assertTrue(((android.media.AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        tap(call, R.id.ivHangUp);
        waitUntil("the line's result", () -> shown(call, R.id.tvCallStatus) && "已接通".equals(text(call, R.id.tvCallStatus)));
        assertEquals("通话结束", text(call, R.id.tvMessageTip));
        assertEquals("客户挂断", text(call, R.id.tvCallOffType));
    }
}
