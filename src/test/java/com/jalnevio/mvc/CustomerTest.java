/*
 * Drives the customer screens end to end under Robolectric against the test backend in server,
 * whose store tables (customers, phones, followups, visits, calls, courses, tags) the tests seed
 * and then inspect. Tests open CustomerActivity from the main screen's home grid, wait on the
 * visible ViewPager page's RecyclerView, and click through rows, dialogs and popups. Screens
 * started for a result are built from the captured Intent, and their result is handed back with
 * receiveResult. Two in-memory content providers serve as the phone's calendar and call log, and
 * the app's local SQLite database is read directly to check reminders and call records. Clicks go
 * through press, which spaces them past the app's double-tap guard, and most checks poll with
 * waitUntil because server answers arrive asynchronously.
 */
package com.jalnevio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.backend.Account;
import com.jalnevio.backend.CustomerRoutes;
import com.jalnevio.datepicker.wheel.WheelPicker;
import com.jalnevio.mvc.data.DatabaseConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Customers — my customers, public sea, assumed customers, detail, edit, logs, appointments. */
@org.robolectric.annotation.Config(qualifiers = "w360dp-h760dp")
public class CustomerTest extends AppTest {

    /** The phone's calendar: a content provider holding calendars, events and reminders in memory. */
    public static class Calendars extends DeviceProvider {
        /**
         * Static so tests can read inserted events without the provider instance Robolectric
         * created; an event's id is its list position plus one, and deleted events are set to null
         * rather than removed so later ids keep pointing at the same slot.
         */
        static final List<ContentValues> events = new ArrayList<>();
        /**
         * Per instance; query turns it into one row per inserted calendar, with _ID values 1 to n.
         */
        private final List<ContentValues> calendars = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only the _ID column is returned, whatever the projection; every path other than
            // /calendars gets an empty cursor.
            MatrixCursor c = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            if (uri.getPath().startsWith("/calendars")) {
                for (int i = 0; i < calendars.size(); i++) c.addRow(new Object[]{i + 1});
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Paths other than calendars and events go into a throwaway list, so their insert
            // still returns an id of 1 but nothing is kept.
            List<ContentValues> table = uri.getPath().startsWith("/calendars") ? calendars
                    : uri.getPath().startsWith("/events") ? events : new ArrayList<>();
            table.add(values);
            // The id is the table size after adding, so the first event gets 1, the id the
            // reminder tests expect as eventId.
            return ContentUris.withAppendedId(uri, table.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // A uri without a last path segment parses as -1, which the range check below refuses.
            int id = (int) ContentUris.parseId(uri);
            // Only events can be deleted; deleting the same id twice returns 0 the second time
            // because its slot is already null.
            if (uri.getPath().startsWith("/events") && id > 0 && id <= events.size() && events.get(id - 1) != null) {
                events.set(id - 1, null);
                return 1;
            }
            return 0;
        }
    }

    // ---- steps ----

    /** Opens the customer pages from the main screen's home menu (its first item). */
    private CustomerActivity customers(Account account) {
        MainActivity main = mainScreen(account);
        // Selects the main screen's first page so the home grid is the one on show before it is
        // searched.
        page(main, 0);
        GridView grid = main.findViewById(R.id.gvHome);
        // Clicks grid item 0 with its laid-out child view, as a finger tap on the first tile
        // would.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return next(main, CustomerActivity.class);
    }

    private JSONObject customer(Account owner, Account seat, String phone, String name) {
        // Every test customer gets the same company and label; passing null as seat creates a
        // customer no seat holds, which the tests use as a public-sea customer. The returned row's
        // phoneId serves as the customer id throughout.
        return CustomerRoutes.addCustomer(server, owner, seat, phone, name, "某某公司", "老客户");
    }

    /** The visible page's list once it shows the given number of rows. */
    private RecyclerView rows(Activity screen, int count) {
        // A one-element array lets the polling lambda hand the found list back out.
        RecyclerView[] rv = new RecyclerView[1];
        waitUntil(count + " rows", () -> {
            rv[0] = visibleList(screen);
            // Requires the adapter count to equal count, the list to be visible and at least one
            // child laid out; for 40 rows one child is enough, since a RecyclerView only lays out
            // the rows that fit, and for 0 rows the child check passes at once.
            return rv[0] != null && rv[0].getAdapter() != null && rv[0].getAdapter().getItemCount() == count
                    && rv[0].getVisibility() == View.VISIBLE && rv[0].getChildCount() >= Math.min(count, 1);
        });
        // Drains posted layout and bind work so callers read child views that show the new data.
        shadowOf(Looper.getMainLooper()).idle();
        return rv[0];
    }

    private RecyclerView visibleList(Activity screen) {
        if (screen instanceof CustomerActivity) {
            androidx.viewpager.widget.ViewPager pager = screen.findViewById(R.id.viewPage);
            // Assumes the fragment manager lists the pages in pager order, so the current item's
            // index picks the page on show.
            Fragment f = ((CustomerActivity) screen).getSupportFragmentManager().getFragments().get(pager.getCurrentItem());
            // A page whose view is not created yet yields null, and rows keeps polling.
            return f.getView() == null ? null : f.getView().findViewById(R.id.customer_item_list);
        }
        // Any other screen yields null, so rows keeps waiting.
        return null;
    }

    private Fragment currentPage(CustomerActivity screen) {
        androidx.viewpager.widget.ViewPager pager = screen.findViewById(R.id.viewPage);
        return screen.getSupportFragmentManager().getFragments().get(pager.getCurrentItem());
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void tapRow(RecyclerView rv, int position, int id) {
        // position is an index among the laid-out children, not an adapter position; an id of 0
        // clicks the whole row, which opens the detail.
        View row = rv.getChildAt(position);
        press(id == 0 ? row : row.findViewById(id));
    }

    /** The message of the dialog now showing. */
    private String dialogMessage() {
        // getLatestDialog returns the most recently shown dialog, so this reads the dialog the
        // last click opened.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", d);
        return ((TextView) d.findViewById(R.id.tvMessageContent)).getText().toString();
    }

    private void confirmDialog() {
        // The confirm button of the app's message dialog; pressing it spaces the click like any
        // other.
        press(ShadowDialog.getLatestDialog().findViewById(R.id.tvMessageConfirm));
    }

    private Intent startedForResult(Activity host) {
        Intent[] i = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call sees the next screen
        // started after the previous one.
        waitUntil("a screen to start", () -> (i[0] = shadowOf(host).getNextStartedActivity()) != null);
                return i[0];
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // first loads exist on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Returns a screen's result to the fragment page that started it. */
    private void returnResult(Activity host, Intent request, Activity from) {
        // Reads the finished screen's result code and data and delivers them to the host's
        // onActivityResult, then drains the looper so the reload it triggers is posted.
        shadowOf(host).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<JSONObject> stored(String table, java.util.function.Predicate<JSONObject> match) {
        // Rows of a backend table that match the predicate, as the server holds them now.
        return server.store.rows(table, match);
    }

    // ---- my customers ----

    @Test
    public void myCustomersListTheAccountsOwnCustomers() {
        Account me = personalAccount();
        Account other = personalAccount();
        // The other account's customer must not appear, so the list below holds exactly one row.
        customer(me, me, "13900000001", "李四");
        customer(other, other, "13900000002", "王五");
        CustomerActivity screen = customers(me);
        assertEquals("我的客户", text(screen.getWindow().getDecorView(), R.id.tvTitle));
        RecyclerView rv = rows(screen, 1);
        assertEquals("号码：13900000001", text(rv.getChildAt(0), R.id.tvPhone));
        assertEquals("姓名：李四", text(rv.getChildAt(0), R.id.tvName));
        // The count line shows the server's total and how many rows are loaded.
        assertEquals("共有 1 位客户，已加载 1 位", text(screen.getWindow().getDecorView(), R.id.tvRecordCount));
    }

    @Test
    public void filterFindsByNameAndResetShowsAllAgain() {
        Account me = personalAccount();
        customer(me, me, "13900000001", "李四");
        customer(me, me, "13900000002", "王五");
        CustomerActivity screen = customers(me);
        rows(screen, 2);
        tap(screen, R.id.tvFilter);
        // The filter opens a PopupWindow; its content view holds the name field and the search and
        // reset buttons.
        PopupWindow search = shadowOf((android.app.Application) context).getLatestPopupWindow();
        ((TextView) search.getContentView().findViewById(R.id.etCustomerName)).setText("王");
        // The name filter is set to a single character that only the second customer's name
        // contains.
        press(search.getContentView().findViewById(R.id.tvSearch));
        RecyclerView rv = rows(screen, 1);
        assertEquals("姓名：王五", text(rv.getChildAt(0), R.id.tvName));
        // The search tip icon shows while a filter is active.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivSearchTip).getVisibility());

        // The same popup is used again after reopening; reset clears the filter and the next
        // search shows both rows.
        tap(screen, R.id.tvFilter);
        press(search.getContentView().findViewById(R.id.tvReset));
        press(search.getContentView().findViewById(R.id.tvSearch));
        rows(screen, 2);
        assertEquals(View.GONE, screen.findViewById(R.id.ivSearchTip).getVisibility());
    }

    /** Drags a finger over the view by dy pixels (down to refresh, up to load more). */
    private void drag(View v, float dy) {
        // Touches the view's centre, moves in four equal steps 20 ms apart and lifts at the full
        // distance; for dy of -400 the moves reach -100, -200, -300 and -400.
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Drains the looper so the refresh or load-more listener runs before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Static, so the spacing also holds from one test method to the next.
     */
    private static long lastPress;

    /** Clicks a view, first waiting out the app's 800 ms double-tap guard (Common.isNotFastDoubleClick). */
    private void press(View v) {
        // 810 is the 800 ms guard plus a 10 ms margin; with a last press at 1000 and now at 1300
        // the sleep is 510 ms, and a wait of zero or less sleeps not at all.
        long wait = lastPress + 810 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // On interruption the flag is restored and the click still goes ahead.
                Thread.currentThread().interrupt();
            }
        }
        // The press time is taken before the click, so the next wait is measured from here.
        lastPress = System.currentTimeMillis();
        assertNotNull(v);
        v.performClick();
        // Runs the work the click posted before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    protected void tap(Activity a, int id) {
        press(a.findViewById(id));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        Account me = personalAccount();
        // 45 customers numbered 13900000100 to 13900000144, one more than a first page can show.
        for (int i = 0; i < 45; i++) customer(me, me, String.format("139000001%02d", i), "客户" + i);
        CustomerActivity screen = customers(me);
        // The first page loads 40 rows, leaving 5 for the next page.
        RecyclerView rv = rows(screen, 40);
        assertEquals("共有 45 位客户，已加载 40 位", text(screen.getWindow().getDecorView(), R.id.tvRecordCount));
        // The list scrolls to its last loaded row before the drag, so the drag reaches the end of
        // the list.
        rv.scrollToPosition(39);
        shadowOf(Looper.getMainLooper()).idle();
        // Dragging up over the refresh layout at the end of the list asks for the next page.
        drag(screen.findViewById(R.id.refreshLayout), -400);
        // The five remaining rows are appended, giving 45.
        rows(screen, 45);
        assertEquals("共有 45 位客户，已加载 45 位", text(screen.getWindow().getDecorView(), R.id.tvRecordCount));
    }

    @Test
    public void addingACustomerStoresItAsMineAndReloadsTheList() {
        Account me = personalAccount();
        CustomerActivity screen = customers(me);
        // With no customers the empty-state view shows; waiting for it also means the first load
        // has finished.
        waitUntil("the empty list", () -> screen.findViewById(R.id.layNoData).getVisibility() == View.VISIBLE);
        tap(screen, R.id.fabAdd);
        Intent request = startedForResult(screen);
        // The EditMode extra tells the edit screen to create a customer for the account's own
        // list.
        assertEquals("NewCustomerMine", request.getStringExtra("EditMode"));
        CustomerEditActivity edit = build(CustomerEditActivity.class, request);
        assertEquals("新增客户", text(edit.getWindow().getDecorView(), R.id.tvTitle));
        type(edit, R.id.etPhone, "13912345678");
        type(edit, R.id.etName, "赵六");
        tap(edit, R.id.btnSave);
        waitUntil("the server's answer", () -> "客户已添加到我的客户！".equals(lastToast()));
        // The edit screen finishes itself after the server accepts.
        assertTrue(edit.isFinishing());
        JSONObject row = stored("customers", c -> c.getString("phoneNumber").equals("13912345678")).get(0);
        // The new row's seatId is the signed-in account's id.
        assertEquals(me.id, row.getIntValue("seatId"));
        // Handing the result back makes the list reload and show the new row.
        returnResult(screen, request, edit);
        RecyclerView rv = rows(screen, 1);
        assertEquals("姓名：赵六", text(rv.getChildAt(0), R.id.tvName));
    }

    @Test
    public void newCustomerChecksItsFieldsBeforeSending() {
        Account me = personalAccount();
        CustomerActivity screen = customers(me);
        tap(screen, R.id.fabAdd);
        CustomerEditActivity edit = build(CustomerEditActivity.class, startedForResult(screen));
        // An empty phone is refused first, then a malformed one, then a 51-character name against
        // the 50 limit; each is refused locally before anything is sent.
        tap(edit, R.id.btnSave);
        assertEquals("请输入客户的电话号码！", lastToast());
        type(edit, R.id.etPhone, "12ab");
        tap(edit, R.id.btnSave);
        assertEquals("请输入正确的电话号码！", lastToast());
        type(edit, R.id.etPhone, "13912345678");
        type(edit, R.id.etName, "名".repeat(51));
        tap(edit, R.id.btnSave);
        assertEquals("客户名称不能超过50个字！", lastToast());
        // Nothing is stored for the account after the three refused saves.
        assertTrue(stored("customers", c -> c.getIntValue("seatId") == me.id).isEmpty());
        // a number already among the company's customers is refused by the server
        customer(me, me, "13912345679", "重复");
        // The name is cleared so that only the duplicate number can be refused.
        type(edit, R.id.etName, "");
        type(edit, R.id.etPhone, "13912345679");
        tap(edit, R.id.btnSave);
        waitUntil("the refusal", () -> "该号码已在客户库中！".equals(lastToast()));
        // A refused save keeps the edit screen open.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void dialingOpensTheSimCallScreenAfterTheFirstConfirmation() {
        Account me = personalAccount();
        JSONObject c = customer(me, me, "13900000001", "李四");
        CustomerActivity screen = customers(me);
        RecyclerView rv = rows(screen, 1);
        // The first dial asks for confirmation in a message dialog.
        tapRow(rv, 0, R.id.layDial);
        assertEquals("是否开始外呼？", dialogMessage());
        confirmDialog();
        Intent call = startedForResult(screen);
        assertEquals(SimCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("13900000001", call.getStringExtra("PhoneNumber"));
        assertEquals(c.getIntValue("phoneId"), call.getIntExtra("PhoneId", 0));
        assertEquals("李四", call.getStringExtra("Name"));
        assertTrue(call.getBooleanExtra("FromCRM", false));
        // The call screen gets these fixed TaskClass and CallWay values from the list.
        assertEquals(4, call.getIntExtra("TaskClass", 0));
        assertEquals(11, call.getIntExtra("CallWay", 0));
        // confirmed once, later dials start at once
        tapRow(rv, 0, R.id.layDial);
        // After one confirmation the next dial starts the call screen at once, with no dialog in
        // between.
        assertEquals(SimCallActivity.class.getName(), startedForResult(screen).getComponent().getClassName());
    }

    @Test
    public void dialingStopsAtTheDailyLimitWithoutVip() {
        Account me = personalAccount();
        customer(me, me, "13900000001", "李四");
        CustomerActivity screen = customers(me);
        RecyclerView rv = rows(screen, 1);
        // With today's call count set to 40 the dial is refused with the renewal message.
        com.jalnevio.mvc.call.CallUtil.setCallToday(context, 40);
        tapRow(rv, 0, R.id.layDial);
        assertEquals("今天的外呼体验次数已用完，\n建议续费会员！\n软件会继续升级和优化", dialogMessage());
        // No screen is started when the dial is refused.
        assertTrue(shadowOf(screen).getNextStartedActivity() == null);
    }

    @Test
    public void smsScreenGetsTheCustomersNumberAndId() {
        Account me = personalAccount();
        JSONObject c = customer(me, me, "13900000001", "李四");
        CustomerActivity screen = customers(me);
        // The row's SMS button opens the message screen for that customer.
        tapRow(rows(screen, 1), 0, R.id.layCustomerSMS);
        Intent sms = startedForResult(screen);
        assertEquals(SendSMSActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals("13900000001", sms.getStringExtra("PhoneNumber"));
        assertEquals(c.getIntValue("phoneId"), sms.getIntExtra("PhoneId", 0));
    }

    @Test
    public void addingALogFromTheListStoresItWithItsType() {
        Account me = personalAccount();
        JSONObject c = customer(me, me, "13900000001", "李四");
        CustomerActivity screen = customers(me);
        // The row's add-log button opens the log editor for that customer.
        tapRow(rows(screen, 1), 0, R.id.layAddLog);
        Intent request = startedForResult(screen);
        CustomerLogEditActivity log = build(CustomerLogEditActivity.class, request);
        assertEquals("新增跟进日志", text(log.getWindow().getDecorView(), R.id.tvTitle));
        // Saving with no content is refused locally.
        tap(log, R.id.btnSave);
        assertEquals("请输入跟进日志内容！", lastToast());
        type(log, R.id.etContent, "客户要报价单");
        // The counter shows the six characters entered against the 200 maximum.
        assertEquals("已输入 6 字（最多 200 字）", text(log.getWindow().getDecorView(), R.id.tvCount));
        // Choosing the SMS type stores followupType 2; a log saved from the detail tab without a
        // choice stores 3.
        tap(log, R.id.rdTypeSms);
        tap(log, R.id.btnSave);
        waitUntil("the saved log", () -> "日志记录成功".equals(lastToast()));
        JSONObject stored = stored("followups", f -> f.getIntValue("phoneId") == c.getIntValue("phoneId")).get(0);
        assertEquals("客户要报价单", stored.getString("followupContent"));
        assertEquals(2, stored.getIntValue("followupType"));
        returnResult(screen, request, log);
        RecyclerView rv = rows(screen, 1);
        // After the reload the row shows the new log as its latest.
        waitUntil("the last log in the row", () -> text(rv.getChildAt(0), R.id.tvLastLog).equals("最近日志：客户要报价单"));
    }

    @Test
    public void reminderWritesTheCalendarTheServerAndTheLocalDatabase() {
        // The calendar provider must exist and the local database be fresh before the reminder is
        // written.
        calendar();
        freshDatabase();
        Account me = personalAccount();
        JSONObject c = customer(me, me, "13900000001", "李四");
        CustomerActivity screen = customers(me);
        tapRow(rows(screen, 1), 0, R.id.layAppointment);
        // The reminder form is a popup holding the content field and the date wheels.
        PopupWindow popup = shadowOf((android.app.Application) context).getLatestPopupWindow();
        View dialog = popup.getContentView();
        ((TextView) dialog.findViewById(R.id.etContent)).setText("回访报价");
        // choose next year on the year wheel: tap the row below the middle
        WheelPicker year = dialog.findViewById(R.id.year_wheel);
        // Moves the year wheel one row forward; the year after the current one is checked on the
        // stored visit below.
        tapBelowMiddle(year);
        press(dialog.findViewById(R.id.tvDateConfirm));
        waitUntil("the server's answer", () -> "回访提醒已提交，请关注手机提醒！".equals(lastToast()));
        // Exactly one event goes into the calendar, titled with the customer's phone and name.
        assertEquals(1, Calendars.events.size());
        assertEquals("回访提醒 - 13900000001(李四)", Calendars.events.get(0).getAsString(CalendarContract.Events.TITLE));
        JSONObject visit = stored("visits", v -> v.getIntValue("phoneId") == c.getIntValue("phoneId")).get(0);
        assertEquals("回访报价", visit.getString("visitContent"));
        // eventId 1 is the id Calendars.insert returned for that first event.
        assertEquals(1L, visit.getLongValue("eventId"));
        assertTrue(visit.getString("visitDatetime").startsWith(String.valueOf(java.time.Year.now().getValue() + 1)));
        // The local row is written after the server answers, so it is polled for.
        waitUntil("the local reminder", () -> !localReminders(c).isEmpty());
        // The expected row lists event id, notice time, remind type, phone, name, content and read
        // flag, in localReminders' column order.
        assertEquals(List.of("1|" + visit.getString("visitDatetime") + "|2|13900000001|李四|回访报价|N"), localReminders(c));
    }

    /** The phone's calendar and the app's permission to write it. */
    private void calendar() {
        // Registers the provider under the calendar authority; events is static and cleared here,
        // because an earlier test may have left entries.
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        Calendars.events.clear();
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
    }

    /** A fresh install with storage access: the splash copies the bundled database (res/raw/mydb.db) the app then uses. */
    private void freshDatabase() {
        // File.delete returns false when the file is absent, and that case is ignored.
        new File(DatabaseConstant.DATABASE_PATH + DatabaseConstant.DATABASE_NAME).delete();
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    /** Rows of the app's local database, columns joined by "|". */
    private List<String> local(String sql, Object... args) {
        List<String> rows = new ArrayList<>();
        // Every argument is turned into a string for rawQuery, so a phoneId of 7 is bound as "7".
        String[] a = java.util.Arrays.stream(args).map(String::valueOf).toArray(String[]::new);
        // The database is opened read-only for each call and closed by try-with-resources, so each
        // call sees what the app has committed so far.
        try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                DatabaseConstant.DATABASE_PATH + DatabaseConstant.DATABASE_NAME, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
             Cursor cur = db.rawQuery(sql, a)) {
            while (cur.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Columns are joined with "|"; a SQL NULL comes back as a null string and is
                // appended as the text null.
                for (int i = 0; i < cur.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(cur.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private List<String> localReminders(JSONObject customer) {
        // The column order fixes the order of the joined values that tests compare.
        return local("select event_id, notice_time, remind_type, phone_number, c_name, content, has_read from appointment where phone_id = ?",
                customer.getIntValue("phoneId"));
    }

    private void tapBelowMiddle(WheelPicker wheel) {
        float x = wheel.getWidth() / 2f;
        // The touch lands one fifth of the wheel's height below its middle.
        float y = wheel.getHeight() / 2f + wheel.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point act as a tap, not a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the main looper by 400 ms so the wheel's settling runs, then calls
        // computeScroll once more so its final position is applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        wheel.computeScroll();
    }

    @Test
    public void openingARowShowsTheCustomersDetail() {
        Account me = personalAccount();
        JSONObject c = customer(me, me, "13900000001", "李四");
        CustomerActivity screen = customers(me);
        // Tapping the row itself, id 0, opens the detail.
        tapRow(rows(screen, 1), 0, 0);
        Intent request = startedForResult(screen);
        // The detail is opened with the customer's phoneId as CustomerId.
        assertEquals(c.getIntValue("phoneId"), request.getIntExtra("CustomerId", 0));
        CustomerDetailActivity detail = build(CustomerDetailActivity.class, request);
        waitUntil("the detail", () -> text(detail.getWindow().getDecorView(), R.id.tvCustomerName).equals("客户姓名：李四"));
        assertEquals("13900000001", text(detail.getWindow().getDecorView(), R.id.tvPhoneNumber));
        assertEquals("公司名称：某某公司", text(detail.getWindow().getDecorView(), R.id.tvCustomerCompany));
        // A customer added through the app shows the app-entry source.
        assertEquals("来源：APP录入", text(detail.getWindow().getDecorView(), R.id.tvCustomerFrom));
    }

    @Test
    public void tappingTheNumberOfACustomerDeletedMeanwhileKeepsTheDetailOpen() {
        Account me = personalAccount();
        JSONObject c = customer(me, me, "13900000043", "李四");
        CustomerActivity screen = customers(me);
        RecyclerView list = rows(screen, 1);
        // The row is removed from both tables after the list has loaded, so the detail's own load
        // finds nothing.
        server.store.table("customers").remove(c.getIntValue("phoneId"));   // deleted elsewhere while the list shows it
        server.store.table("phones").remove(c.getIntValue("phoneId"));
        tapRow(list, 0, 0);
        CustomerDetailActivity detail = build(CustomerDetailActivity.class, startedForResult(screen));
        // showedToast matches any toast shown so far, not only the latest.
        waitUntil("the refused detail", () -> org.robolectric.shadows.ShadowToast.showedToast("客户不存在！"));
        // Tapping the number of the missing customer must leave the detail open.
        tap(detail, R.id.tvPhoneNumber);
        assertFalse(detail.isFinishing());
    }

    @Test
    public void exportWritesTheLoadedRowsToAnExcelFile() throws Exception {
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        Account me = personalAccount();
        customer(me, me, "13900000001", "李四");
        CustomerActivity screen = customers(me);
        rows(screen, 1);
        // The export button shows once rows are loaded.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvExcel).getVisibility());
        tap(screen, R.id.tvExcel);
        assertEquals("是否确认导出当前列表显示的客户数据？", dialogMessage());
        confirmDialog();
        // The file name is the list's name followed by today's date as eight digits.
        String day = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        File file = new File(SplashActivity.APP_PATH + "/导出数据/我的客户" + day + ".xlsx");
        assertTrue(file.exists());
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(file)) {
            // Row 0 holds the headers, so row 1, cell 1 is the first customer's phone number.
            assertEquals("13900000001", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
        }
    }

    // ---- company: public sea, assumed customers, settings ----

    private Account manager() {
        // The phone is 137 followed by the next id padded to eight digits, so an id of 42 gives
        // 13700000042, a new number on each call.
        String phone = "137" + String.format("%08d", server.nextId());
        return server.addAccount(phone, "", PASSWORD, 1, 2, "经理");
    }

    private Account seat(Account manager, String num, String name) {
        // A seat is created under the manager's phone with its own seat number and name.
        return server.addAccount(manager.phone, num, PASSWORD, 2, 2, name);
    }

    private void bottomTab(CustomerActivity screen, int id) {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) screen.findViewById(R.id.navView)).setSelectedItemId(id);
        // setSelectedItemId switches pages as a tap on the bottom bar would, and the drain lets
        // the new page build.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void seatClaimsACustomerFromTheSea() {
        Account boss = manager();
        Account me = seat(boss, "001", "小王");
        // A null seat makes this a public-sea customer.
        JSONObject c = customer(boss, null, "13900000011", "孙七");
        CustomerActivity screen = customers(me);
        assertEquals("我的客户", text(screen.getWindow().getDecorView(), R.id.tvTitle));
        bottomTab(screen, R.id.navigation_customer_sea);
        assertEquals("公海客户", text(screen.getWindow().getDecorView(), R.id.tvTitle));
        RecyclerView rv = rows(screen, 1);
        // Seats get no delete button on sea rows.
        assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.layCustomerDelete).getVisibility());
        tapRow(rv, 0, R.id.layCustomerGet);
        // The claim dialog masks the middle four digits.
        assertEquals("是否确认领取客户“139****0011”？", dialogMessage());
        confirmDialog();
        waitUntil("the claim", () -> "已成功转入到“我的客户”！".equals(lastToast()));
        // Claiming sets the customer's seatId to the seat.
        assertEquals(me.id, server.store.get("customers", c.getIntValue("phoneId")).getIntValue("seatId"));
        bottomTab(screen, R.id.navigation_customer_mine);
        // A positive dy drags down, refreshing the seat's own list so the claimed customer
        // appears.
        drag(currentPage(screen).getView().findViewById(R.id.refreshLayout), 600);
        assertEquals("号码：13900000011", text(rows(screen, 1).getChildAt(0), R.id.tvPhone));
    }

    @Test
    public void claimingACustomerSomeoneTookFirstShowsTheServersRefusal() {
        Account boss = manager();
        Account me = seat(boss, "001", "小王");
        Account other = seat(boss, "002", "小李");
        JSONObject c = customer(boss, null, "13900000012", "孙七");
        CustomerActivity screen = customers(me);
        bottomTab(screen, R.id.navigation_customer_sea);
        RecyclerView rv = rows(screen, 1);
        // The seat changes in the store after the list has loaded, so the app still offers the
        // claim and the server refuses it.
        server.store.get("customers", c.getIntValue("phoneId")).put("seatId", other.id);
        tapRow(rv, 0, R.id.layCustomerGet);
        confirmDialog();
        waitUntil("the refusal", () -> "该客户已被领取！".equals(lastToast()));
        // The refused claim leaves the other seat as holder.
        assertEquals(other.id, server.store.get("customers", c.getIntValue("phoneId")).getIntValue("seatId"));
    }

    @Test
    public void withClaimingOffASeatSeesOnlyItsOwnCustomers() {
        Account boss = manager();
        // Setting allow_receive to false on the manager's data closes the sea for that company's
        // seats.
        boss.data.put("allow_receive", false);
        Account me = seat(boss, "001", "小王");
        customer(boss, null, "13900000013", "孙七");
        customer(boss, me, "13900000014", "周八");
        CustomerActivity screen = customers(me);
        // With the sea closed the bottom bar hides and the pager keeps a single page.
        waitUntil("the bottom bar to hide", () -> screen.findViewById(R.id.navView).getVisibility() == View.GONE);
        androidx.viewpager.widget.ViewPager pager = screen.findViewById(R.id.viewPage);
        assertEquals(1, pager.getAdapter().getCount());
        // Only the customer held by this seat is listed.
        assertEquals("号码：13900000014", text(rows(screen, 1).getChildAt(0), R.id.tvPhone));
    }

    @Test
    public void seaClosedMeanwhileEndsTheRefreshWithTheRefusal() {
        Account boss = manager();
        Account me = seat(boss, "001", "小王");
        customer(boss, null, "13900000019", "孙七");
        CustomerActivity screen = customers(me);
        bottomTab(screen, R.id.navigation_customer_sea);
        rows(screen, 1);
        // The sea is closed after the page has loaded, so the following refresh meets the refusal.
        boss.data.put("allow_receive", false);   // the manager closes the sea meanwhile
        View page = currentPage(screen).getView();
        drag(page.findViewById(R.id.refreshLayout), 600);
        waitUntil("the refusal", () -> "公司未开放客户公海！".equals(lastToast()));
        // After the refusal the loading view is hidden and the empty view shown.
        assertEquals(View.GONE, page.findViewById(R.id.layLoading).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layNoData).getVisibility());
    }

    @Test
    public void managerAssignsASeaCustomerToASeat() {
        Account boss = manager();
        Account wang = seat(boss, "001", "小王");
        JSONObject c = customer(boss, null, "13900000015", "孙七");
        CustomerActivity screen = customers(boss);
        // A manager's first page is the assumed-customers list, with its own title.
        assertEquals("已领取客户", text(screen.getWindow().getDecorView(), R.id.tvTitle));
        bottomTab(screen, R.id.navigation_customer_sea);
        RecyclerView rv = rows(screen, 1);
        // A manager gets no claim button on sea rows.
        assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.layCustomerGet).getVisibility());
        tapRow(rv, 0, R.id.layCustomerAssign);
        Dialog choice = ShadowDialog.getLatestDialog();
        android.widget.ListView seats = choice.findViewById(R.id.lvSelect);
        // Only this company's one seat is offered.
        assertEquals(1, seats.getAdapter().getCount());
        // getView builds a row view just for the click.
        seats.performItemClick(seats.getAdapter().getView(0, null, seats), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The manager sees the number unmasked, along with the chosen seat's name.
        assertEquals("是否确认将客户“13900000015”指派给“小王”？", dialogMessage());
        confirmDialog();
        waitUntil("the assignment", () -> "客户已指派给“小王”！".equals(lastToast()));
        assertEquals(wang.id, server.store.get("customers", c.getIntValue("phoneId")).getIntValue("seatId"));
        // the assumed page lists it with its seat
        bottomTab(screen, R.id.navigation_customer_mine);
        RecyclerView assumed = rows(screen, 1);
        // The assumed page names the seat now following the customer.
        assertEquals("当前跟进人：小王", text(assumed.getChildAt(0), R.id.tvLastBySeat));
    }

    @Test
    public void managerDeletesASeaCustomer() {
        Account boss = manager();
        JSONObject c = customer(boss, null, "13900000016", "孙七");
        CustomerActivity screen = customers(boss);
        bottomTab(screen, R.id.navigation_customer_sea);
        tapRow(rows(screen, 1), 0, R.id.layCustomerDelete);
        assertEquals("是否确认删除该客户“13900000016”？", dialogMessage());
        confirmDialog();
        waitUntil("the deletion", () -> "客户删除成功！".equals(lastToast()));
        // The customer's row is gone from the store.
        assertTrue(server.store.get("customers", c.getIntValue("phoneId")) == null);
    }

    @Test
    public void managerWithdrawsACustomerFromASeatAndRefreshDoesNotRepeatRows() {
        Account boss = manager();
        Account wang = seat(boss, "001", "小王");
        customer(boss, wang, "13900000018", "吴九");
        // Both customers are held by the same seat, so the assumed page lists two rows.
        JSONObject c = customer(boss, wang, "13900000017", "孙七");
        CustomerActivity screen = customers(boss);
        rows(screen, 2);
        // Refreshing after the first load must still leave exactly two rows, with none repeated.
        drag(currentPage(screen).getView().findViewById(R.id.refreshLayout), 600);
        RecyclerView rv = rows(screen, 2);
        // Row 0 is the customer added last, as the number in the dialog shows.
        tapRow(rv, 0, R.id.layCustomerReturnBack);
        assertEquals("是否确认从“小王”处撤回客户“13900000017”？", dialogMessage());
        confirmDialog();
        waitUntil("the withdrawal", () -> "客户已释放到客户公海！".equals(lastToast()));
        // A withdrawn customer has seatId 0, like a sea customer.
        assertEquals(0, server.store.get("customers", c.getIntValue("phoneId")).getIntValue("seatId"));
    }

    @Test
    public void managerTurnsOffClaimingInTheCustomerSettings() {
        Account boss = manager();
        CustomerActivity screen = customers(boss);
        // The right-hand title button opens a popup menu.
        tap(screen, R.id.layRight);
        PopupWindow menu = shadowOf((android.app.Application) context).getLatestPopupWindow();
        press(menu.getContentView().findViewById(R.id.tvCustomerConfig));
        shadowOf(Looper.getMainLooper()).idle();
        CustomerConfigActivity config = next(screen, CustomerConfigActivity.class);
        android.widget.Switch open = config.findViewById(R.id.switchOpen);
        // Waits until the switch shows the stored setting, which starts out on for a new manager.
        waitUntil("the setting", () -> open.isChecked());
        // The switch is marked pressed before the click, as during a real touch.
        open.setPressed(true);
        press(open);
        // The server's stored setting turns false.
        waitUntil("the saved setting", () -> Boolean.FALSE.equals(boss.data.getBoolean("allow_receive")));
    }

    // ---- customer detail ----

    /** Opens the customer's detail from the first row of the visible page. */
    private CustomerDetailActivity detail(CustomerActivity screen) {
        tapRow(rows(screen, 1), 0, 0);
        CustomerDetailActivity detail = build(CustomerDetailActivity.class, startedForResult(screen));
        // An empty phone text means the detail's load has not finished yet.
        waitUntil("the detail", () -> !text(detail.getWindow().getDecorView(), R.id.tvPhoneNumber).isEmpty());
        return detail;
    }

    /** The rows of one of the detail's tabs (0 timeline, 1 logs, 2 calls) once it holds count rows. */
    private RecyclerView tab(CustomerDetailActivity detail, int index, int listId, int count) {
        androidx.viewpager.widget.ViewPager pager = detail.findViewById(R.id.vpTabs);
        // Switches the tab and drains the looper so its page fragment gets built.
        pager.setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView[] rv = new RecyclerView[1];
        waitUntil(count + " rows in tab " + index, () -> {
            // Assumes the fragment manager lists the tab pages in tab order.
            View page = detail.getSupportFragmentManager().getFragments().get(index).getView();
            rv[0] = page == null ? null : page.findViewById(listId);
            // For an empty tab, success is the page's empty-state view showing; the list itself
            // may not be found.
            if (count == 0) return page != null && page.findViewById(R.id.layNoData).getVisibility() == View.VISIBLE;
            return rv[0] != null && rv[0].getAdapter() != null && rv[0].getAdapter().getItemCount() == count
                    && (count == 0 || rv[0].getChildCount() > 0);
        });
        return rv[0];
    }

    private void detailMenu(CustomerDetailActivity detail, int item) {
        // The right-hand button opens the detail's popup menu, and the given item in it is
        // pressed.
        tap(detail, R.id.layRight);
        press(shadowOf((android.app.Application) context).getLatestPopupWindow().getContentView().findViewById(item));
    }

    /** Picks an entry of the single-choice list dialog now showing. */
    private void pick(int position) {
        android.widget.ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // A fresh row view is built for the chosen position and clicked with that position as its
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject tag(String table, String name) {
        // A fresh id keeps tags apart across calls; the tag is red, visible and marked as a
        // customer tag, and goes into the given table.
        int id = server.nextId();
        JSONObject t = new JSONObject();
        t.put("tagId", id);
        t.put("tagName", name);
        t.put("tagColor", "#FF0000");
        t.put("tagIsHide", false);
        t.put("isCustomer", true);
        t.put("isDefault", false);
        return server.store.put(table, id, t);
    }

    @Test
    public void detailTabsShowTheTimelineLogsAndCalls() {
        Account me = personalAccount();
        JSONObject c = customer(me, me, "13312340099", "郑十");
        // A finished 65-second call for the customer, stored under a new id.
        JSONObject call = new JSONObject();
        call.put("callId", server.nextId());
        call.put("phoneId", c.getIntValue("phoneId"));
        call.put("callTime", "2026-12-01 10:00:00");
        call.put("callLen", 65);
        call.put("callType", 0);
        call.put("callStatus", 2);
        call.put("callMode", 1);
        call.put("cardSequence", 0);
        call.put("audioUrl", "");
        server.store.put("calls", call.getIntValue("callId"), call);
        // The timeline entry points back at the call through sourcePhoneId and sourceCallId.
        JSONObject course = new JSONObject();   // the timeline entry the upload of that call left
        course.put("courseId", server.nextId());
        course.put("phoneId", c.getIntValue("phoneId"));
        course.put("courseType", 4);
        course.put("courseTitle", "通话记录");
        course.put("courseContent", "通话65秒");
        course.put("courseDatetime", "2026-12-01 10:01:05");
        course.put("uname", me.name);
        course.put("sourcePhoneId", c.getIntValue("phoneId"));
        course.put("sourceCallId", call.getIntValue("callId"));
        server.store.put("courses", course.getIntValue("courseId"), course);
        CustomerDetailActivity detail = detail(customers(me));
        assertEquals(" (电信)", text(detail.getWindow().getDecorView(), R.id.tvPhoneRegion));   // the carrier of its prefix, no city known
        // Two timeline rows: the seeded call entry, shown first, and the one entry a new customer
        // already has, as in the stage test.
        RecyclerView timeline = tab(detail, 0, R.id.process_item_list, 2);
        assertEquals("通话记录", text(timeline.getChildAt(0), R.id.tvTitle));
        // Its detail button opens the recording screen with the call's id.
        press(timeline.getChildAt(0).findViewById(R.id.btnDetail));
        Intent record = startedForResult(detail);
        assertEquals(RecordDetailActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(call.getIntValue("callId"), record.getIntExtra("CallId", 0));
        assertTrue(record.getBooleanExtra("FromCRM", false));
        // The log tab stays empty, and the call tab lists the seeded call.
        tab(detail, 1, R.id.log_item_list, 0);
        tab(detail, 2, R.id.call_item_list, 1);
    }

    @Test
    public void callsOfACustomerDeletedMeanwhileEndInTheEmptyTab() {
        Account boss = manager();
        Account me = seat(boss, "001", "小王");
        JSONObject c = customer(boss, me, "13900000025", "郑十");
        CustomerActivity screen = customers(me);
        RecyclerView rv = rows(screen, 1);
        // The customer is removed from both tables after the list has loaded.
        server.store.table("customers").remove(c.getIntValue("phoneId"));   // the manager deleted it meanwhile
        server.store.table("phones").remove(c.getIntValue("phoneId"));
        tapRow(rv, 0, 0);
        CustomerDetailActivity detail = build(CustomerDetailActivity.class, startedForResult(screen));
        // The call tab ends empty, with its loading view hidden and the refusal shown as a toast.
        tab(detail, 2, R.id.call_item_list, 0);
        assertEquals(View.GONE, detail.getSupportFragmentManager().getFragments().get(2).getView().findViewById(R.id.layLoading).getVisibility());
        assertEquals("客户不存在！", lastToast());
    }

    @Test
    public void logTabAddsDeletesAndCopiesLogs() {
        Account me = personalAccount();
        JSONObject c = customer(me, me, "13900000022", "郑十");
        CustomerDetailActivity detail = detail(customers(me));
        // Waiting for the empty log tab also makes sure its fragment exists before it is used.
        tab(detail, 1, R.id.log_item_list, 0);
        Fragment logs = detail.getSupportFragmentManager().getFragments().get(1);
        press(logs.getView().findViewById(R.id.btnAdd));
        Intent request = startedForResult(detail);
        CustomerLogEditActivity edit = build(CustomerLogEditActivity.class, request);
        type(edit, R.id.etContent, "已加微信");
        tap(edit, R.id.btnSave);
        waitUntil("the saved log", () -> "日志记录成功".equals(lastToast()));
        // The result goes to the detail activity, which passes it on to its log page.
        shadowOf(detail).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        RecyclerView rv = tab(detail, 1, R.id.log_item_list, 1);
        assertEquals("已加微信", text(rv.getChildAt(0), R.id.tvContent));
        // A log added from the detail tab without a type choice is stored as type 3.
        assertEquals(3, stored("followups", f -> f.getIntValue("phoneId") == c.getIntValue("phoneId")).get(0).getIntValue("followupType"));

        // A long press opens the row's context menu; items 11 and 10 are then chosen as the
        // fragment's copy and delete actions.
        rv.getChildAt(0).performLongClick();
        logs.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(11));
        assertEquals("内容已复制！", lastToast());
        // The log's content is now on the clipboard.
        assertEquals("已加微信", ((android.content.ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        logs.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(10));
        assertEquals("请确认是否删除该日志？", dialogMessage());
        confirmDialog();
        waitUntil("the deletion", () -> "日志删除成功！".equals(lastToast()));
        // After the deletion the tab is empty again, and the store holds none.
        tab(detail, 1, R.id.log_item_list, 0);
        assertTrue(stored("followups", f -> f.getIntValue("phoneId") == c.getIntValue("phoneId")).isEmpty());
    }

    @Test
    public void stageChangeIsStoredAndItsTimelineEntryCanBeDeleted() {
        Account me = personalAccount();
        JSONObject c = customer(me, me, "13900000023", "郑十");
        CustomerDetailActivity detail = detail(customers(me));
        tab(detail, 0, R.id.process_item_list, 1);
        // The second stage box is the stage named in the confirmation.
        android.widget.CheckBox intent = detail.findViewById(R.id.checkBox2);
        // Marked pressed around the click, as during a real touch.
        intent.setPressed(true);
        intent.performClick();
        intent.setPressed(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("是否确认修改进度为”意向“？\n修改操作将体现在进程轴", dialogMessage());
        confirmDialog();
        // After confirming, the first stage box shows checked too.
        assertTrue(((android.widget.CheckBox) detail.findViewById(R.id.checkBox1)).isChecked());
        // The stage change adds a timeline entry, shown first.
        RecyclerView timeline = tab(detail, 0, R.id.process_item_list, 2);
        // The stored visitProgress is 2 after the change.
        assertEquals(2, server.store.get("customers", c.getIntValue("phoneId")).getIntValue("visitProgress"));
        assertEquals("客户进度变更", text(timeline.getChildAt(0), R.id.tvTitle));
        // Deleting that entry takes the timeline back to one row.
        press(timeline.getChildAt(0).findViewById(R.id.btnDelete));
        assertEquals("是否确认删除这个历程的节点呢？", dialogMessage());
        confirmDialog();
        tab(detail, 0, R.id.process_item_list, 1);
    }

    @Test
    public void customerTagAndInformationTagsAreStored() {
        Account me = personalAccount();
        JSONObject hot = tag("tags", "重点客户");
        JSONObject biz = tag("businessTags", "装修");
        JSONObject c = customer(me, me, "13900000024", "郑十");
        CustomerDetailActivity detail = detail(customers(me));
        // Reads the detail's private tagsItems by reflection, so the tag list is tapped only after
        // the tags have loaded.
        waitUntil("the customer tags", () -> !((List<?>) org.robolectric.util.ReflectionHelpers.getField(detail, "tagsItems")).isEmpty());
        tap(detail, R.id.tvTags);
        // Position 0 is the only customer tag seeded.
        pick(0);
        waitUntil("the tag", () -> "客户标记成功！".equals(lastToast()));
        assertEquals(hot.getIntValue("tagId"), server.store.get("customers", c.getIntValue("phoneId")).getIntValue("tagId"));

        // The information-tags button starts OtherTagsChoseActivity; that screen is not built, and
        // a hand-made result with id and name lists is returned in its place.
        tap(detail, R.id.layOtherTags);
        Intent request = startedForResult(detail);
        assertEquals(OtherTagsChoseActivity.class.getName(), request.getComponent().getClassName());
        Intent chosen = new Intent();
        chosen.putIntegerArrayListExtra("ReturnTagIdList", new ArrayList<>(java.util.Arrays.asList(biz.getIntValue("tagId"))));
        chosen.putStringArrayListExtra("ReturnTagNameList", new ArrayList<>(java.util.Arrays.asList("装修")));
        shadowOf(detail).receiveResult(request, Activity.RESULT_OK, chosen);
        waitUntil("the information tags", () -> "客户信息标签设置成功！".equals(lastToast()));
        // The chosen names are stored as a JSON array.
        assertEquals("[\"装修\"]", server.store.get("customers", c.getIntValue("phoneId")).getJSONArray("businessTagNameArray").toJSONString());
    }

    @Test
    public void appointmentIsAddedAndDeletedFromTheDetail() {
        calendar();
        freshDatabase();
        Account me = personalAccount();
        JSONObject c = customer(me, me, "13900000025", "郑十");
        CustomerDetailActivity detail = detail(customers(me));
        // The reminder is added from the detail's menu this time.
        detailMenu(detail, R.id.tvAddAppointment);
        View dialog = shadowOf((android.app.Application) context).getLatestPopupWindow().getContentView();
        ((TextView) dialog.findViewById(R.id.etContent)).setText("明年回访");
        tapBelowMiddle(dialog.findViewById(R.id.year_wheel));
        press(dialog.findViewById(R.id.tvDateConfirm));
        waitUntil("the server's answer", () -> "回访提醒已提交，请关注手机提醒！".equals(lastToast()));
        // The detail shows the reminder at once, and the customer row gets its content as
        // visitContent.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layAppointment).getVisibility());
        assertEquals("明年回访", text(detail.getWindow().getDecorView(), R.id.tvAppointment));
        assertEquals("明年回访", server.store.get("customers", c.getIntValue("phoneId")).getString("visitContent"));
        waitUntil("the local reminder", () -> localReminders(c).size() == 1);

        // deleted at once on the same screen, it goes everywhere; reopened, the detail shows none
        tap(detail, R.id.tvAppointmentDelete);
        assertEquals("是否确认删除该回访提醒记录？", dialogMessage());
        confirmDialog();
        // The reminder panel hides at once; the server and local deletions are polled for.
        assertEquals(View.GONE, detail.findViewById(R.id.layAppointment).getVisibility());
        waitUntil("the server's deletion", () -> stored("visits", v -> v.getIntValue("phoneId") == c.getIntValue("phoneId")).isEmpty());
        // The calendar event's slot is nulled by the provider's delete.
        assertTrue(Calendars.events.get(0) == null);
        waitUntil("the local deletion", () -> localReminders(c).isEmpty());
        // The detail is finished and a fresh one opened, which shows no reminder.
        detail.finish();
        assertEquals(View.GONE, detail(customers(me)).findViewById(R.id.layAppointment).getVisibility());
    }

    @Test
    public void seatReleasesItsCustomerToTheSea() {
        Account boss = manager();
        Account me = seat(boss, "001", "小王");
        JSONObject c = customer(boss, me, "13900000026", "郑十");
        CustomerDetailActivity detail = detail(customers(me));
        detailMenu(detail, R.id.tvCustomerRelease);
        assertEquals("是否确认将客户“13900000026”释放到客户公海？", dialogMessage());
        confirmDialog();
        // Releasing sets seatId to 0 and closes the detail.
        waitUntil("the release", () -> server.store.get("customers", c.getIntValue("phoneId")).getIntValue("seatId") == 0);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void seaCustomersOpenReadOnlyWithAMaskedNumberForSeats() {
        Account boss = manager();
        Account me = seat(boss, "001", "小王");
        customer(boss, null, "13900000027", "郑十");
        CustomerActivity screen = customers(me);
        bottomTab(screen, R.id.navigation_customer_sea);
        CustomerDetailActivity detail = detail(screen);
        // A seat opening a sea customer sees the masked number, no call button, a menu button kept
        // invisible, and disabled stage boxes.
        assertEquals("139****0027", text(detail.getWindow().getDecorView(), R.id.tvPhoneNumber));
        assertEquals(View.GONE, detail.findViewById(R.id.fabCall).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.layRight).getVisibility());
        assertFalse(detail.findViewById(R.id.checkBox1).isEnabled());
    }

    @Test
    public void editingChangesTheCustomerAndItsExtraAttributes() {
        Account me = personalAccount();
        JSONObject c = customer(me, me, "13900000028", "郑十");
        // Two extra attributes: a required one left empty and a single choice with two options.
        com.alibaba.fastjson.JSONArray vars = com.alibaba.fastjson.JSONArray.parseArray(
                "[{\"attributeName\":\"预算\",\"attributeType\":3,\"isRequired\":true,\"attributeValue\":\"\"},"
                        + "{\"attributeName\":\"行业\",\"attributeType\":4,\"isMultiple\":false,\"attributeValue\":\"\","
                        + "\"attributeValueArray\":[{\"label\":\"装修\",\"value\":\"装修\"},{\"label\":\"教育\",\"value\":\"教育\"}]}]");
        c.put("variableArray", vars);
        CustomerDetailActivity detail = detail(customers(me));
        detailMenu(detail, R.id.tvCustomerEdit);
        Intent request = startedForResult(detail);
        CustomerEditActivity edit = build(CustomerEditActivity.class, request);
        assertEquals("修改客户", text(edit.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals("郑十", text(edit.getWindow().getDecorView(), R.id.etName));
        View layUserInfo = edit.findViewById(R.id.layUserInfo);
        // The edit screen tags its attribute views; the test waits for tags 1000 and 1001, then
        // uses tag 100 for the first row's input and tag 1 for the second row's chooser.
        waitUntil("the attribute rows", () -> layUserInfo.findViewWithTag(1000) != null && layUserInfo.findViewWithTag(1001) != null);
        type(edit, R.id.etName, "郑先生");
        tap(edit, R.id.btnSave);
        // The empty required attribute stops the save, naming the attribute.
        waitUntil("the required attribute check", () -> "“预算”不允许为空！".equals(lastToast()));
        ((TextView) layUserInfo.findViewWithTag(100)).setText("5000");
        press(layUserInfo.findViewWithTag(1));
        // Position 1 is the second option.
        pick(1);
        tap(edit, R.id.btnSave);
        waitUntil("the saved customer", () -> "客户信息修改成功！".equals(lastToast()));
        JSONObject row = server.store.get("customers", c.getIntValue("phoneId"));
        // The new name and both attribute values are stored.
        assertEquals("郑先生", row.getString("cname"));
        assertEquals("5000", row.getJSONArray("variableArray").getJSONObject(0).getString("attributeValue"));
        assertEquals("教育", row.getJSONArray("variableArray").getJSONObject(1).getString("attributeValue"));
        shadowOf(detail).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The detail reloads with the new name once the result is returned.
        waitUntil("the reloaded detail", () -> text(detail.getWindow().getDecorView(), R.id.tvCustomerName).equals("客户姓名：郑先生"));
    }

    @Test
    public void aDateAttributeMovedToAShorterMonthKeepsARealDay() {
        Account me = personalAccount();
        JSONObject c = customer(me, me, "13900000029", "郑十");
        // A date attribute set to the last day of January.
        c.put("variableArray", com.alibaba.fastjson.JSONArray.parseArray(
                "[{\"attributeName\":\"签约日\",\"attributeType\":5,\"isRequired\":false,\"attributeValue\":\"2026-01-31\"}]"));
        CustomerDetailActivity detail = detail(customers(me));
        detailMenu(detail, R.id.tvCustomerEdit);
        CustomerEditActivity edit = build(CustomerEditActivity.class, startedForResult(detail));
        View layUserInfo = edit.findViewById(R.id.layUserInfo);
        waitUntil("the attribute row", () -> layUserInfo.findViewWithTag(1000) != null);
        // Tag 0 is the date attribute's text view.
        TextView date = layUserInfo.findViewWithTag(0);
        assertEquals("2026-01-31", date.getText().toString());
        press(date);
        View dialog = shadowOf((android.app.Application) context).getLatestPopupWindow().getContentView();
        // from January 31st one month on, to February
        tapBelowMiddle(dialog.findViewById(R.id.month_wheel));
        press(dialog.findViewById(R.id.tvDateConfirm));
        // The month step clamps the day to the last day of the shorter month, 28 in a year that is
        // not a leap year.
        assertEquals("2026-02-28", date.getText().toString());
        tap(edit, R.id.btnSave);
        waitUntil("the saved customer", () -> "客户信息修改成功！".equals(lastToast()));
        // The clamped date is what the server stores.
        assertEquals("2026-02-28", server.store.get("customers", c.getIntValue("phoneId"))
                .getJSONArray("variableArray").getJSONObject(0).getString("attributeValue"));
    }

    @Test
    public void detailDialsTheCustomerThroughTheSimCallScreen() {
        Account me = personalAccount();
        JSONObject c = customer(me, me, "13900000031", "郑十");
        CustomerDetailActivity detail = detail(customers(me));
        tap(detail, R.id.fabCall);
        assertEquals("是否开始外呼？", dialogMessage());
        confirmDialog();
        Intent call = startedForResult(detail);
        assertEquals(SimCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(c.getIntValue("phoneId"), call.getIntExtra("PhoneId", 0));
        // The detail also passes the company to the call screen.
        assertEquals("某某公司", call.getStringExtra("Company"));
        assertEquals(11, call.getIntExtra("CallWay", 0));
    }

    @Test
    public void expiredAccountsGetThePayTipAndAReadOnlyDetail() {
        Account me = personalAccount();
        // An expiry date of yesterday makes the account expired.
        me.data.put("expireDate", java.time.LocalDate.now().minusDays(1).toString());
        customer(me, me, "13900000032", "郑十");
        CustomerActivity screen = customers(me);
        tapRow(rows(screen, 1), 0, R.id.layDial);
        // An expired account dialling gets the pay tip screen instead of the call screen.
        Intent tip = startedForResult(screen);
        assertEquals(ShowTipActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals("EventPay", tip.getStringExtra("Event"));
        CustomerDetailActivity detail = detail(screen);
        // Its detail has no call button and disabled stage boxes.
        assertEquals(View.GONE, detail.findViewById(R.id.fabCall).getVisibility());
        assertFalse(detail.findViewById(R.id.checkBox1).isEnabled());
    }

    @Test
    public void addingWeChatCopiesTheNumberAfterConfirming() {
        Account me = personalAccount();
        customer(me, me, "13900000033", "郑十");
        CustomerDetailActivity detail = detail(customers(me));
        detailMenu(detail, R.id.tvAddWeChat);
        // Confirming the WeChat dialog copies the customer's number to the clipboard.
        press(ShadowDialog.getLatestDialog().findViewById(R.id.tvMessageConfirm));
        assertEquals("13900000033", ((android.content.ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void quickPhraseFillsTheLog() {
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        Account me = personalAccount();
        customer(me, me, "13900000034", "郑十");
        CustomerActivity screen = customers(me);
        tapRow(rows(screen, 1), 0, R.id.layAddLog);
        CustomerLogEditActivity log = build(CustomerLogEditActivity.class, startedForResult(screen));
        tap(log, R.id.tvQuickList);
        Intent request = startedForResult(log);
        // The phrase screen is asked for customer phrases.
        assertEquals("TypeCustomer", request.getStringExtra("Type"));
        ChoiceQuickActivity quick = build(ChoiceQuickActivity.class, request);
        android.widget.ListView phrases = quick.findViewById(R.id.lvSelect);
        waitUntil("the phrases", () -> phrases.getAdapter() != null && phrases.getAdapter().getCount() > 0);
        // Each phrase row is a map whose title sits under ListItemTitle.
        String first = (String) ((java.util.Map<?, ?>) phrases.getAdapter().getItem(0)).get("ListItemTitle");
        phrases.performItemClick(phrases.getAdapter().getView(0, null, phrases), 0, 0);
        // Picking a phrase finishes the phrase screen, and its result fills the log content.
        assertTrue(quick.isFinishing());
        shadowOf(log).receiveResult(request, shadowOf(quick).getResultCode(), shadowOf(quick).getResultIntent());
        assertEquals(first, text(log.getWindow().getDecorView(), R.id.etContent));
    }

    @Test
    public void managerAddsToTheSeaAndExportsIt() throws Exception {
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        Account boss = manager();
        CustomerActivity screen = customers(boss);
        bottomTab(screen, R.id.navigation_customer_sea);
        Fragment sea = currentPage(screen);
        // The sea page has its own add button, which opens the editor in sea mode.
        press(sea.getView().findViewById(R.id.fabAdd));
        Intent request = startedForResult(screen);
        assertEquals("NewCustomerSea", request.getStringExtra("EditMode"));
        CustomerEditActivity edit = build(CustomerEditActivity.class, request);
        type(edit, R.id.etPhone, "13900000035");
        // Only a phone number is entered; the save goes through without a name.
        tap(edit, R.id.btnSave);
        waitUntil("the server's answer", () -> "客户已添加到客户公海！".equals(lastToast()));
        returnResult(screen, request, edit);
        rows(screen, 1);
        press(sea.getView().findViewById(R.id.tvExcel));
        confirmDialog();
        String day = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        File file = new File(SplashActivity.APP_PATH + "/导出数据/客户公海" + day + ".xlsx");
        // The sea export is polled for, since the file may appear after the click returns.
        waitUntil("the file", file::exists);
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(file)) {
            assertEquals("13900000035", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
        }
    }

    @Test
    public void assumedCustomersFilterBySeat() {
        Account boss = manager();
        Account wang = seat(boss, "001", "小王");
        Account li = seat(boss, "002", "小李");
        customer(boss, wang, "13900000036", "甲");
        customer(boss, li, "13900000037", "乙");
        CustomerActivity screen = customers(boss);
        rows(screen, 2);
        tap(screen, R.id.tvFilter);
        View search = shadowOf((android.app.Application) context).getLatestPopupWindow().getContentView();
        // Position 2 gives the second seat, so the chooser lists one entry before the seats.
        press(search.findViewById(R.id.tvSeat));
        pick(2);
        assertEquals("小李", text(search, R.id.tvSeat));
        press(search.findViewById(R.id.tvSearch));
        RecyclerView rv = rows(screen, 1);
        // Only the chosen seat's customer remains.
        assertEquals("当前跟进人：小李", text(rv.getChildAt(0), R.id.tvLastBySeat));
    }

    // ---- the local database: incoming-call records, the reminders list ----

    /** The phone's call log: rows of _id, number, date, duration, type. */
    public static class CallLogRows extends DeviceProvider {
        /**
         * Static rows in COLUMNS order; the provider serves them to any query.
         */
        static final List<Object[]> rows = new ArrayList<>();
        private static final List<String> COLUMNS = java.util.Arrays.asList("_id", "number", "date", "duration", "type");

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the caller's projection, and unknown columns get null; a projection
            // of number and duration gives rows such as 13900000041 and 65.
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] r : rows) {
                c.addRow(java.util.Arrays.stream(projection).map(p -> COLUMNS.contains(p) ? r[COLUMNS.indexOf(p)] : null).toArray());
            }
            return c;
        }
    }

    /** Picks the customer's incoming call from the detail's menu (添加来电记录) and returns it to the detail. */
    private void pickIncomingCall(CustomerDetailActivity detail) {
        detailMenu(detail, R.id.tvAddCall);
        Intent request = startedForResult(detail);
        // IsCallIn asks the recent-calls screen for incoming calls.
        assertTrue(request.getBooleanExtra("IsCallIn", false));
        RecentCallActivity recent = build(RecentCallActivity.class, request);
        RecyclerView list = recent.findViewById(R.id.recent_item_list);
        // Of the two seeded calls only the one from the customer's number is listed.
        assertEquals(1, list.getAdapter().getItemCount());
        // Pressing the row sets the screen's result to that call.
        press(list.getChildAt(0));
        shadowOf(detail).receiveResult(request, shadowOf(recent).getResultCode(), shadowOf(recent).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incomingCallIsAddedToTheCustomerOnce() {
        Robolectric.setupContentProvider(CallLogRows.class, android.provider.CallLog.AUTHORITY);
        CallLogRows.rows.clear();
        // Two incoming calls, 10 and 5 minutes ago; only the first is from the customer's number.
        CallLogRows.rows.add(new Object[]{"501", "13900000041", System.currentTimeMillis() - 600000, 65, android.provider.CallLog.Calls.INCOMING_TYPE});
        CallLogRows.rows.add(new Object[]{"502", "13900000099", System.currentTimeMillis() - 300000, 12, android.provider.CallLog.Calls.INCOMING_TYPE});
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        freshDatabase();
        Account me = personalAccount();
        JSONObject c = customer(me, me, "13900000041", "郑十");
        CustomerDetailActivity detail = detail(customers(me));
        pickIncomingCall(detail);
        // The dialog shows the 65-second duration as 01:05.
        assertTrue(dialogMessage(), dialogMessage().matches("确认添加 .*接听的，通话时长为01:05秒的来电记录吗？"));
        confirmDialog();
        waitUntil("the upload", () -> "来电记录已添加，可记录日志！".equals(lastToast()));
        JSONObject call = stored("calls", x -> x.getIntValue("phoneId") == c.getIntValue("phoneId")).get(0);
        assertEquals(65, call.getIntValue("callLen"));
        // A call added from the phone's log is stored with these fixed callType and cardSequence
        // values.
        assertEquals(2, call.getIntValue("callType"));
        assertEquals(-1, call.getIntValue("cardSequence"));
        // The local my_calls row is keyed by sys_call_id, the phone log's _id of 501.
        assertEquals(List.of(c.getIntValue("phoneId") + "|13900000041|65|1|" + me.id),
                local("select phone_id, phone_number, call_len, call_status, user_id from my_calls where sys_call_id = 501"));
        // After the upload the log editor is started for the call.
        assertEquals(CustomerLogEditActivity.class.getName(), startedForResult(detail).getComponent().getClassName());
        tab(detail, 2, R.id.call_item_list, 1);
        // the same call of the phone's log is refused the second time
        pickIncomingCall(detail);
        assertEquals("这通来电记录已经添加过了！", dialogMessage());
        assertEquals(1, stored("calls", x -> x.getIntValue("phoneId") == c.getIntValue("phoneId")).size());
    }

    @Test
    public void remindersListOpensACustomerAndDeletesAReminderEverywhere() {
        calendar();
        freshDatabase();
        Account me = personalAccount();
        JSONObject c = customer(me, me, "13900000042", "郑十");
        CustomerActivity screen = customers(me);
        tapRow(rows(screen, 1), 0, R.id.layAppointment);
        View form = shadowOf((android.app.Application) context).getLatestPopupWindow().getContentView();
        ((TextView) form.findViewById(R.id.etContent)).setText("明年回访");
        tapBelowMiddle(form.findViewById(R.id.year_wheel));
        press(form.findViewById(R.id.tvDateConfirm));
        waitUntil("the server's answer", () -> "回访提醒已提交，请关注手机提醒！".equals(lastToast()));
        waitUntil("the local reminder", () -> localReminders(c).size() == 1);
        // nothing in the app opens the list: built as its caller would, from the server's reminders (list-visit, 133)
        List<java.util.Map<String, Object>> reminders = new ArrayList<>();
        // The handler parses the result string as a ListResultBean and collects its rows as the
        // list's input.
        com.jalnevio.mvc.net.Api.getInstance().handleListAppointmentRecords(new java.util.HashMap<>(), new android.os.Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                reminders.addAll(JSONObject.parseObject(msg.getData().getString("result"), com.jalnevio.mvc.requestBean.ListResultBean.class).getResult());
            }
        }, screen);
        waitUntil("the reminders", () -> reminders.size() == 1);
        com.jalnevio.mvc.dialog.AppointmentContentDialog list = new com.jalnevio.mvc.dialog.AppointmentContentDialog(screen, true);
        list.build(reminders);
        // The popup is shown anchored at the title view.
        list.popOutShadow(screen.findViewById(R.id.tvTitle));
        RecyclerView rv = list.getContentView().findViewById(R.id.appointment_item_list);
        waitUntil("the row", () -> rv.getChildCount() == 1);
        View row = rv.getChildAt(0);
        assertEquals("13900000042", text(row, R.id.tvPhone));
        assertEquals("（郑十）", text(row, R.id.tvName));
        assertEquals("提醒内容：明年回访", text(row, R.id.tvAppointmentContent));
        // Pressing the row opens the customer's detail with its phoneId as CustomerId.
        press(row);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(CustomerDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(c.getIntValue("phoneId"), open.getIntExtra("CustomerId", 0));
        CustomerDetailActivity detail = build(CustomerDetailActivity.class, open);   // it shows the stored reminder
        waitUntil("the detail's reminder", () -> detail.findViewById(R.id.layAppointment).getVisibility() == View.VISIBLE);
        assertEquals("明年回访", text(detail.getWindow().getDecorView(), R.id.tvAppointment));

        // The row's delete icon removes the reminder from the list, the calendar, the server and
        // the local database.
        press(row.findViewById(R.id.ivAppointmentDelete));
        assertEquals("是否确认删除该回访提醒记录？", dialogMessage());
        confirmDialog();
        // The row leaves the adapter and the calendar event is nulled at once; the server and
        // local deletions are polled for.
        assertEquals(0, rv.getAdapter().getItemCount());
        assertTrue(Calendars.events.get(0) == null);
        waitUntil("the server's deletion", () -> stored("visits", v -> v.getIntValue("phoneId") == c.getIntValue("phoneId")).isEmpty());
        waitUntil("the local deletion", () -> localReminders(c).isEmpty());
    }
}
