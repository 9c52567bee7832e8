/*
 * Exercises the app's SIM calling screens under Robolectric, from dialing through call-log sync,
 * summaries, recordings, limits and upload. Each test seeds the test server's store with phone,
 * tag, task or blacklist rows and may put rows in the static call-log list or write recording
 * files. It then opens an activity with the intent extras that screen reads and checks views,
 * dialogs, toasts, server rows and the local SQLite call table. State shared across the helpers is
 * the static call-log list, the CallConfig shared preferences, the local database file and the
 * server store. device() runs before each test. A dial helper, then dialed(), must run before
 * callEnds(), because callEnds() logs the call and cycles the activity so that it syncs on return.
 */
package com.jalnevio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.backend.Account;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.data.DatabaseConstant;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Calling by SIM, the call log and recordings behind it, the local call database and the upload. */
public class SimCallTest extends AppTest {

    /** The phone's call log, as a content provider the test installs for CallLog's authority. */
    public static class CallLogProvider extends DeviceProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so tests reach it only
         * through the class; it lives across tests and is emptied in device(). Each row holds six
         * values in the order of the first six COLUMNS, and the date must be a Long for the sort
         * in query().
         */
        static final List<Object[]> rows = new ArrayList<>();   // _id, name, number, date, duration, type
        /**
         * The last three columns never appear in a row; query() fills simid with 1,
         * subscription_id with "0" and phone_account_address with null.
         */
        static final String[] COLUMNS = {"_id", "name", "number", "date", "duration", "type", "simid", "subscription_id", "phone_account_address"};

        /**
         * Any non-null selection is treated as a filter on the call type: only r[5] as a string is
         * compared with args[0], and the selection text itself is not parsed. Matches come newest
         * first by date, so for rows dated now-60000 and now-30000 the second is returned first.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] cols = projection == null ? COLUMNS : projection;
            MatrixCursor c = new MatrixCursor(cols);
            List<Object[]> match = new ArrayList<>();
            for (Object[] r : rows)
                if (selection == null || String.valueOf(r[5]).equals(args[0])) match.add(r);
            match.sort((a, b) -> Long.compare((Long) b[3], (Long) a[3]));
            for (Object[] r : match) {
                Object[] out = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    // A projection column missing from COLUMNS gives k = -1 and a null value.
                    int k = Arrays.asList(COLUMNS).indexOf(cols[i]);
                    // Traced for a six-value row: "duration" gives k = 4 and r[4]; "simid" gives k
                    // = 6, past the row, so 1; "subscription_id" gives k = 7, so "0";
                    // "phone_account_address" gives k = 8, so null.
                    out[i] = k < 0 ? null : k < r.length ? r[k] : k == 6 ? 1 : k == 7 ? "0" : null;
                }
                c.addRow(out);
            }
            return c;
        }
    }

    /**
     * The personal account that device() creates, whose id is stamped on every seeded phone,
     * blacklist, tag and task row.
     */
    private Account account;
    /**
     * The main screen, used only as the context of the intents that open the call screens.
     */
    private MainActivity main;

    @Before
    public void device() {
        // The list is static, so rows from the previous test would otherwise still answer queries.
        CallLogProvider.rows.clear();
        // Removing the file gives each test an empty my_calls table; delete() just returns false
        // when the file is absent.
        new java.io.File(DatabaseConstant.DATABASE_PATH + DatabaseConstant.DATABASE_NAME).delete();   // a fresh install
        // Registers the provider under CallLog's authority, so resolver queries on CallLog.Calls
        // in the app reach the rows above.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // MANAGE_EXTERNAL_STORAGE is not granted here; each test that opens the upload, recent or
        // sound screens grants it just before.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.RECORD_AUDIO);
        account = personalAccount();
        main = mainScreen(account);
        com.jalnevio.mvc.util.UserData.setSoundStatus(context, false);
    }

    /** A task number of the account, as the task pages list them. */
    private int phone(String number, String name) {
        // Ids come from the server's counter, so every seeded row has its own key; taskId 77
        // matches the task that the guide test stores, and taskClass 1 matches the TaskClass extra
        // the dial helpers send.
        int id = server.nextId();
        JSONObject p = new JSONObject();
        p.put("phoneId", id);
        p.put("taskId", 77);
        p.put("taskClass", 1);
        p.put("phoneNumber", number);
        p.put("cname", name);
        p.put("accountId", account.id);
        server.store.put("phones", id, p);
        return id;
    }

    /**
     * Opens the call screen in SINGLE mode for one number, and setup() runs it through create,
     * start and resume. The first test passes a masked number here and still expects the full
     * number from the phone row to be dialed.
     */
    private ActivityController<SimCallActivity> dialOne(int phoneId, String number, String name) {
        Intent i = new Intent(main, SimCallActivity.class);
        i.putExtra("RecordMode", "SINGLE");
        i.putExtra("PhoneNumber", number);
        i.putExtra("PhoneId", phoneId);
        i.putExtra("Name", name);
        i.putExtra("Company", "");
        i.putExtra("TaskClass", 1);
        i.putExtra("FromTask", false);
        i.putExtra("CallWay", 2);
        return Robolectric.buildActivity(SimCallActivity.class, i).setup();
    }

    /** The call ends after seconds: the phone logs it, the user comes back and the app syncs it. */
    private SimCallSyncActivity callEnds(ActivityController<SimCallActivity> sim, String number, int seconds) {
        // The row id counts up from 1 with the list size, and the current time makes this the
        // newest row, so query() returns it first.
        CallLogProvider.rows.add(new Object[]{CallLogProvider.rows.size() + 1, "", number, System.currentTimeMillis(), seconds, CallLog.Calls.OUTGOING_TYPE});
        // Leaving and returning through the full lifecycle is what makes the screen look for the
        // finished call; a plain resume would skip stop and restart.
        sim.pause().stop().restart().start().resume();
        return next(sim.get(), SimCallSyncActivity.class);
    }

    /** Waits for the screen to open the dialer and returns the number it called. */
    private String dialed(SimCallActivity sim) {
        // A one-element array, so the lambda can hand back the intent it finds.
        Intent[] call = new Intent[1];
        waitUntil("a call to go out", () -> {
            Intent i;
            // Drains every started intent and keeps only ACTION_CALL. Consumed intents are gone,
            // so a later dialed() sees only calls started after this one.
            while ((i = shadowOf(sim).getNextStartedActivity()) != null)
                if (Intent.ACTION_CALL.equals(i.getAction())) {
                    call[0] = i;
                    return true;
                }
            return false;
        });
        // For tel:13912345678 the scheme-specific part is the bare number; a dial prefix stays in
        // it, as in "1795113900000031".
        return call[0].getData().getSchemeSpecificPart();
    }

    /**
     * Same list, not opened from the customer records.
     */
    private ActivityController<SimCallActivity> dialList(List<Integer> ids, List<String> numbers) {
        return dialList(ids, numbers, false);
    }

    /**
     * Opens the call screen in LIST mode at index 0. The names and companies are cut from
     * three-element lists, so a list longer than three makes subList throw. PhoneId repeats the
     * first id, and FromCRM decides whether the summary opens the customer-log screen.
     */
    private ActivityController<SimCallActivity> dialList(List<Integer> ids, List<String> numbers, boolean fromCRM) {
        Intent i = new Intent(main, SimCallActivity.class);
        i.putExtra("Index", 0);
        i.putStringArrayListExtra("NameList", new ArrayList<>(Arrays.asList("甲", "乙", "丙").subList(0, ids.size())));
        i.putStringArrayListExtra("CompanyList", new ArrayList<>(Arrays.asList("", "", "").subList(0, ids.size())));
        i.putIntegerArrayListExtra("PhoneIdList", new ArrayList<>(ids));
        i.putExtra("RecordMode", "LIST");
        i.putExtra("TaskClass", 1);
        i.putExtra("PhoneId", ids.get(0));
        i.putStringArrayListExtra("PhoneNumberList", new ArrayList<>(numbers));
        i.putExtra("FromTask", false);
        i.putExtra("FromCRM", fromCRM);
        i.putExtra("CallWay", 3);
        return Robolectric.buildActivity(SimCallActivity.class, i).setup();
    }

    /** Dials the number and backs out before the phone logs the call; the upload screen then repairs it from the call log. */
    private CallUploadActivity repairedOnUpload(int id, String number, String name) {
        // With no call-log row yet, closing the screen leaves the call marked as not connected and
        // waiting for repair.
        SimCallActivity sim = dialOne(id, number, name).get();
        dialed(sim);
        tap(sim, R.id.ivClose);                      // back before the phone logged the call
        assertEquals("未接通", text(sim, R.id.tvCallStatus));
        // Logged only after the close, with 25 seconds, so the only way to get this duration is
        // the repair.
        CallLogProvider.rows.add(new Object[]{1, "", number, System.currentTimeMillis(), 25, CallLog.Calls.OUTGOING_TYPE});
        // Every row of my_calls shifts, which here is just this call, because device() deleted the
        // database.
        localDb("update my_calls set call_begin = datetime('now', 'localtime', '-5 minutes')");   // repair leaves calls of the last 2 minutes

        // Granted before the upload screen is built.
        shadowOf((Application) context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        CallUploadActivity upload = Robolectric.buildActivity(CallUploadActivity.class).setup().get();
        // Polls until the count text reports one call that needs repair, which the repair button
        // then acts on.
        waitUntil("the pending call", () -> text(upload, R.id.tvRecordCount).contains("1条要修复后才能上传"));
        tap(upload, R.id.btnRepair);
        // After the repair the same call counts as one uploadable record of today.
        waitUntil("the repair", () -> text(upload, R.id.tvRecordCount).equals("共1条记录，其中今天1条"));
        return upload;
    }

    /**
     * Returns an empty string when no dialog exists or the latest one is hidden, so startsWith
     * checks inside waitUntil keep polling instead of throwing.
     */
    private String dialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(R.id.tvMessageContent)).getText().toString();
    }

    /**
     * Idling the main looper runs the work the click posts before the caller asserts.
     */
    private void tapDialog(int id) {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks a row of the chooser list the app shows (Control.DataChoice). */
    private void choose(int position) {
        // getView with a null convertView builds a fresh row to pass to performItemClick, and the
        // position doubles as the item id.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = findList(d.getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The phone's call recording folder, as CallConfig "soundStorage" names it, with a recording of seconds. */
    private java.io.File recording(String name, int seconds) {
        // Every call writes the same folder to CallConfig, so later calls only add files. soundEnd
        // is set to "*", and the first test shows it replaced by "mp3" once a recording is
        // matched.
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "MIUI/sound_recorder/call_rec");
        dir.mkdirs();
        context.getSharedPreferences("CallConfig", 0).edit().putBoolean("soundOpen", true)
                .putString("soundStorage", dir.getPath()).putString("soundEnd", "*").commit();
        java.io.File f = new java.io.File(dir, name);
        try {
            // 4096 zero bytes; playback length comes from the media info below, not from the file.
            java.nio.file.Files.write(f.toPath(), new byte[4096]);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // The shadow MediaPlayer reports a duration of seconds * 1000 ms for this path, so 30
        // shows as 00:30 in the player.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(f.getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return f;
    }

    /** Taps a view outside an activity's layout, past the app's double-tap guard. */
    private static void press(View v) {
        // Sleeping 850 ms before and after keeps two presses in a row at least 1700 ms apart; on
        // interrupt the flag is restored and the click still happens.
        try {
            Thread.sleep(850);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        try {
            Thread.sleep(850);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Opens read-write for one statement and closes again. The database file must already exist,
     * so this only works after the app has stored a call.
     */
    private static void localDb(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DatabaseConstant.DATABASE_PATH + DatabaseConstant.DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
    }

    /**
     * Throws ClassCastException when the id is not a TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The dial stores Type, PhoneId and CallId in CallUtil and creates the server call at once.
     * After the 35 s call ends, the server call gets status 2, length 35 and the recording path.
     * The local row keeps length 35, status "1", upload flag "Y" and the same path.
     */
    @Test
    public void dialOneNumberBySimStoresAndUploadsTheCall() {
        int id = phone("13912345678", "李四");
        ActivityController<SimCallActivity> screen = dialOne(id, "139****5678", "李四");
        SimCallActivity sim = screen.get();
        assertEquals("13912345678", dialed(sim));
        assertEquals("SIM", CallUtil.getValue(context, "Type"));
        assertEquals(id, CallUtil.getIntValue(context, "PhoneId"));
        // The waits below poll this object, so they see the upload only if rows() returns the
        // stored objects themselves.
        JSONObject call = server.store.rows("calls", c -> c.getIntValue("phoneId") == id).get(0);
        assertEquals(call.getIntValue("callId"), CallUtil.getIntValue(context, "CallId"));

        // the call ends after 35 s; the app comes back and finds it in the call log and its recording
        java.io.File rec = recording("通话录音 13912345678.mp3", 35);
        callEnds(screen, "13912345678", 35);
        waitUntil("the call to upload", () -> call.getIntValue("callStatus") == 2);
        assertEquals(35, call.getIntValue("callLen"));
        assertEquals(rec.getPath(), call.getString("filepath"));
        assertEquals("mp3", context.getSharedPreferences("CallConfig", 0).getString("soundEnd", ""));
        waitUntil("the screen to show the end", () -> text(sim, R.id.tvTime).startsWith("通话 "));
        // 35 seconds shown as minutes and seconds, 00:35.
        assertEquals("通话 00:35", text(sim, R.id.tvTime));

        // Opened read-only and closed in finally, so a failed assertion does not leave it open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DatabaseConstant.DATABASE_PATH + DatabaseConstant.DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select call_len, call_status, call_has_upload, record_path from my_calls where phone_id = ?", new String[]{"" + id})) {
            assertTrue(c.moveToFirst());
            assertEquals(35, c.getInt(0));
            assertEquals("1", c.getString(1));
            assertEquals("Y", c.getString(2));
            assertEquals(rec.getPath(), c.getString(3));
        } finally {
            db.close();
        }
    }

    /**
     * With spinValue 1, a 0 s call on the first number counts as not connected. The next number
     * shows in the next panel, and the first phone gets callStatus 3 on the server. The second
     * dialed() then waits for the automatic dial, and the index moves to 2/3.
     */
    @Test
    public void listAutoDialsTheNextAfterTheCountdown() {
        context.getSharedPreferences("CallConfig", 0).edit().putInt("spinValue", 1).commit();
        List<String> numbers = Arrays.asList("13900000001", "13900000002", "13900000003");
        List<Integer> ids = new ArrayList<>();
        for (String n : numbers) ids.add(phone(n, "甲"));
        ActivityController<SimCallActivity> screen = dialList(ids, numbers);
        SimCallActivity sim = screen.get();
        assertEquals("13900000001", dialed(sim));
        assertEquals("1/3", text(sim, R.id.tvListIndex));
        callEnds(screen, "13900000001", 0);
        waitUntil("not connected", () -> "未接通".equals(text(sim, R.id.tvCallStatus)));
        assertEquals(View.VISIBLE, sim.findViewById(R.id.clNext).getVisibility());
        assertEquals("13900000002", text(sim, R.id.tvNextPhone));
        assertEquals(3, server.store.get("phones", ids.get(0)).getIntValue("callStatus"));
        assertEquals("13900000002", dialed(sim));   // the countdown ran out
        assertEquals("2/3", text(sim, R.id.tvListIndex));
    }

    /**
     * callAuto false stops automatic dialing, so the buttons drive the list. Redial calls the
     * first number again, skip passes over the second number, and dialing then calls the third,
     * shown as 3/3. The second phone keeps callCount 0 because it was never dialed, and closing
     * finishes the screen.
     */
    @Test
    public void skipRedialAndStopWalkTheList() {
        context.getSharedPreferences("CallConfig", 0).edit().putBoolean("callAuto", false).commit();
        List<String> numbers = Arrays.asList("13900000011", "13900000012", "13900000013");
        List<Integer> ids = new ArrayList<>();
        for (String n : numbers) ids.add(phone(n, "乙"));
        ActivityController<SimCallActivity> screen = dialList(ids, numbers);
        SimCallActivity sim = screen.get();
        assertEquals("13900000011", dialed(sim));
        callEnds(screen, "13900000011", 0);
        waitUntil("not connected", () -> "未接通".equals(text(sim, R.id.tvCallStatus)));

        tap(sim, R.id.tvReDial);                     // redial: the same number again
        assertEquals("13900000011", dialed(sim));
        callEnds(screen, "13900000011", 0);
        waitUntil("not connected", () -> sim.findViewById(R.id.tvAdd).getVisibility() == View.VISIBLE);

        tap(sim, R.id.tvGoNext);                     // skip the second
        assertEquals("13900000013", text(sim, R.id.tvNextPhone));
        tap(sim, R.id.tvDialNext);
        assertEquals("13900000013", dialed(sim));
        assertEquals("3/3", text(sim, R.id.tvListIndex));
        callEnds(screen, "13900000013", 12);
        // The third number is the last, so the dial-next button is gone once it connects.
        waitUntil("connected", () -> "已接通".equals(text(sim, R.id.tvCallStatus)));
        assertEquals(View.GONE, sim.findViewById(R.id.tvDialNext).getVisibility());
        assertEquals(0, server.store.get("phones", ids.get(1)).getIntValue("callCount"));

        tap(sim, R.id.ivClose);                      // stop
        assertTrue(sim.isFinishing());
    }

    /**
     * A stored date of yesterday with 39 calls does not carry over: one call today makes the count
     * 1. With the count forced to 40, a redial shows the limit dialog, no call starts and the
     * message status text stays as it was.
     */
    @Test
    public void nonVipDailyLimitStartsAgainEachDayAndStopsAt40() {
        // 86400000 ms is 24 hours, formatted in the default time zone as the app's date key.
        String yesterday = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() - 86400000L));
        context.getSharedPreferences(CallUtil.CONFIG, 0).edit().putString(CallUtil.DATE, yesterday).putInt(CallUtil.CALL_COUNT, 39).commit();
        int id = phone("13912340001", "王五");
        ActivityController<SimCallActivity> screen = dialOne(id, "13912340001", "王五");
        SimCallActivity sim = screen.get();
        assertEquals("13912340001", dialed(sim));
        callEnds(screen, "13912340001", 0);
        waitUntil("not connected", () -> "未接通".equals(text(sim, R.id.tvCallStatus)));
        assertEquals(1, CallUtil.getCallToday(context));   // yesterday's 39 are not today's

        CallUtil.setCallToday(context, 40);
        tap(sim, R.id.tvReDial);
        waitUntil("the limit", () -> dialogText().startsWith("今天的外呼体验次数已用完"));
        assertEquals(null, shadowOf(sim).getNextStartedActivity());
        assertEquals("正在检测号码", text(sim, R.id.tvMessageStatus));
    }

    /**
     * A blacklist row for the account and number means no call intent is ever started. Confirming
     * the warning finishes the screen with result 303 and status 6 in the result intent, and the
     * server call is uploaded with status 6. AutoClose is the only extra beyond number and id.
     */
    @Test
    public void blacklistedNumberIsCancelledAndReportedWithAutoClose() {
        int id = phone("13912340002", "赵六");
        JSONObject black = new JSONObject();
        black.put("phoneNumber", "13912340002");
        black.put("accountId", account.id);
        server.store.put("blacklist", server.nextId(), black);
        Intent i = new Intent(main, SimCallActivity.class);
        i.putExtra("RecordMode", "SINGLE");
        i.putExtra("PhoneNumber", "13912340002");
        i.putExtra("PhoneId", id);
        i.putExtra("AutoClose", true);
        SimCallActivity sim = Robolectric.buildActivity(SimCallActivity.class, i).setup().get();
        waitUntil("the warning", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        tapDialog(R.id.tvMessageConfirm);
        waitUntil("the screen to close", sim::isFinishing);
        assertEquals(303, shadowOf(sim).getResultCode());
        assertEquals(6, shadowOf(sim).getResultIntent().getIntExtra(CallUtil.RESULT_CALL_STATUS, 0));
        JSONObject call = server.store.rows("calls", c -> c.getIntValue("phoneId") == id).get(0);
        waitUntil("the cancel to upload", () -> call.getIntValue("callStatus") == 6);
        assertEquals(null, shadowOf(sim).getNextStartedActivity());
    }

    /**
     * After a connected 20 s call, the add button opens the quick summary screen. The first tag
     * and the phrase at row 1 are picked, and saving writes the memo and tagId onto the server
     * phone row.
     */
    @Test
    public void callSummaryRecordsTagMemoAndQuickPhrase() {
        int id = phone("13912340003", "孙七");
        JSONObject tag = new JSONObject();
        int tagId = server.nextId();
        tag.put("tagId", tagId);
        tag.put("tagName", "A类意向");
        tag.put("tagColor", "#FF0000");
        tag.put("orgId", account.id);
        server.store.put("tags", tagId, tag);
        ActivityController<SimCallActivity> screen = dialOne(id, "13912340003", "孙七");
        SimCallActivity sim = screen.get();
        dialed(sim);
        callEnds(screen, "13912340003", 20);
        waitUntil("connected", () -> "已接通".equals(text(sim, R.id.tvCallStatus)));

        tap(sim, R.id.tvAdd);
        QuickAddActivity quick = next(sim, QuickAddActivity.class);
        waitUntil("the summary", () -> "孙七".equals(text(quick, R.id.etName)));
        // tagsItems is a private field read by reflection; no view shows when the tags have
        // loaded, and choose(0) needs the list filled.
        waitUntil("the intent tags", () -> !((List<?>) org.robolectric.util.ReflectionHelpers.getField(quick, "tagsItems")).isEmpty());
        tap(quick, R.id.tvTags);
        choose(0);
        assertEquals("A类意向", text(quick, R.id.tvTags));
        tap(quick, R.id.tvQuickList);
        ChoiceQuickActivity phrases = next(quick, ChoiceQuickActivity.class);
        android.widget.ListView list = phrases.findViewById(R.id.lvSelect);
        // Picks row 1 with a null view, which the phrase screen turns into its result.
        list.performItemClick(null, 1, 1);
        Intent asked = new Intent(quick, ChoiceQuickActivity.class);
        // Robolectric does not deliver results between activities by itself, so the phrase
        // screen's result is handed to the summary screen by hand.
        shadowOf(quick).receiveResult(asked, shadowOf(phrases).getResultCode(), shadowOf(phrases).getResultIntent());
        assertEquals("稍后再联系", text(quick, R.id.etContent));
        tap(quick, R.id.btnSave);
        waitUntil("the summary to save", quick::isFinishing);
        JSONObject p = server.store.get("phones", id);
        assertEquals("稍后再联系", p.getString("memo"));
        assertEquals(tagId, p.getIntValue("tagId"));
    }

    /**
     * After repair and upload the count text drops to zero records, and the server call has status
     * 2 and the 25 s from the call log. Sharing the local cache asks for confirmation, then toasts
     * that the messaging app is not installed.
     */
    @Test
    public void pendingCallIsRepairedFromTheCallLogAndUploaded() {
        int id = phone("13912340004", "周八");
        CallUploadActivity upload = repairedOnUpload(id, "13912340004", "周八");
        tap(upload, R.id.btnUpload);
        JSONObject call = server.store.rows("calls", c -> c.getIntValue("phoneId") == id).get(0);
        waitUntil("the upload", () -> text(upload, R.id.tvRecordCount).startsWith("共0条"));
        assertEquals(2, call.getIntValue("callStatus"));
        assertEquals(25, call.getIntValue("callLen"));

        tap(upload, R.id.ivShare);                   // send the local cache file (no WeChat on this phone)
        assertEquals("是否发送本地缓存文件？", dialogText());
        tapDialog(R.id.tvMessageConfirm);
        assertEquals("您还没有安装微信！", lastToast());
    }

    /**
     * The call is removed from the server store by its callId before the upload, so the server
     * refuses it. Once the dialog closes, the list still counts one record of today.
     */
    @Test
    public void uploadRefusedByTheServerLeavesTheListUsable() {
        int id = phone("13912340014", "郑十");
        CallUploadActivity upload = repairedOnUpload(id, "13912340014", "郑十");
        JSONObject call = server.store.rows("calls", c -> c.getIntValue("phoneId") == id).get(0);
        server.store.table("calls").remove(call.getIntValue("callId"));   // the server no longer has the call
        tap(upload, R.id.btnUpload);
        waitUntil("the refusal", () -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals("共1条记录，其中今天1条", text(upload, R.id.tvRecordCount));
    }

    /**
     * With spinValue 3 and FromCRM true, the add button after the connected call opens the
     * customer-log editor for result, with CustomerId set to the first phone id. Returning
     * RESULT_OK restarts the countdown, which dials the second number.
     */
    @Test
    public void countdownResumesAfterTheCustomerLogOfACrmList() {
        context.getSharedPreferences("CallConfig", 0).edit().putInt("spinValue", 3).commit();
        List<String> numbers = Arrays.asList("13900000021", "13900000022");
        List<Integer> ids = Arrays.asList(phone(numbers.get(0), "甲"), phone(numbers.get(1), "乙"));
        ActivityController<SimCallActivity> screen = dialList(ids, numbers, true);
        SimCallActivity sim = screen.get();
        dialed(sim);
        callEnds(screen, numbers.get(0), 8);
        waitUntil("connected", () -> "已接通".equals(text(sim, R.id.tvCallStatus)));
        tap(sim, R.id.tvAdd);                        // the countdown stops while the log is written
        org.robolectric.shadows.ShadowActivity.IntentForResult log = shadowOf(sim).getNextStartedActivityForResult();
        assertEquals(CustomerLogEditActivity.class.getName(), log.intent.getComponent().getClassName());
        assertEquals(ids.get(0).intValue(), log.intent.getIntExtra("CustomerId", 0));
        shadowOf(sim).receiveResult(log.intent, android.app.Activity.RESULT_OK, new Intent());
        assertEquals(numbers.get(1), dialed(sim));
    }

    /**
     * The company is added to the stored phone row after seeding. Tapping the number opens a popup
     * with four rows whose third holds the company. Pressing the second row copies the number and
     * toasts, and the help icon opens the edit form, whose save writes the new company to the
     * server.
     */
    @Test
    public void customerInfoDuringTheCallCopiesAndEdits() {
        int id = phone("13912340005", "吴九");
        server.store.get("phones", id).put("company", "九州公司");
        ActivityController<SimCallActivity> screen = dialOne(id, "13912340005", "吴九");
        SimCallActivity sim = screen.get();
        dialed(sim);
        tap(sim, R.id.tvMessagePhone);
        android.widget.PopupWindow info = shadowOf((Application) context).getLatestPopupWindow();
        assertTrue(info.isShowing());
        android.view.ViewGroup rows = info.getContentView().findViewById(R.id.layUserInfo);
        waitUntil("the customer info", () -> rows.getChildCount() == 4);
        assertEquals("九州公司", ((TextView) rows.getChildAt(2).findViewById(R.id.tvRowContent)).getText().toString());
        // press() and not tap(), because the row lives in a popup window, not in the activity
        // layout.
        press(rows.getChildAt(1).findViewById(R.id.tvRowContent));
        android.content.ClipboardManager clip = (android.content.ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("13912340005", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("客户信息已复制！", lastToast());

        info.getContentView().findViewById(R.id.ivHelp).performClick();
        PersonInfoActivity edit = next(sim, PersonInfoActivity.class);
        waitUntil("the form", () -> "吴九".equals(text(edit, R.id.etUserName)));
        type(edit, R.id.etCompany, "九州科技");
        tap(edit, R.id.btnSave);
        waitUntil("the save", edit::isFinishing);
        assertEquals("九州科技", server.store.get("phones", id).getString("company"));
    }

    /**
     * Of the four rows, only row 1 is kept: row 2 is outgoing, row 3 has another number, and row 4
     * is six days old, beyond the last five days. Clicking it returns result 408 with a map whose
     * duration is "42" and id is "1", both as strings.
     */
    @Test
    public void recentIncomingCallIsPickedFromTheCallLog() {
        long now = System.currentTimeMillis();
        CallLogProvider.rows.add(new Object[]{1, "", "13912340006", now - 60000, 42, CallLog.Calls.INCOMING_TYPE});
        CallLogProvider.rows.add(new Object[]{2, "", "13912340006", now - 30000, 9, CallLog.Calls.OUTGOING_TYPE});
        CallLogProvider.rows.add(new Object[]{3, "", "13700000000", now - 20000, 5, CallLog.Calls.INCOMING_TYPE});
        CallLogProvider.rows.add(new Object[]{4, "", "13912340006", now - 6 * 86400000L, 7, CallLog.Calls.INCOMING_TYPE});
        shadowOf((Application) context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        Intent i = new Intent(main, RecentCallActivity.class);
        i.putExtra("RealPhoneNumber", "13912340006");
        i.putExtra("PhoneNumber", "13912340006");
        i.putExtra("IsCallIn", true);
        RecentCallActivity recent = Robolectric.buildActivity(RecentCallActivity.class, i).setup().get();
        androidx.recyclerview.widget.RecyclerView list = recent.findViewById(R.id.recent_item_list);
        assertEquals(1, list.getAdapter().getItemCount());     // only this number's incoming calls of the last 5 days
        // A detached RecyclerView makes no child views until it is measured and laid out; 1080 x
        // 1920 leaves room for the row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        assertEquals(408, shadowOf(recent).getResultCode());
        Map<String, String> picked = ((com.jalnevio.mvc.util.SerializableMap) shadowOf(recent).getResultIntent()
                .getSerializableExtra(RecentCallActivity.RESULT_RECENT)).getMap();
        assertEquals("42", picked.get("duration"));
        assertEquals("1", picked.get("id"));
    }

    /**
     * Only the recording whose file name holds this number is listed. Playing shows 00:30 from the
     * 30000 ms media info, and pausing stops it. Seeking to progress 12000 resumes at 00:12, one
     * speed press sets 1.5, and share asks first and then toasts. Pressing the row returns 409
     * with the file path.
     */
    @Test
    public void recentRecordingIsPlayedAndPicked() {
        java.io.File mine = recording("13912340007-通话录音.m4a", 30);
        recording("13700000000-通话录音.m4a", 20);              // another customer's call
        shadowOf((Application) context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        Intent i = new Intent(main, RecentSoundActivity.class);
        i.putExtra("IsCallIn", true);
        i.putExtra("OnlyPath", false);
        i.putExtra("CallTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        i.putExtra("PhoneNumber", "13912340007");
        RecentSoundActivity sounds = Robolectric.buildActivity(RecentSoundActivity.class, i).setup().get();
        androidx.recyclerview.widget.RecyclerView list = sounds.findViewById(R.id.recent_item_list);
        waitUntil("the recordings", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        press(list.getChildAt(0).findViewById(R.id.ivPlay));
        android.widget.PopupWindow player = shadowOf((Application) context).getLatestPopupWindow();
        assertTrue(player.isShowing());
        waitUntil("playing", () -> "00:30".equals(((TextView) player.getContentView().findViewById(R.id.tvDurationAll)).getText().toString()));
        // The popup is the app's sound dialog, and its mediaPlayer field gives the player state
        // directly.
        android.media.MediaPlayer media = ((com.jalnevio.mvc.dialog.SoundPlayDialog) player).mediaPlayer;
        assertTrue(media.isPlaying());
        press(player.getContentView().findViewById(R.id.ivPlay));   // pause
        assertTrue(!media.isPlaying());
        android.widget.SeekBar bar = player.getContentView().findViewById(R.id.seekBarPlay);
        bar.setProgress(12000);                                      // seek to 00:12, which plays on
        // setProgress alone does not call onStopTrackingTouch, so the seek the user would finish
        // is fired by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(media.isPlaying());
        assertEquals("00:12", ((TextView) player.getContentView().findViewById(R.id.tvDurationNow)).getText().toString());
        press(player.getContentView().findViewById(R.id.fabSpeed));
        assertEquals(1.5f, com.jalnevio.mvc.util.UserData.getPlaySpeed(context), 0.001);
        press(player.getContentView().findViewById(R.id.fabShare));
        assertEquals("是否分享本地录音文件？", dialogText());
        tapDialog(R.id.tvMessageConfirm);
        assertEquals("您还没有安装微信！", lastToast());

        press(list.getChildAt(0));
        assertEquals(409, shadowOf(sounds).getResultCode());
        assertEquals(mine.getPath(), shadowOf(sounds).getResultIntent().getSerializableExtra(RecentSoundActivity.RESULT_PATH));
    }

    /**
     * Delete.txt names recordings that were uploaded, and only the listed file counts as
     * cleanable, so the count is 1. Cleaning deletes just that file, leaves the other and
     * refreshes the count to 0.
     */
    @Test
    public void uploadedRecordingsThePhoneKeptAreCleaned() {
        java.io.File kept = recording("13912340008-通话录音.m4a", 10);
        java.io.File other = recording("13912340009-通话录音.m4a", 10);
        com.jalnevio.mvc.util.TxtFileUtil.appendContent(SoundManageActivity.DATA_LOCAL_PATH, "Delete.txt", kept.getName());
        shadowOf((Application) context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        CallUploadActivity upload = Robolectric.buildActivity(CallUploadActivity.class).setup().get();
        tap(upload, R.id.btnSound);
        SoundManageActivity manage = next(upload, SoundManageActivity.class);
        assertEquals("已上传、可清理的录音：1 个", text(manage, R.id.tvCount));
        tap(manage, R.id.btnClean);
        assertEquals("已清理 1 个录音文件！", lastToast());
        assertTrue(!kept.exists() && other.exists());
        assertEquals("已上传、可清理的录音：0 个", text(manage, R.id.tvCount));
    }

    /**
     * The brand set on the Build shadow shows as the screen's brand label. With the system
     * auto-record setting at 0, Next only toasts. At 1, step 2 appears and the folder is found,
     * and OK saves soundOpen, the recording's folder and its extension, amr, then finishes.
     */
    @Test
    public void soundConfigChecksTheSystemRecordingAndFindsItsFolder() {
        org.robolectric.shadows.ShadowBuild.setBrand("Xiaomi");
        android.provider.Settings.System.putInt(context.getContentResolver(), "button_auto_record_call", 0);
        java.io.File rec = recording("13912340010-通话录音.amr", 15);
        // Clears what recording() wrote, so the saved folder and extension can only come from the
        // screen's own search.
        context.getSharedPreferences("CallConfig", 0).edit().clear().commit();
        shadowOf((Application) context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        SoundConfigActivity config = Robolectric.buildActivity(SoundConfigActivity.class).setup().get();
        assertEquals("小米", text(config, R.id.tvPhoneBrand));
        tap(config, R.id.tvNext);
        assertEquals("您尚未开启手机系统的自动通话录音！", lastToast());

        android.provider.Settings.System.putInt(context.getContentResolver(), "button_auto_record_call", 1);
        tap(config, R.id.tvNext);
        assertEquals(View.VISIBLE, config.findViewById(R.id.layStep2).getVisibility());
        waitUntil("the folder", () -> text(config, R.id.tvMark2).startsWith("录音存储目录已设置"));
        tap(config, R.id.tvOk);
        android.content.SharedPreferences call = context.getSharedPreferences("CallConfig", 0);
        assertTrue(call.getBoolean("soundOpen", false));
        assertEquals(rec.getParent(), call.getString("soundStorage", ""));
        assertEquals("amr", call.getString("soundEnd", ""));
        assertTrue(config.isFinishing());
    }

    /**
     * The overlay shows the name and the masked number from the intent. Dragging it and lifting
     * stores FloatY as 720, and tapping it starts the customer screen. A new overlay service then
     * opens its window at y = 720, the stored position.
     */
    @Test
    public void callOverlayShowsTheCustomerReturnsToTheAppAndKeepsItsPlace() {
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        int id = phone("13912340011", "郑十");
        ActivityController<SimCallActivity> screen = dialOne(id, "139****0011", "郑十");
        dialed(screen.get());
        // Stopping the screen is the point where it binds the overlay service, as isConnected
        // shows.
        screen.pause().stop();                       // the dialer covers the app
        assertTrue(screen.get().isConnected);        // the overlay service is bound

        FloatCallWindowService overlay = Robolectric.buildService(FloatCallWindowService.class).create().get();
        android.view.WindowManager wm = (android.view.WindowManager) overlay.getSystemService(android.content.Context.WINDOW_SERVICE);
        // Copied so that removeIf filters the test's own list; only the overlay window contains
        // layTouch.
        List<View> views = new ArrayList<>(((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews());
        views.removeIf(v -> v.findViewById(R.id.layTouch) == null);
        View window = views.get(0);
        assertEquals("郑十", ((TextView) window.findViewById(R.id.tvName)).getText().toString());
        assertEquals("139****0011", ((TextView) window.findViewById(R.id.tvNumber)).getText().toString());

        View touch = window.findViewById(R.id.layTouch);   // drag it 120 px down
        // obtain(downTime, eventTime, action, x, y, metaState): down at y 300, move to 420, up at
        // 420.
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 300, 0));
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 10, 420, 0));
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 10, 420, 0));
        assertEquals(720, CallUtil.getIntValue(context, "FloatY"));
        touch.performClick();                        // tap to return
        assertEquals(PersonInfoShowActivity.class.getName(),
                shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());

        Robolectric.buildService(FloatCallWindowService.class).create();   // the next call's overlay opens where it was left
        views = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
        // The newest window is the one just added by the second service.
        assertEquals(720, ((android.view.WindowManager.LayoutParams) views.get(views.size() - 1).getLayoutParams()).y);
    }

    /**
     * Two guide entries for task 77 give three keyword tags from "开场" and "价格,优惠", split at the
     * comma. Tapping the third tag marks the second entry's row with #FFF8E1, and typing "售后"
     * filters the list down to the entry whose content holds it.
     */
    @Test
    public void taskGuideListsSearchesAndJumpsByKeyword() {
        String[][] guide = {{"开场白", "您好，我是张三", "开场"}, {"价格异议", "我们的价格包含售后", "价格,优惠"}};
        for (String[] g : guide) {
            JSONObject row = new JSONObject();
            row.put("taskId", 77);
            row.put("title", g[0]);
            row.put("content", g[1]);
            row.put("key_words", g[2]);
            server.store.put("taskLibrary", server.nextId(), row);
        }
        JSONObject task = new JSONObject();
        task.put("taskId", 77);
        task.put("ownerId", account.id);
        // The task row links task 77 to the account, and FromTask true makes the screen show the
        // guide button.
        server.store.put("tasks", 77, task);
        int id = phone("13912340012", "钱一");
        Intent i = new Intent(main, SimCallActivity.class);
        i.putExtra("RecordMode", "SINGLE");
        i.putExtra("PhoneNumber", "13912340012");
        i.putExtra("PhoneId", id);
        i.putExtra("TaskClass", 1);
        i.putExtra("FromTask", true);
        SimCallActivity sim = Robolectric.buildActivity(SimCallActivity.class, i).setup().get();
        dialed(sim);
        tap(sim, R.id.fabGuide);
        android.widget.PopupWindow popup = shadowOf((Application) context).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        android.widget.ListView list = popup.getContentView().findViewById(R.id.lvList);
        waitUntil("the guide", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        android.view.ViewGroup tags = popup.getContentView().findViewById(R.id.tagView);
        assertEquals(3, tags.getChildCount());
        tags.getChildAt(2).performClick();           // "优惠" belongs to the second entry
        android.graphics.drawable.ColorDrawable row = (android.graphics.drawable.ColorDrawable) list.getAdapter().getView(1, null, list).getBackground();
        assertEquals(android.graphics.Color.parseColor("#FFF8E1"), row.getColor());   // the entry is marked
        ((TextView) popup.getContentView().findViewById(R.id.etSearch)).setText("售后");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("价格异议", ((Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
    }

    /**
     * Prefix 17951 with a daily count of 1: the first number is dialed as 17951 plus the number,
     * the tip names the prefix, and the server call records it as transferPhoneNumber. The
     * call-log row must carry the prefixed number to match. With the count used up, dialing the
     * next number shows the limit dialog and starts nothing.
     */
    @Test
    public void prefixIsDialedAndReportedUntilItsDailyCountIsUsed() {
        context.getSharedPreferences("CallConfig", 0).edit().putBoolean("callAuto", false)
                .putString("CallPrefix1", "17951").putInt("CallMaxPrefix1", 1).commit();
        List<String> numbers = Arrays.asList("13900000031", "13900000032");
        List<Integer> ids = Arrays.asList(phone(numbers.get(0), "甲"), phone(numbers.get(1), "乙"));
        ActivityController<SimCallActivity> screen = dialList(ids, numbers);
        SimCallActivity sim = screen.get();
        assertEquals("1795113900000031", dialed(sim));
        assertEquals("用前缀 17951 拨打，通话结束后，请返回APP", text(sim, R.id.tvTip));
        callEnds(screen, "1795113900000031", 0);
        waitUntil("not connected", () -> "未接通".equals(text(sim, R.id.tvCallStatus)));
        assertEquals("17951", server.store.rows("calls", c -> c.getIntValue("phoneId") == ids.get(0)).get(0).getString("transferPhoneNumber"));

        tap(sim, R.id.tvDialNext);
        waitUntil("the stop", () -> dialogText().startsWith("主卡今日外呼已达设置的上限"));
        assertEquals(null, shadowOf(sim).getNextStartedActivity());
    }

    /**
     * CallAllMax1 2 allows two calls a day. The loop dials the first number with a 0 s call and,
     * on k = 1, the second with 5 s. The counts then read 2 for "A" and 1 for "J", which tallies
     * only the 5 s call with a length. The third dial shows the limit dialog, starts no call and
     * sets the status to the cancelled text.
     */
    @Test
    public void cardsDailyCallLimitCountsSyncedCallsAndStopsTheList() {
        context.getSharedPreferences("CallConfig", 0).edit().putBoolean("callAuto", false).putInt("CallAllMax1", 2).commit();
        List<String> numbers = Arrays.asList("13900000041", "13900000042", "13900000043");
        List<Integer> ids = new ArrayList<>();
        for (String n : numbers) ids.add(phone(n, "丙"));
        ActivityController<SimCallActivity> screen = dialList(ids, numbers);
        SimCallActivity sim = screen.get();
        for (int k = 0; k < 2; k++) {
            if (k > 0) tap(sim, R.id.tvDialNext);
            assertEquals(numbers.get(k), dialed(sim));
            callEnds(screen, numbers.get(k), 5 * k);
            waitUntil("the end", () -> sim.findViewById(R.id.tvAdd).getVisibility() == View.VISIBLE);
        }
        assertEquals(2, CallUtil.getLimitCallToday(context, "A", "-1"));
        assertEquals(1, CallUtil.getLimitCallToday(context, "J", "-1"));
        tap(sim, R.id.tvDialNext);
        waitUntil("the stop", () -> dialogText().startsWith("主卡今日外呼已达设置的上限"));
        assertEquals(null, shadowOf(sim).getNextStartedActivity());
        assertEquals("取消拨打", text(sim, R.id.tvCallStatus));
    }

    /**
     * OnlyTags true changes the add button's label before any dial. After a connected 3 s call,
     * the tags load, the button opens the chooser, picking the first tag toasts success, and the
     * server phone row gets that tag's name.
     */
    @Test
    public void tagOnlyModeMarksTheNumberWithAnIntentTag() {
        context.getSharedPreferences("CallConfig", 0).edit().putBoolean("OnlyTags", true).commit();
        JSONObject tag = new JSONObject();
        int tagId = server.nextId();
        tag.put("tagId", tagId);
        tag.put("tagName", "B类意向");
        tag.put("tagColor", "#00FF00");
        tag.put("orgId", account.id);
        server.store.put("tags", tagId, tag);
        int id = phone("13912340013", "孔二");
        ActivityController<SimCallActivity> screen = dialOne(id, "13912340013", "孔二");
        SimCallActivity sim = screen.get();
        assertEquals("标记客户", text(sim, R.id.tvAdd));
        dialed(sim);
        callEnds(screen, "13912340013", 3);
        waitUntil("connected", () -> "已接通".equals(text(sim, R.id.tvCallStatus)));
        waitUntil("the intent tags", () -> !((List<?>) org.robolectric.util.ReflectionHelpers.getField(sim, "tagsItems")).isEmpty());
        tap(sim, R.id.tvAdd);
        choose(0);
        waitUntil("the tag", () -> "客户标记成功！".equals(lastToast()));
        assertEquals("B类意向", server.store.get("phones", id).getString("tagName"));
    }
}
