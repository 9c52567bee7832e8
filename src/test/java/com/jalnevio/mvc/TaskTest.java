/*
 * Drives a seat's own task page, the TaskFragment at page 1 of MainActivity, against the
 * in-process test server. task() seeds a running task and its numbers into server.store;
 * openMyTask starts the app as the account and fills the main, page and root fields that every
 * view helper reads, so it or the same setup must come first. Tests act through taps, pressed
 * taps, popup panels, context menus and synthetic drag gestures, then check the page text, the
 * stored task and phone rows, and the Intents of call or detail screens, which started() takes
 * from the host one by one in start order.
 */
package com.jalnevio.mvc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.backend.Account;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.ui.task.TaskFragment;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/** My task page (TaskFragment), switching task (TaskListActivity) and dialling its numbers. */
public class TaskTest extends AppTest {
    /**
     * Set by openMyTask or by a test's own setup; rowMenu dispatches menu picks to it and
     * started() reads the screens it launched.
     */
    private MainActivity main;
    private TaskFragment page;
    private View root;

    /** A running task of the account with `numbers` numbers; the first `mine` are assigned to it. */
    private int task(Account owner, String name, int numbers, int mine) {
        // Each phone number is 139 plus its own phoneId padded to eight digits (phoneId 57 gives
        // 13900000057), so numbers never clash across tasks; with numbers 5 and mine 3, indexes 0
        // to 2 get the owner as seat and an assignTime.
        int taskId = server.nextId();
        JSONObject t = new JSONObject();
        t.put("taskId", taskId);
        t.put("taskName", name);
        t.put("taskClass", 1);
        t.put("taskStatus", 3);
        t.put("ownerId", owner.id);
        t.put("getWayType", 1);
        t.put("getNumber", 10);
        t.put("createTime", "2026-12-01 09:00:00");
        server.store.put("tasks", taskId, t);
        for (int i = 0; i < numbers; i++) {
            int phoneId = server.nextId();
            JSONObject p = new JSONObject();
            p.put("phoneId", phoneId);
            p.put("taskId", taskId);
            p.put("taskClass", 1);
            p.put("phoneNumber", String.format("139%08d", phoneId));
            p.put("cname", "客户" + i);
            p.put("createTime", "2026-12-01 09:00:00");
            if (i < mine) {
                p.put("seatId", owner.id);
                p.put("assignTime", "2026-12-02 10:00:00");
            }
            server.store.put("phones", phoneId, p);
        }
        return taskId;
    }

    private List<JSONObject> phones(int taskId) {
        // Holds every stored number of the task, assigned or not.
        return server.store.rows("phones", p -> p.getIntValue("taskId") == taskId);
    }

    /** Starts the app as the account, opens the task page and waits for its list. */
    private void openMyTask(Account account) {
        main = mainScreen(account);
        page = (TaskFragment) page(main, 1);
        root = page.getView();
        waitUntil("my task list", () -> text(R.id.tvRecordCount).startsWith("共"));
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return root.findViewById(R.id.records_item_list);
    }

    private View row(int position) {
        return row(list(), position);
    }

    private View row(RecyclerView list, int position) {
        // Forces a 480 by 4000 layout so the RecyclerView binds holders; without it
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The number a row shows, or "" while the list is reloading. */
    private String rowPhone(int position) {
        // While the list reloads the holder can be missing, and the NullPointerException is read
        // as "" so waitUntil just polls again.
        try {
            return ((TextView) row(position).findViewById(R.id.tvPhone)).getText().toString();
        } catch (NullPointerException reloading) {
            return "";
        }
    }

    private void reloaded(String count) {
        // Waits for the exact count text, which also proves the reload has finished.
        waitUntil("list " + count, () -> text(R.id.tvRecordCount).equals(count));
    }


    /** A user's tap on a view of the page (radio tabs act only on a pressed tap). */
    private void tapView(View v) {
        // The pressed state is dropped after the tap so later changes made in code are not taken
        // as a user's.
        v.setPressed(true);
        tap(v);
        v.setPressed(false);
    }

    private void tapPage(int id) {
        tapView(root.findViewById(id));
    }

    /** Long-presses a row and picks an item of its context menu. */
    private void rowMenu(int position, int item) {
        row(position).performLongClick();
        // The long press builds the row's context menu on the activity, so the pick goes through
        // main's onMenuItemSelected with the item id.
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Unlike a bare lookup, this fails at once if no dialog is showing or the dialog has no
        // message view.
        assertTrue(d.isShowing());
        String message = ((TextView) d.findViewById(R.id.tvMessageContent)).getText().toString();
        d.findViewById(R.id.tvMessageConfirm).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return message;
    }

    private ShadowActivity.IntentForResult started(Class<?> screen) {
        // Consumes the next started screen; a test calling started() twice expects two screens
        // started in that order.
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(screen.getSimpleName() + " not started", r);
        assertEquals(screen.getName(), r.intent.getComponent().getClassName());
        return r;
    }

    private void assertNoCallScreen() {
        // Drains every remaining started screen and fails if any of them is a call screen.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            assertFalse(r.intent.getComponent().getClassName().endsWith("CallActivity"));
        }
    }

    private void pull(View v, float dy) {
        // A drag of four events 50 ms apart from y 300: for dy -600 the finger moves to 0 and then
        // -300, an upward swipe that loads more at the list's end, while a positive dy pulls down
        // to refresh at its top.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300 + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 300 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 300 + dy, 0));
    }

    @Test
    public void myTaskShowsItsSummaryAndMyNumbers() {
        Account me = personalAccount();
        // Of 5 numbers 3 are mine and one of those is called, so the summary shows 5 total, 3 mine
        // and 2 still unassigned, and the default uncalled tab lists 2 with the newer one, index
        // 2, first.
        int taskId = task(me, "春季回访", 5, 3);
        server.store.get("phones", phones(taskId).get(0).getIntValue("phoneId")).put("callStatus", 2);
        openMyTask(me);
        assertEquals("春季回访", text(R.id.tvTaskName));
        assertEquals("5", text(R.id.tvTaskTotal));
        assertEquals("3", text(R.id.tvTaskMyTotal));
        assertEquals("2", text(R.id.tvNeedAssign));
        assertEquals("安排时间：2026-12-02 10:00:00", text(R.id.tvAssignTime));
        assertEquals("共2条，已加载2条", text(R.id.tvRecordCount));   // the uncalled tab
        assertEquals(phones(taskId).get(2).getString("phoneNumber"), ((TextView) row(0).findViewById(R.id.tvPhone)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnGetNumber).getVisibility());
    }

    @Test
    public void withoutATaskThePageSaysSoAndReloadsOnRequest() {
        Account me = personalAccount();
        main = mainScreen(me);
        page = (TaskFragment) page(main, 1);
        root = page.getView();
        // With no task for the account the page shows a toast and the help link; creating a task
        // and tapping the link reloads and hides it.
        waitUntil("no task notice", () -> "当前尚未分配任务！".equals(lastToast()));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tvHelp).getVisibility());
        task(me, "新分配", 2, 2);
        tapPage(R.id.tvHelp);
        reloaded("共2条，已加载2条");
        assertEquals(View.GONE, root.findViewById(R.id.tvHelp).getVisibility());
    }

    @Test
    public void statusTabsHeaderAndSortChangeWhatIsListed() {
        Account me = personalAccount();
        int taskId = task(me, "回访", 4, 4);
        List<JSONObject> ps = phones(taskId);
        // Indexes 0 and 1 are called with state 2 at different times, index 2 has state 3 and only
        // index 3 is uncalled, so the default tab lists 1 and the connected tab 2.
        ps.get(0).put("callStatus", 2);
        ps.get(0).put("callTime", "2026-12-03 09:00:00");
        ps.get(1).put("callStatus", 2);
        ps.get(1).put("callTime", "2026-12-03 11:00:00");
        ps.get(2).put("callStatus", 3);
        openMyTask(me);
        assertEquals("共1条，已加载1条", text(R.id.tvRecordCount));
        tapPage(R.id.rdStatusConnected);
        reloaded("共2条，已加载2条");
        // The connected tab sorts newest call first, so index 1 leads; the sort button flips that
        // to index 0, and the all tab, with 4 numbers, hides the sort button.
        assertEquals(ps.get(1).getString("phoneNumber"), rowPhone(0));   // latest call first
        tapPage(R.id.fabSort);
        waitUntil("ascending", () -> ps.get(0).getString("phoneNumber").equals(rowPhone(0)));
        tapPage(R.id.rdStatusAll);
        reloaded("共4条，已加载4条");
        assertEquals(View.GONE, root.findViewById(R.id.fabSort).getVisibility());

        // The show icon hides and then shows the summary block again.
        tapPage(R.id.ivShow);
        assertEquals(View.GONE, root.findViewById(R.id.layData).getVisibility());
        tapPage(R.id.ivShow);
        assertEquals(View.VISIBLE, root.findViewById(R.id.layData).getVisibility());
    }

    @Test
    public void searchPopupFiltersAndResetClears() {
        Account me = personalAccount();
        int taskId = task(me, "回访", 3, 3);
        phones(taskId).get(1).put("cname", "王五");
        openMyTask(me);
        tapPage(R.id.tvFilter);
        android.widget.PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View search = popup.getContentView();
        ((TextView) search.findViewById(R.id.etCustomerName)).setText("王");
        tapView(search.findViewById(R.id.tvSearch));
        reloaded("共1条，已加载1条");
        assertFalse(popup.isShowing());
        assertEquals(View.VISIBLE, root.findViewById(R.id.ivSearchTip).getVisibility());
        assertEquals("（王五）", ((TextView) row(0).findViewById(R.id.tvName)).getText().toString());

        tapPage(R.id.tvFilter);
        // Reset empties the fields, and searching again restores all 3 numbers and hides the tip.
        tapView(search.findViewById(R.id.tvReset));
        assertEquals("", ((TextView) search.findViewById(R.id.etCustomerName)).getText().toString());
        tapView(search.findViewById(R.id.tvSearch));
        reloaded("共3条，已加载3条");
        assertEquals(View.GONE, root.findViewById(R.id.ivSearchTip).getVisibility());
    }

    @Test
    public void pullingRefreshesAndLoadsTheNextForty() {
        Account me = personalAccount();
        int taskId = task(me, "大批量", 45, 45);
        openMyTask(me);
        // Pages hold 40, so of 45 numbers 40 load first; swiping up at row 39 fetches the other 5.
        assertEquals("共45条，已加载40条", text(R.id.tvRecordCount));
        View refresh = root.findViewById(R.id.refreshLayout);
        list().scrollToPosition(39);   // to the end of the list, then on up
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pull(refresh, -600);
        reloaded("共45条，已加载45条");

        // With one number taken back in the store, a pull-down at the top reloads from page one:
        // 44 in all, 40 loaded.
        phones(taskId).get(0).put("seatId", 0);   // the manager took one back
        list().scrollToPosition(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pull(refresh, 600);
        reloaded("共44条，已加载40条");
    }

    @Test
    public void claimingNumbersFollowsTheTasksSelfDrawRule() {
        Account me = personalAccount();
        int taskId = task(me, "领取", 25, 2);
        openMyTask(me);
        JSONObject t = server.store.get("tasks", taskId);

        // The task row in the store is edited between taps, so each claim reads the current rule;
        // with rule 2 the 2 uncalled numbers block a claim.
        t.put("getWayType", 2);   // only when all claimed numbers are called
        tapPage(R.id.btnGetNumber);
        waitUntil("refusal", () -> "请先将已领取的号码拨打完毕，再领取号码！".equals(lastToast()));

        t.put("getWayType", 1);
        tapPage(R.id.btnGetNumber);
        // Rule 1 allows claiming the task's getNumber of 10: the list grows from 2 to 12 and 25
        // minus 12 leaves 13 unassigned.
        waitUntil("claimed", () -> "成功领取10个号码！".equals(lastToast()));
        reloaded("共12条，已加载12条");
        assertEquals("13", text(R.id.tvNeedAssign));

        // A getNumber of 0 forbids claiming altogether.
        t.put("getNumber", 0);
        tapPage(R.id.btnGetNumber);
        waitUntil("forbidden", () -> "该任务禁止坐席领取号码，只能由管理员分配".equals(lastToast()));

        // Status 5 takes effect after tapping the help link reloads the page: the claim button is
        // gone and the call button is invisible.
        t.put("taskStatus", 5);   // a finished task: no claiming, no calling
        tapPage(R.id.tvHelp);
        waitUntil("done task", () -> root.findViewById(R.id.btnGetNumber).getVisibility() == View.GONE);
        assertEquals(View.INVISIBLE, root.findViewById(R.id.fabCall).getVisibility());
    }

    @Test
    public void switchingTaskPicksFromTheSearchableTaskList() {
        Account me = personalAccount();
        task(me, "旧任务", 2, 2);
        task(me, "夏天回访", 1, 0);
        int other = task(me, "夏季促销", 6, 0);
        // Three named tasks plus 41 batches make 44, more than one 40-task page.
        for (int i = 0; i < 41; i++) task(me, "批次" + i, 0, 0);
        openMyTask(me);
        tapPage(R.id.fabOthers);
        ShadowActivity.IntentForResult request = started(TaskListActivity.class);
        TaskListActivity list = Robolectric.buildActivity(TaskListActivity.class, request.intent).setup().get();
        TextView count = list.findViewById(R.id.tvRecordCount);
        waitUntil("task list", () -> count.getText().toString().startsWith("共44个任务"));
        assertEquals("共44个任务，已加载40个", count.getText().toString());
        RecyclerView tasks = list.findViewById(R.id.task_item_list);
        tasks.scrollToPosition(39);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pull(list.findViewById(R.id.refreshLayout), -600);
        waitUntil("next page", () -> count.getText().toString().equals("共44个任务，已加载44个"));

        ((TextView) list.findViewById(R.id.etSearch)).setText("夏");   // typed quickly: a request per keystroke
        ((TextView) list.findViewById(R.id.etSearch)).setText("夏季");
        // Neither reply is awaited directly; after 1.5 s of real time both have had time to
        // arrive, and whichever landed last, the count text must agree with what the adapter
        // holds.
        long until = System.currentTimeMillis() + 1500;   // both replies arrive
        waitUntil("search", () -> System.currentTimeMillis() > until);
        int shown = tasks.getAdapter().getItemCount();
        assertEquals(MessageFormat.format("共{0}个任务，已加载{0}个", shown), count.getText().toString());
        ((TextView) list.findViewById(R.id.etSearch)).setText("夏季促");
        waitUntil("search", () -> tasks.getAdapter().getItemCount() == 1 && count.getText().toString().equals("共1个任务，已加载1个"));
        View first = row(tasks, 0);
        // The only match, 夏季促销, has 6 numbers and none assigned, so 6 can be claimed.
        assertEquals("可领取号码数：6", ((TextView) first.findViewById(R.id.tvTaskAssign)).getText().toString());
        first.performClick();
        // Clicking the row finishes the list with result code 201; handing that back to main
        // switches the page to the chosen task, where all 6 numbers count as unassigned.
        assertEquals(201, shadowOf(list).getResultCode());
        shadowOf(main).receiveResult(request.intent, 201, shadowOf(list).getResultIntent());
        waitUntil("switched", () -> text(R.id.tvTaskName).equals("夏季促销"));
        assertEquals("6", text(R.id.tvNeedAssign));
        assertEquals(other, server.store.get("tasks", other).getIntValue("taskId"));
    }

    @Test
    public void taskListOffersTheTasksKnowledgeBase() {
        Account me = personalAccount();
        int taskId = task(me, "知识库任务", 1, 1);
        JSONObject entry = new JSONObject();
        entry.put("taskId", taskId);
        entry.put("title", "开场白");
        entry.put("content", "您好，这里是客服中心");
        entry.put("key_words", "开场");
        server.store.put("taskLibrary", server.nextId(), entry);
        Intent open = new Intent(context, TaskListActivity.class).putExtra("OpenMode", "ModeChange");
        // The list screen is built directly rather than from MainActivity, so the login is stored
        // before it starts.
        storeLogin(me);
        TaskListActivity list = Robolectric.buildActivity(TaskListActivity.class, open).setup().get();
        RecyclerView tasks = list.findViewById(R.id.task_item_list);
        waitUntil("task list", () -> tasks.getAdapter().getItemCount() == 1);
        View first = row(tasks, 0);
        first.performLongClick();
        // Picking item 10 of the row's context menu opens a popup with the task's knowledge base,
        // which loads asynchronously.
        list.onContextItemSelected(new RoboMenuItem(10));
        android.widget.PopupWindow guide = shadowOf(list.getApplication()).getLatestPopupWindow();
        assertTrue(guide.isShowing());
        waitUntil("knowledge base", () -> findText(guide.getContentView(), "您好，这里是客服中心"));
    }

    private boolean findText(View v, String s) {
        // Searches a view tree for text: a TextView's own text, every child of a group, and the
        // toString of each item of an adapter view, which covers items not yet drawn as children.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (findText(g.getChildAt(i), s)) return true;
        }
        if (v instanceof android.widget.AdapterView) {
            android.widget.Adapter a = ((android.widget.AdapterView<?>) v).getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) if (a.getItem(i).toString().contains(s)) return true;
        }
        return false;
    }

    @Test
    public void batchDialOpensTheSimCallScreenWithTheListedNumbers() {
        Account me = personalAccount();
        int taskId = task(me, "外呼", 3, 3);
        openMyTask(me);
        tapPage(R.id.fabCall);
        assertEquals("是否开始外呼？", confirm());
        // The list Intent carries ids and numbers newest first, so expected lists are built by
        // inserting each stored row at index 0; Index 0 and PhoneId point at the first entry.
        Intent call = started(SimCallActivity.class).intent;
        List<Integer> ids = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        for (JSONObject p : phones(taskId)) {
            ids.add(0, p.getIntValue("phoneId"));   // newest first
            numbers.add(0, p.getString("phoneNumber"));
        }
        assertEquals("LIST", call.getStringExtra("RecordMode"));
        assertEquals(0, call.getIntExtra("Index", -1));
        assertEquals(ids, call.getIntegerArrayListExtra("PhoneIdList"));
        assertEquals(numbers, call.getStringArrayListExtra("PhoneNumberList"));
        assertEquals((int) ids.get(0), call.getIntExtra("PhoneId", 0));
        assertTrue(call.getBooleanExtra("FromTask", false));
        assertEquals(3, call.getIntExtra("CallWay", 0));
    }

    @Test
    public void batchDialFollowsTheCallTypeAndStopsAtTheDailyLimit() {
        Account me = personalAccount();
        task(me, "外呼", 2, 2);
        openMyTask(me);
        // Call type 3 makes the page use the callback screen; onResume makes the page read the new
        // setting.
        UserData.setCallType(context, 3);   // callback
        page.onResume();
        tapPage(R.id.fabCall);
        assertEquals("是否开始用回拨方式外呼？", confirm());
        // Masking to the low 16 bits reads back 304 whatever bits the host adds above them for a
        // request started from a fragment.
        assertEquals(304, started(CBCallActivity.class).requestCode & 0xffff);

        // Storing today's date with a count of 40 in the call config makes the next dial show the
        // limit notice and start no call screen.
        context.getSharedPreferences(CallUtil.CONFIG, 0).edit().putString(CallUtil.DATE, Common.getToday()).putInt(CallUtil.CALL_COUNT, 40).commit();
        tapPage(R.id.fabCall);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessageContent)).getText().toString().startsWith("今天的外呼体验次数已用完"));
        assertNoCallScreen();
    }

    @Test
    public void afterABatchTheNextBatchIsDialledWithItsOwnIds() {
        Account me = personalAccount();
        int taskId = task(me, "自动外呼", 45, 45);
        UserData.setCallType(context, 3);
        openMyTask(me);
        tapPage(R.id.fabCall);
        confirm();
        ShadowActivity.IntentForResult first = started(CBCallActivity.class);
        // Of 45 numbers the first batch carries 40, and the flag to load the next batch after the
        // calls is set.
        assertEquals(40, first.intent.getIntegerArrayListExtra("PhoneIdList").size());
        assertTrue(UserData.getCallNeedAutoLoad(context));
        List<Integer> dialled = first.intent.getIntegerArrayListExtra("PhoneIdList");
        // Marking the dialled numbers with state 3 takes them out of the uncalled list, so the
        // next batch can hold only the other 5.
        for (int id : dialled) server.store.get("phones", id).put("callStatus", 3);   // as the call screen reports them

        try {
            Thread.sleep(810);   // the calls take their time (the app's double-tap guard counts real time)
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Returning request code 304 is what triggers the next batch prompt; the check after it
        // also makes sure the loading dialog was dismissed.
        shadowOf(main).receiveResult(first.intent, 304, new Intent());
        waitUntil("next batch prompt", () -> ShadowDialog.getLatestDialog() instanceof com.jalnevio.mvc.dialog.MessageDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());   // no loading dialog left over
        confirm();
        Intent next = started(CBCallActivity.class).intent;
        List<Integer> ids = next.getIntegerArrayListExtra("PhoneIdList");
        List<String> numbers = next.getStringArrayListExtra("PhoneNumberList");
        assertEquals(5, numbers.size());
        assertEquals(5, ids.size());
        // Each id of the new batch must match its own number in the store, so ids and numbers stay
        // paired.
        for (int i = 0; i < ids.size(); i++) {
            assertEquals(server.store.get("phones", ids.get(i)).getString("phoneNumber"), numbers.get(i));
        }
    }

    @Test
    public void aNumbersMenuCallsItOpensItsDetailOrCancelsIt() {
        Account me = personalAccount();
        int taskId = task(me, "单呼", 2, 2);
        openMyTask(me);
        // The page lists newest first, so row 0 holds index 1.
        JSONObject newest = phones(taskId).get(1);

        // Item 21 dials that one number: a SINGLE call with its number and id and call way 2.
        rowMenu(0, 21);
        assertEquals("是否开始拨打“" + newest.getString("phoneNumber") + "”？", confirm());
        Intent call = started(SimCallActivity.class).intent;
        assertEquals("SINGLE", call.getStringExtra("RecordMode"));
        assertEquals(newest.getString("phoneNumber"), call.getStringExtra("PhoneNumber"));
        assertEquals(newest.getIntValue("phoneId"), call.getIntExtra("PhoneId", 0));
        assertEquals(2, call.getIntExtra("CallWay", 0));

        // A plain tap opens the number's detail at Index 0 of an id list led by the same number,
        // with calling allowed.
        tapView(row(0));
        Intent detail = started(RecordDetailActivity.class).intent;
        assertEquals(0, detail.getIntExtra("Index", -1));
        assertEquals(newest.getIntValue("phoneId"), (int) detail.getIntegerArrayListExtra("PhoneIdList").get(0));
        assertTrue(detail.getBooleanExtra("TaskCanCall", false));

        // Item 24 sets call state 8 and the reload drops the number from the uncalled list,
        // leaving 1.
        rowMenu(0, 24);
        waitUntil("cancelled", () -> "号码已设置为”取消拨打“状态！".equals(lastToast()));
        assertEquals(8, newest.getIntValue("callStatus"));
        reloaded("共1条，已加载1条");
    }

    @Test
    public void numbersGoBackToTheTaskOneOrSelectedTogether() {
        Account me = personalAccount();
        int taskId = task(me, "退回", 4, 4);
        openMyTask(me);
        List<JSONObject> ps = phones(taskId);

        // Item 20 returns row 0, index 3, to the task: its seatId becomes 0 and the list falls
        // from 4 to 3.
        rowMenu(0, 20);
        assertEquals("请确认是否将号码“" + ps.get(3).getString("phoneNumber") + "”退回任务？", confirm());
        waitUntil("returned", () -> "号码退回任务成功！".equals(lastToast()));
        assertEquals(0, ps.get(3).getIntValue("seatId"));
        reloaded("共3条，已加载3条");

        // Item 23 opens selection mode; returning with nothing chosen is refused with a toast.
        rowMenu(0, 23);
        assertEquals(View.VISIBLE, root.findViewById(R.id.layReturn).getVisibility());
        tapPage(R.id.btnReturn);
        assertEquals("请选中要退回的号码！", lastToast());
        tapView(row(0));
        tapView(row(1));
        // Rows 0 and 1 are indexes 2 and 1; returning them clears their seats, leaves index 0 mine
        // and closes selection mode.
        tapPage(R.id.btnReturn);
        assertEquals("是否退回选中的2个号码？", confirm());
        reloaded("共1条，已加载1条");
        assertEquals(0, ps.get(2).getIntValue("seatId"));
        assertEquals(0, ps.get(1).getIntValue("seatId"));
        assertEquals(me.id, ps.get(0).getIntValue("seatId"));
        assertEquals(View.GONE, root.findViewById(R.id.layReturn).getVisibility());
    }
}
