/*
 * Tests the call-record screens and SMS tools against the in-process server: record detail, call
 * history, order search, scan-and-call, SMS templates and sending. Seeding helpers put task, phone
 * and call rows straight into server.store and link them by ids from server.nextId(). start()
 * removes the local database, logs a personal account in, and keeps the account and main screen in
 * me and main, which the other helpers rely on. press, menu and confirm drive taps, the title-bar
 * popup and message dialogs while running the main looper. Two in-memory content providers answer
 * the phone's call log and calendar.
 */
package com.jalnevio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.backend.Account;
import com.jalnevio.mvc.util.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Call records (record detail, history, order search, scan-and-call) and SMS (templates, sending). */
public class RecordTest extends AppTest {
    /**
     * Set by start() or by a test that logs in its own account. phone() uses it as the seat, and
     * detail, home and drain use main, so both must be set before those helpers run.
     */
    private Account me;
    private MainActivity main;

    // ---- data the stand-in holds ----

    private int task(Account owner, String name) {
        // A task row keyed by, and carrying, a fresh id; every seeded task gets the same taskClass
        // and taskStatus.
        int id = server.nextId();
        JSONObject t = new JSONObject();
        t.put("taskId", id);
        t.put("taskName", name);
        t.put("taskClass", 1);
        t.put("taskStatus", 3);
        t.put("ownerId", owner.id);
        server.store.put("tasks", id, t);
        return id;
    }

    /**
     * A number row under the task, always assigned to me as its seat whoever owns the task, so
     * start() must have run. Its single custom variable is what the detail shows as the second
     * child of layUserInfo, and it is also what fills a template's address placeholder.
     */
    private int phone(int taskId, String number, String cname) {
        int id = server.nextId();
        JSONObject p = new JSONObject();
        p.put("phoneId", id);
        p.put("taskId", taskId);
        p.put("taskClass", 1);
        p.put("phoneNumber", number);
        p.put("cname", cname);
        p.put("company", "示例公司");
        p.put("seatId", me.id);
        p.put("callStatus", 1);
        JSONArray vars = new JSONArray();
        vars.add(JSONObject.parseObject("{\"attributeName\":\"地址\",\"attributeValue\":\"长江路8号\"}"));
        p.put("variableArray", vars);
        server.store.put("phones", id, p);
        return id;
    }

    /** A finished call of the number by the account. */
    private int call(Account who, int phoneId, int status, int len, String time) {
        // The phone row must already exist; its taskId and number are copied onto the call. The
        // phone's callStatus is overwritten with this call's status, so with several seeded calls
        // the last one decides: seeding status 3 and then 2 leaves the phone at 2.
        int id = server.nextId();
        JSONObject p = server.store.get("phones", phoneId);
        JSONObject c = new JSONObject();
        c.put("callId", id);
        c.put("accountId", who.id);
        c.put("phoneId", phoneId);
        c.put("taskId", p.getIntValue("taskId"));
        c.put("phoneNumber", p.getString("phoneNumber"));
        c.put("callType", 2);
        c.put("callWay", 2);
        c.put("callStatus", status);
        c.put("callLen", len);
        c.put("callTime", time);
        c.put("cardSequence", 1);
        server.store.put("calls", id, c);
        p.put("callStatus", status);
        return id;
    }

    private void start() {
        new java.io.File(com.jalnevio.mvc.data.DatabaseConstant.DATABASE_PATH + com.jalnevio.mvc.data.DatabaseConstant.DATABASE_NAME).delete();   // a fresh install
        me = personalAccount();
        main = mainScreen(me);
    }

    // ---- screens ----

    /** Opens the record detail as the task page's list does (a row tap: LIST mode from that row). */
    private RecordDetailActivity detail(List<Integer> ids, int index) {
        Intent i = new Intent(main, RecordDetailActivity.class);
        i.putExtra("Index", index);
        i.putIntegerArrayListExtra("PhoneIdList", new ArrayList<>(ids));
        i.putExtra("RecordMode", "LIST");
        i.putExtra("FromTask", true);
        i.putExtra("TaskCanCall", true);
        // Main's started queues are emptied first, so later reads of main's started screens see
        // only screens started after this point.
        drain();
        RecordDetailActivity d = Robolectric.buildActivity(RecordDetailActivity.class, i).setup().get();
        // A non-empty number together with more than one child in layUserInfo means both the
        // record and its custom variable rows, which follow the first child, have been shown.
        waitUntil("the record", () -> !text(d, R.id.tvPhoneNumber).isEmpty()
                && ((ViewGroup) d.findViewById(R.id.layUserInfo)).getChildCount() > 1);
        return d;
    }

    /** Taps the home menu's item (page 0 of the main screen) that opens the screen. */
    private <T extends Activity> T home(Class<T> screen) {
        GridView grid = main.findViewById(R.id.gvHome);
        // Precondition: some menu item names the screen class under ItemClass. The scan stops only
        // on a match, and the position found is then used both as position and as id in the item
        // click.
        int position = 0;
        while (((java.util.Map<?, ?>) grid.getAdapter().getItem(position)).get("ItemClass") != screen) position++;
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return next(main, screen);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void menu(RecordDetailActivity d, int item) {
        // tap goes through press, so the popup opens after the double-tap guard; the application's
        // latest popup is the one just shown.
        tap(d, R.id.layRight);
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(item).performClick();
        // Idling runs whatever the item's click posted to the main thread before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the app's latest message dialog and returns its message. */
    private String confirm() {
        // Only a dialog that is showing passes, so a call with no dialog open fails at once;
        // idling after the click lets the confirmed action start.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        String message = ((TextView) d.findViewById(R.id.tvMessageContent)).getText().toString();
        d.findViewById(R.id.tvMessageConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private View row(RecyclerView list, int position) {
        // Rows exist only after layout, so the list is measured and laid out at 480 x 4000 px. The
        // tall height lets every row in these tests bind; a position that did not bind would have
        // no view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Forgets the screens started so far (the start chain's, the home menu's). */
    private void drain() {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
    }

    /**
     * Static, so the last press time carries across the tests of one run; press compares it with
     * the real clock.
     */
    private static long lastClick;

    /** A user's tap on a view, after the app's 800 ms double-tap guard (real and looper time, shared with tap). */
    private void press(View v) {
        // Looper time jumps 810 ms, 10 ms past the guard, in case the guard reads the looper
        // clock; the real-clock wait below covers a guard that reads System.currentTimeMillis. For
        // example, a last press 300 ms ago gives wait = 810 - 300 = 510 ms of sleep, and one more
        // than 810 ms ago gives no sleep.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(810));
        long wait = lastClick + 810 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than dropping it.
                Thread.currentThread().interrupt();
            }
        }
        lastClick = System.currentTimeMillis();
        v.performClick();
        // Idling after the click runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    protected void tap(Activity a, int id) {
        // The assertion names a missing view by its resource entry name before press ever touches
        // it.
        View v = a.findViewById(id);
        assertNotNull("view " + a.getResources().getResourceEntryName(id), v);
        press(v);
    }

    /** Pulls the view down by dy pixels and lets go (SmartRefreshLayout's refresh gesture). */
    private void pull(View v, float dy) {
        // Event times start from uptimeMillis, the clock the looper and the touch handling share.
        // The finger goes down at (100, 300), moves to half of dy and then all of it, and lifts
        // there; with dy 600 it ends at y 900.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 300, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 100, 300 + dy / 2, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, 100, 300 + dy, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, android.view.MotionEvent.ACTION_UP, 100, 300 + dy, 0));
        // Idling lets the refresh that the release triggers start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started(Activity from, Class<?> screen) {
        // Pops the next plain start of from and checks both that there is one and that it is the
        // expected screen.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", i);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    // ---- order search ----

    @Test
    public void orderSearchListsTheCompanysCallsOfANumber() {
        // Two calls of the number by me. The search needs the full number, so searching with an
        // empty box is refused with a toast.
        start();
        int task = task(me, "春季回访");
        int p = phone(task, "13912345678", "王五");
        call(me, p, 3, 0, "2026-12-01 09:00:00");
        call(me, p, 2, 35, "2026-12-02 10:00:00");
        OrderSearchActivity search = home(OrderSearchActivity.class);

        tap(search, R.id.btnSearch);
        assertEquals("请输入完整的电话号码！", lastToast());

        type(search, R.id.etSearch, "13912345678");
        tap(search, R.id.btnSearch);
        waitUntil("the records", () -> text(search, R.id.tvRecordCount).equals("共 2 条记录"));
        // Row 0 holds the later of the two calls, so the list is newest first; the seat named on
        // it is me.
        View first = row(search.findViewById(R.id.orders_item_list), 0);
        assertEquals("（王五）", ((TextView) first.findViewById(R.id.tvName)).getText().toString());
        assertEquals("任务名称：春季回访", ((TextView) first.findViewById(R.id.tvTaskName)).getText().toString());
        assertEquals("坐席：张三", ((TextView) first.findViewById(R.id.tvSeatName)).getText().toString());
        assertEquals("外呼时间：2026-12-02 10:00:00", ((TextView) first.findViewById(R.id.tvDate)).getText().toString());

        // A third call added on the server shows up after the pull-to-refresh gesture reloads the
        // list.
        call(me, p, 2, 12, "2026-12-03 11:00:00");
        pull(search.findViewById(R.id.refreshLayout), 600);
        waitUntil("the refreshed records", () -> text(search, R.id.tvRecordCount).equals("共 3 条记录"));

        // A number with no calls shows a count of zero and the empty view.
        type(search, R.id.etSearch, "13900000000");
        tap(search, R.id.btnSearch);
        waitUntil("no records", () -> text(search, R.id.tvRecordCount).equals("共 0 条记录"));
        assertEquals(View.VISIBLE, search.findViewById(R.id.layNoData).getVisibility());

        // The title bar's right area opens the help page in WebActivity.
        tap(search, R.id.layRight);
        Intent help = started(search, WebActivity.class);
        assertEquals("什么是“防撞单查询”？", help.getStringExtra("Title"));
    }

    @Test
    public void orderSearchShowsOnlyTheCompanysCalls() {
        start();
        // A call by another personal account on its own task stays out of my search.
        Account other = personalAccount();
        int p = phone(task(other, "别家任务"), "13911112222", "");
        call(other, p, 2, 10, "2026-12-02 10:00:00");
        OrderSearchActivity search = home(OrderSearchActivity.class);
        type(search, R.id.etSearch, "13911112222");
        tap(search, R.id.btnSearch);
        waitUntil("no records", () -> text(search, R.id.tvRecordCount).equals("共 0 条记录"));
    }

    // ---- record detail ----

    @Test
    public void recordDetailShowsTheCallAndCopiesNumberAndFields() {
        // Every field of the detail comes from the seeded phone, task and call: callLen 35 becomes
        // the length text and callWay 2 becomes the way text.
        start();
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        call(me, p, 2, 35, "2026-12-02 10:00:00");
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        assertEquals("13912345678", text(d, R.id.tvPhoneNumber));
        assertEquals("王五", text(d, R.id.tvName));
        assertEquals("春季回访", text(d, R.id.tvTaskName));
        assertEquals("任务：", text(d, R.id.tvTaskNameTitle));
        assertEquals("2026-12-02 10:00:00", text(d, R.id.tvCallTime));
        assertEquals("张三", text(d, R.id.tvSeat));
        assertEquals("通话 35 秒", text(d, R.id.tvRecordLength));
        assertEquals("方式：号码点拨", text(d, R.id.tvCallWay));
        View variable = ((ViewGroup) d.findViewById(R.id.layUserInfo)).getChildAt(1);
        assertEquals("地址", ((TextView) variable.findViewById(R.id.tvRowTitle)).getText().toString());

        // Tapping the shown number copies it; the clipboard's first item is read back.
        tap(d, R.id.tvPhoneNumber);
        assertEquals("号码已复制！", lastToast());
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("13912345678", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // press takes the view itself, here the content view inside the variable row, and tapping
        // it copies the variable's value.
        press(variable.findViewById(R.id.tvRowContent));
        assertEquals("客户信息已复制！", lastToast());
        assertEquals("长江路8号", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void savingNotesIntentTagAndInfoTagsStoresThemOnTheNumber() {
        start();
        // An intent tag owned by me and a business tag, each stored under a fresh id.
        JSONObject tag = new JSONObject();
        tag.put("tagId", server.nextId());
        tag.put("tagName", "有意向");
        tag.put("tagColor", "#ff0000");
        tag.put("accountId", me.id);
        server.store.put("tags", tag.getIntValue("tagId"), tag);
        JSONObject info = new JSONObject();
        info.put("businessTagId", server.nextId());
        info.put("businessTagName", "老客户");
        server.store.put("businessTags", info.getIntValue("businessTagId"), info);
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        call(me, p, 2, 35, "2026-12-02 10:00:00");
        RecordDetailActivity d = detail(Arrays.asList(p), 0);

        type(d, R.id.etContent, "周五再打");
        // tagsItems is read by reflection; a non-empty list means the intent tags have loaded and
        // the picker has something to offer.
        waitUntil("the intent tags", () -> !((List<?>) org.robolectric.util.ReflectionHelpers.getField(d, "tagsItems")).isEmpty());
        tap(d, R.id.tvTags);
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // When the alert dialog has no list view of its own, findList searches the dialog's view
        // tree for one.
        if (choices == null) choices = findList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        assertEquals("有意向", text(d, R.id.tvTags));
        // The answer the business-tag chooser would give, delivered below with result code 606 to
        // the request that the tap started.
        Intent back = new Intent();
        back.putIntegerArrayListExtra("ReturnTagIdList", new ArrayList<>(Arrays.asList(info.getIntValue("businessTagId"))));
        back.putStringArrayListExtra("ReturnTagNameList", new ArrayList<>(Arrays.asList("老客户")));
        tap(d, R.id.layOtherTags);
        Intent chooser = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(OtherTagsChoseActivity.class.getName(), chooser.getComponent().getClassName());
        shadowOf(d).receiveResult(chooser, 606, back);
        // One save puts the memo, the intent tag and the business tags onto the phone row on the
        // server.
        tap(d, R.id.btnSave);
        waitUntil("saved", () -> "数据保存成功！".equals(lastToast()));
        JSONObject stored = server.store.get("phones", p);
        assertEquals("周五再打", stored.getString("memo"));
        assertEquals(tag.getIntValue("tagId"), stored.getIntValue("tagId"));
        assertEquals(info.getIntValue("businessTagId"), stored.getJSONArray("businessTagIdArray").getIntValue(0));

        // An array of 201 zero chars with each one replaced by the same character gives 201
        // characters, one over the 200 limit the toast names.
        type(d, R.id.etContent, new String(new char[201]).replace('\0', '字'));
        tap(d, R.id.btnSave);
        assertEquals("备注内容不能超过200个字哦！", lastToast());
    }

    @Test
    public void pagingGoesThroughTheListAndSavesEditsOnNext() {
        // Three numbers with no calls; the index text shows the position over the count.
        start();
        int task = task(me, "春季回访");
        int a = phone(task, "13900000001", "甲");
        int b = phone(task, "13900000002", "乙");
        int c = phone(task, "13900000003", "丙");
        RecordDetailActivity d = detail(Arrays.asList(a, b, c), 0);
        assertEquals("1/3", text(d, R.id.tvListIndex));
        type(d, R.id.etContent, "先发资料");
        tap(d, R.id.btnNext);
        waitUntil("the second", () -> text(d, R.id.tvPhoneNumber).equals("13900000002"));
        assertEquals("2/3", text(d, R.id.tvListIndex));
        // Moving to the next number saves the memo typed on the first one, which the test checks
        // on the server row.
        waitUntil("the first saved", () -> "先发资料".equals(server.store.get("phones", a).getString("memo")));
        // From 2/3, one back gives 1/3 and the next one wraps around to 3/3.
        tap(d, R.id.btnBack);
        tap(d, R.id.btnBack);
        waitUntil("wrapped to the last", () -> text(d, R.id.tvPhoneNumber).equals("13900000003"));
        assertEquals("3/3", text(d, R.id.tvListIndex));
    }

    @Test
    public void dialOpensTheSimCallScreenAfterTheFirstConfirmation() {
        // The first dial asks for confirmation. After it, the SIM call screen is started for a
        // result in SINGLE mode, although the detail runs in LIST mode, with the number's details,
        // CallWay 2 and no AutoClose.
        start();
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        tap(d, R.id.fabCall);
        assertEquals("是否开始外呼？", confirm());
        ShadowActivityResult call = next303(d);
        assertEquals(SimCallActivity.class.getName(), call.intent.getComponent().getClassName());
        assertEquals("SINGLE", call.intent.getStringExtra("RecordMode"));
        assertEquals("13912345678", call.intent.getStringExtra("PhoneNumber"));
        assertEquals("王五", call.intent.getStringExtra("Name"));
        assertEquals("示例公司", call.intent.getStringExtra("Company"));
        assertEquals(p, call.intent.getIntExtra("PhoneId", 0));
        assertEquals(2, call.intent.getIntExtra("CallWay", 0));
        assertFalse(call.intent.hasExtra("AutoClose"));

        // Call type 3 picks the callback call screen. The second dial starts it straight away; no
        // confirmation dialog is accepted in between.
        UserData.setCallType(context, 3);
        RecordDetailActivity again = detail(Arrays.asList(p), 0);
        tap(again, R.id.fabCall);
        assertEquals(CBCallActivity.class.getName(), next303(again).intent.getComponent().getClassName());
    }

    /** The call screen the detail started for a result. */
    private static class ShadowActivityResult {
        Intent intent;
        int requestCode;
    }

    /**
     * Pops the activity's next start for a result and fails if there is none.
     */
    private ShadowActivityResult next303(Activity d) {
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(d).getNextStartedActivityForResult();
        assertNotNull("no call screen", r);
        ShadowActivityResult out = new ShadowActivityResult();
        out.intent = r.intent;
        out.requestCode = r.requestCode;
        return out;
    }

    /** Dials from the detail (confirming the first call) and opens the SIM call screen it starts. */
    private SimCallActivity dial(RecordDetailActivity d) {
        // Grants the phone, call-log, audio and storage permissions before the SIM call screen is
        // built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        tap(d, R.id.fabCall);
        confirm();
        // The SIM call screen is built from the very intent the detail started, so it runs with
        // the detail's extras.
        return Robolectric.buildActivity(SimCallActivity.class, next303(d).intent).setup().get();
    }

    @Test
    public void autoDialCallsTheNextNumberAfterTheCountdown() {
        start();
        // CallConfig's spinValue is set to 2 and call reminders are turned on before auto-dial
        // starts.
        context.getSharedPreferences("CallConfig", Context.MODE_PRIVATE).edit().putInt("spinValue", 2).commit();
        UserData.setHasCallRemind(context, true);
        int task = task(me, "春季回访");
        int a = phone(task, "13900000001", "甲");
        int b = phone(task, "13900000002", "乙");
        RecordDetailActivity d = detail(Arrays.asList(a, b), 0);
        // Auto-dial starts the first number with AutoClose and without any confirmation; each
        // result code 303 from the call screen moves it on to the next number.
        tap(d, R.id.fabAutoCall);
        ShadowActivityResult first = next303(d);
        assertEquals("13900000001", first.intent.getStringExtra("PhoneNumber"));
        assertTrue(first.intent.getBooleanExtra("AutoClose", false));
        shadowOf(d).receiveResult(first.intent, 303, new Intent());
        Intent[] second = new Intent[1];
        // Starts for a result that lack a PhoneNumber extra are skipped; the first one carrying it
        // is the next dial.
        waitUntil("the next dial", () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(d).getNextStartedActivityForResult();
            if (r != null && r.intent.hasExtra("PhoneNumber")) second[0] = r.intent;
            return second[0] != null;
        });
        assertEquals("13900000002", second[0].getStringExtra("PhoneNumber"));
        assertEquals(b, second[0].getIntExtra("PhoneId", 0));
        assertEquals("2/2", text(d, R.id.tvListIndex));

        shadowOf(d).receiveResult(second[0], 303, new Intent());
        // After the last number's result, a toast says the list has ended and the single-dial
        // button is visible again.
        waitUntil("the end of the list", () -> "已是最后一通电话！".equals(lastToast()));
        assertEquals(View.VISIBLE, d.findViewById(R.id.fabCall).getVisibility());
    }

    @Test
    public void historyListsEveryCallOfTheNumber() {
        start();
        // Another account calls the same number on its own task; that call is not among the two
        // records the history shows.
        Account seat = personalAccount();
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        call(me, p, 3, 0, "2026-12-01 09:00:00");
        call(me, p, 2, 35, "2026-12-02 10:00:00");
        int elsewhere = phone(task(seat, "别家"), "13912345678", "");
        call(seat, elsewhere, 2, 5, "2026-12-03 10:00:00");
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        menu(d, R.id.tvHistory);
        Intent i = started(d, HistoryActivity.class);
        assertEquals("13912345678", i.getStringExtra("PhoneNumber"));
        assertEquals(p, i.getIntExtra("PhoneId", 0));
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, i).setup().get();
        waitUntil("the history", () -> text(history, R.id.tvRecordCount).equals("共有 2 条记录"));
        // Row 0 is the later call, shown with its length text.
        View newest = row(history.findViewById(R.id.history_item_list), 0);
        assertEquals("2026-12-02 10:00:00", ((TextView) newest.findViewById(R.id.tvDate)).getText().toString());
        assertEquals("通话 35 秒", ((TextView) newest.findViewById(R.id.tvRecordLength)).getText().toString());
    }

    @Test
    public void blacklistReportsTheServersAnswer() {
        start();
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        // The blacklist item asks first; confirming adds one blacklist row for me.
        menu(d, R.id.tvAddBlack);
        assertTrue(confirm().startsWith("是否确认将号码“13912345678”提交到您的个人黑名单？"));
        waitUntil("listed", () -> "黑名单提交成功！".equals(lastToast()));
        assertEquals(1, server.store.rows("blacklist", b -> b.getIntValue("accountId") == me.id).size());

        // A second attempt is refused by the server. Dialling the number afterwards is stopped
        // with a message naming it as my own blacklisted number.
        menu(d, R.id.tvAddBlack);
        confirm();
        waitUntil("the refusal", () -> "该号码已在黑名单中！".equals(lastToast()));
        dial(d);
        waitUntil("the own blacklist", () -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessageContent))
                .getText().toString().equals("“13912345678”是您设置的黑名单号码，已自动取消拨打！"));
    }

    @Test
    public void convertToCustomerWeChatAndSmsFromTheMenu() {
        start();
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        // Converting creates one customer row for the number with me as seat and shows the
        // customer flag; a second attempt is refused.
        menu(d, R.id.tvAddCustomer);
        assertEquals("是否确认将该号码资料转化为客户？", confirm());
        waitUntil("converted", () -> "已成功转入到“我的客户”！".equals(lastToast()));
        assertEquals(View.VISIBLE, d.findViewById(R.id.ivCustomerFlag).getVisibility());
        assertEquals(1, server.store.rows("customers", c -> "13912345678".equals(c.getString("phoneNumber")) && c.getIntValue("seatId") == me.id).size());
        menu(d, R.id.tvAddCustomer);
        confirm();
        waitUntil("the refusal", () -> "该号码已经是您的客户了！".equals(lastToast()));

        // The SMS item starts the send screen with the number, the name and the phoneId.
        menu(d, R.id.tvSendSMS);
        Intent sms = started(d, SendSMSActivity.class);
        assertEquals("13912345678", sms.getStringExtra("PhoneNumber"));
        assertEquals("王五", sms.getStringExtra("Name"));
        assertEquals(p, sms.getIntExtra("PhoneId", 0));

        // The chat-app item shows a message dialog before anything leaves the app.
        menu(d, R.id.tvAddWeChat);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessageContent)).getText().toString().startsWith("即将跳转微信APP"));
    }

    @Test
    public void aHiddenNumberIsFetchedBehindItsMaskAndRefusedForSms() {
        start();
        // With isHide set on the account, the number is shown masked with its first three and last
        // four digits kept (139****5678), and the full number is fetched into realPhoneNumber,
        // read here by reflection. Copying and SMS are both refused for it, and no screen is
        // started.
        me.data.put("isHide", true);
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        assertEquals("139****5678", text(d, R.id.tvPhoneNumber));
        waitUntil("the real number", () -> "13912345678".equals(org.robolectric.util.ReflectionHelpers.getField(d, "realPhoneNumber")));
        tap(d, R.id.tvPhoneNumber);
        assertFalse("号码已复制！".equals(lastToast()));
        menu(d, R.id.tvSendSMS);
        assertEquals("当前号码已隐藏，无法给客户发送短信！", lastToast());
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void aMissingNumberShowsTheServersMessage() {
        start();
        // SINGLE mode with a phoneId the server does not have: the server's refusal is shown as a
        // toast and the number text stays empty.
        RecordDetailActivity d = Robolectric.buildActivity(RecordDetailActivity.class, new Intent(main, RecordDetailActivity.class)
                .putExtra("RecordMode", "SINGLE").putExtra("PhoneId", 99999999)).setup().get();
        waitUntil("the refusal", () -> "号码不存在或已被删除！".equals(lastToast()));
        assertTrue(text(d, R.id.tvPhoneNumber).isEmpty());
    }

    // ---- recordings, incoming calls, customer info ----

    @Test
    public void recordingPlaysAtTheChosenSpeedAndIsSharedAsAWebPage() {
        start();
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        int c = call(me, p, 2, 35, "2026-12-02 10:00:00");
        // The call carries a recording URL. Robolectric's media player shadow accepts only a data
        // source registered with media info, here 35000 ms long.
        String url = "https://rec.example/audio?audioPath=2026/12&filename=r1.mp3&callType=2";
        server.store.get("calls", c).put("audioUrl", url);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(35000, 0));
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        assertEquals(View.VISIBLE, d.findViewById(R.id.layPlay).getVisibility());
        assertEquals("正常播放", text(d, R.id.tvSpeed));
        // Speed taps cycle: normal, then 1.5 (saved through UserData), then one further step, and
        // back to normal on the third tap.
        tap(d, R.id.tvSpeed);
        assertEquals("倍速 x 1.5", text(d, R.id.tvSpeed));
        assertEquals(1.5F, UserData.getPlaySpeed(context), 0.001);
        tap(d, R.id.tvSpeed);
        tap(d, R.id.tvSpeed);
        assertEquals("正常播放", text(d, R.id.tvSpeed));

        // With no chat app installed, sharing is refused. Turning ShareByWechat off in SysConfig
        // and installing the named package makes the share go to that package as ACTION_SEND text.
        tap(d, R.id.ivShare);
        assertEquals("您还没有安装微信！", lastToast());
        context.getSharedPreferences("SysConfig", Context.MODE_PRIVATE).edit().putBoolean("ShareByWechat", false).commit();
        android.content.pm.PackageInfo qq = new android.content.pm.PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(context.getPackageManager()).installPackage(qq);
        drain();
        tap(d, R.id.ivShare);
        Intent share = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.tencent.mobileqq", share.getComponent().getPackageName());
        // The shared text opens with a title line and a line giving task, number, seat and call
        // time. It ends with the recording URL's query rewritten: audioPath and callType become
        // audio_path and call_type, filename stays as it is, and phone with the number is
        // appended.
        String textShared = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(textShared, textShared.startsWith("13912345678的通话录音\n任务：春季回访，号码：13912345678，由张三在2026-12-02 10:00:00拨打\n"));
        assertTrue(textShared, textShared.endsWith("audio_path=2026/12&filename=r1.mp3&call_type=2&phone=13912345678"));
    }

    @Test
    public void aRecordingFromThePhoneIsAttachedToTheCall() throws Exception {
        start();
        // With soundOpen on, the detail offers to add a recording from the phone.
        context.getSharedPreferences("CallConfig", Context.MODE_PRIVATE).edit().putBoolean("soundOpen", true).commit();
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        int c = call(me, p, 2, 35, "2026-12-02 10:00:00");
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        assertEquals(View.VISIBLE, d.findViewById(R.id.tvAddSound).getVisibility());
        tap(d, R.id.tvAddSound);
        // The recording picker is started for a result with OnlyPath and the number.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(RecentSoundActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertTrue(pick.intent.getBooleanExtra("OnlyPath", false));
        assertEquals("13912345678", pick.intent.getStringExtra("PhoneNumber"));
        // A 4096-byte zero-filled temp file named after the number is returned as the picked path,
        // with result code 409.
        java.io.File rec = java.io.File.createTempFile("13912345678_", ".mp3");
        java.nio.file.Files.write(rec.toPath(), new byte[4096]);
        Intent back = new Intent().putExtra("ResultPath", rec.getPath()).putExtra("ResultIsCallIn", false).putExtra("ResultOnlyPath", true);
        shadowOf(d).receiveResult(pick.intent, 409, back);
        // Attaching writes the path onto the call row and marks the record as waiting for upload:
        // the upload button shows and the add button hides.
        waitUntil("attached", () -> "待上传".equals(text(d, R.id.tvUrlError)));
        assertEquals(rec.getPath(), server.store.get("calls", c).getString("filepath"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.tvUpload).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.tvAddSound).getVisibility());
    }

    /** A call whose recording the dial flow found in the phone's recording folder (CallConfig "soundStorage") and reported as its filepath. */
    private java.io.File pendingRecording(int callId, int bytes) throws java.io.IOException {
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "MIUI/sound_recorder/call_rec");
        dir.mkdirs();
        context.getSharedPreferences("CallConfig", Context.MODE_PRIVATE).edit().putString("soundStorage", dir.getPath()).commit();
        // The file is named after the number with a timestamp suffix. Random(7) fills it, so its
        // bytes are the same on every run and can be compared after the upload.
        java.io.File rec = new java.io.File(dir, "13912345678_20261202100000.mp3");
        byte[] audio = new byte[bytes];
        new java.util.Random(7).nextBytes(audio);
        java.nio.file.Files.write(rec.toPath(), audio);
        // The call row's filepath points at the file, and that is what the detail shows as
        // pending.
        server.store.get("calls", callId).put("filepath", rec.getPath());
        return rec;
    }

    @Test
    public void aPendingRecordingIsUploadedOntoTheCall() throws Exception {
        start();
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        int c = call(me, p, 2, 35, "2026-12-02 10:00:00");
        java.io.File rec = pendingRecording(c, 5120);
        // The bytes are read before the upload because a successful upload deletes the file.
        byte[] audio = java.nio.file.Files.readAllBytes(rec.toPath());
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        assertEquals("待上传", text(d, R.id.tvUrlError));
        assertEquals(View.VISIBLE, d.findViewById(R.id.tvUpload).getVisibility());
        tap(d, R.id.tvUpload);
        assertEquals("是否确认上传录音文件？", confirm());
        // stored is fetched before the upload, so the checks below rely on the server writing onto
        // that same row object.
        JSONObject stored = server.store.get("calls", c);
        waitUntil("the upload", () -> d.findViewById(R.id.tvUpload).getVisibility() == View.GONE);
        // The server keeps the upload as base64 in audioBase64; decoding it must give back the
        // file's bytes exactly.
        assertTrue(Arrays.equals(audio, java.util.Base64.getDecoder().decode(stored.getString("audioBase64"))));
        assertEquals(rec.getName(), stored.getString("audioName"));
        assertEquals(View.GONE, d.findViewById(R.id.tvUrlError).getVisibility());
        assertFalse("a recording over 3 KB leaves the phone once uploaded", rec.exists());

        // opened again, the record plays the server's copy, which can be shared
        String url = stored.getString("audioUrl");
        // The server gives the row a local http URL that ends in the uploaded file's name and
        // callType 2. Registering that URL with the media player shadow lets the reopened detail
        // prepare it.
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("&filename=" + rec.getName() + "&callType=2"));
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(35000, 0));
        RecordDetailActivity again = detail(Arrays.asList(p), 0);
        assertEquals(url, text(again, R.id.tvUrl));
        assertEquals(View.GONE, again.findViewById(R.id.tvUpload).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.ivShare).getVisibility());
    }

    @Test
    public void anUploadOfARecordGoneFromTheServerShowsItsMessageAndKeepsTheFile() throws Exception {
        start();
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        int c = call(me, p, 2, 35, "2026-12-02 10:00:00");
        java.io.File rec = pendingRecording(c, 5120);
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        // The call row is removed after the detail has loaded it, so the server refuses the
        // upload, and both the file and the upload button stay.
        server.store.table("calls").remove(c);
        tap(d, R.id.tvUpload);
        confirm();
        waitUntil("the refusal", () -> "通话记录不存在！".equals(lastToast()));
        assertEquals(View.VISIBLE, d.findViewById(R.id.tvUpload).getVisibility());
        assertTrue(rec.exists());
    }

    @Test
    public void anIncomingCallFromThePhonesLogIsAddedOnce() {
        start();
        // The number's only call so far is a seeded status 3. The add-call item opens the
        // recent-call picker for incoming calls and passes it the real number.
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        call(me, p, 3, 0, "2026-12-01 09:00:00");
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        menu(d, R.id.tvAddCall);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(RecentCallActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertTrue(pick.intent.getBooleanExtra("IsCallIn", false));
        assertEquals("13912345678", pick.intent.getStringExtra("RealPhoneNumber"));
        // The picked log entry as string pairs in a SerializableMap (65 seconds, log id 77, SIM
        // 1), returned with result code 408.
        java.util.HashMap<String, String> entry = new java.util.HashMap<>();
        entry.put("number", "13912345678");
        entry.put("id", "77");
        entry.put("date", "2026-12-03 15:20:00");
        entry.put("duration", "65");
        entry.put("type", "呼入");
        entry.put("callStatus", "1");
        entry.put("sim", "1");
        com.jalnevio.mvc.util.SerializableMap chosen = new com.jalnevio.mvc.util.SerializableMap();
        chosen.setMap(entry);
        Intent back = new Intent().putExtra("ResultRecent", chosen).putExtra("ResultIsCallIn", true);
        shadowOf(d).receiveResult(pick.intent, 408, back);
        String ask = confirm();
        assertTrue(ask, ask.startsWith("确认添加 "));
        waitUntil("added", () -> "通话记录添加成功！".equals(lastToast()));
        // The added call is the phone's row with cardSequence -1, since seeded calls use 1. Its
        // length comes from the entry's duration, and it gets callStatus 2 and callWay 2.
        JSONObject added = server.store.rows("calls", c -> c.getIntValue("phoneId") == p && c.getIntValue("cardSequence") == -1).get(0);
        assertEquals(65, added.getIntValue("callLen"));
        assertEquals(2, added.getIntValue("callStatus"));
        assertEquals(2, added.getIntValue("callWay"));
        // The detail then shows it as an added incoming record with an incoming-time label.
        waitUntil("the added call", () -> text(d, R.id.tvOtherMessage).equals("添加的来电记录"));
        assertEquals("来电时间：", text(d, R.id.tvCallTimeLabel));

        // Returning the same entry a second time brings up a dialog saying it was already added,
        // with no confirmation step.
        shadowOf(d).receiveResult(pick.intent, 408, back);
        assertEquals("这通来电记录已经添加过了！", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessageContent)).getText().toString());
    }

    /** The phone's call log: the rows a test puts in, answered in the columns asked for. */
    public static class FakeCallLog extends DeviceProvider {
        /**
         * Static so that tests can fill it directly. onCreate clears it, so rows must be added
         * after setupContentProvider has created the provider.
         */
        static final List<java.util.Map<String, Object>> calls = new ArrayList<>();

        @Override
        public boolean onCreate() {
            calls.clear();
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor has exactly the requested columns, and a row missing a column gives null
            // there. Selection, arguments and sort order are not applied, so every row comes back
            // in insertion order.
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            for (java.util.Map<String, Object> row : calls) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                c.addRow(values);
            }
            return c;
        }
    }

    @Test
    public void aCallLeftDiallingIsRepairedFromThePhonesCallLog() {
        start();
        // Registers FakeCallLog under the call_log authority, the one that CallLog.Calls URIs use.
        Robolectric.setupContentProvider(FakeCallLog.class, "call_log");
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        SimCallActivity sim = dial(detail(Arrays.asList(p), 0));
        waitUntil("the call to go out", () -> {
            Intent i = shadowOf(sim).getNextStartedActivity();
            return i != null && Intent.ACTION_CALL.equals(i.getAction());
        });   // the app is closed before the result goes up
        // No call was seeded, so the phone's only call row is the one that exists once the
        // ACTION_CALL intent has been seen.
        int c = server.store.rows("calls", x -> x.getIntValue("phoneId") == p).get(0).getIntValue("callId");
        // A log entry for the same number: 42 seconds, outgoing, dated now, with its SIM given
        // under two column names.
        java.util.Map<String, Object> entry = new java.util.HashMap<>();
        entry.put(android.provider.CallLog.Calls.NUMBER, "13912345678");
        entry.put(android.provider.CallLog.Calls._ID, "501");
        entry.put(android.provider.CallLog.Calls.DATE, System.currentTimeMillis());
        entry.put(android.provider.CallLog.Calls.DURATION, 42);
        entry.put(android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.OUTGOING_TYPE);
        entry.put("subscription_id", "1");
        entry.put("simid", 1);
        FakeCallLog.calls.add(entry);

        // A detail opened afresh offers the repair, and its confirmation quotes the call length.
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        assertEquals(View.VISIBLE, d.findViewById(R.id.layRepair).getVisibility());
        assertEquals("修复通话记录", text(d, R.id.btnRepair));
        tap(d, R.id.btnRepair);
        assertTrue(confirm().contains("通话时长为"));
        waitUntil("repaired", () -> "通话记录添加成功！".equals(lastToast()));
        // The repaired call is the phone's row whose callId differs from the dial's. It carries
        // callWay 10, the log's 42 seconds and status 2, the detail shows its way as
        // auto-repaired, and the repair bar hides.
        JSONObject repaired = server.store.rows("calls", x -> x.getIntValue("phoneId") == p && x.getIntValue("callId") != c).get(0);
        assertEquals(10, repaired.getIntValue("callWay"));
        assertEquals(42, repaired.getIntValue("callLen"));
        assertEquals(2, repaired.getIntValue("callStatus"));
        waitUntil("the repaired call", () -> text(d, R.id.tvCallWay).equals("方式：自动修复"));
        assertEquals(View.GONE, d.findViewById(R.id.layRepair).getVisibility());
    }

    @Test
    public void editedCustomerInfoIsReloaded() {
        start();
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        // The edit screen is started for a result with the phoneId. The name is changed on the
        // server, and a RESULT_OK answer with DataChanged Y makes the detail load the number
        // again.
        tap(d, R.id.tvPersonInfoEdit);
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(PersonInfoActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(p, edit.intent.getIntExtra("PhoneId", 0));
        server.store.get("phones", p).put("cname", "王五先生");
        shadowOf(d).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("DataChanged", "Y"));
        waitUntil("reloaded", () -> text(d, R.id.tvName).equals("王五先生"));
    }

    // ---- appointments ----

    /** The phone's calendar: calendars and events kept in memory, ids counted from 1. */
    public static class FakeCalendar extends DeviceProvider {
        /**
         * Tables keyed by the URI's first path segment, such as calendars or events; a row's id is
         * its index plus one. Static, and cleared whenever a provider instance is created.
         */
        static final java.util.Map<String, List<android.content.ContentValues>> rows = new java.util.HashMap<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        private static List<android.content.ContentValues> table(android.net.Uri uri) {
            return rows.computeIfAbsent(uri.getPathSegments().get(0), k -> new ArrayList<>());
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only _id is returned, and deleted rows (null) are skipped. When arguments are given,
            // only the first is used, matched against account_name; the selection text itself is
            // ignored.
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{"_id"});
            List<android.content.ContentValues> t = table(uri);
            for (int i = 0; i < t.size(); i++) {
                if (t.get(i) != null && (args == null || args[0].equals(t.get(i).getAsString("account_name")))) c.addRow(new Object[]{i + 1});
            }
            return c;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            List<android.content.ContentValues> t = table(uri);
            t.add(values);
            // The new id is the table's size after adding, which is the row's index plus one, and
            // any query string is dropped from the returned URI. Two inserts into events give ids
            // 1 and 2.
            return android.content.ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), t.size());
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            List<android.content.ContentValues> t = table(uri);
            // The id is turned back into an index. A deleted row is set to null rather than
            // removed, so later ids still point at their rows: deleting id 1 of two leaves id 2 at
            // index 1, and deleting id 1 again returns 0.
            int i = (int) android.content.ContentUris.parseId(uri) - 1;
            if (i < 0 || i >= t.size() || t.get(i) == null) return 0;
            t.set(i, null);
            return 1;
        }
    }

    @Test
    public void anAppointmentGoesToTheCalendarAndTheServer() {
        start();
        // Registers FakeCalendar under com.android.calendar, the calendar provider's authority;
        // both calendar permissions are granted next.
        Robolectric.setupContentProvider(FakeCalendar.class, "com.android.calendar");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_CALENDAR, android.Manifest.permission.READ_CALENDAR);
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        menu(d, R.id.tvAddAppointment);
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View form = popup.getContentView();
        ((TextView) form.findViewById(R.id.etContent)).setText("带合同上门");
        // Confirming with the preset time is refused as being within five minutes; moving the year
        // wheel one row down puts the reminder a year ahead.
        press(form.findViewById(R.id.tvDateConfirm));
        assertEquals("5分钟以内，无需设置回访提醒！", lastToast());
        nextYear(form.findViewById(R.id.year_wheel));
        press(form.findViewById(R.id.tvDateConfirm));
        waitUntil("submitted", () -> "回访提醒已提交，请关注手机提醒！".equals(lastToast()));
        // The server's visit keeps the text and a date-time that starts with next year, and one
        // event has been written to the calendar.
        JSONObject visit = server.store.rows("visits", v -> v.getIntValue("phoneId") == p).get(0);
        assertEquals("带合同上门", visit.getString("visitContent"));
        assertTrue(visit.getString("visitDatetime").startsWith(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1)));
        assertEquals(1, FakeCalendar.rows.get("events").size());
        assertEquals(View.VISIBLE, d.findViewById(R.id.layAppointment).getVisibility());
        assertEquals("带合同上门", text(d, R.id.tvAppointment));
        // deleted on the same screen: the reload gave it the new reminder's ids
        waitUntil("the reload", () -> visit.getIntValue("visitId") == (int) org.robolectric.util.ReflectionHelpers.getField(d, "latestVisitId"));
        // Deleting removes the visit on the server and sets the calendar event's row to null.
        tap(d, R.id.tvAppointmentDelete);
        confirm();
        waitUntil("deleted", () -> "回访提醒已删除！".equals(lastToast()));
        assertTrue(server.store.rows("visits", v -> v.getIntValue("phoneId") == p).isEmpty());
        assertNull(FakeCalendar.rows.get("events").get(0));
    }

    /** Taps the row below the wheel's centre (the next year) and lets the wheel settle on it. */
    private void nextYear(View wheel) {
        int rowHeight = org.robolectric.util.ReflectionHelpers.getField(wheel, "itemHeight");
        // The centre of the padded area plus one row height lands on the row just below the
        // centre. With no padding, a height of 300 and itemHeight 50, y = 150 + 50 = 200.
        float y = wheel.getPaddingTop() + (wheel.getHeight() - wheel.getPaddingTop() - wheel.getPaddingBottom()) / 2f + rowHeight;
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, not a drag.
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 10, y, 0));
        // Ten steps of 100 ms of looper time, each followed by computeScroll, let the wheel's
        // scroll run to its end.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            wheel.computeScroll();
        }
    }

    @Test
    public void deletingAnAppointmentReportsTheServersAnswer() {
        start();
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        // Two visits for the number at the same time; the detail shows the one seeded second.
        for (String content : new String[]{"周一回访", "周二回访"}) {
            JSONObject v = new JSONObject();
            v.put("visitId", server.nextId());
            v.put("phoneId", p);
            v.put("userId", me.id);
            v.put("visitContent", content);
            v.put("visitDatetime", "2027-01-05 10:00:00");
            v.put("eventId", 0);
            server.store.put("visits", v.getIntValue("visitId"), v);
        }
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        assertEquals("周二回访", text(d, R.id.tvAppointment));
        tap(d, R.id.tvAppointmentDelete);
        assertEquals("是否确认删除该回访提醒记录？", confirm());
        waitUntil("deleted", () -> "回访提醒已删除！".equals(lastToast()));
        // One delete removes only the shown visit; the other visit stays on the server while the
        // appointment bar is hidden.
        assertEquals(1, server.store.rows("visits", v -> v.getIntValue("phoneId") == p).size());
        assertEquals(View.GONE, d.findViewById(R.id.layAppointment).getVisibility());

        server.store.table("visits").clear();   // removed elsewhere (the web console) meanwhile
        // Setting latestVisitId to 1 by reflection makes the delete ask for an id the server does
        // not have.
        org.robolectric.util.ReflectionHelpers.setField(d, "latestVisitId", 1);
        // performClick works on a hidden view, so the delete can be tapped even though its bar is
        // gone.
        tap(d, R.id.tvAppointmentDelete);
        confirm();
        waitUntil("the refusal", () -> "回访提醒不存在！".equals(lastToast()));
        // After the refusal the appointment bar is visible again.
        assertEquals(View.VISIBLE, d.findViewById(R.id.layAppointment).getVisibility());
    }

    // ---- SMS templates ----

    private int template(Account owner, String name, String content, boolean isPublic) {
        // Owner and company are both the owner's id; a test that needs a company template sets
        // companyId afterwards.
        int id = server.nextId();
        JSONObject t = new JSONObject();
        t.put("templateId", id);
        t.put("templateName", name);
        t.put("template", content);
        t.put("isPublic", isPublic);
        t.put("ownerId", owner.id);
        t.put("companyId", owner.id);
        server.store.put("templates", id, t);
        return id;
    }

    @Test
    public void templatesAreListedSearchedAddedEditedAndDeleted() {
        start();
        int mine = template(me, "还款通知", "{客户名称}您好，请按时还款。", false);
        template(me, "节日问候", "节日快乐！", false);
        SMSTemplateActivity list = home(SMSTemplateActivity.class);
        drain();
        // The template list loads asynchronously, hence the wait for the count.
        waitUntil("the templates", () -> text(list, R.id.tvRecordCount).equals("共有 2 个模板"));
        type(list, R.id.etSearch, "通知");
        // The count is checked right after typing, with no wait, so the search filters the rows
        // already loaded.
        assertEquals("共有 1 个模板", text(list, R.id.tvRecordCount));
        type(list, R.id.etSearch, "");

        tap(list, R.id.fabAdd);
        org.robolectric.shadows.ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        SMSTemplateEditActivity edit = Robolectric.buildActivity(SMSTemplateEditActivity.class, add.intent).setup().get();
        type(edit, R.id.etName, "到店邀请");
        tap(edit, R.id.btnSave);
        assertEquals("请输入模板内容！", lastToast());
        // The text is three characters long and the cursor is then put at 3, its end, so the
        // parameter tapped next is inserted there.
        type(edit, R.id.etContent, "您好，");
        ((android.widget.EditText) edit.findViewById(R.id.etContent)).setSelection(3);
        tap(edit, R.id.tvParameterName);
        assertEquals("您好，{客户名称}", text(edit, R.id.etContent));
        tap(edit, R.id.btnSave);
        waitUntil("saved", edit::isFinishing);
        assertEquals("短信模板添加成功！", lastToast());
        // The edit screen's own result code and data are passed to the list, which then shows
        // three templates.
        shadowOf(list).receiveResult(add.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitUntil("the new list", () -> text(list, R.id.tvRecordCount).equals("共有 3 个模板"));

        RecyclerView rows = list.findViewById(R.id.template_item_list);
        // Row 0 is the first seeded template, mine; its edit screen opens for a result showing the
        // stored content.
        press(row(rows, 0));
        org.robolectric.shadows.ShadowActivity.IntentForResult modify = shadowOf(list).getNextStartedActivityForResult();
        SMSTemplateEditActivity change = Robolectric.buildActivity(SMSTemplateEditActivity.class, modify.intent).setup().get();
        assertEquals("{客户名称}您好，请按时还款。", text(change, R.id.etContent));
        // Renaming it to another template's existing name is refused by the server.
        type(change, R.id.etName, "节日问候");
        tap(change, R.id.btnSave);
        waitUntil("the refusal", () -> "模板名称“节日问候”已存在！".equals(lastToast()));
        type(change, R.id.etName, "还款提醒");
        tap(change, R.id.btnSave);
        waitUntil("changed", change::isFinishing);
        assertEquals("还款提醒", server.store.get("templates", mine).getString("templateName"));

        // The rename's result was never passed back to the list, so the list still holds the old
        // name, and the delete question quotes it. Long-pressing row 0 selects it, and the context
        // item with id 10 deletes it.
        row(rows, 0).performLongClick();
        list.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(10));
        assertEquals("请确认是否删除模板“还款通知”？", confirm());
        waitUntil("deleted", () -> "短信模板删除成功！".equals(lastToast()));
        assertNull(server.store.get("templates", mine));

        // The queues are drained before the help tap, so started() reads the tip screen that the
        // title bar's right area opens.
        drain();
        tap(list, R.id.layRight);
        assertEquals(R.mipmap.tip_sms_template, started(list, ShowTipActivity.class).getIntExtra("ImageSrcId", 0));
    }

    @Test
    public void aSeatCannotEditOrDeleteTheCompanysPublicTemplates() {
        // A manager, and a seat that logs in under the manager's phone with seat code 8001;
        // managerId links them. The seat's own template is then given the manager's company id, so
        // both templates are listed.
        Account manager = server.addAccount("137" + String.format("%08d", server.nextId()), "", PASSWORD, 1, 3, "经理");
        me = server.addAccount(manager.phone, "8001", PASSWORD, 2, 3, "坐席一");
        me.data.put("managerId", manager.id);
        main = mainScreen(me);
        int mine = template(me, "我的模板", "您好", false);
        server.store.get("templates", mine).put("companyId", manager.id);
        int pub = template(manager, "公司模板", "公司通知", true);
        SMSTemplateActivity list = home(SMSTemplateActivity.class);
        drain();
        waitUntil("the templates", () -> text(list, R.id.tvRecordCount).equals("共有 2 个模板"));
        RecyclerView rows = list.findViewById(R.id.template_item_list);
        // mine is row 0, the public one row 1
        press(row(rows, 1));
        // Tapping the public row only shows a toast; no edit screen is started.
        assertEquals("此模板由管理员负责修改哦！", lastToast());
        assertNull(shadowOf(list).getNextStartedActivityForResult());

        // Long-pressing row 0 selects my template. The long press on the public row is consumed
        // but leaves that selection unchanged, and the public template stays on the server.
        row(rows, 0).performLongClick();
        assertTrue("a protected template must not open the delete menu", row(rows, 1).performLongClick());
        assertEquals(mine, ((SMSTemplateActivity.SimpleItemRecyclerViewAdapter) rows.getAdapter()).getTemplateId());
        assertNotNull(server.store.get("templates", pub));
    }

    // ---- sending an SMS ----

    @Test
    public void smsIsComposedFromTheTemplateAndSentThroughTheSmsApp() {
        start();
        // The template uses two placeholders, customer name and address. They are filled from the
        // phone's cname and its address variable, with one parameter row for each.
        template(me, "上门通知", "{客户名称}您好，我们将到{地址}拜访。", false);
        int p = phone(task(me, "春季回访"), "13912345678", "王五");
        RecordDetailActivity d = detail(Arrays.asList(p), 0);
        menu(d, R.id.tvSendSMS);
        SendSMSActivity sms = Robolectric.buildActivity(SendSMSActivity.class, started(d, SendSMSActivity.class)).setup().get();
        waitUntil("the template", () -> text(sms, R.id.tvTemplate).equals("上门通知"));
        waitUntil("the number's values", () -> "王五您好，我们将到长江路8号拜访。".equals(text(sms, R.id.etContent)));
        assertEquals(2, ((ViewGroup) sms.findViewById(R.id.layParameter)).getChildCount());

        // Sending hands the text to the phone's SMS app: ACTION_VIEW on smsto: with the MMS/SMS
        // type, the number in address and the text in sms_body.
        tap(sms, R.id.btnSave);
        Intent send = shadowOf(sms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, send.getAction());
        assertEquals("smsto:", send.getDataString());
        assertEquals("vnd.android-dir/mms-sms", send.getType());
        assertEquals("13912345678", send.getStringExtra("address"));
        assertEquals("王五您好，我们将到长江路8号拜访。", send.getStringExtra("sms_body"));

        // Empty text is refused, and the template button opens the template list for a result.
        type(sms, R.id.etContent, "");
        tap(sms, R.id.btnSave);
        assertEquals("请输入短信内容！", lastToast());
        tap(sms, R.id.btnTemplate);
        assertEquals(SMSTemplateActivity.class.getName(), shadowOf(sms).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aLandlineIsRefusedForSms() {
        start();
        int p = phone(task(me, "春季回访"), "02188886666", "王五");   // a number of the account: its loads show no refusal
        Intent i = new Intent(main, SendSMSActivity.class).putExtra("PhoneNumber", "02188886666").putExtra("Name", "").putExtra("PhoneId", p);
        SendSMSActivity sms = Robolectric.buildActivity(SendSMSActivity.class, i).setup().get();
        type(sms, R.id.etContent, "您好");
        // Sending is refused because the number is not a mobile number, and no SMS app is started.
        tap(sms, R.id.btnSave);
        assertEquals("该号码不是手机号，不支持接收短信！", lastToast());
        assertNull(shadowOf(sms).getNextStartedActivity());
    }

    // ---- scan and call ----

    @Test
    public void scannedNumbersAreDialledOneByOneThroughQuickDial() {
        start();
        // Three scanned strings, one of them blank. The title counts two numbers, so the blank is
        // dropped and row 1 holds the third string.
        Intent i = new Intent(main, ScanCallActivity.class).putExtra("PhoneNumberList", new String[]{"13912345678", " ", "13800001111"});
        drain();
        ScanCallActivity scan = Robolectric.buildActivity(ScanCallActivity.class, i).setup().get();
        assertEquals("本次扫码识别号码清单：2 个号码", text(scan, R.id.tvListTitle));
        RecyclerView rows = scan.findViewById(R.id.call_item_list);
        press(row(rows, 1).findViewById(R.id.tvCall));
        org.robolectric.shadows.ShadowActivity.IntentForResult[] call = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        // The assignment inside the condition keeps the first start for a result that the check
        // sees.
        waitUntil("the call screen", () -> (call[0] = shadowOf(scan).getNextStartedActivityForResult()) != null);
        assertEquals(SimCallActivity.class.getName(), call[0].intent.getComponent().getClassName());
        assertEquals("13800001111", call[0].intent.getStringExtra("PhoneNumber"));
        // Calling from the scan list goes through quick dial: CallWay 3, and a new phone row with
        // taskClass 2 for the number.
        assertEquals(3, call[0].intent.getIntExtra("CallWay", 0));
        JSONObject quick = server.store.get("phones", call[0].intent.getIntExtra("PhoneId", 0));
        assertEquals("13800001111", quick.getString("phoneNumber"));
        assertEquals(2, quick.getIntValue("taskClass"));
        // Result code 303 from the call screen marks that row as dialled and leaves row 0
        // unmarked.
        shadowOf(scan).receiveResult(call[0].intent, 303, new Intent());
        assertEquals("已拨", ((TextView) row(rows, 1).findViewById(R.id.tvStatus)).getText().toString());
        assertEquals("", ((TextView) row(rows, 0).findViewById(R.id.tvStatus)).getText().toString());

        // The chat button asks first, then fails to open the app, as the toast shows, and leaves
        // the number on the clipboard.
        press(row(rows, 0).findViewById(R.id.tvWeChat));
        assertTrue(confirm().startsWith("即将跳转微信APP"));
        assertEquals("^_^打开微信失败了，是不是没装？", lastToast());
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("13912345678", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aScannedTextThatIsNoNumberIsRefused() {
        start();
        // A scanned text with no valid number in it: calling it is refused and no call screen is
        // started.
        Intent i = new Intent(main, ScanCallActivity.class).putExtra("PhoneNumberList", new String[]{"电话：88"});
        drain();
        ScanCallActivity scan = Robolectric.buildActivity(ScanCallActivity.class, i).setup().get();
        press(row(scan.findViewById(R.id.call_item_list), 0).findViewById(R.id.tvCall));
        waitUntil("the refusal", () -> "号码格式不正确！".equals(lastToast()));
        assertNull(shadowOf(scan).getNextStartedActivityForResult());
    }
}
