/*
 * Drives a task manager's screens through Robolectric against the in-process test server. openTask
 * seeds a manager, two seats and a running task of 24 numbers into server.store, then builds
 * TaskDetailActivity from the Intent MainActivity would send. Each test taps views, confirms
 * dialogs and picks popup or context menu items, then checks both the screen text and the stored
 * task and phone rows. Screens started for a result are caught by screenFor, which keeps their
 * Intent in request so that giveResult can answer that same request; for each screen the two must
 * run in that order.
 */
package com.jalnevio.mvc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.jalnevio.backend.Account;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** A task's manager screens (TaskDetailActivity and what it opens), opened as their callers would. */
public class TaskManageTest extends AppTest {
    /**
     * The seat 甲, set by openTask; assignedTo(seat) counts the numbers it holds in the store.
     */
    private Account seat;
    private int taskId;
    /**
     * Intent of the screen screenFor last caught, reused by giveResult as the request being
     * answered; screenFor may leave it null or pointing at another screen while still polling.
     */
    private Intent request;

    /**
     * A company manager with seats 甲 and 乙 and a running task of 24 numbers, the first two with 甲
     * (the first called and willing); the manager opens the task's screen.
     */
    private TaskDetailActivity openTask() {
        // The phone is "139" plus the next id padded to eight digits (id 7 gives 13900000007), so
        // each test gets a fresh manager; both seats are created under that phone with their own
        // 801 and 802.
        Account manager = server.addAccount("139" + String.format("%08d", server.nextId()), "", PASSWORD, 1, 2, "王经理");
        seat = server.addAccount(manager.phone, "801", PASSWORD, 2, 2, "甲");
        server.addAccount(manager.phone, "802", PASSWORD, 2, 2, "乙");
        taskId = server.nextId();
        JSONObject t = new JSONObject();
        t.put("taskId", taskId);
        t.put("taskName", "春季回访");
        t.put("taskClass", 1);
        t.put("taskStatus", 3);
        t.put("ownerId", manager.id);
        t.put("getWayType", 1);
        t.put("getNumber", 10);
        t.put("createTime", "2026-03-01 09:00:00");
        server.store.put("tasks", taskId, t);
        // Numbers run from 13900000000 to 13900000023; only indexes 0 and 1 go to 甲, and only
        // index 0 is called, tagged and willing, so the detail should show 24 numbers, 1
        // interested, 1 working seat holding 2 numbers with half of them called.
        for (int i = 0; i < 24; i++) {
            JSONObject p = new JSONObject();
            p.put("phoneId", server.nextId());
            p.put("taskId", taskId);
            p.put("taskClass", 1);
            p.put("phoneNumber", String.format("139000000%02d", i));
            p.put("createTime", "2026-03-01 09:00:00");
            if (i < 2) p.put("seatId", seat.id);
            if (i == 0) {
                p.put("callStatus", 2);
                p.put("tagName", "A（意向强烈）");
                p.put("tagColor", "#8BC34A");
                p.put("intentionStatus", 1);
            }
            server.store.put("phones", p.getIntValue("phoneId"), p);
        }
        MainActivity main = mainScreen(manager);
        // TaskId and UName are the extras the detail screen reads to load the task and name its
        // manager.
        Intent open = new Intent(main, TaskDetailActivity.class).putExtra("TaskId", taskId).putExtra("UName", manager.name);
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, open).setup().get();
        // The task loads asynchronously, so the helper waits for both the title and the seat
        // grid's adapter before any test reads the figures.
        waitUntil("the task's figures", () -> "春季回访".equals(text(detail, R.id.tvTitle)) && seats(detail).getAdapter() != null);
        return detail;
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // A missing id or a view that is not a TextView fails here with an exception rather than
        // an assertion.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static GridView seats(Activity a) {
        return a.findViewById(R.id.gridView);
    }

    private JSONObject task() {
        return server.store.get("tasks", taskId);
    }

    private long assignedTo(Account a) {
        // Counts the stored phone rows of this task whose seatId is the account's id, whatever
        // their call state.
        return server.store.rows("phones", p -> p.getIntValue("taskId") == taskId && p.getIntValue("seatId") == a.id).size();
    }

    /** The message of the dialog on top ("" for a dialog without one). */
    private static String dialogMessage() {
        // The latest dialog may be one without a message view, such as a loading dialog, hence the
        // null check.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvMessageContent);
        return message == null ? "" : message.getText().toString();
    }

    /** The message of the dialog on top; taps its confirm button. */
    private String confirm() {
        String message = dialogMessage();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvMessageConfirm).performClick();
        // Idling the main looper runs the work the confirm click posted, such as the server
        // request and any follow-up dialog, before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Opens the page's "更多操作" menu and taps an item. */
    private void menu(View page, int item) {
        tap(page.findViewById(R.id.fabMore));
        // The latest popup window of the application is the panel fabMore has just shown; the item
        // is looked up inside its content.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item));
    }

    /** Waits for the host to start a screen for a result and builds it. */
    private <T extends Activity> T screenFor(Activity host, Class<T> screen) {
        waitUntil(screen.getSimpleName(), () -> {   // screens started earlier are passed over
            // Each call removes the entry it returns, so screens started before the wanted one are
            // dropped and polling continues until a matching class turns up.
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            request = started == null ? null : started.intent;
            return request != null && request.getComponent().getClassName().equals(screen.getName());
        });
        // setup() takes the screen through create, start and resume with the caught Intent as if
        // the system had launched it.
        return Robolectric.buildActivity(screen, request).setup().get();
    }

    /** Hands the closed screen's result back to the host. */
    private void giveResult(Activity host, Activity closed) {
        // Replays the result code and data the closed screen passed to setResult, then idles so
        // the host's result handling runs.
        shadowOf(host).receiveResult(request, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The 任务清单 tab, once its list is loaded. */
    private View listPage(TaskDetailActivity d) {
        ((TabLayout) d.findViewById(R.id.tlTabs)).getTabAt(1).select();
        // Selecting the tab commits a fragment change; idling lets it run so the second fragment
        // has a view to read.
        shadowOf(Looper.getMainLooper()).idle();
        View page = d.getSupportFragmentManager().getFragments().get(1).getView();
        // The count label begins with 共 only once the first page of numbers has arrived.
        waitUntil("the number list", () -> text(page, R.id.tvRecordCount).startsWith("共"));
        return page;
    }

    private View row(View page, int position) {
        RecyclerView list = page.findViewById(R.id.records_item_list);
        // Robolectric does not lay views out on its own, and a RecyclerView binds holders only in
        // layout; a forced 480 by 4000 layout binds enough rows, and an unbound position gives a
        // null holder and a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row of the list and picks an item of its menu. */
    private void rowMenu(TaskDetailActivity d, View page, int position, int item) {
        row(page, position).performLongClick();
        // The long press builds the row's context menu; dispatching a RoboMenuItem with the item
        // id stands in for the user's pick from it.
        d.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailShowsTheFiguresPieAndSeatCards() {
        TaskDetailActivity detail = openTask();
        // Worked figures from openTask: 24 numbers in all, 1 willing, 1 seat holding numbers, and
        // a card for 甲 with 2 numbers of which 1 is called, which gives 50%.
        assertEquals("24", text(detail, R.id.tvTaskMyTotal));
        assertEquals("1", text(detail, R.id.tvTaskInterest));
        assertEquals("“处理中”任务，坐席可以拨打", text(detail, R.id.tvTaskTip));
        assertEquals("1", text(detail, R.id.tvTaskSeat));
        assertEquals("甲", text(detail, R.id.tvSeat));
        View card = seats(detail).getAdapter().getView(0, null, seats(detail));
        assertEquals("已分配：2条", text(card, R.id.tvTotalCall));
        assertEquals("50%", text(card, R.id.tvProgressValue));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.AAChartView).getVisibility());
    }

    @Test
    public void aSeatCardPausedStaysPausedAndARefusedChangeIsTakenBack() {
        TaskDetailActivity detail = openTask();
        GridView grid = seats(detail);
        // The first tap pauses 甲: the server stores the seat in pausedSeats and a freshly drawn
        // card shows the toggle unchecked, so the paused state comes from the data and not from
        // the old view.
        tapSeatToggle(grid);
        waitUntil("paused", () -> "坐席操作设置成功！".equals(lastToast()));
        assertTrue(task().getJSONArray("pausedSeats").contains(seat.id));
        assertFalse(seatToggle(grid.getAdapter().getView(0, null, grid)).isChecked());   // the card drawn again

        // With the task row removed the server refuses the next change, and the redrawn toggle
        // must still be unchecked, meaning the tapped change was taken back.
        server.store.table("tasks").remove(taskId);   // the task is gone meanwhile
        tapSeatToggle(grid);
        waitUntil("refused", () -> "任务不存在！".equals(lastToast()));
        assertFalse(seatToggle(grid.getAdapter().getView(0, null, grid)).isChecked());
    }

    private static android.widget.ToggleButton seatToggle(View card) {
        return card.findViewById(R.id.tbSeat);
    }

    /** A finger's tap on the first seat card's pause toggle. */
    private void tapSeatToggle(GridView grid) {
        // Passing the grid's current first child as convertView rebinds the card on screen, so the
        // toggle clicked is the one the grid shows; the pressed state around the click makes it
        // look like a touch.
        android.widget.ToggleButton toggle = seatToggle(grid.getAdapter().getView(0, grid.getChildAt(0), grid));
        toggle.setPressed(true);
        toggle.performClick();
        toggle.setPressed(false);
    }

    @Test
    public void statusIconPausesAndStartsTheTask() {
        TaskDetailActivity d = openTask();
        // The icon toggles the task: from running (3) the confirm pauses it to 4 and the tip
        // changes, and a second tap and confirm bring it back to 3.
        tap(d, R.id.ivTaskStatus);
        assertEquals("请确认是否撤回任务？", confirm());
        waitUntil("paused", () -> "“暂停中”任务，坐席不能拨打".equals(text(d, R.id.tvTaskTip)));
        assertEquals(4, task().getIntValue("taskStatus"));
        tap(d, R.id.ivTaskStatus);
        assertEquals("请确认是否安排外呼？", confirm());
        waitUntil("running", () -> task().getIntValue("taskStatus") == 3);
    }

    @Test
    public void completingTheTaskTakesAwayItsMenu() {
        TaskDetailActivity d = openTask();
        menu(d.getWindow().getDecorView(), R.id.tvComplete);
        // Completing stores status 5, rewrites the tip and hides the 更多操作 button, so no further
        // task actions are offered.
        assertTrue(confirm().startsWith("任务“完成”后"));
        waitUntil("done", () -> "任务已完成".equals(text(d, R.id.tvTaskTip)));
        assertEquals(5, task().getIntValue("taskStatus"));
        assertEquals(View.GONE, d.findViewById(R.id.fabMore).getVisibility());
    }

    @Test
    public void terminatingTheTaskClosesItsScreen() {
        TaskDetailActivity d = openTask();
        menu(d.getWindow().getDecorView(), R.id.tvTerminate);
        assertTrue(confirm().startsWith("任务“终止”后"));
        // Termination is confirmed twice: first the question, then a notice dialog whose confirm
        // closes the detail screen, with the task stored as status 6.
        waitUntil("the notice", () -> "当前任务已终止！".equals(dialogMessage()));
        confirm();
        assertTrue(d.isFinishing());
        assertEquals(6, task().getIntValue("taskStatus"));
    }

    @Test
    public void editingTheTaskRefusesAnEmptyName() {
        TaskDetailActivity d = openTask();
        menu(d.getWindow().getDecorView(), R.id.tvTaskModify);
        TaskEditActivity edit = screenFor(d, TaskEditActivity.class);
        assertEquals("春季回访", text(edit, R.id.etName));
        // An empty name is refused with a toast before any request; only a named save finishes the
        // screen and writes taskName, and the detail shows it only after the result is handed
        // back.
        type(edit, R.id.etName, "");
        tap(edit, R.id.btnSave);
        assertEquals("请输入任务名称！", lastToast());
        type(edit, R.id.etName, "夏季回访");
        tap(edit, R.id.btnSave);
        waitUntil("saved", edit::isFinishing);
        assertEquals("夏季回访", task().getString("taskName"));
        giveResult(d, edit);
        waitUntil("the new title", () -> "夏季回访".equals(text(d, R.id.tvTitle)));
    }

    /** Opens the assigning screen from the detail's 分配号码 once its seats, free numbers and draw rule are in. */
    private TaskRecordAssignActivity assignScreen(TaskDetailActivity d) {
        tap(d, R.id.tvAssign);
        TaskRecordAssignActivity a = screenFor(d, TaskRecordAssignActivity.class);
        ListView seats = a.findViewById(R.id.lvSelect);
        // Ready means two seats listed, 22 free numbers (24 minus the 2 with 甲) and a draw of 10
        // taken from the task's getNumber.
        waitUntil("seats and numbers", () -> seats.getAdapter() != null && seats.getAdapter().getCount() == 2
                && "22".equals(text(a, R.id.tvTotalRemain)) && "10 条".equals(text(a, R.id.tvDrawNumber)));
        // fabAll selects every seat, which the result texts later report as 2 selected seats.
        tap(a, R.id.fabAll);
        return a;
    }

    @Test
    public void assigningEvenlySplitsTheFreeNumbersOverTheSeats() {
        TaskDetailActivity d = openTask();
        TaskRecordAssignActivity a = assignScreen(d);
        tap(a, R.id.rdAssignAll);
        // Split evenly, 22 free numbers over 2 seats give 11 each with 0 left; 甲 already had 2, so
        // it ends with 13, and after the result the detail counts 2 working seats.
        assertEquals("已选择2个坐席，每个坐席平均分配11条，剩余0条", text(a, R.id.tvAssignResult));
        tap(a, R.id.btnSubmit);
        waitUntil("assigned", a::isFinishing);
        assertEquals(13, assignedTo(seat));
        giveResult(d, a);
        waitUntil("both seats", () -> "2".equals(text(d, R.id.tvTaskSeat)));
    }

    @Test
    public void assigningByCountGivesEachSeatThatManyAndKeepsTheDrawRule() {
        TaskDetailActivity d = openTask();
        TaskRecordAssignActivity a = assignScreen(d);
        // By count each seat gets the draw of 10: 2 seats take 20 of the 22 and 2 stay free, so 甲
        // goes from 2 to 12.
        assertEquals("已选择2个坐席，每个坐席可领取10条，剩余2条", text(a, R.id.tvAssignResult));
        // Toggling the draw type before submitting makes the assignment also store the draw rule,
        // getWayType 2.
        tap(a, R.id.tbDrawType);
        tap(a, R.id.btnSubmit);
        waitUntil("assigned", a::isFinishing);
        assertEquals(12, assignedTo(seat));
        waitUntil("the draw rule", () -> task().getIntValue("getWayType") == 2);
    }

    @Test
    public void receiveSettingsStoreTheDrawRule() {
        TaskDetailActivity d = openTask();
        menu(listPage(d), R.id.tvRecordReceive);
        TaskRecordReceiveSetActivity set = next(d, TaskRecordReceiveSetActivity.class);
        // The mark text follows the toggle: getWayType 1 lets seats draw at any time, while the
        // toggled rule lets a seat draw again only after calling all it holds; saving stores 2.
        waitUntil("the rule", () -> "该任务下，坐席可以随时领取号码，每次可以领取10个号码".equals(text(set, R.id.tvMark)));
        tap(set, R.id.tbDrawType);
        assertEquals("该任务下，坐席只有将已领取的号码拨打完毕，才可以继续领取号码。每次可以领取10个号码", text(set, R.id.tvMark));
        tap(set, R.id.btnSubmit);
        waitUntil("saved", set::isFinishing);
        assertEquals(2, task().getIntValue("getWayType"));
    }

    @Test
    public void numberListFiltersByAssignmentAndIntention() {
        View page = listPage(openTask());
        // All 24 load in one page; row 0 holds a number of 甲 and row 2 an unassigned one.
        assertEquals("共24条，已加载24条", text(page, R.id.tvRecordCount));
        assertEquals("分配坐席：甲", text(row(page, 0), R.id.tvSeatName));
        assertEquals("未分配", text(row(page, 2), R.id.tvSeatName));
        tap(page.findViewById(R.id.tvFilter));
        // The search panel's content view is fetched once and reused after the panel is reopened
        // below.
        View search = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(search.findViewById(R.id.rdAssignNo));
        tap(search.findViewById(R.id.tvSearch));
        // Only unassigned: 24 minus the 2 with 甲 leaves 22.
        waitUntil("unassigned", () -> "共22条，已加载22条".equals(text(page, R.id.tvRecordCount)));
        tap(page.findViewById(R.id.tvFilter));
        tap(search.findViewById(R.id.rdAssignYes));
        tap(search.findViewById(R.id.rdIntentionYes));
        tap(search.findViewById(R.id.tvSearch));
        // Assigned and willing matches only index 0, and the search tip shows while a filter is in
        // force.
        waitUntil("willing", () -> "共1条，已加载1条".equals(text(page, R.id.tvRecordCount)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivSearchTip).getVisibility());
    }

    @Test
    public void numberListSeatFilterGoesBackToAllSeats() {
        View page = listPage(openTask());
        tap(page.findViewById(R.id.tvFilter));
        View search = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pickSeat(search, "甲");
        tap(search.findViewById(R.id.tvSearch));
        // Filtering on 甲 leaves its 2 numbers; picking 全部 afterwards must drop the seat filter and
        // bring back all 24.
        waitUntil("甲's numbers", () -> "共2条，已加载2条".equals(text(page, R.id.tvRecordCount)));
        tap(page.findViewById(R.id.tvFilter));
        pickSeat(search, "全部");
        tap(search.findViewById(R.id.tvSearch));
        waitUntil("all numbers", () -> "共24条，已加载24条".equals(text(page, R.id.tvRecordCount)));
    }

    /** Opens the seat choice of the search panel and picks the named entry once the seats are in. */
    private void pickSeat(View search, String name) {
        tap(search.findViewById(R.id.tvSeat));
        ListView seats = findList(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        // The seat list fills asynchronously; more than one entry means the seats have arrived
        // beside any fixed entry.
        waitUntil("the seats", () -> seats.getAdapter().getCount() > 1);
        choose(name);
    }

    @Test
    public void numberListExportsToAnExcelFile() throws Exception {
        // The export writes under SplashActivity.APP_PATH, so the storage permission is granted
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        View page = listPage(openTask());
        tap(page.findViewById(R.id.tvExcel));
        assertEquals("是否确认导出当前列表数据？", confirm());
        // After the confirm, a second dialog reports the count, and the file is named after the
        // task.
        assertTrue(dialogMessage().startsWith("共导出 24 条数据"));
        java.io.File xlsx = new java.io.File(SplashActivity.APP_PATH + "/导出数据/春季回访.xlsx");
        try (org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(xlsx)) {
            // The first sheet holds one row beyond the 24 exported numbers.
            assertEquals(25, book.getSheetAt(0).getPhysicalNumberOfRows());
        }
    }

    @Test
    public void typedNumbersAreImportedIntoTheTask() {
        TaskDetailActivity d = openTask();
        View page = listPage(d);
        menu(page, R.id.tvDataInput);
        ImportInputActivity input = screenFor(d, ImportInputActivity.class);
        // Two numbers typed one per line; the confirm on the detail appears only after the input
        // screen's result is handed back, and the list then counts 24 plus 2.
        type(input, R.id.etContent, "13812345678\n13812345679");
        tap(input, R.id.btnSave);
        giveResult(d, input);
        assertEquals("是否确认导入这2个号码到任务中？", confirm());
        waitUntil("the imported numbers", () -> "共26条，已加载26条".equals(text(page, R.id.tvRecordCount)));
        assertEquals(26, server.store.rows("phones", p -> p.getIntValue("taskId") == taskId).size());
    }

    @Test
    public void aNumberIsDeletedOrRecalledFromItsSeat() {
        TaskDetailActivity d = openTask();
        View page = listPage(d);
        List<JSONObject> phones = server.store.rows("phones", p -> p.getIntValue("taskId") == taskId);
        // Row 1 is 13900000001, held by 甲; the recall clears its seatId to 0 in the store.
        rowMenu(d, page, 1, 31);
        assertEquals("是否确认从“甲”处撤回号码“13900000001”？", confirm());
        waitUntil("recalled", () -> "号码撤回成功，请下拉刷新！".equals(lastToast()));
        assertEquals(0, phones.get(1).getIntValue("seatId"));
        // Row 2 has no seat, so the same menu item is refused locally with a toast and no dialog.
        rowMenu(d, page, 2, 31);
        assertEquals("号码尚未分配坐席，无需撤回！", lastToast());

        // Deleting row 2 removes its phone row from the store and the list drops from 24 to 23.
        rowMenu(d, page, 2, 30);
        assertEquals("请确认是否删除号码“13900000002”？", confirm());
        waitUntil("deleted", () -> "共23条，已加载23条".equals(text(page, R.id.tvRecordCount)));
        assertNull(server.store.get("phones", phones.get(2).getIntValue("phoneId")));
    }
}
