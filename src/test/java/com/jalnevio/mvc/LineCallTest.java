/*
 * Robolectric tests drive the app's call screens for the AXB (type 5), AXBD (9), callback (3, 7,
 * 8, 11, 6) and SIP (1) lines, along with the floating call overlays and the screens that bind a
 * seat's caller numbers. Helpers seed rows into server.store (phones, callers, tasks, tags,
 * blacklist, risk numbers), build the intents a task screen sends, and open screens. Other helpers
 * read back what happened: the latest dialog, the latest popup, the number dialed and the newest
 * call row. The device's side of a call's end is written through CallUtil values, and most checks
 * poll with waitUntil because the screens work asynchronously. Preferences, CallUtil values and
 * the static CallLogProvider rows carry state between steps, so each test sets what it relies on
 * first.
 */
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
import com.jalnevio.backend.CustomerRoutes;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.util.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** Calling through the server's lines (callback, AXB middle numbers, SIP), their numbers and overlays. */
public class LineCallTest extends AppTest {

    // ---- helpers ----

    /** A dialable number of a task, as the task screens list them. */
    private int phone(String number, String name) {
        // Each row gets a fresh id and belongs to task 77 with task class 1. These are the same
        // task and class that single() and walk() send and that guideTask() stores, so a screen
        // finds the number, its task and the task's guide together. The returned id is the PhoneId
        // the intents carry. The number a screen is given may differ from phoneNumber here, as the
        // masked AXBD case shows.
        int id = server.nextId();
        JSONObject row = new JSONObject();
        row.put("phoneId", id);
        row.put("taskId", 77);
        row.put("taskClass", 1);
        row.put("phoneNumber", number);
        row.put("cname", name);
        server.store.put("phones", id, row);
        return id;
    }

    private void caller(Account a, String kind, String number) {
        // The row ties a number to the account, and kind names the line it serves ("axb",
        // "cbSystem" or "cbTelecom" here). A row here is what makes a number count as bound on the
        // server side: cbNeedsABoundCallbackNumber stores a callback number locally without such a
        // row and gets the not-bound refusal.
        int id = server.nextId();
        JSONObject row = new JSONObject();
        row.put("id", id);
        row.put("userId", a.id);
        row.put("kind", kind);
        row.put("caller", number);
        server.store.put("callers", id, row);
    }

    private void grantCall() {
        // Grants the phone, phone-state, call-log and microphone permissions on the application's
        // shadow so the call screens pass their permission checks.
        // sipChecksRiskAndPermissionsBeforeCalling later denies the microphone again to reach the
        // permission dialog.
        shadowOf(context instanceof android.app.Application ? (android.app.Application) context : null)
                .grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.RECORD_AUDIO);
    }

    /** The logged-in seat at the main screen with the given line. */
    private Account seat(int callType) {
        // The main screen comes up first, then the line type is stored and permissions are
        // granted. axbSeat and sipSeat build on this.
        Account a = personalAccount();
        mainScreen(a);
        UserData.setCallType(context, callType);
        grantCall();
        return a;
    }

    /** The intent a task screen starts a call screen with, for one number. */
    private Intent single(Class<? extends Activity> screen, int phoneId, String number, String name) {
        // SINGLE mode carries one PhoneId, number and name, marked as coming from a task with
        // CallWay 3. Tests add more extras, such as AutoClose or FromCRM, to the returned intent
        // before opening the screen.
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
        // The three lists run in parallel: entry k of PhoneIdList, PhoneNumberList and NameList
        // describes the same number. Index 0 starts at the first entry. A caller can overwrite it,
        // as the SIP walk does with 1 and then expects "2/3".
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
        // setup() runs create, start and resume and makes the screen visible. Checks made right
        // after open therefore see what the screen shows at once, such as the missing-caller
        // dialog in axbWithoutCallerNumberSendsToTheSettings, which is checked without waiting.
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
        // Returns an empty string when no dialog has been shown yet, so a waitUntil condition
        // built on it stays false instead of throwing.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null) return "";
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // The walk is depth-first in child order, and a TextView counts only when its own
        // visibility is VISIBLE. Each text is followed by '|', so a dialog with a message "A" and
        // a button "B" yields "A|B|".
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Taps the button of the latest dialog that shows the word. */
    private void dialogTap(String word) {
        // Dialog buttons are TextViews too, so this finds a button by its label. The label must
        // equal the word exactly; a label that only contains it does not match.
        View b = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), word);
        // The failure message lists every visible dialog text, so a changed label shows what was
        // there instead.
        assertNotNull("dialog button " + word + " in " + dialogText(), b);
        b.performClick();
        // Idling the main looper runs the work the click posted before the test checks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String word) {
        // Returns the first visible TextView, in depth-first child order, whose whole text equals
        // the word, or null when none matches.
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
        // Started activities queue on the shadow. Intents other than ACTION_CALL, such as other
        // screens being opened, are consumed and dropped until a call intent is at the head. The
        // call intent itself is only peeked, so repeated calls return the same number. Tests
        // consume it with getNextStartedActivity when they want dialed() to wait for the next
        // dial.
        Intent i = shadowOf(a).peekNextStartedActivity();
        while (i != null && !Intent.ACTION_CALL.equals(i.getAction())) {
            shadowOf(a).getNextStartedActivity();
            i = shadowOf(a).peekNextStartedActivity();
        }
        // For data "tel:13812340001" the scheme-specific part is "13812340001".
        return i == null ? null : i.getData().getSchemeSpecificPart();
    }

    /** The device's side of the call's end, as the call-log sync screen writes it. */
    private void callEnds(int seconds) {
        // Duration is stored before Status, so anything that reacts to the End status finds the
        // seconds already there. In these tests zero seconds ends as "未接通" and a positive count as
        // "已接通". Both values stay stored after the call.
        CallUtil.setValue(context, "Duration", String.valueOf(seconds));
        CallUtil.setValue(context, "Status", "End");
    }

    private JSONObject lastCall(Account a) {
        // The loop goes over the account's call rows, and the last one in the store's order wins.
        // With no rows, the empty object makes getIntValue return 0 and containsKey return false,
        // so waits such as the one on "lineTime" keep polling.
        JSONObject last = new JSONObject();   // none yet: an empty call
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
        // The dial goes out to the middle number the server put on the call row (telX), not to the
        // customer's number.
        waitUntil("the middle number dialed", () -> dialed(call) != null);
        String telX = lastCall(a).getString("telX");
        assertEquals(telX, dialed(call));
        // The number arrived with spaces ("138 1234 5678") and is shown without them.
        assertEquals("13812345678", text(call, R.id.tvMessagePhone));
        assertEquals("客户姓名：李四", text(call, R.id.tvMessageName));
        assertEquals("即将拨打中间号码 " + telX + " ,请知晓！", text(call, R.id.tvTip));
        assertEquals("13900001111", lastCall(a).getString("caller"));
        // 65 seconds shows as "01:05": 65 / 60 gives 1 minute and 65 % 60 gives 5 seconds.
        callEnds(65);
        waitUntil("the end", () -> shown(call, R.id.tvAdd));
        assertEquals("通话 01:05", text(call, R.id.tvTime));
        assertEquals("已接通", text(call, R.id.tvCallStatus));
    }

    /** Task 77, the seat's, whose knowledge base the guide shows. */
    private void guideTask(Account seat) {
        // The owner is the account's managerId when it is positive, otherwise the account itself.
        // For example, managerId 0 makes the seat the owner of task 77.
        JSONObject task = new JSONObject();
        task.put("taskId", 77);
        task.put("ownerId", seat.data.getIntValue("managerId") > 0 ? seat.data.getIntValue("managerId") : seat.id);
        server.store.put("tasks", 77, task);
    }

    private Account axbSeat() {
        // This is the standard AXB seat: line type 5, a server caller row of kind "axb", and the
        // same number stored locally. Tests that reach a dial expect both.
        Account a = seat(5);
        caller(a, "axb", "13900001111");
        UserData.setAXBPhone(context, "13900001111");
        return a;
    }

    private void put(String table, String key, Object value) {
        // Stores a one-column row under a fresh id; the tests use it to flag a number in
        // riskNumbers.
        JSONObject row = new JSONObject();
        row.put(key, value);
        server.store.put(table, server.nextId(), row);
    }

    @Test
    public void axbRiskAndBlacklistedNumbersAreNotDialed() {
        Account a = axbSeat();
        // With RiskForbiddenSpin 1 in SysConfig and the number in riskNumbers, the AXB screen asks
        // in a dialog before dialing. Cancelling leaves "命中风险" on screen, uploads callStatus 5 and
        // dials nothing.
        context.getSharedPreferences("SysConfig", 0).edit().putInt("RiskForbiddenSpin", 1).commit();
        put("riskNumbers", "phoneNumber", "13812340002");
        int risky = phone("13812340002", "");
        AXBCallActivity call = open(AXBCallActivity.class, single(AXBCallActivity.class, risky, "13812340002", ""));
        waitUntil("the risk dialog", () -> dialogText().contains("敏感号码"));
        dialogTap("取消拨打");
        waitUntil("the risk status", () -> "命中风险".equals(text(call, R.id.tvCallStatus)));
        // The upload codes these tests pin are 5 for a risk skip, 6 for a blacklisted number and,
        // further down, 8 for a skip caused by the CRM check.
        waitUntil("the skip uploaded", () -> lastCall(a).getIntValue("callStatus") == 5);
        assertTrue(dialed(call) == null);

        // The blacklist row is matched to the seat by accountId. Its dialog needs no tap: it
        // closes by itself, and then the status reads "黑名单".
        JSONObject black = new JSONObject();
        black.put("phoneNumber", "13812340003");
        black.put("accountId", a.id);
        server.store.put("blacklist", server.nextId(), black);
        int blocked = phone("13812340003", "");
        AXBCallActivity call2 = open(AXBCallActivity.class, single(AXBCallActivity.class, blocked, "13812340003", ""));
        waitUntil("the blacklist dialog", () -> dialogText().contains("是您设置的黑名单号码，已自动取消拨打！"));
        waitUntil("the dialog closing by itself", () -> "黑名单".equals(text(call2, R.id.tvCallStatus)));
        waitUntil("the blacklist uploaded", () -> lastCall(a).getIntValue("callStatus") == 6);
        assertTrue(dialed(call2) == null);
    }

    @Test
    public void axbWithoutCallerNumberSendsToTheSettings() {
        // The seat has neither a caller row nor a local AXB number. Tapping "去设置" opens
        // CallConfigActivity and finishes the call screen.
        seat(5);
        int id = phone("13812340004", "");
        AXBCallActivity call = open(AXBCallActivity.class, single(AXBCallActivity.class, id, "13812340004", ""));
        assertTrue(dialogText().contains("用于AXB外呼的手机号还没有设置"));
        dialogTap("去设置");
        assertEquals(CallConfigActivity.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
        assertTrue(call.isFinishing());
    }

    @Test
    public void axbLineFailureShowsTheServersMessage() {
        Account a = axbSeat();
        // The account's lineError text makes the line request fail. The dialog shows that text as
        // it is, and the end controls (tvAdd) appear even though nothing was dialed.
        a.data.put("lineError", "AXB线路繁忙，请稍后再拨");
        int id = phone("13812340005", "");
        AXBCallActivity call = open(AXBCallActivity.class, single(AXBCallActivity.class, id, "13812340005", ""));
        waitUntil("the failure", () -> dialogText().contains("AXB线路繁忙，请稍后再拨"));
        assertTrue(shown(call, R.id.tvAdd));
        assertTrue(dialed(call) == null);
    }

    @Test
    public void axbDailyLimitStopsTheDial() {
        axbSeat();
        // Forty calls are counted for today through CallUtil.updateCallToday before the screen
        // opens. For this personal account that exhausts the day's trial calls, so the limit
        // dialog replaces the dial.
        for (int i = 0; i < 40; i++) CallUtil.updateCallToday(context);
        int id = phone("13812340006", "");
        AXBCallActivity call = open(AXBCallActivity.class, single(AXBCallActivity.class, id, "13812340006", ""));
        waitUntil("the limit", () -> dialogText().contains("今天的外呼体验次数已用完"));
        assertTrue(dialed(call) == null);
    }

    @Test
    public void axbWalksAListWithCountdownSkipAndRedial() {
        Account a = axbSeat();
        // spinValue 1 keeps the automatic next-dial countdown short enough for the waits below.
        context.getSharedPreferences("CallConfig", 0).edit().putInt("spinValue", 1).commit();
        // The segment row covers the first seven digits shared by all four numbers, so the next
        // number's belonging shows its location; the test expects it followed by "移动".
        JSONObject seg = new JSONObject();
        seg.put("segment", "1381234");
        seg.put("location", "北京");
        server.store.put("numberSegments", server.nextId(), seg);
        String[] numbers = {"13812341001", "13812341002", "13812341003", "13812341004"};
        int[] ids = new int[4];
        for (int i = 0; i < 4; i++) ids[i] = phone(numbers[i], "客户" + i);
        AXBCallActivity call = open(AXBCallActivity.class, walk(AXBCallActivity.class, ids, numbers, new String[]{"客户0", "客户1", "客户2", "客户3"}));
        waitUntil("the first dial", () -> dialed(call) != null);
        assertEquals("1/4", text(call, R.id.tvListIndex));
        // Consuming the first call intent makes the next dialed() wait for a new dial.
        shadowOf(call).getNextStartedActivity();
        // A zero-second end reads as not connected. The redial button appears, and the next number
        // shown is the second entry.
        callEnds(0);
        waitUntil("not connected", () -> "未接通".equals(text(call, R.id.tvCallStatus)));
        assertTrue(shown(call, R.id.tvReDial));
        assertEquals("13812341002", text(call, R.id.tvNextPhone));
        waitUntil("the next belonging", () -> "北京 移动".equals(text(call, R.id.tvNextBelong)));
        // the countdown dials the second entry by itself
        waitUntil("the countdown", () -> text(call, R.id.tvDialNext).endsWith("秒后拨打下一个"));
        waitUntil("the auto dial", () -> dialed(call) != null);
        assertEquals("2/4", text(call, R.id.tvListIndex));
        // The call row uploaded for the automatic dial carries the second entry's PhoneId.
        assertEquals(ids[1], lastCall(a).getIntValue("phoneId"));
        shadowOf(call).getNextStartedActivity();
        // the next countdown (1 s plus a random 0-5 s) must outlast the taps below
        org.robolectric.util.ReflectionHelpers.setField(call, "spinValue", 60);
        // A 12-second end reads as connected.
        callEnds(12);
        waitUntil("connected", () -> "已接通".equals(text(call, R.id.tvCallStatus)));
        // skip the third: the fourth is shown next, a tap stops the countdown, the next tap dials it
        tap(call, R.id.tvGoNext);
        assertEquals("13812341004", text(call, R.id.tvNextPhone));
        tap(call, R.id.tvDialNext);
        // The first tap stops the countdown, and the button falls back to its plain call_dial_next
        // label. Only the second tap dials.
        assertEquals(context.getString(R.string.call_dial_next), text(call, R.id.tvDialNext));
        tap(call, R.id.tvDialNext);
        waitUntil("the fourth dialed", () -> dialed(call) != null);
        assertEquals("4/4", text(call, R.id.tvListIndex));
        shadowOf(call).getNextStartedActivity();
        callEnds(0);
        waitUntil("not connected", () -> "未接通".equals(text(call, R.id.tvCallStatus)));
        // At 4/4 there is no next entry, so the dial-next button is hidden while redial stays
        // available.
        assertTrue(!shown(call, R.id.tvDialNext));
        // redial the same entry: a new call on the same number
        int before = lastCall(a).getIntValue("callId");
        tap(call, R.id.tvReDial);
        waitUntil("the redial", () -> dialed(call) != null);
        assertEquals(ids[3], lastCall(a).getIntValue("phoneId"));
        // The redial keeps the PhoneId but produces a new callId: each dial creates its own call
        // row.
        assertTrue(lastCall(a).getIntValue("callId") != before);
    }

    /** All texts of the latest popup window (customer card, task guide). */
    private String popupText() {
        // The application's shadow keeps the latest popup window. With no popup, or one that is no
        // longer showing, the result is empty.
        android.widget.PopupWindow w = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        StringBuilder sb = new StringBuilder();
        if (w != null && w.isShowing()) collect(w.getContentView(), sb);
        return sb.toString();
    }

    @Test
    public void axbRecordsTheResultAsSummaryOrTag() {
        Account a = axbSeat();
        int id = phone("13812340007", "赵六");
        AXBCallActivity call = open(AXBCallActivity.class, single(AXBCallActivity.class, id, "13812340007", "赵六"));
        waitUntil("the dial", () -> dialed(call) != null);
        shadowOf(call).getNextStartedActivity();
        callEnds(30);
        waitUntil("the end", () -> shown(call, R.id.tvAdd));
        // After a 30-second connected call without OnlyTags, the add button reads "记录小结". It opens
        // QuickAddActivity with the number's PhoneId and its task 77.
        assertEquals("记录小结", text(call, R.id.tvAdd));
        tap(call, R.id.tvAdd);
        Intent quick = shadowOf(call).getNextStartedActivity();
        assertEquals(QuickAddActivity.class.getName(), quick.getComponent().getClassName());
        assertEquals(id, quick.getIntExtra("PhoneId", 0));
        assertEquals(77, quick.getIntExtra("TaskId", 0));

        // with "only tags" the seat marks the number with an intent tag instead
        int tagId = server.nextId();
        JSONObject tag = new JSONObject();
        tag.put("tagId", tagId);
        tag.put("orgId", a.id);
        tag.put("tagName", "有意向");
        tag.put("tagColor", "#FF0000");
        server.store.put("tags", tagId, tag);
        // With OnlyTags on, the same button reads "标记客户" and offers intent tags instead of a
        // summary.
        context.getSharedPreferences("CallConfig", 0).edit().putBoolean("OnlyTags", true).commit();
        AXBCallActivity call2 = open(AXBCallActivity.class, single(AXBCallActivity.class, id, "13812340007", "赵六"));
        waitUntil("the dial", () -> dialed(call2) != null);
        // call2's dial intent is not consumed, and dialed() reads only call2's own queue, so
        // nothing left over from the first screen interferes.
        callEnds(30);
        waitUntil("the end", () -> shown(call2, R.id.tvAdd));
        assertEquals("标记客户", text(call2, R.id.tvAdd));
        // The tap is useful only once tagsItems has loaded, so the test reads that field by
        // reflection until it is non-empty.
        waitUntil("the intent tags", () -> !((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getField(call2, "tagsItems")).isEmpty());
        tap(call2, R.id.tvAdd);
        assertTrue(dialogText().contains("请选择意向标签："));
        android.widget.ListView choices = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Choosing the first and only tag writes its tagId onto the number's row on the server,
        // followed by the "客户标记成功！" toast.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        waitUntil("the tag stored", () -> server.store.get("phones", id).getIntValue("tagId") == tagId);
        waitUntil("the confirmation", () -> "客户标记成功！".equals(lastToast()));
    }

    @Test
    public void axbShowsTheCustomerCardAndTheTaskGuide() {
        guideTask(axbSeat());
        JSONObject guide = new JSONObject();
        guide.put("taskId", 77);
        guide.put("title", "开场白");
        guide.put("content", "您好，我是XX公司的");
        guide.put("key_words", "开场");
        server.store.put("taskLibrary", server.nextId(), guide);
        int id = phone("13812340008", "孙七");
        // The company is added to the phone row after phone() creates it. Tapping the shown number
        // opens the customer card with the company and the name.
        server.store.get("phones", id).put("company", "七星公司");
        AXBCallActivity call = open(AXBCallActivity.class, single(AXBCallActivity.class, id, "13812340008", "孙七"));
        waitUntil("the dial", () -> dialed(call) != null);
        tap(call, R.id.tvMessagePhone);
        waitUntil("the customer card", () -> popupText().contains("七星公司"));
        assertTrue(popupText().contains("孙七"));
        // The guide button shows the knowledge-base entries of task 77, found through the task
        // guideTask() stored.
        tap(call, R.id.fabGuide);
        waitUntil("the task guide", () -> popupText().contains("开场白"));
    }

    @Test
    public void axbCloseEndsTheCallOnScreenThenCloses() {
        axbSeat();
        int id = phone("13812340009", "");
        AXBCallActivity call = open(AXBCallActivity.class, single(AXBCallActivity.class, id, "13812340009", ""));
        waitUntil("the dial", () -> dialed(call) != null);
        // The first close tap ends the call on screen only, showing tvAdd and "通话结束". The second
        // close tap finishes the screen.
        tap(call, R.id.ivClose);
        assertTrue(shown(call, R.id.tvAdd));
        assertEquals("通话结束", text(call, R.id.tvMessageTip));
        assertTrue(!call.isFinishing());
        tap(call, R.id.ivClose);
        assertTrue(call.isFinishing());
    }

    // ---- AXBD (type 9) ----

    @Test
    public void axbdDialsTheServersNumberAndUploadsTheRecording() throws Exception {
        Account a = axbSeat();
        // axbSeat sets type 5. Switching to 9 afterwards keeps its caller row and local AXB
        // number.
        UserData.setCallType(context, 9);
        int id = phone("13812340010", "周八");
        // The masked number is displayed exactly as sent, while the server's callee comes from the
        // phone row's full number.
        Intent i = single(AXBDCallActivity.class, id, "138****0010", "周八");
        // AutoClose finishes the screen after the upload. FromCRM lets the call window be dragged
        // aside.
        i.putExtra("AutoClose", true);
        i.putExtra("FromCRM", true);
        AXBDCallActivity call = open(AXBDCallActivity.class, i);
        waitUntil("the dial", () -> dialed(call) != null);
        assertEquals("13812340010", lastCall(a).getString("callee"));
        assertEquals("138****0010", text(call, R.id.tvMessagePhone));
        // opened from the CRM, the call window can be moved out of the way
        View window = call.findViewById(R.id.clMain);
        long t = android.os.SystemClock.uptimeMillis();
        // Ten pixels above the window's bottom edge is an empty spot. Pressing there dims the
        // window to 0.15, and moving 200 px up and releasing leaves translationY at -200 with
        // alpha back to 1.
        int y = window.getHeight() - 10;   // an empty part of the window
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, y, 0));
        assertEquals(0.15f, window.getAlpha(), 0.001);
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 10, y - 200, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, y - 200, 0));
        assertEquals(-200f, window.getTranslationY(), 0.001);
        assertEquals(1f, window.getAlpha(), 0.001);
        // A 100-byte temp file is stored as LastSoundFile. After the end, the account's data
        // counts one audio upload, and the result carries ResultCallStatus 2 and ResultCallId
        // equal to the phone id.
        java.io.File sound = java.io.File.createTempFile("call", ".mp3");
        java.nio.file.Files.write(sound.toPath(), new byte[100]);
        CallUtil.setValue(context, "LastSoundFile", sound.getPath());
        callEnds(20);
        waitUntil("the upload and close", call::isFinishing);
        assertEquals(1, a.data.getIntValue("audioUploads"));
        assertEquals(2, shadowOf(call).getResultIntent().getIntExtra("ResultCallStatus", 0));
        assertEquals(id, shadowOf(call).getResultIntent().getIntExtra("ResultCallId", 0));
    }

    @Test
    public void axbdShowsACallOfOverAnHourWithItsHours() {
        axbSeat();
        UserData.setCallType(context, 9);
        int id = phone("13812340014", "");
        AXBDCallActivity call = open(AXBDCallActivity.class, single(AXBDCallActivity.class, id, "13812340014", ""));
        waitUntil("the dial", () -> dialed(call) != null);
        // 3725 = 3600 + 2 × 60 + 5, which shows as "01:02:05". The hours field appears here, while
        // the 65-second call earlier showed only "01:05".
        callEnds(3725);
        waitUntil("the end", () -> shown(call, R.id.tvAdd));
        assertEquals("通话 01:02:05", text(call, R.id.tvTime));
        assertEquals("已接通", text(call, R.id.tvCallStatus));
    }

    @Test
    public void axbdChecksCrmOwnershipForSeats() {
        // The phone is "139" plus the next id zero-padded to eight digits, giving 11 digits that
        // differ per account; for example, id 42 gives "13900000042".
        Account a = server.addAccount("139" + String.format("%08d", server.nextId()), "8001", PASSWORD, 2, 2, "坐席一");
        mainScreen(a);
        UserData.setCallType(context, 9);
        grantCall();
        UserData.setAXBPhone(context, "13900001111");
        // my own CRM customer: go and call it from the CRM
        JSONObject mine = CustomerRoutes.addCustomer(server, a, a, "13812340011", "", "", "");
        int id = phone("13812340011", "");
        AXBDCallActivity call = open(AXBDCallActivity.class, single(AXBDCallActivity.class, id, "13812340011", ""));
        waitUntil("the CRM question", () -> dialogText().contains("此客户正在您的CRM库中跟进"));
        dialogTap("到CRM拨打");
        Intent detail = shadowOf(call).getNextStartedActivity();
        assertEquals(CustomerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(mine.getIntValue("phoneId"), detail.getIntExtra("CustomerId", 0));
        // Going to the CRM uploads skip status 8 and writes "改到CRM跟进" as the memo of the task's
        // number.
        waitUntil("the skip uploaded", () -> lastCall(a).getIntValue("callStatus") == 8);
        waitUntil("the note saved", () -> "改到CRM跟进".equals(server.store.get("phones", id).getString("memo")));

        // another seat's customer: refused, with a note after the summary already there
        CustomerRoutes.addCustomer(server, a, server.addAccount(a.phone, "8002", PASSWORD, 2, 2, "坐席二"), "13812340012", "", "", "");
        int other = phone("13812340012", "");
        server.store.get("phones", other).put("memo", "上次没人接");
        AXBDCallActivity call2 = open(AXBDCallActivity.class, single(AXBDCallActivity.class, other, "13812340012", ""));
        waitUntil("the refusal", () -> dialogText().contains("该客户已属其他坐席的意向客户,禁止拨打"));
        // The earlier memo is kept, and the refusal note is appended after a newline.
        waitUntil("the note saved", () -> "上次没人接\n该客户已属其他坐席的意向客户".equals(server.store.get("phones", other).getString("memo")));
        assertTrue(dialed(call2) == null);

        // a customer in the public sea: take it, then follow up in the CRM
        JSONObject sea = CustomerRoutes.addCustomer(server, a, null, "13812340013", "", "", "");
        int free = phone("13812340013", "");
        AXBDCallActivity call3 = open(AXBDCallActivity.class, single(AXBDCallActivity.class, free, "13812340013", ""));
        waitUntil("the public-sea question", () -> dialogText().contains("此客户目前在CRM库的公海中"));
        dialogTap("到CRM领取");
        Intent[] taken = new Intent[1];
        waitUntil("the customer taken", () -> (taken[0] = shadowOf(call3).getNextStartedActivity()) != null);
        assertEquals(a.id, sea.getIntValue("seatId"));
        assertEquals(sea.getIntValue("phoneId"), taken[0].getIntExtra("CustomerId", 0));
    }

    // ---- callback lines: CB (3/7), CBD (8/11/13/14), CBT (6) ----

    @Test
    public void cbCallRingsTheCallbackNumberAndReturnsTheResult() {
        // The callback line (type 3) needs a "cbSystem" caller row and the same number stored
        // locally.
        Account a = seat(3);
        caller(a, "cbSystem", "13900002222");
        UserData.setCBPhone(context, "13900002222");
        int id = phone("13812340020", "吴九");
        Intent i = single(CBCallActivity.class, id, "13812340020", "吴九");
        i.putExtra("AutoClose", true);
        CBCallActivity call = open(CBCallActivity.class, i);
        // A lineTime key on the call row marks the line as connected. The caller is the seat's
        // callback number and the callee is the customer.
        waitUntil("the line connecting", () -> lastCall(a).containsKey("lineTime"));
        assertEquals("13900002222", lastCall(a).getString("caller"));
        assertEquals("13812340020", lastCall(a).getString("callee"));
        waitUntil("the timer", () -> text(call, R.id.tvTime).startsWith("耗时 "));
        assertEquals("客户姓名：吴九", text(call, R.id.tvMessageName));
        callEnds(40);
        waitUntil("the close", call::isFinishing);
        // With AutoClose, the screen finishes after the end with result code 304, and ResultCallId
        // carries the phone id.
        assertEquals(304, shadowOf(call).getResultCode());
        assertEquals(id, shadowOf(call).getResultIntent().getIntExtra("ResultCallId", 0));
    }

    @Test
    public void cbNeedsABoundCallbackNumber() {
        // With no local callback number the screen sends the seat to the settings. With one set
        // locally but no caller row on the server, the refusal names the number and the end
        // controls appear.
        seat(3);
        int id = phone("13812340021", "");
        CBCallActivity call = open(CBCallActivity.class, single(CBCallActivity.class, id, "13812340021", ""));
        waitUntil("the question", () -> dialogText().contains("用于回拨接听的手机号还没有设置"));
        dialogTap("去设置");
        assertEquals(CallConfigActivity.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());

        UserData.setCBPhone(context, "13900003333");
        CBCallActivity call2 = open(CBCallActivity.class, single(CBCallActivity.class, id, "13812340021", ""));
        waitUntil("the refusal", () -> dialogText().contains("回拨号码13900003333未绑定！"));
        assertTrue(shown(call2, R.id.tvAdd));
    }

    @Test
    public void cbdOffersARedialWhenTheLineRefusesTheSameCallee() {
        Account a = seat(8);
        JSONObject first = sameCalleeRefused(a, "13812340022");
        assertTrue(dialogText().contains("立刻重拨"));
        int refused = lastCall(a).getIntValue("callId");
        // Refreshing the first call's lineTime just before the redial keeps the same callee inside
        // the line's 30-second window, so the redial is refused and offered again.
        first.put("lineTime", System.currentTimeMillis());
        Dialog offer = ShadowDialog.getLatestDialog();
        dialogTap("立刻重拨");
        // Waiting for a dialog other than the offer shows that the redial went through its checks.
        waitUntil("the redial checked", () -> ShadowDialog.getLatestDialog() != offer);
        if (dialogText().contains("今天已被拨打多次")) {   // the number's third call today: the check before dialling asks whether to go on
            Dialog warning = ShadowDialog.getLatestDialog();
            dialogTap("继续拨打");
            waitUntil("the redial", () -> ShadowDialog.getLatestDialog() != warning);
        }
        // The redial produced a new call row and was refused again, so the offer is back.
        assertTrue(lastCall(a).getIntValue("callId") != refused && dialogText().contains("立刻重拨"));
        // Closing the offer uploads skip status 8 for the number.
        dialogTap("关闭");
        waitUntil("the skip uploaded", () -> lastCall(a).getIntValue("callStatus") == 8);
    }

    @Test
    public void cbdRedialOfferClosedWithBackDoesNotRedial() {
        Account a = seat(8);
        sameCalleeRefused(a, "13812340025");
        int refused = lastCall(a).getIntValue("callId");
        Dialog offer = ShadowDialog.getLatestDialog();
        long offeredAt = System.currentTimeMillis();
        // Back dismisses the offer and must also stop its countdown.
        offer.onBackPressed();
        assertTrue(!offer.isShowing());
        // the offer's 30 s countdown would have redialled by now
        waitUntil("the countdown's time", () -> System.currentTimeMillis() > offeredAt + 34_000);
        assertEquals(refused, lastCall(a).getIntValue("callId"));
        assertTrue(ShadowDialog.getLatestDialog() == offer);
    }

    /** A CBD lead list holding the same customer twice: after the first call, dialling the next meets the line's 30 s rule. Returns the first call. */
    private JSONObject sameCalleeRefused(Account a, String number) {
        // callAuto false stops the list from dialing the next entry by itself, so the second dial
        // happens only on the explicit tap below.
        UserData.setCBPhone(context, "13900004444");
        context.getSharedPreferences("CallConfig", 0).edit().putBoolean("callAuto", false).commit();
        // Two phone rows with the same number make two list entries for one callee.
        int[] ids = {phone(number, "郑十"), phone(number, "郑十")};
        CBDCallActivity call = open(CBDCallActivity.class, walk(CBDCallActivity.class, ids, new String[]{number, number}, new String[]{"郑十", "郑十"}));
        waitUntil("the line connecting", () -> lastCall(a).containsKey("lineTime"));
        JSONObject first = lastCall(a);
        callEnds(0);
        waitUntil("the end", () -> shown(call, R.id.tvDialNext));
        first.put("lineTime", System.currentTimeMillis());   // the line's 30 s run in real time: a busy machine may get here later
        tap(call, R.id.tvDialNext);
        waitUntil("the retry offer", () -> dialogText().contains("相同的被叫需间隔30秒后再拨打！"));
        return first;
    }

    @Test
    public void cbdSavesTheFollowUpNoteOfARefusedCustomer() {
        // Seat account on a CBD line (type 11). The number belongs to another seat's CRM.
        Account a = server.addAccount("139" + String.format("%08d", server.nextId()), "8002", PASSWORD, 2, 2, "坐席二");
        mainScreen(a);
        UserData.setCallType(context, 11);
        grantCall();
        UserData.setCBPhone(context, "13900005555");
        CustomerRoutes.addCustomer(server, a, server.addAccount(a.phone, "8003", PASSWORD, 2, 2, "坐席三"), "13812340023", "", "", "");
        int id = phone("13812340023", "");
        CBDCallActivity call = open(CBDCallActivity.class, single(CBDCallActivity.class, id, "13812340023", ""));
        waitUntil("the refusal", () -> dialogText().contains("该客户已属其他坐席的意向客户,禁止拨打"));
        // With no earlier memo the refusal note is stored alone, with no leading newline.
        waitUntil("the note saved", () -> "该客户已属其他坐席的意向客户".equals(server.store.get("phones", id).getString("memo")));
        waitUntil("the skip uploaded", () -> lastCall(a).getIntValue("callStatus") == 8);
        // The check refuses before the line is requested, so the call row never gets a lineTime.
        assertTrue(!lastCall(a).containsKey("lineTime"));
    }

    /** The phone's call log (incoming calls), as a device without a "simid" column keeps it. */
    public static class CallLogProvider extends DeviceProvider {
        /**
         * The list is static, so it is shared by every provider instance and across tests;
         * cbtOpensTheCallSyncWhenTheCallbackRingsIn clears it before adding rows.
         */
        static final java.util.List<Object[]> rows = new ArrayList<>();

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // A projection that asks for "simid" fails the way it would on such a device, so only
            // a query without that column returns rows.
            if (Arrays.asList(projection).contains("simid")) throw new IllegalArgumentException("no such column: simid");
            // The fixed column order in which each Object[] of rows is written.
            String[] all = {"_id", "name", "number", "date", "duration", "subscription_id", "type"};
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            // Rows are returned newest first: the row added last comes out first.
            for (int r = rows.size() - 1; r >= 0; r--) {
                Object[] out = new Object[projection.length];
                // Each requested column is taken from the row by its position in all. For example,
                // a projection {"number","duration"} on a row {1, "", n, date, 35, "0", type}
                // gives {n, 35}.
                for (int k = 0; k < projection.length; k++) out[k] = rows.get(r)[Arrays.asList(all).indexOf(projection[k])];
                c.addRow(out);
            }
            return c;
        }
    }

    @Test
    public void cbtOpensTheCallSyncWhenTheCallbackRingsIn() {
        Account a = seat(6);
        // The provider answers call-log queries on the CallLog authority. Its rows are cleared
        // because the list is static.
        Robolectric.setupContentProvider(CallLogProvider.class, android.provider.CallLog.AUTHORITY);
        CallLogProvider.rows.clear();
        caller(a, "cbTelecom", "13900006666");
        UserData.setCBPhone(context, "13900006666");
        // Overlays are allowed, and the created service's binder is registered, so the app's
        // bindService connects to this instance.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        android.app.Service overlay = Robolectric.buildService(FloatCBTCallWindowService.class).create().get();
        shadowOf((android.app.Application) context).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context, FloatCBTCallWindowService.class), overlay.onBind(null));
        int id = phone("13812340030", "");
        // The controller is kept so the test can drive the screen's lifecycle itself.
        org.robolectric.android.controller.ActivityController<CBTCallActivity> screen =
                Robolectric.buildActivity(CBTCallActivity.class, single(CBTCallActivity.class, id, "13812340030", "")).setup();
        CBTCallActivity call = screen.get();
        waitUntil("the line connecting", () -> lastCall(a).containsKey("lineTime"));
        // the seat's phone rings: the app goes to the background, its overlay is bound
        screen.pause().stop();
        // Once the screen is stopped, the app holds a bound service connection for the overlay.
        assertTrue(!shadowOf(call.getApplication()).getBoundServiceConnections().isEmpty());
        // The row is an incoming call from two seconds ago, lasting 35 seconds, on subscription
        // "0". It stands for the callback ringing the seat's phone.
        CallLogProvider.rows.add(new Object[]{1, "", "02566660000", System.currentTimeMillis() - 2000, 35, "0",
                android.provider.CallLog.Calls.INCOMING_TYPE});
        screen.restart().resume();
        Intent[] sync = new Intent[1];
        // Other screens may start first, so the loop drains the started intents until one targets
        // SimCallSyncActivity.
        waitUntil("the call sync", () -> {
            Intent next = shadowOf(call.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(SimCallSyncActivity.class.getName())) sync[0] = next;
            return sync[0] != null;
        });
    }

    @Test
    public void cbtRefusedDialIsNotShownAsTheEarlierConnectedCall() {
        Account a = seat(6);
        caller(a, "cbTelecom", "13900006666");
        UserData.setCBPhone(context, "13900006666");
        int id = phone("13812340031", "");
        CBTCallActivity first = open(CBTCallActivity.class, single(CBTCallActivity.class, id, "13812340031", ""));
        waitUntil("the line connecting", () -> lastCall(a).containsKey("lineTime"));
        callEnds(35);
        waitUntil("the end", () -> "已接通".equals(text(first, R.id.tvCallStatus)));
        // A 35-second call shows as "00:35".
        assertEquals("通话 00:35", text(first, R.id.tvTime));
        // the next number: the line refuses the dial
        a.data.put("lineError", "线路繁忙，请稍后再拨");
        int next = phone("13812340032", "");
        CBTCallActivity call = open(CBTCallActivity.class, single(CBTCallActivity.class, next, "13812340032", ""));
        waitUntil("the refusal", () -> dialogText().contains("线路繁忙，请稍后再拨"));
        assertTrue(shown(call, R.id.tvAdd));
        // Duration 35 and Status End from the first call are still stored in CallUtil, yet the
        // refused screen shows "未接通" rather than that earlier connected result.
        assertEquals("未接通", text(call, R.id.tvCallStatus));
    }

    @Test
    public void callOverlaysCountDownReturnAndMove() throws Exception {
        // The name, number and auto-return settings are shared by all three overlays, and
        // floatBackSpinValue 2 sets the return countdown.
        CallUtil.setValue(context, "Name", "钱一");
        CallUtil.setValue(context, "Number", "13812340040");
        CallUtil.setBooleanValue(context, "FloatAutoBack", true);
        context.getSharedPreferences("CallConfig", 0).edit().putInt("floatBackSpinValue", 2).commit();
        for (Class<? extends android.app.Service> overlay : java.util.List.of(FloatAXBCallWindowService.class,
                FloatCBCallWindowService.class, FloatCBTCallWindowService.class)) {
            // FloatY is reset before each overlay so every drag starts from the same stored
            // position.
            CallUtil.setIntValue(context, "FloatY", 0);
            android.app.Service service = Robolectric.buildService(overlay).create().get();
            // The floating view is held in the private mFloatingLayout field, so reflection reads
            // it to check its texts and send touches.
            java.lang.reflect.Field f = overlay.getDeclaredField("mFloatingLayout");
            f.setAccessible(true);
            View window = (View) f.get(service);
            assertEquals("13812340040", ((TextView) window.findViewById(R.id.tvNumber)).getText().toString());
            assertEquals("钱一", ((TextView) window.findViewById(R.id.tvName)).getText().toString());
            android.app.Application app = (android.app.Application) context;
            waitUntil("the countdown", () -> ((TextView) window.findViewById(R.id.tvTimes)).getText().toString().contains("秒后返回APP"));
            waitUntil("the return to the app", () -> {
                Intent next = shadowOf(app).getNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(PersonInfoShowActivity.class.getName());
            });
            View touch = window.findViewById(R.id.layTouch);
            // Besides the countdown, a tap on the touch area also returns to
            // PersonInfoShowActivity.
            touch.performClick();
            assertEquals(PersonInfoShowActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            long t = android.os.SystemClock.uptimeMillis();
            for (int[] e : new int[][]{{android.view.MotionEvent.ACTION_DOWN, 300}, {android.view.MotionEvent.ACTION_MOVE, 360}, {android.view.MotionEvent.ACTION_UP, 420}})
                touch.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
            // After down at 300, move to 360 and up at 420, starting from FloatY 0, each overlay
            // must store 720. The assertion message names the overlay that fails.
            assertEquals(overlay.getSimpleName(), 720, CallUtil.getIntValue(context, "FloatY"));
        }
    }

    // ---- the seat's caller numbers ----

    private CallConfigActivity callConfig(Account a, int callType) {
        // The settings are opened after the line type is stored, so they show the caller-number
        // entries for that type.
        mainScreen(a);
        UserData.setCallType(context, callType);
        return open(CallConfigActivity.class, new Intent(context, CallConfigActivity.class));
    }

    private void returnResult(Activity from, Activity to, int request) {
        // Hands the finished screen's result code and intent back to the earlier screen, as a
        // returning activity result would, and then runs the work it posts.
        shadowOf(from).receiveResult(new Intent(context, to.getClass()), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private androidx.recyclerview.widget.RecyclerView rows(Activity a) {
        androidx.recyclerview.widget.RecyclerView list = a.findViewById(R.id.phone_item_list);
        // Measuring and laying out the list makes it create its row views, so getChildAt returns
        // rows.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void callbackNumbersAreAddedWithSmsCodeChosenAndUnbound() {
        Account a = personalAccount();
        CallConfigActivity config = callConfig(a, 3);
        tap(config, R.id.layCBPhone);
        CBPhoneManageActivity manage = next(config, CBPhoneManageActivity.class);
        // A new personal account starts with no callback numbers.
        waitUntil("the empty list", () -> "共有 0 个号码".equals(text(manage, R.id.tvRecordCount)));
        tap(manage, R.id.fabAdd);
        CBPhoneCheckActivity check = next(manage, CBPhoneCheckActivity.class);
        type(check, R.id.etPhoneNumber, "13900007777");
        // The countdown button sends the SMS code, which server.smsCodes records per number.
        tap(check, R.id.countdown);
        waitUntil("the code sent", () -> server.smsCodes.containsKey("13900007777"));
        // The typed code is made to differ from the one sent: "111111" if the sent code is
        // "000000", otherwise "000000".
        type(check, R.id.etCode, "000000".equals(server.smsCodes.get("13900007777")) ? "111111" : "000000");
        tap(check, R.id.btnSave);
        waitUntil("the wrong code refused", () -> "验证码错误！".equals(lastToast()));
        type(check, R.id.etCode, server.smsCodes.get("13900007777"));
        tap(check, R.id.btnSave);
        waitUntil("the number bound", check::isFinishing);
        assertEquals("13900007777", UserData.getCBPhone(context));
        // The bind screen's result goes back to the list, which then reloads from the server.
        returnResult(manage, check, 307);
        waitUntil("the list", () -> "共有 1 个号码".equals(text(manage, R.id.tvRecordCount)));
        assertTrue(text(manage, R.id.tvCBPhoneNow).contains("13900007777"));

        // a second bound number is chosen as the current one, then unbound
        caller(a, "cbSystem", "13900008888");
        // A second caller row is added on the server directly. A 1000 px pull on the refresh
        // layout reloads the list and finds both numbers.
        View pull = manage.findViewById(R.id.refreshLayout);
        long t = android.os.SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{android.view.MotionEvent.ACTION_DOWN, 0}, {android.view.MotionEvent.ACTION_MOVE, 1000}, {android.view.MotionEvent.ACTION_UP, 1000}})
            pull.onTouchEvent(android.view.MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        waitUntil("the refresh", () -> "共有 2 个号码".equals(text(manage, R.id.tvRecordCount)));
        View second = rows(manage).getChildAt(1);
        // Clicking a row makes it the current callback number. A long click and context item 10
        // ask to unbind it.
        second.performClick();
        assertEquals("13900008888", UserData.getCBPhone(context));
        second.performLongClick();
        manage.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(10));
        assertTrue(dialogText().contains("是否确认解绑“13900008888”？"));
        dialogTap("确认");
        waitUntil("the unbinding", () -> "共有 1 个号码".equals(text(manage, R.id.tvRecordCount)));
        // Unbinding the current number clears the local choice and leaves one caller row on the
        // server.
        assertEquals("", UserData.getCBPhone(context));
        assertEquals(1, server.store.rows("callers", c -> c.getIntValue("userId") == a.id).size());
    }

    @Test
    public void telecomPoolAndLocalCallbackNumbers() {
        Account a = personalAccount();
        // On type 6 the bind screen shows a tip and no SMS code field, and the number is added to
        // a pool.
        CallConfigActivity config = callConfig(a, 6);
        tap(config, R.id.layCBPhone);
        CBPhoneManageActivity manage = next(config, CBPhoneManageActivity.class);
        tap(manage, R.id.fabAdd);
        CBPhoneCheckActivity check = next(manage, CBPhoneCheckActivity.class);
        assertTrue(!shown(check, R.id.layCode));
        assertTrue(shown(check, R.id.tvTip));
        // Ten digits keep the save button disabled. Eleven digits starting with 2 are refused with
        // a toast.
        type(check, R.id.etPhoneNumber, "1390000999");
        assertTrue(!check.findViewById(R.id.btnSave).isEnabled());
        type(check, R.id.etPhoneNumber, "23900009999");
        tap(check, R.id.btnSave);
        assertEquals("手机号码输入不正确！", lastToast());
        type(check, R.id.etPhoneNumber, "13900009999");
        tap(check, R.id.btnSave);
        waitUntil("the pool number added", check::isFinishing);
        assertEquals("13900009999", UserData.getCBPhone(context));
        // The pool number is stored on the server with kind "cbTelecom".
        assertEquals("cbTelecom", server.store.rows("callers", c -> c.getIntValue("userId") == a.id).get(0).getString("kind"));

        // type 7: the callback number is only kept on the phone
        UserData.setCallType(context, 7);
        // On type 7, tapping the entry opens the number screen directly, prefilled with the
        // current number. Saving a new one finishes at once and stores it only locally.
        CallConfigActivity config7 = open(CallConfigActivity.class, new Intent(context, CallConfigActivity.class));
        tap(config7, R.id.layCBPhone);
        CBPhoneCheckActivity local = next(config7, CBPhoneCheckActivity.class);
        assertEquals("13900009999", text(local, R.id.etPhoneNumber));
        type(local, R.id.etPhoneNumber, "13700001234");
        tap(local, R.id.btnSave);
        assertTrue(local.isFinishing());
        assertEquals("13700001234", UserData.getCBPhone(context));
    }

    @Test
    public void axbCallerNumberIsAddedWhenNoneIsBound() {
        Account a = personalAccount();
        CallConfigActivity config = callConfig(a, 5);
        tap(config, R.id.layAXBPhone);
        AXBPhoneAddActivity add = next(config, AXBPhoneAddActivity.class);
        // Five digits are refused with a toast.
        type(add, R.id.etPhone, "12345");
        tap(add, R.id.btnSave);
        assertEquals("请输入正确的手机号码！", lastToast());
        // The spaced number is saved without spaces, both locally and as the server's caller row.
        type(add, R.id.etPhone, "139 0000 1212");
        tap(add, R.id.btnSave);
        waitUntil("the number saved", add::isFinishing);
        assertEquals("13900001212", UserData.getAXBPhone(context));
        assertEquals("13900001212", server.store.rows("callers", c -> c.getIntValue("userId") == a.id).get(0).getString("caller"));
        // with a bound number the settings take it without asking
        UserData.setAXBPhone(context, "");
        tap(config, R.id.layAXBPhone);
        // With the local number cleared, the settings take the number already bound on the server
        // without opening the add screen.
        waitUntil("the bound number taken", () -> "13900001212".equals(UserData.getAXBPhone(context)));
    }

    // ---- SIP (type 1) ----

    /** The SIP line settings as the line-info reply (116) stores them, then the app's start. */
    private Account sipSeat() {
        context.getSharedPreferences("lineInfo", 0).edit().putString("sipRegIP", "127.0.0.1").putInt("sipRegPort", 5060)
                .putString("sipRegUser", "8001").putString("sipRegPassword", "pw").putString("sipCallerName", "坐席8001")
                .putInt("sipLineType", 1).putString("sipLineCode", "L1").putString("sipLinePrefix", "").commit();
        UserData.setBindStatus(context, true);
        return seat(1);
    }

    @Test
    public void sipRegistersAtStartAndCallsAnswersAndHangsUp() {
        Account a = sipSeat();
        // Right after the start, the line is registered and online.
        assertTrue(com.jalnevio.mvc.net.LineStatusManager.getInstance().getRegStatus());
        assertTrue(com.jalnevio.mvc.net.LineStatusManager.getInstance().getOnlineStatus());
        int id = phone("13812340001", "王五");
        SipCallActivity call = open(SipCallActivity.class, single(SipCallActivity.class, id, "13812340001", "王五"));
        // The line answers at once, and "正在和" marks the answered call.
        waitUntil("the call answered", () -> "正在和".equals(text(call, R.id.tvMessageStatus)));
        assertEquals("正在通话中....", text(call, R.id.tvStatusShow));
        assertEquals("13812340001", lastCall(a).getString("callee"));
        // Tapping the voice button switches the label to call_voice_speaker and turns the speaker
        // on in AudioManager.
        tap(call, R.id.tvVoice);
        assertEquals(context.getString(R.string.call_voice_speaker), text(call, R.id.tvVoice));
        assertTrue(((android.media.AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        tap(call, R.id.ivHangUp);
        // Both the visibility and the text are checked, because the status view only appears once
        // the line's result arrives.
        waitUntil("the line's result", () -> shown(call, R.id.tvCallStatus) && "已接通".equals(text(call, R.id.tvCallStatus)));
        assertEquals("通话结束", text(call, R.id.tvMessageTip));
        assertEquals("客户挂断", text(call, R.id.tvCallOffType));
        // the number's history (as the record detail opens it) shows the line's result
        HistoryActivity history = open(HistoryActivity.class, new Intent(context, HistoryActivity.class).putExtra("PhoneNumber", "13812340001").putExtra("PhoneId", id));
        waitUntil("the call in the history", () -> "共有 1 条记录".equals(text(history, R.id.tvRecordCount)));
        androidx.recyclerview.widget.RecyclerView rows = history.findViewById(R.id.history_item_list);
        // Exact 480 × 2000 specs give the history list a fixed size so its first row is laid out.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        assertEquals("已接通", ((TextView) rows.getChildAt(0).findViewById(R.id.tvCallStatus)).getText().toString());
    }

    private void sipAnswerAndHangUp(SipCallActivity call) {
        // Waits for the answer, hangs up, and waits for the connected result.
        waitUntil("the call answered", () -> "正在和".equals(text(call, R.id.tvMessageStatus)));
        tap(call, R.id.ivHangUp);
        waitUntil("the line's result", () -> shown(call, R.id.tvCallStatus) && "已接通".equals(text(call, R.id.tvCallStatus)));
    }

    @Test
    public void sipWalksAListFromTheChosenEntryAndRedials() {
        Account a = sipSeat();
        // spinValue 3 sets the countdown before the next entry is dialed automatically.
        context.getSharedPreferences("CallConfig", 0).edit().putInt("spinValue", 3).commit();
        String[] numbers = {"13812342001", "13812342002", "13812342003"};
        int[] ids = new int[3];
        for (int k = 0; k < 3; k++) ids[k] = phone(numbers[k], "客户" + k);
        Intent i = walk(SipCallActivity.class, ids, numbers, new String[]{"客户0", "客户1", "客户2"});
        // Starting at index 1 shows "2/3" and lists the third number as the next one.
        i.putExtra("Index", 1);
        SipCallActivity call = open(SipCallActivity.class, i);
        assertEquals("2/3", text(call, R.id.tvListIndex));
        waitUntil("the next number", () -> "13812342003".equals(text(call, R.id.tvNextPhone)));
        sipAnswerAndHangUp(call);
        // The first call's row belongs to the second entry.
        assertEquals(ids[1], lastCall(a).getIntValue("phoneId"));
        // the countdown dials the last entry; that number does not answer
        server.store.get("phones", ids[2]).put("unreachable", true);
        // The unreachable number still shows the answered status, but hanging up gives "未接通", and
        // dial-next is hidden at the last entry.
        waitUntil("the auto dial", () -> "3/3".equals(text(call, R.id.tvListIndex)));
        waitUntil("the call answered", () -> "正在和".equals(text(call, R.id.tvMessageStatus)));
        tap(call, R.id.ivHangUp);
        waitUntil("not connected", () -> "未接通".equals(text(call, R.id.tvCallStatus)));
        assertEquals(ids[2], lastCall(a).getIntValue("phoneId"));
        assertTrue(!shown(call, R.id.tvDialNext));
        int before = lastCall(a).getIntValue("callId");
        tap(call, R.id.tvReDial);
        // The wait covers both a new callId and a lineTime, so the redial has actually reached the
        // line.
        waitUntil("the redial", () -> lastCall(a).getIntValue("callId") != before && lastCall(a).containsKey("lineTime"));
        assertEquals(ids[2], lastCall(a).getIntValue("phoneId"));
    }

    @Test
    public void sipChecksRiskAndPermissionsBeforeCalling() {
        Account a = sipSeat();
        // with "skip risky numbers" on, a flagged number is skipped without a dialog
        UserData.setRiskForbidden(context, true);
        put("riskNumbers", "phoneNumber", "13812342010");
        int id = phone("13812342010", "");
        SipCallActivity call = open(SipCallActivity.class, single(SipCallActivity.class, id, "13812342010", ""));
        waitUntil("the risk skip", () -> "命中风险".equals(text(call, R.id.tvCallStatus)));
        // With the flag on, the screen shows the skip text instead of a dialog and uploads status
        // 5 without reaching the line.
        assertEquals("有投诉风险，您已设置自动跳过...", text(call, R.id.tvRiskCheck));
        waitUntil("the skip uploaded", () -> lastCall(a).getIntValue("callStatus") == 5);
        assertTrue(!lastCall(a).containsKey("lineTime"));

        // With the microphone denied, the screen asks for the permission. "不用了" finishes it
        // without calling.
        shadowOf((android.app.Application) context).denyPermissions(Manifest.permission.RECORD_AUDIO);
        SipCallActivity noMic = open(SipCallActivity.class, single(SipCallActivity.class, id, "13812342010", ""));
        assertTrue(dialogText().contains("请开启：麦克风权限 ，以便APP可以正常拨打电话！"));
        dialogTap("不用了");
        assertTrue(noMic.isFinishing());
    }

    @Test
    public void sipAddsASummaryAndShowsTheCardAndGuide() {
        guideTask(sipSeat());
        JSONObject guide = new JSONObject();
        guide.put("taskId", 77);
        guide.put("title", "产品介绍");
        guide.put("content", "我们的产品……");
        guide.put("key_words", "产品");
        server.store.put("taskLibrary", server.nextId(), guide);
        int id = phone("13812342020", "冯二");
        // The card shows the company added to the phone row, and the guide shows task 77's entry.
        server.store.get("phones", id).put("company", "冯氏集团");
        SipCallActivity call = open(SipCallActivity.class, single(SipCallActivity.class, id, "13812342020", "冯二"));
        sipAnswerAndHangUp(call);
        tap(call, R.id.tvMessagePhone);
        waitUntil("the customer card", () -> popupText().contains("冯氏集团"));
        tap(call, R.id.fabGuide);
        waitUntil("the task guide", () -> popupText().contains("产品介绍"));
        // After the call the add button opens QuickAddActivity with the number's PhoneId.
        tap(call, R.id.tvAdd);
        Intent quick = shadowOf(call).getNextStartedActivity();
        assertEquals(QuickAddActivity.class.getName(), quick.getComponent().getClassName());
        assertEquals(id, quick.getIntExtra("PhoneId", 0));
    }

    @Test
    public void sipGuideWaitsForTheNumbersLookup() {
        guideTask(sipSeat());
        // a number the task no longer has: the lookup fails, the guide button stays on screen
        int gone = server.nextId();
        // The id comes from nextId but has no phone row, so the number lookup fails with "号码不存在！".
        SipCallActivity call = open(SipCallActivity.class, single(SipCallActivity.class, gone, "13812342030", ""));
        waitUntil("the failed lookup", () -> "号码不存在！".equals(lastToast()));
        // Until a lookup succeeds, tapping the guide button opens no popup and leaves the screen
        // open.
        tap(call, R.id.fabGuide);
        assertTrue(!call.isFinishing());
        assertEquals("", popupText());
    }
}
