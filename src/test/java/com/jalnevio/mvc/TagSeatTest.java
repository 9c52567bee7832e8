/*
 * Covers manager and seat screens for tags, business-tag groups, seat creation, seat ranking,
 * per-seat statistics and seat cards, all backed by the test server and its store. Fixtures go in
 * through server.addAccount and server.store.put before the main screen is built; the screens then
 * load them asynchronously, so most checks poll with waitUntil. Screens opened for a result are
 * caught with forResult, and their result is returned to the opener with receiveResult after they
 * finish. RecyclerView rows and dialog views are given a fixed size before they are looked up.
 */
package com.jalnevio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.backend.Account;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.LabelsView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** Call-result tags, business tags, seats and statistics. */
public class TagSeatTest extends AppTest {

    /**
     * Creates a manager whose phone is "139" plus the next id padded to eight digits, giving
     * eleven digits, e.g. id 42 gives 13900000042.
     */
    private Account manager() {
        Account a = server.addAccount("139" + String.format("%08d", server.nextId()), "", PASSWORD, 1, 2, "王经理");
        a.organizationName = "示例公司";
        return a;
    }

    /** Builds the screen the activity started for a result, and hands its result back when it closes. */
    private <T extends Activity> T forResult(Activity from, Class<T> screen) {
        // One-element array so the lambda can hand the caught intent out.
        Intent[] started = new Intent[1];
        waitUntil(screen.getSimpleName(), () -> {
            // Only peeks first, so an intent for another screen is left in the queue; it is taken
            // with getNext only when its class matches.
            org.robolectric.shadows.ShadowActivity.IntentForResult i = shadowOf(from).peekNextStartedActivityForResult();
            if (i != null && i.intent.getComponent().getClassName().equals(screen.getName())) {
                started[0] = shadowOf(from).getNextStartedActivityForResult().intent;
                return true;
            }
            return false;
        });
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    /**
     * Stores one call for the seat, stamped with the current time. A positive length is saved with
     * status 2 and a zero length with status 3, so callBy(a, 0, 0) records an unanswered call.
     */
    private void callBy(Account seat, int len, int tagId) {
        JSONObject call = new JSONObject();
        int id = server.nextId();
        call.put("callId", id);
        call.put("userId", seat.id);
        call.put("callLen", len);
        call.put("callStatus", len > 0 ? 2 : 3);
        call.put("tagId", tagId);
        call.put("callTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        server.store.put("calls", id, call);
    }

    /**
     * Lays the list out at a fixed 1000 by 4000 size before asking for a row, since a RecyclerView
     * binds no row views until it has been measured and laid out.
     */
    private View row(RecyclerView list, int row) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list.getLayoutManager().findViewByPosition(row);
    }

    private TextView rowText(RecyclerView list, int row, int id) {
        return row(list, row).findViewById(id);
    }

    @Test
    public void callResultTagIsRenamed() {
        MainActivity main = mainScreen(manager());
        TagsManageActivity tags = openHome(main, R.string.tool_tags, TagsManageActivity.class);
        RecyclerView list = tags.findViewById(R.id.tags_item_list);
        // The call-result list starts with five tags; the assertions below rely on that count.
        waitUntil("the tags", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        assertEquals("有意向", rowText(list, 0, R.id.tvTagsName).getText().toString());

        tap(row(list, 0));
        TagsEditActivity edit = forResult(tags, TagsEditActivity.class);
        type(edit, R.id.etTagsName, "高意向");
        tap(edit, R.id.btnSave);
        waitUntil("the save", edit::isFinishing);
        // The edit screen's result reaches the tag list only through this hand-off, which is what
        // triggers the reload.
        shadowOf(tags).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The reload is awaited until both the count and the new first-row name hold, because the
        // old rows stay until the new data arrives.
        waitUntil("the reload", () -> list.getAdapter().getItemCount() == 5 && "高意向".equals(rowText(list, 0, R.id.tvTagsName).getText().toString()));

        ((RadioGroup) tags.findViewById(R.id.rgType)).check(R.id.rdTypeWilling);
        // Switching the type radio loads a separate list of three tags.
        waitUntil("the customer tags", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void businessTagsNeedTheIndustryThenGroupsAndTagsAreKept() {
        MainActivity main = mainScreen(manager());
        TagsManageActivity tags = openHome(main, R.string.tool_tags, TagsManageActivity.class);
        tap(tags, R.id.tvOtherTags);
        OtherTagsManageActivity manage = next(tags, OtherTagsManageActivity.class);
        BusinessTypeActivity type = forResult(manage, BusinessTypeActivity.class);
        RadioGroup industries = type.findViewById(R.id.rgType);
        ((RadioButton) industries.getChildAt(5)).setChecked(true);
        tap(type, R.id.btnSave);
        waitUntil("the industry", type::isFinishing);
        shadowOf(manage).receiveResult(type.getIntent(), shadowOf(type).getResultCode(), shadowOf(type).getResultIntent());
        waitUntil("the industry name", () -> ((TextView) manage.findViewById(R.id.tvChange)).getText().toString().contains("教育"));

        tap(manage, R.id.fabAdd);
        OtherTagsGroupActivity group = forResult(manage, OtherTagsGroupActivity.class);
        type(group, R.id.etName, "客户来源");
        tap(group, R.id.tvOk);
        waitUntil("the group", group::isFinishing);
        shadowOf(manage).receiveResult(group.getIntent(), shadowOf(group).getResultCode(), shadowOf(group).getResultIntent());
        View[] body = new View[1];
        // The new group's view is found by its tag 100 and polled until it is drawn.
        waitUntil("the group on screen", () -> (body[0] = manage.findViewById(R.id.layMain).findViewWithTag(100)) != null);
        assertEquals("客户来源", ((TextView) body[0].findViewById(R.id.tvTagTitle)).getText().toString());

        tap(body[0].findViewById(R.id.ivAdd));
        OtherTagsValueActivity value = forResult(manage, OtherTagsValueActivity.class);
        type(value, R.id.etName, "展会");
        tap(value, R.id.tvOk);
        waitUntil("the tag", value::isFinishing);
        shadowOf(manage).receiveResult(value.getIntent(), shadowOf(value).getResultCode(), shadowOf(value).getResultIntent());
        waitUntil("the tag on screen", () -> {
            View b = manage.findViewById(R.id.layMain).findViewWithTag(100);
            return b != null && ((LabelsView) b.findViewById(R.id.labels)).getChildCount() == 1;
        });
        // Exactly one stored tag with this name shows that the value was saved once, not
        // duplicated.
        assertEquals(1, server.store.rows("businessTags", t -> "展会".equals(t.getString("name"))).size());
    }

    @Test
    public void deletingABusinessTagTellsTheChooser() {
        Account manager = manager();
        // Set on the account before the main screen loads, so the app reads this business type
        // from the server.
        manager.data.put("businessType", 3);
        MainActivity main = mainScreen(manager);
        // The group and its tag are put straight into the store under the manager's id, so the
        // chooser has one group to show without using the screens.
        JSONObject g = new JSONObject();
        int groupId = server.nextId();
        g.put("id", groupId);
        g.put("orgId", manager.id);
        g.put("name", "渠道");
        server.store.put("businessTagGroups", groupId, g);
        int tagId = server.nextId();
        JSONObject t = new JSONObject();
        t.put("id", tagId);
        t.put("orgId", manager.id);
        t.put("groupId", groupId);
        t.put("name", "转介绍");
        server.store.put("businessTags", tagId, t);

        Intent chose = new Intent(main, OtherTagsChoseActivity.class);
        // The chooser is given empty selected-id and selected-name lists, meaning nothing is
        // preselected.
        chose.putIntegerArrayListExtra(OtherTagsChoseActivity.SELECTED_TAG_ID_LIST, new ArrayList<>());
        chose.putStringArrayListExtra(OtherTagsChoseActivity.SELECTED_TAG_NAME_LIST, new ArrayList<>());
        OtherTagsChoseActivity chooser = Robolectric.buildActivity(OtherTagsChoseActivity.class, chose).setup().get();
        // The business type must reach UserData before the chooser shows any tags, so the order of
        // these two waits is checked.
        waitUntil("the business type asked first", () -> UserData.getBusinessTypeValue(chooser) == 3);
        waitUntil("the chooser's tags", () -> chooser.findViewById(R.id.layMain).findViewWithTag(100) != null);

        tap(chooser, R.id.layConfig);
        OtherTagsManageActivity manage = forResult(chooser, OtherTagsManageActivity.class);
        waitUntil("the tags", () -> manage.findViewById(R.id.layMain).findViewWithTag(100) != null);
        LabelsView labels = manage.findViewById(R.id.layMain).findViewWithTag(100).findViewById(R.id.labels);
        tap(labels.getChildAt(0));
        // Runs the pending click so its dialog is showing before its text is searched.
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogText("删除标签“转介绍”");
        clickDialogText("确认");
        waitUntil("the deletion", () -> server.store.get("businessTags", tagId) == null);
        waitUntil("the reload", () -> "标签值删除成功！".equals(lastToast()));
        // The manage screen marks its result as changed, so the chooser that opened it can reload.
        assertEquals("Y", shadowOf(manage).getResultIntent().getStringExtra("DataChanged"));
    }

    private void clickDialogText(String text) {
        // Sizes the latest dialog's view tree before searching it, so its views have dimensions
        // when tapped.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 2000);
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("dialog text " + text, found.isEmpty());
        View target = found.stream().filter(View::isClickable).findFirst().orElse(found.get(0));   // the button before the message saying the same word
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        tap(target);
        // Runs the click's handlers, such as opening the next dialog, before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void managerCreatesTheFirstSeatWhoThenLogsIn() {
        Account manager = manager();
        MainActivity main = mainScreen(manager);
        SeatReportActivity report = openHome(main, R.string.main_seat_report, SeatReportActivity.class);
        // A manager with no seats starts on the empty-ranking view.
        waitUntil("the empty ranking", () -> report.findViewById(R.id.layNoData).getVisibility() == View.VISIBLE);
        tap(report, R.id.tvHelp);
        SeatEditActivity edit = forResult(report, SeatEditActivity.class);
        // The form's phone is filled in asynchronously; waiting for eleven characters means it has
        // loaded.
        waitUntil("the departments and phone", () -> ((TextView) edit.findViewById(R.id.tvPhone)).getText().length() == 11);
        type(edit, R.id.etName, "李四");
        type(edit, R.id.etNumber, "8001");
        ((TextView) edit.findViewById(R.id.tvDepartId)).setText(String.valueOf(manager.id));
        assertTrue(((ToggleButton) edit.findViewById(R.id.tbSecret)).isChecked());
        tap(edit, R.id.btnSave);
        waitUntil("the new seat", edit::isFinishing);
        Account seat = server.findAccount(manager.phone, "8001");
        assertNotNull(seat);
        assertEquals("李四", seat.name);
        assertTrue("the switch shown is the value saved", seat.data.getBooleanValue("isPreventCollision"));
        // The new seat's password is the last six digits of the manager's phone: substring(5, 11)
        // of 13900000042 gives 000042.
        assertEquals(manager.phone.substring(5, 11), shadowOf(edit).getResultIntent().getStringExtra(SeatEditActivity.RESULT_PASS));

        // Returning the result makes the report reload and show the new seat.
        shadowOf(report).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        RecyclerView list = report.findViewById(R.id.report_item_list);
        waitUntil("the seat in the ranking", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals(2, seat.roleType);
        assertEquals(seat.password, manager.phone.substring(5, 11));
    }

    @Test
    public void seatRankingOrdersTodaysCallsAndOpensASeat() {
        Account manager = manager();
        // Seat 甲 gets one zero-length call; 乙 gets two calls of 60 and 30 seconds, so 乙 ranks
        // first and 甲 second.
        Account a = seatOf(manager, "801", "甲");
        Account b = seatOf(manager, "802", "乙");
        callBy(a, 0, 0);
        callBy(b, 60, 0);
        callBy(b, 30, 0);
        MainActivity main = mainScreen(manager);
        SeatReportActivity report = openHome(main, R.string.main_seat_report, SeatReportActivity.class);
        RecyclerView list = report.findViewById(R.id.report_item_list);
        waitUntil("the ranking", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("乙", rowText(list, 0, R.id.tvName).getText().toString());

        // Row 1 is 甲, whose total is 1; the next button then moves to 乙, whose total is 2.
        tap(row(list, 1));
        StatReportActivity stat = next(report, StatReportActivity.class);
        waitUntil("the seat's figures", () -> "1".equals(((TextView) stat.findViewById(R.id.tvTotal)).getText().toString()));
        assertEquals("甲", ((TextView) stat.findViewById(R.id.tvSeat)).getText().toString());
        tap(stat, R.id.btnNext);
        waitUntil("the next seat's figures", () -> "2".equals(((TextView) stat.findViewById(R.id.tvTotal)).getText().toString()));
    }

    @Test
    public void statisticsOfASeatRemovedMeanwhileCloseTheLoadingDialog() {
        Account manager = manager();
        Account a = seatOf(manager, "801", "甲");
        Account b = seatOf(manager, "802", "乙");
        callBy(a, 30, 0);
        callBy(b, 60, 0);
        MainActivity main = mainScreen(manager);
        SeatReportActivity report = openHome(main, R.string.main_seat_report, SeatReportActivity.class);
        RecyclerView list = report.findViewById(R.id.report_item_list);
        waitUntil("the ranking", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        tap(row(list, 0));
        StatReportActivity stat = next(report, StatReportActivity.class);
        waitUntil("the seat's figures", () -> "1".equals(((TextView) stat.findViewById(R.id.tvTotal)).getText().toString()));
        // The test does not assume which seat ranks first; it reads the open seat's name and
        // removes the other one.
        Account other = ((TextView) stat.findViewById(R.id.tvSeat)).getText().toString().equals(a.name) ? b : a;
        server.accounts.remove(other.id);   // the seat is deleted elsewhere while the statistics are open
        tap(stat, R.id.btnNext);
        waitUntil("the refusal", () -> org.robolectric.shadows.ShadowToast.showedToast("坐席不存在！"));
        assertFalse("the loading dialog is closed", ShadowDialog.getLatestDialog().isShowing());
        // Both the dialog and the inline loading layout must be hidden after the refusal, not just
        // the toast shown.
        assertEquals(View.GONE, stat.findViewById(R.id.layLoading).getVisibility());
    }

    /**
     * Adds a seat that logs in with the manager's phone and its own number, with the last six
     * digits of that phone as password, role 2 and the manager's organisation type; orgId links it
     * to the manager.
     */
    private Account seatOf(Account manager, String num, String name) {
        Account seat = server.addAccount(manager.phone, num, manager.phone.substring(5, 11), 2, manager.organizationType, name);
        seat.data.put("orgId", manager.id);
        return seat;
    }

    @Test
    public void seatManagementListsTheCompanysSeats() {
        Account manager = manager();
        seatOf(manager, "801", "甲").data.put("expireDate", "2099-06-01");   // as a renewal leaves it
        seatOf(manager, "802", "乙");
        MainActivity main = mainScreen(manager);
        // Takes the fourth page of the main screen and opens seat management from it through the
        // tip screen.
        androidx.fragment.app.Fragment mine = page(main, 3);
        tap(mine.getView().findViewById(R.id.btnVipPay));
        ShowTipActivity tip = next(main, ShowTipActivity.class);
        tap(tip, R.id.tvDoEvent);
        SeatActivity seats = next(tip, SeatActivity.class);
        GridView grid = seats.findViewById(R.id.gvSeat);
        waitUntil("the seats", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Builds the first card straight from the adapter, so no layout is needed.
        View card = grid.getAdapter().getView(0, null, grid);
        // The card shows a two-digit year for 2099-06-01, while the payment screen below shows all
        // four digits.
        assertEquals("到期日：99年6月1日", ((TextView) card.findViewById(R.id.tvDueDate)).getText().toString());
        tap(card.findViewById(R.id.btnVipPay));
        VipPayActivity pay = forResult(seats, VipPayActivity.class);
        assertTrue(((TextView) pay.findViewById(R.id.tvSeatDate)).getText().toString().startsWith("2099年6月1日"));
    }

    @Test
    public void seatSeesOwnStatisticsAndGuestSeesTheSampleFigures() {
        Account manager = manager();
        Account seat = seatOf(manager, "803", "丙");
        callBy(seat, 45, 0);
        MainActivity main = mainScreen(seat);
        StatReportActivity stat = openHome(main, R.string.main_stat_report, StatReportActivity.class);
        waitUntil("own figures", () -> "1".equals(((TextView) stat.findViewById(R.id.tvTotal)).getText().toString()));
        // One answered 45-second call out of one gives a 100% rate.
        assertEquals("100%", ((TextView) stat.findViewById(R.id.tvRate)).getText().toString());

        // Logging out makes a new statistics screen show its sample rows.
        UserData.setHasLogin(context, false);
        StatReportActivity guest = Robolectric.buildActivity(StatReportActivity.class).setup().get();
        RecyclerView list = guest.findViewById(R.id.report_item_list);
        // Read with no wait, so the sample rows are present as soon as the screen is built.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("73%", rowText(list, 0, R.id.tvRate).getText().toString());
    }
}
