package com.jalnevio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.backend.Account;
import com.jalnevio.mvc.data.DatabaseConstant;
import com.jalnevio.mvc.data.obj.MyCallsObj;
import com.jalnevio.mvc.data.service.MyCallsService;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.util.PermissionCheck;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Adding incoming calls from the phone's call log (Mine page → 添加客户来电记录). */
public class CallInTest extends AppTest {
    /**
     * The account each test logs in with and the main screen it reaches; start() sets both.
     */
    private Account me;
    private MainActivity main;

    /** The phone's call log: the rows a test puts in, filtered by the type and date the screen asks for. */
    public static class CallLogProvider extends DeviceProvider {
        /**
         * Static, so the tests and the provider instance Robolectric creates share one log; each
         * row holds its values in the column order of all.
         */
        static final List<Object[]> rows = new ArrayList<>();
        /**
         * query maps every requested column to its index in this list.
         */
        static final List<String> all = Arrays.asList("_id", "name", "number", "date", "duration", "subscription_id", "type", "simid");
        /**
         * While false, any query that asks for simid fails, as on a single-SIM phone.
         */
        static boolean dualSim;

        @Override
        public boolean onCreate() {
            // start() installs the provider anew for each test, so every test begins with an
            // empty, single-SIM log.
            rows.clear();
            dualSim = false;
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // a single-SIM phone: its log has no "simid" column
            if (!dualSim && Arrays.asList(projection).contains("simid")) throw new IllegalArgumentException("no such column: simid");
            // The cursor carries only the requested columns, in the requested order.
            MatrixCursor c = new MatrixCursor(projection);
            List<Object[]> found = new ArrayList<>(rows);
            // Sorted by date (index 3), newest first, on a copy, so rows itself keeps its
            // insertion order.
            found.sort((a, b) -> Long.compare((Long) b[3], (Long) a[3]));
            for (Object[] row : found) {
                // With selection args, args[0] is the call type and args[1] a date in
                // milliseconds; only rows of that type strictly newer than it pass. A row of type
                // 1 dated 1000 passes {"1","999"} but not {"1","1000"}. With null args every row
                // passes.
                if (args != null && (!args[0].equals(String.valueOf(row[6])) || (Long) row[3] <= Long.parseLong(args[1]))) continue;
                Object[] out = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) out[k] = row[all.indexOf(projection[k])];
                c.addRow(out);
            }
            return c;
        }
    }

    // ---- the device and the data ----

    private void start() {
        new java.io.File(DatabaseConstant.DATABASE_PATH + DatabaseConstant.DATABASE_NAME).delete();   // a fresh install
        allFilesAccess(android.app.AppOpsManager.MODE_ALLOWED);   // the app keeps its database where all-files access reaches
        me = personalAccount();
        // Installed before any screen runs, so every call-log query the app makes reaches this
        // provider.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // mainScreen also marks the agreement as done, stores the login and waits for the daily
        // membership reply.
        main = mainScreen(me);
    }

    private void grant() {
        // The call-log permission here, and all-files access on the next line, are the two
        // permissions the screen names when it asks.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CALL_LOG);
        allFilesAccess(android.app.AppOpsManager.MODE_ALLOWED);
    }

    /** The all-files access the user gives the app on its settings page. */
    private void allFilesAccess(int mode) {
        // Sets the app-op for this app's uid and package. MODE_ALLOWED grants the access, and
        // MODE_IGNORED takes it back so the screen asks again.
        shadowOf(context.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), context.getPackageName(), mode);
    }

    /** A call in the phone's log, daysAgo days back at 10:00. */
    private static void logged(int id, String number, int daysAgo, int seconds, int type) {
        // Only the day, hour and minute are set, so seconds and milliseconds stay those of the
        // current time; daysAgo 16 falls outside the screen's 15 days.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        // Values follow CallLogProvider.all: an empty name, subscription_id "0" and simid 7.
        CallLogProvider.rows.add(new Object[]{id, "", number, c.getTimeInMillis(), seconds, "0", type, 7});
    }

    /** A number of the account's task on the stand-in. */
    private int serverPhone(String number) {
        int id = server.nextId();
        JSONObject p = new JSONObject();
        p.put("phoneId", id);
        p.put("taskId", 0);
        // taskClass is 1 here, while a number added from an unknown caller comes back with
        // taskClass 2.
        p.put("taskClass", 1);
        p.put("phoneNumber", number);
        p.put("cname", "王五");
        p.put("seatId", me.id);
        p.put("callStatus", 1);
        server.store.put("phones", id, p);
        return id;
    }

    /** A call this phone made yesterday, kept in the app's local database (sysCallId: its call-log row). */
    private void dialledBefore(String number, int phoneId, int sysCallId) {
        // Written through the app's own service, so the record lands in the database the screen
        // reads.
        MyCallsService local = new MyCallsService(context);
        MyCallsObj o = new MyCallsObj();
        o.setCallId("before-" + sysCallId);
        o.setPhoneId(phoneId);
        o.setPhoneNumber(number);
        o.setUserId(me.id);
        o.setTransferPhoneNumber("");
        o.setCName("");
        // The call is added first and then completed by updateCall. With sysCallId 5, call-log row
        // 5 is treated as already added. With 0, no logged row matches and the number only counts
        // as dialled.
        local.addCall(o);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        // The end time is yesterday at the current time of day.
        o.setCallEnd(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime()));
        o.setRecordPath("");
        o.setSysCallId(sysCallId);
        local.updateCall(o);
    }

    // ---- the screen ----

    /** Mine page → 添加客户来电记录. */
    private CallInActivity callIn() {
        // Index 3 opens the Mine page of the bottom navigation.
        page(main, 3);
        tap(main, R.id.layCallIn);
        return next(main, CallInActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private RecyclerView list(Activity a) {
        RecyclerView list = a.findViewById(R.id.call_item_list);
        // Measured and laid out at a fixed 480 by 4000 pixels so that the rows get view holders; a
        // RecyclerView has no holder for a row it has not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private View row(Activity a, String number) {
        // The list is laid out again on each call, so the rows read are those after the latest
        // refresh.
        RecyclerView list = list(a);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) v.findViewById(R.id.tvPhoneNumber)).getText().toString().equals(number)) return v;
        }
        throw new AssertionError("no row " + number);
    }

    /** Pulls the list down and lets go (SmartRefreshLayout's refresh gesture). */
    private void pull(Activity a) {
        View v = a.findViewById(R.id.refreshLayout);
        // All four events share one down time, so they form a single gesture.
        long t = android.os.SystemClock.uptimeMillis();
        // Goes down at y 300, moves to 600 and then 900, and lifts at 900: a 600-pixel downward
        // drag at x 100.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}})
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        // Idling lets the refresh load the log and update the count before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is a MessageDialog that is still showing, so a
        // closed dialog reads as none.
        return !(d instanceof MessageDialog) || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.tvMessageContent)).getText().toString();
    }

    /** Taps a button of the message dialog on top and returns its message. */
    private String answer(int button) {
        // The message is read before the click, because the click may close or replace the dialog.
        String message = dialogText();
        assertNotNull("no dialog", message);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** The calls of the number the stand-in holds. */
    private List<JSONObject> serverCalls(int phoneId) {
        return server.store.rows("calls", c -> c.getIntValue("phoneId") == phoneId);
    }

    // ---- jobs ----

    @Test
    public void listsTheIncomingCallsOfTheLast15DaysNotYetAdded() {
        start();
        grant();
        int known = serverPhone("13912340001");
        // sysCallId 0 matches no logged row, so row 1 is still offered.
        dialledBefore("13912340001", known, 0);
        logged(1, "13912340001", 1, 75, CallLog.Calls.INCOMING_TYPE);
        logged(2, "02588880000", 14, 0, CallLog.Calls.INCOMING_TYPE);
        logged(3, "13912340003", 1, 30, CallLog.Calls.OUTGOING_TYPE);    // not an incoming call
        logged(4, "13912340004", 16, 30, CallLog.Calls.INCOMING_TYPE);   // older than 15 days
        logged(5, "13912340005", 2, 30, CallLog.Calls.INCOMING_TYPE);    // already added
        dialledBefore("13912340005", known, 5);
        // Of the five logged calls only 1 and 2 qualify: 3 is outgoing, 4 is 16 days old and 5 is
        // already in the local store.
        CallInActivity in = callIn();

        assertEquals("添加客户来电记录", text(in, R.id.tvTitle));
        assertTrue(text(in, R.id.tvInfo).startsWith("建议您在“外呼设置”里开启“通话悬浮窗”"));
        assertEquals("共2条记录", text(in, R.id.tvRecordCount));
        View first = row(in, "13912340001");
        assertEquals(0, list(in).getChildAdapterPosition(first));   // newest first
        // 75 seconds shows as 01:15.
        assertEquals("通话时长 01:15", ((TextView) first.findViewById(R.id.tvCallLength)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.tvDate)).getText().toString().endsWith("[昨天]"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.tvCallFlag).getVisibility());    // dialled before
        assertEquals(View.INVISIBLE, row(in, "02588880000").findViewById(R.id.tvCallFlag).getVisibility());

        // a call rings in later: a pull on the list shows it
        logged(6, "13912340006", 0, 12, CallLog.Calls.INCOMING_TYPE);
        // Row 6 is dated today and joins the list after the pull: 2 + 1 = 3 rows.
        pull(in);
        assertEquals("共3条记录", text(in, R.id.tvRecordCount));

        // nothing to add
        CallLogProvider.rows.clear();
        pull(in);
        assertEquals("共0条记录", text(in, R.id.tvRecordCount));
        // An empty list shows the no-data view.
        assertEquals(View.VISIBLE, in.findViewById(R.id.layNoData).getVisibility());
    }

    @Test
    public void addsACallForANumberDialledBefore() {
        start();
        grant();
        int known = serverPhone("13912340001");
        dialledBefore("13912340001", known, 0);
        logged(1, "13912340001", 1, 75, CallLog.Calls.INCOMING_TYPE);
        logged(2, "02588880000", 2, 0, CallLog.Calls.INCOMING_TYPE);
        CallInActivity in = callIn();

        // Tapping add first asks for confirmation, naming the number.
        tap(row(in, "13912340001").findViewById(R.id.tvAddCall));
        assertEquals("是否在 “13912340001” 之下添加来电记录？", answer(R.id.tvMessageConfirm));
        // Adding goes over the network; waitUntil idles until the success dialog replaces the
        // confirmation.
        waitUntil("the added call", () -> "通话记录添加成功，是否打开该记录？\n\n若需要添加录音，请打开记录后操作".equals(dialogText()));
        JSONObject call = serverCalls(known).get(0);
        assertEquals(2, call.getIntValue("callType"));      // 来电
        assertEquals(21, call.getIntValue("callWay"));
        assertEquals(2, call.getIntValue("callStatus"));    // connected
        assertEquals(75, call.getIntValue("callLen"));
        // The call time is the logged day, yesterday, not the day it was added.
        assertTrue(call.getString("callTime").startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L))));
        // the added call is no longer offered
        assertEquals("共1条记录", text(in, R.id.tvRecordCount));
        // The local store now marks call-log row 1 as added.
        assertTrue(new MyCallsService(context).hasAdd("1"));

        // Confirming the success dialog opens the new record.
        answer(R.id.tvMessageConfirm);
        Intent detail = shadowOf(in).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(known, detail.getIntExtra("PhoneId", 0));
        assertEquals("SINGLE", detail.getStringExtra("RecordMode"));
        RecordDetailActivity d = Robolectric.buildActivity(RecordDetailActivity.class, detail).setup().get();
        // The record loads over the network, so the test waits for its note.
        waitUntil("the record", () -> "添加的来电记录".equals(text(d, R.id.tvOtherMessage)));
        assertEquals("来电时间：", text(d, R.id.tvCallTimeLabel));
        assertEquals(me.name, text(d, R.id.tvSeat));
    }

    @Test
    public void addsACallForANewNumberToQuickDial() {
        start();
        grant();
        logged(2, "02588880000", 2, 0, CallLog.Calls.INCOMING_TYPE);
        CallInActivity in = callIn();

        tap(row(in, "02588880000").findViewById(R.id.tvAddCall));
        assertEquals("“02588880000” 尚未拨打过，系统将记录来电到“快拨”中，是否继续？", answer(R.id.tvMessageConfirm));
        waitUntil("the added call", () -> String.valueOf(dialogText()).startsWith("通话记录添加成功"));
        // Adding creates exactly one phone for the number, filed under quick dial.
        List<JSONObject> phones = server.store.rows("phones", p -> "02588880000".equals(p.getString("phoneNumber")));
        assertEquals(1, phones.size());
        assertEquals(2, phones.get(0).getIntValue("taskClass"));    // 快拨
        int phoneId = phones.get(0).getIntValue("phoneId");
        JSONObject call = serverCalls(phoneId).get(0);
        // A 0-second call is stored as not connected, while the 75-second call above was stored as
        // connected.
        assertEquals(3, call.getIntValue("callStatus"));    // not connected
        assertEquals(0, call.getIntValue("callLen"));
        // The only row was added, so none remain.
        assertEquals("共0条记录", text(in, R.id.tvRecordCount));
        answer(R.id.tvMessageConfirm);
        assertEquals(phoneId, shadowOf(in).getNextStartedActivity().getIntExtra("PhoneId", 0));
    }

    @Test
    public void asksForThePermissionsAndLoadsOnceGranted() {
        start();
        allFilesAccess(android.app.AppOpsManager.MODE_IGNORED);   // taken back in the system settings
        logged(1, "13912340001", 1, 75, CallLog.Calls.INCOMING_TYPE);
        CallInActivity in = callIn();
        // Without all-files access, opening the screen brings up a prompt that names both
        // permissions.
        assertEquals("请开启：通话记录权限 存储访问权限 ，以便APP可以加载来电记录！", dialogText());
        grant();    // the user allows both in the system's prompt
        // Confirming after the grant loads the log, which holds one row.
        answer(R.id.tvMessageConfirm);
        assertEquals("共1条记录", text(in, R.id.tvRecordCount));
    }

    // ---- rules and error paths ----

    @Test
    public void deniedPermissionsCloseTheScreenAndLaterSendToThePermissionPage() {
        start();
        allFilesAccess(android.app.AppOpsManager.MODE_IGNORED);
        CallInActivity in = callIn();
        answer(R.id.tvMessageCancel);    // 不用了
        // Declining closes the screen.
        assertTrue(in.isFinishing());

        in = callIn();
        answer(R.id.tvMessageConfirm);   // 去授权, and the user denies
        // A denial brings a second message naming both permissions, and confirming it closes the
        // screen.
        assertEquals("您未同意：通话记录权限 存储访问权限 。\n您可以在 个人中心\\授权管理 中重新开启授权", answer(R.id.tvMessageConfirm));
        assertTrue(in.isFinishing());
        // A full denial is stored under Record as Never.
        assertEquals("Never", PermissionCheck.getValue(context, "Record"));

        // asked for good: the next visit sends the user to the permission page
        in = callIn();
        // This time confirming starts MyPermission for a result instead of asking the system.
        answer(R.id.tvMessageConfirm);
        ShadowActivity.IntentForResult page = shadowOf(in).getNextStartedActivityForResult();
        assertEquals(MyPermission.class.getName(), page.intent.getComponent().getClassName());
        assertEquals(702, page.requestCode);
        assertTrue(page.intent.getStringExtra("Message").startsWith("请开启：通话记录权限"));
        assertTrue(in.isFinishing());
    }

    @Test
    public void storageDeniedAloneIsAskedForAgainNextTime() {
        start();
        allFilesAccess(android.app.AppOpsManager.MODE_IGNORED);
        CallInActivity in = callIn();
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CALL_LOG);   // the user allows the log only
        // Only storage is still missing, so only storage is named.
        answer(R.id.tvMessageConfirm);
        assertEquals("您未同意：存储访问权限 。\n您可以在 个人中心\\授权管理 中重新开启授权", answer(R.id.tvMessageConfirm));
        assertTrue(in.isFinishing());
        // A partial denial is stored as False, not Never.
        assertEquals("False", PermissionCheck.getValue(context, "Record"));

        in = callIn();
        // The next visit asks for storage alone.
        assertEquals("请开启：存储访问权限 ，以便APP可以加载来电记录！", answer(R.id.tvMessageConfirm));
        assertTrue(String.valueOf(dialogText()).startsWith("您未同意：存储访问权限"));   // asked again, not sent to the permission page
    }

    @Test
    public void aDualSimPhonesLogIsReadWithItsSubscriptions() {
        start();
        grant();
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // From here on, queries may ask for the simid column without failing.
        CallLogProvider.dualSim = true;
        // Two active subscriptions: id 5 in slot 0 and id 7 in slot 1.
        shadowOf(context.getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(0).buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo());
        logged(1, "13912340001", 1, 75, CallLog.Calls.INCOMING_TYPE);
        // The missed call is not listed; only the incoming call of row 1 counts.
        logged(2, "13912340002", 1, 75, CallLog.Calls.MISSED_TYPE);
        CallInActivity in = callIn();
        assertEquals("共1条记录", text(in, R.id.tvRecordCount));
        // row throws when the number is absent, so this checks that the number is listed.
        row(in, "13912340001");
    }

    @Test
    public void theServersRefusalIsShownAndCancelAddsNothing() {
        start();
        grant();
        int known = serverPhone("13912340001");
        dialledBefore("13912340001", known, 0);
        logged(1, "13912340001", 1, 75, CallLog.Calls.INCOMING_TYPE);
        CallInActivity in = callIn();

        tap(row(in, "13912340001").findViewById(R.id.tvAddCall));
        answer(R.id.tvMessageCancel);
        assertTrue(serverCalls(known).isEmpty());
        assertEquals("共1条记录", text(in, R.id.tvRecordCount));

        server.store.table("phones").remove(known);    // the number was deleted on the server meanwhile
        tap(row(in, "13912340001").findViewById(R.id.tvAddCall));
        answer(R.id.tvMessageConfirm);
        waitUntil("the refusal", () -> "号码不存在！".equals(lastToast()));
        assertTrue(serverCalls(known).isEmpty());
        // After the refusal the row is still offered.
        assertEquals("共1条记录", text(in, R.id.tvRecordCount));
    }
}
