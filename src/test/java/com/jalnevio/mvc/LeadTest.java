/*
 * Robolectric tests for the app's lead page, the third page of the main screen, and for the
 * screens it opens: typing, file, picture and area imports, the list picker, list editing, number
 * deletion, dialling, cleaning and export. Each test first seeds the fake server's store through
 * leadList and tagGroup, starts the app for that account and waits for the page's first load. It
 * then drives the UI through popups, message dialogs and child screens and checks both the texts
 * on screen and the rows left in the store. A child screen is reached through screenFor or
 * controllerFor, which fill a one-slot Intent array with the request, and it reports back through
 * giveResult using that same request. Every tap made through tap, tapInPopup or tapGuide first
 * waits out the app's 800 ms double-tap guard.
 */
package com.jalnevio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.backend.Account;
import com.jalnevio.mvc.ui.track.TrackFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The lead page, lead lists, imports and data cleaning. */
public class LeadTest extends AppTest {

    /** Stores a lead list of the account with the numbers, as an import would. */
    private int leadList(Account a, String name, String... numbers) {
        // Takes a fresh id from the fake server for the task row and reads it back when the number
        // rows are tied to it. Every call also adds a new tag group of the same owner, so two
        // lists never share a group. Lists stored later count as newer: tests that seed two lists
        // expect the second one on the page.
        int taskId = server.nextId();
        JSONObject task = new JSONObject();
        task.put("taskId", taskId);
        task.put("taskName", name);
        task.put("taskClass", 3);
        task.put("ownerId", a.id);
        task.put("createTime", "2026-12-01 10:00:00");
        task.put("taskStatus", 2);
        // Stores the task with a tag group already linked; the edit test expects this group's name
        // to show as the list's current group before another is picked.
        JSONObject group = tagGroup(a, "通用标签组");
        task.put("tagGroupId", group.getIntValue("tagGroupId"));
        task.put("tagGroupName", group.getString("tagGroupName"));
        server.store.put("tasks", taskId, task);
        // Each number becomes its own phone row with blank text fields and a call status of 1,
        // which the page's default status tab shows (three such rows load as 共3条 in
        // leadPageShowsTheLatestLeadList).
        for (String n : numbers) {
            int phoneId = server.nextId();
            JSONObject p = new JSONObject();
            p.put("phoneId", phoneId);
            p.put("taskId", taskId);
            p.put("taskClass", 3);
            p.put("phoneNumber", n);
            p.put("cname", "");
            p.put("company", "");
            p.put("callStatus", 1);
            p.put("callLen", 0);
            p.put("callTime", "");
            p.put("createTime", "2026-12-01 10:00:00");
            p.put("followupContent", "");
            p.put("memo", "");
            p.put("isCustomer", false);
            p.put("isExistAudio", false);
            p.put("tagName", "");
            p.put("tagId", 0);
            p.put("callMode", 0);
            p.put("cardSequence", 0);
            p.put("businessTagNameArray", new com.alibaba.fastjson.JSONArray());
            server.store.put("phones", phoneId, p);
        }
        // Tests keep this id to look up the task and its phones in the store after the app has
        // acted on them.
        return taskId;
    }

    /**
     * Adds a tag group owned by the account under a fresh id; callers read its id and name from
     * the returned row.
     */
    private JSONObject tagGroup(Account a, String name) {
        JSONObject group = new JSONObject();
        group.put("tagGroupId", server.nextId());
        group.put("tagGroupName", name);
        group.put("ownerId", a.id);
        // Returns whatever the store's put returns; leadList reads tagGroupId and tagGroupName
        // from it, so it must be the stored row.
        return server.store.put("tagGroups", group.getIntValue("tagGroupId"), group);
    }

    /**
     * Tests index this result in the order the numbers were stored, so get(0) is the first number
     * given to leadList; several of them also change these rows in place to alter what the app
     * later loads.
     */
    private List<JSONObject> phonesOf(int taskId) {
        return server.store.rows("phones", p -> p.getIntValue("taskId") == taskId);
    }

    /**
     * Casts the view, so the id must name a TextView (or a subclass) under root, or the cast
     * fails.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The lead page's list of numbers; its adapter count is the number of loaded rows, whether or
     * not they are laid out.
     */
    private RecyclerView list(TrackFragment f) {
        return f.getView().findViewById(R.id.records_item_list);
    }

    /** Starts the app logged in with an unexpired membership (a new account's trial, which the start loads). */
    private MainActivity member(Account a) {
        // Only delegates, so a test reads as starting a paying member; any other membership state
        // has to be set on the account before the call.
        return mainScreen(a);
    }

    /** Opens the lead page of the main screen and waits for its first load. */
    private TrackFragment leadPage(MainActivity main) {
        // Page index 2 of the main screen's pager is the lead page.
        TrackFragment f = (TrackFragment) page(main, 2);
        // The condition groups as (loading layer hidden and record count filled) or the no-lists
        // toast, so an account without lead lists still counts as loaded when the toast appears.
        waitUntil("the lead page to load", () -> f.getView().findViewById(R.id.layLoading).getVisibility() != View.VISIBLE
                && !text(f.getView(), R.id.tvRecordCount).isEmpty() || "您尚未导入线索！".equals(lastToast()));
        return f;
    }

    /** Lets 800 ms pass (in real time and on the looper's clock) for the app's double-tap guard. */
    private static void passTapGuard() {
        // Sleeps in real time as well as advancing the looper, because the guard may read either
        // clock; 810 ms leaves a 10 ms margin over the guard's 800 ms.
        try {
            Thread.sleep(810);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it; the looper still advances
            // afterwards.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(810));
    }

    @Override
    protected void tap(Activity a, int id) {
        // Overriding the base tap makes every tap in this class wait out the guard first, so two
        // taps in a row are never dropped as a double tap; each one costs about 810 ms.
        passTapGuard();
        super.tap(a, id);
    }

    /** Taps a view inside the popup the app showed last (after the app's double-tap guard). */
    private void tapInPopup(int id) {
        passTapGuard();
        // Takes the newest popup window the application shadow recorded, so a popup opened just
        // before, such as the import menu, is the one searched.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("a popup", popup);
        View v = popup.getContentView().findViewById(id);
        assertNotNull("view in popup", v);
        // performClick runs the click synchronously; the idle that follows runs whatever the click
        // posted to the main looper before the next assertion.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message dialog the app showed last that is still up. */
    private android.app.Dialog messageDialog() {
        // Walks the shown dialogs from newest to oldest and skips any already dismissed, so after
        // one confirm dialog closes and another opens the newer one is found; with none up it
        // fails the test.
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof com.jalnevio.mvc.dialog.MessageDialog && shown.get(i).isShowing()) return shown.get(i);
        }
        throw new AssertionError("no message dialog");
    }

    /** The texts of the message dialog the app showed last. */
    private String dialogText() {
        // Texts of every visible TextView in the dialog, joined with '|' so tests can check for a
        // phrase with contains.
        android.app.Dialog d = messageDialog();
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A hidden view ends the walk for its whole subtree, so texts inside invisible layouts
        // never count.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Taps a view of the message dialog the app showed last. */
    private void tapInDialog(int id) {
        // Clicks the view with that id in the newest message dialog still up, then runs the posted
        // work so the dialog's action has happened when this returns.
        messageDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the fragment's host to start a screen for a result, builds it and returns it. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T screenFor(Activity host, Class<T> expected, Intent[] request) {
        // Same as controllerFor but hands back the built activity itself, for tests that do not
        // need to recreate it.
        return controllerFor(host, expected, request).get();
    }

    /** The same, as a controller that can recreate the screen. */
    private <T extends Activity> ActivityController<T> controllerFor(Activity host, Class<T> expected, Intent[] request) {
        // Peeks without removing and only accepts a start whose component is the expected class,
        // so the wait keeps going while the host has not yet asked for that screen.
        waitUntil(expected.getSimpleName(), () -> {
            ShadowActivity.IntentForResult i = shadowOf(host).peekNextStartedActivityForResult();
            return i != null && i.intent.getComponent().getClassName().equals(expected.getName());
        });
        // getNext removes the start from the queue, so a later wait sees the next one; the request
        // is kept in the caller's array so giveResult can answer it.
        request[0] = shadowOf(host).getNextStartedActivityForResult().intent;
        // setup takes the new screen through create, start and resume with the very intent the
        // host sent, including its extras.
        return Robolectric.buildActivity(expected, request[0]).setup();
    }

    /** Hands the finished screen's result back to the host, as Android does. */
    private void giveResult(Activity host, Intent request, Activity finished) {
        // Routes the finished screen's result code and data to the host's onActivityResult for
        // that request, then idles so the host's reaction has run.
        shadowOf(host).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typedNumbersBecomeANewLeadList() {
        // Typing four lines, two of them unfit, should leave a new lead list of two numbers.
        Account a = personalAccount();
        MainActivity main = member(a);
        TrackFragment f = leadPage(main);
        tap(main, R.id.fabMore);
        tapInPopup(R.id.tvDataInput);
        // Filled by screenFor with the request MainActivity made, and handed back to giveResult
        // below.
        Intent[] request = new Intent[1];
        ImportInputActivity input = screenFor(main, ImportInputActivity.class, request);
        // Four lines: two valid mobiles (the second with spaces inside), a line of letters and a
        // repeat of the first number; the dialog below counts two of the four as rejected.
        type(input, R.id.etContent, "13812345678\n138 1234 5679\nabc\n13812345678");
        tap(input, R.id.btnSave);
        assertTrue(dialogText().contains("有 2 条不符合过滤规则"));
        // Confirming the rejection dialog finishes the typing screen with its result, which the
        // next lines check and pass back.
        tapInDialog(R.id.tvMessageConfirm);
        assertTrue(input.isFinishing());
        giveResult(main, request[0], input);
        // The main screen asks again before importing the two numbers that were kept.
        assertTrue(dialogText().contains("是否确认导入这2个号码到线索中？"));
        tapInDialog(R.id.tvMessageConfirm);
        // Only after the import does the lead page reload to the new list, showing both numbers.
        waitUntil("the new lead list", () -> "共2条，已加载2条".equals(text(f.getView(), R.id.tvRecordCount)));
        assertEquals("2", text(f.getView(), R.id.tvTrackTotal));
        // The account had no lists before, so the first task row it owns is the one the import
        // created.
        JSONObject task = server.store.rows("tasks", t -> t.getIntValue("ownerId") == a.id).get(0);
        assertEquals(3, task.getIntValue("taskClass"));
        assertEquals(2, phonesOf(task.getIntValue("taskId")).size());
        assertEquals(2, list(f).getAdapter().getItemCount());
    }

    /** Starts the app with a file opened into it (a VIEW intent, as from a file manager or WeChat), all-files access granted. */
    private MainActivity openFile(Account a, java.io.File file, String mime) {
        // The permission is granted before the splash screen starts, so it already holds when the
        // opened file is read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        agreed();
        storeLogin(a);
        // A file URI with the MIME type is what the splash screen receives, as when another app
        // opens the file with this one.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(file), mime);
        // The main screen is reached through the splash screen, which sees the VIEW intent first.
        MainActivity main = next(Robolectric.buildActivity(SplashActivity.class, view).setup().get(), MainActivity.class);
        membership();
        return main;
    }

    private java.io.File file(String name, byte[] content) throws java.io.IOException {
        // Writes into the app's cache directory, replacing any file of that name from an earlier
        // test.
        java.io.File f = new java.io.File(context.getCacheDir(), name);
        java.nio.file.Files.write(f.toPath(), content);
        return f;
    }

    @Test
    public void openedTextFileImportsIntoTheCurrentList() throws Exception {
        // One existing list plus one number taken from a text file should make two numbers in that
        // same list.
        Account a = personalAccount();
        int taskId = leadList(a, "五月客户", "13900000011");
        // The line mixes words with a hyphenated number; the typing screen is expected to keep
        // only 13812345678 from it.
        java.io.File txt = file("客户.txt", "客户 张三 138-1234-5678 回访\n".getBytes("UTF-8"));
        MainActivity main = openFile(a, txt, "text/plain");
        Intent[] request = new Intent[1];
        // The opened file leads straight to the typing screen, without the import menu.
        ImportInputActivity input = screenFor(main, ImportInputActivity.class, request);
        waitUntil("the file to load", () -> "文件以加载完毕，确认后导入即可！".equals(lastToast()));
        assertEquals("载入数据文件：客户.txt", text(input.getWindow().getDecorView(), R.id.tvFileName));
        assertEquals("13812345678", text(input.getWindow().getDecorView(), R.id.etContent).trim());
        // The lead page is only opened here, after the typing screen was started from the file, so
        // its first load happens now.
        TrackFragment f = leadPage(main);
        tap(input, R.id.btnSave);
        giveResult(main, request[0], input);
        assertTrue(dialogText().contains("导入当前线索"));
        // The cancel button of this dialog is the one that imports into the current list, whose
        // name the dialog shows.
        tapInDialog(R.id.tvMessageCancel);
        // The list had one number and gains the one from the file, so it reloads as 2 of 2.
        waitUntil("the list to reload", () -> "共2条，已加载2条".equals(text(f.getView(), R.id.tvRecordCount)));
        assertEquals(2, phonesOf(taskId).size());
    }

    private RecyclerView rows(Activity a, int id) {
        // A RecyclerView under Robolectric creates child views only after a layout pass, so it is
        // measured and laid out at 1080 by 4000 pixels to make its rows reachable with getChildAt.
        RecyclerView rv = a.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    @Test
    public void switchingTheLeadListLoadsThePickedOne() {
        // Two lists of two and one numbers; the newer one shows first and the picker switches back
        // to the older.
        Account a = personalAccount();
        leadList(a, "四月客户", "13900000001", "13900000002");
        leadList(a, "五月客户", "13900000011");
        MainActivity main = member(a);
        TrackFragment f = leadPage(main);
        assertEquals("五月客户", text(f.getView(), R.id.tvTrackName));
        tap(main, R.id.fabOthers);
        Intent[] request = new Intent[1];
        TrackListActivity picker = screenFor(main, TrackListActivity.class, request);
        // Waits for the picker's own load of both lists before searching.
        waitUntil("the lead lists", () -> "共2组线索，已加载2组".equals(text(picker.getWindow().getDecorView(), R.id.tvRecordCount)));
        type(picker, R.id.etSearch, "四月");
        waitUntil("the search", () -> "共1组线索，已加载1组".equals(text(picker.getWindow().getDecorView(), R.id.tvRecordCount)));
        // After the search only one row is left, so child 0 is the April list.
        RecyclerView rv = rows(picker, R.id.track_item_list);
        assertEquals("四月客户", text(rv.getChildAt(0), R.id.tvTrackName));
        assertEquals("号码总数：2", text(rv.getChildAt(0), R.id.tvTrackTotal));
        // Tapping a row finishes the picker with that list as its result.
        rv.getChildAt(0).performClick();
        giveResult(main, request[0], picker);
        // The page then loads the April list's two numbers.
        waitUntil("the picked list", () -> "共2条，已加载2条".equals(text(f.getView(), R.id.tvRecordCount)));
        assertEquals("四月客户", text(f.getView(), R.id.tvTrackName));
    }

    @Test
    public void quickTypingInTheListPickerShowsEachLeadListOnce() {
        // Two lists whose names both start with the same character, so two quick searches would
        // each find something.
        Account a = personalAccount();
        leadList(a, "四月客户", "13900000001");
        leadList(a, "五月客户", "13900000011");
        MainActivity main = member(a);
        leadPage(main);
        tap(main, R.id.fabOthers);
        TrackListActivity picker = screenFor(main, TrackListActivity.class, new Intent[1]);
        // The shared check below runs against the picker screen reached from the lead page.
        searchesQuicklyAndShowsOneLeadList(picker);
    }

    @Test
    public void deletingTheCurrentListInThePickerFallsBackToTheLatest() {
        // Deleting the list that is current in the picker leaves the page on the other list,
        // untouched.
        Account a = personalAccount();
        int april = leadList(a, "四月客户", "13900000001", "13900000002");
        int may = leadList(a, "五月客户", "13900000011");
        MainActivity main = member(a);
        TrackFragment f = leadPage(main);
        tap(main, R.id.fabOthers);
        Intent[] request = new Intent[1];
        TrackListActivity picker = screenFor(main, TrackListActivity.class, request);
        waitUntil("the lead lists", () -> "共2组线索，已加载2组".equals(text(picker.getWindow().getDecorView(), R.id.tvRecordCount)));
        // Row 0 of the picker is the newer May list; the long press opens its context menu, and
        // the item with id 10 is the one that asks to delete it.
        rows(picker, R.id.track_item_list).getChildAt(0).performLongClick();
        picker.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(10));
        assertTrue(dialogText().contains("请确认是否删除线索“五月客户”？"));
        tapInDialog(R.id.tvMessageConfirm);
        waitUntil("the list to reload", () -> "共1组线索，已加载1组".equals(text(picker.getWindow().getDecorView(), R.id.tvRecordCount)));
        // Both the task row and all of its phone rows must be gone from the store.
        assertEquals(null, server.store.get("tasks", may));
        assertTrue(phonesOf(may).isEmpty());
        // Closing the picker still hands a result back, after which the page notices its list is
        // gone.
        tap(picker, R.id.ivClose);
        giveResult(main, request[0], picker);
        waitUntil("the remaining list", () -> "四月客户".equals(text(f.getView(), R.id.tvTrackName)));
        // The older list's two numbers remain.
        assertEquals(2, phonesOf(april).size());
    }

    @Test
    public void editingTheLeadListRenamesItAndSetsItsTagGroup() {
        // A second tag group of the same owner is added so the edit screen has another group to
        // pick.
        Account a = personalAccount();
        int taskId = leadList(a, "五月客户", "13900000011");
        tagGroup(a, "重点标签组");
        MainActivity main = member(a);
        TrackFragment f = leadPage(main);
        tap(main, R.id.fabMore);
        tapInPopup(R.id.tvTrackEdit);
        Intent[] request = new Intent[1];
        TrackEditActivity edit = screenFor(main, TrackEditActivity.class, request);
        assertEquals("五月客户", text(edit.getWindow().getDecorView(), R.id.etName));
        // An empty name must be refused with a toast and no save.
        type(edit, R.id.etName, "");
        tap(edit, R.id.btnSave);
        assertEquals("请输入线索名称！", lastToast());
        type(edit, R.id.etName, "五月重点客户");
        // The screen loads the list's current group before the tag row is usable; the group named
        // here is the one leadList attached.
        waitUntil("the list's tag group", () -> "通用标签组".equals(text(edit.getWindow().getDecorView(), R.id.tvTags)));
        // pick dismisses the choice dialog and returns false while the groups are not loaded, so
        // the wait taps the tag row again until the group can be chosen.
        waitUntil("the tag groups", () -> { tap(edit, R.id.tvTags); return pick("重点标签组"); });
        tap(edit, R.id.btnSave);
        // The screen finishes only after the save, so the store must hold the new name and group
        // by then.
        waitUntil("the save", edit::isFinishing);
        assertEquals("五月重点客户", server.store.get("tasks", taskId).getString("taskName"));
        assertEquals("重点标签组", server.store.get("tasks", taskId).getString("tagGroupName"));
        giveResult(main, request[0], edit);
        // Back on the page, the header reloads with the new name.
        waitUntil("the header", () -> "五月重点客户".equals(text(f.getView(), R.id.tvTrackName)));
    }

    /** Picks the row of the choice dialog the app showed last; false (and closed) when it has none such. */
    private boolean pick(String title) {
        // Finds the first ListView inside the newest dialog; with none, the loop does not run and
        // the dialog is just dismissed.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        android.widget.ListView lv = find(d.getWindow().getDecorView(), android.widget.ListView.class);
        for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) {
            // Each row is built fresh by the adapter, without a parent row to reuse, so its texts
            // can be read even if the list has not been laid out.
            View row = lv.getAdapter().getView(i, null, lv);
            StringBuilder sb = new StringBuilder();
            collect(row, sb);
            if (sb.toString().contains(title)) {
                // Position and id are both given as the index, and idling runs what the item click
                // posted.
                lv.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        // Dismissing before returning false lets the caller reopen the dialog and try again.
        d.dismiss();
        return false;
    }

    /**
     * Depth-first, checking a view before its children, so the first match in that order wins;
     * null if the tree has none.
     */
    private static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                V found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private RecyclerView shownRows(TrackFragment f) {
        // Same measure and layout as rows, for the lead page's list inside the fragment.
        RecyclerView rv = list(f);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    @Test
    public void deletingOneNumberAndABatch() {
        // Three numbers; one is deleted alone, then one more through the batch selection mode.
        Account a = personalAccount();
        int taskId = leadList(a, "五月客户", "13900000011", "13900000012", "13900000013");
        MainActivity main = member(a);
        TrackFragment f = leadPage(main);
        // Rows show the newest number first, so row 0 is 13900000013; menu item 10 asks to delete
        // that one.
        shownRows(f).getChildAt(0).performLongClick();
        f.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(10));
        assertTrue(dialogText().contains("请确认是否删除号码“13900000013”？"));
        tapInDialog(R.id.tvMessageConfirm);
        waitUntil("the reload", () -> "共2条，已加载2条".equals(text(f.getView(), R.id.tvRecordCount)));
        assertEquals(2, phonesOf(taskId).size());

        shownRows(f).getChildAt(0).performLongClick();
        // Menu item 13 switches the page into batch selection, which shows the delete bar.
        f.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(13));
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.layDelete).getVisibility());
        // Deleting with nothing selected only gives a toast.
        tap(main, R.id.btnDelete);
        assertEquals("请选中要删除的记录！", lastToast());
        // The row click below goes straight to the view, not through tap, so the guard is waited
        // out here.
        passTapGuard();
        // With 13 gone, row 1 is 13900000011; selecting it leaves 13900000012 as the only number
        // after the delete.
        shownRows(f).getChildAt(1).performClick();
        tap(main, R.id.btnDelete);
        assertTrue(dialogText().contains("是否删除选中的1个号码？"));
        tapInDialog(R.id.tvMessageConfirm);
        waitUntil("the reload", () -> "共1条，已加载1条".equals(text(f.getView(), R.id.tvRecordCount)));
        assertEquals("13900000012", phonesOf(taskId).get(0).getString("phoneNumber"));
        // After the batch delete the page leaves selection mode and hides the bar.
        assertEquals(View.GONE, f.getView().findViewById(R.id.layDelete).getVisibility());
    }

    @Test
    public void statusTabsAndTheSearchPopupFilterTheList() {
        Account a = personalAccount();
        // Three numbers, the first one stored moved to call status 2 before the app starts.
        int taskId = leadList(a, "五月客户", "13900000011", "13900000012", "13900000013");
        // Changes the stored row in place, so the app loads it with the new status.
        phonesOf(taskId).get(0).put("callStatus", 2);
        MainActivity main = member(a);
        TrackFragment f = leadPage(main);
        // The default tab leaves out the number at status 2, so 2 of 3 show.
        assertEquals("共2条，已加载2条", text(f.getView(), R.id.tvRecordCount));
        android.widget.RadioButton all = f.getView().findViewById(R.id.rdStatusAll);
        // Marked as pressed, as under a finger, before the click selects the all tab.
        all.setPressed(true);
        all.performClick();
        waitUntil("all numbers", () -> "共3条，已加载3条".equals(text(f.getView(), R.id.tvRecordCount)));
        tap(main, R.id.tvFilter);
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((TextView) popup.getContentView().findViewById(R.id.etCustomerNumber)).setText("0012");
        tapInPopup(R.id.tvSearch);
        waitUntil("the search", () -> "共1条，已加载1条".equals(text(f.getView(), R.id.tvRecordCount)));
        assertEquals("13900000012", text(shownRows(f).getChildAt(0), R.id.tvPhone));
        // While a search is active the page shows the search tip and hides the data header, until
        // ivShow reveals it again.
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.ivSearchTip).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.layData).getVisibility());
        tap(main, R.id.ivShow);
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.layData).getVisibility());
    }

    @Test
    public void tappingANumberOpensItsDetailWithTheList() {
        // Tapping a number opens its detail with the whole shown list, so the detail screen can
        // step through it.
        Account a = personalAccount();
        int taskId = leadList(a, "五月客户", "13900000011", "13900000012");
        MainActivity main = member(a);
        TrackFragment f = leadPage(main);
        // The row click below bypasses tap, so the guard is waited out here.
        passTapGuard();
        shownRows(f).getChildAt(1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("LIST", detail.getStringExtra("RecordMode"));
        // Row 1 is the older of the two numbers, so its index is 1 and the id at position 1 of the
        // list is that of the first number stored.
        assertEquals(1, detail.getIntExtra("Index", -1));
        assertEquals(phonesOf(taskId).get(0).getIntValue("phoneId"), (int) detail.getIntegerArrayListExtra("PhoneIdList").get(1));
    }

    /** A 1×1 PNG carrying the text in an iTXt chunk (what a phone's OCR-ready picture holds here). */
    private static byte[] pngWithText(String text) throws java.io.IOException {
        // Builds a PNG with the signature, a 1×1 header, the text chunk, one compressed line of
        // pixels and the end chunk, in the order PNG requires.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0, 0, 0});
        // The text follows the keyword Comment and the chunk's header fields, encoded as UTF-8.
        chunk(out, "iTXt", ("Comment\0\0\0\0\0" + text).getBytes("UTF-8"));
        java.io.ByteArrayOutputStream pixels = new java.io.ByteArrayOutputStream();
        // Closing the deflater finishes the compressed stream before its bytes are taken for the
        // IDAT chunk.
        try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(pixels)) {
            z.write(new byte[]{0, 0});
        }
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        // Each chunk is its data length as a big-endian int, the four-letter type, the data, and a
        // CRC-32 over type and data.
        java.io.DataOutputStream d = new java.io.DataOutputStream(out);
        d.writeInt(data.length);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        d.write(type.getBytes("ISO-8859-1"));
        d.write(data);
        // The CRC is written as the low 32 bits of the checksum value.
        d.writeInt((int) crc.getValue());
    }

    /** The lead page's 图片识别 screen, once its picture menu shows. */
    private ActivityController<ImportInputActivity> ocrScreen() {
        // The permission is granted before the screen opens, so the picture the test writes
        // outside the app's own files can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        Account a = personalAccount();
        MainActivity main = member(a);
        leadPage(main);
        tap(main, R.id.fabMore);
        tapInPopup(R.id.tvDataOcr);
        // The controller is returned, not the activity, so a test can recreate the screen later.
        ActivityController<ImportInputActivity> screen = controllerFor(main, ImportInputActivity.class, new Intent[1]);
        // The screen's first popup must offer the picture entry before a test taps it.
        waitUntil("the picture menu", () -> {
            android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return p != null && p.isShowing() && p.getContentView().findViewById(R.id.layPicture) != null;
        });
        return screen;
    }

    /** Waits for the screen to start the picture app (the first-run tip comes first). */
    private ShadowActivity.IntentForResult pictureApp(Activity screen, String action) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitUntil(action, () -> {
            // getNext removes each start it reads, so starts with other actions, such as the
            // first-run tip, are used up and dropped while waiting for the picture app.
            started[0] = shadowOf(screen).getNextStartedActivityForResult();
            return started[0] != null && action.equals(started[0].intent.getAction());
        });
        return started[0];
    }

    @Test
    public void ocrOfAnAlbumPictureFillsInItsNumbers() throws Exception {
        // The recognised text gives one mobile and one landline, and the screen lists both as
        // numbers.
        ImportInputActivity input = ocrScreen().get();
        tapInPopup(R.id.layPicture);
        ShadowActivity.IntentForResult pick = pictureApp(input, Intent.ACTION_PICK);
        java.io.File picture = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "名片.png");   // an album picture, outside the app's own files
        picture.getParentFile().mkdirs();
        java.nio.file.Files.write(picture.toPath(), pngWithText("电话：13812345678 王经理\n座机 010-12345678\n地址：人民路"));
        // Answers the pick request as the gallery would, with the picture's file URI as the data.
        shadowOf(input).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        waitUntil("the recognised numbers", () -> text(input.getWindow().getDecorView(), R.id.etContent).contains("13812345678"));
        // The landline's hyphen is dropped and the address line, which has no number, leaves
        // nothing; each number ends with CRLF.
        assertEquals("13812345678\r\n01012345678\r\n", text(input.getWindow().getDecorView(), R.id.etContent));
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedLeavesNothingBehind() {
        // The camera permission is granted first, so tapping the camera entry starts the camera
        // straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ActivityController<ImportInputActivity> screen = ocrScreen();
        tapInPopup(R.id.layCamera);
        ShadowActivity.IntentForResult camera = pictureApp(screen.get(), android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The screen is torn down and rebuilt while the camera request is pending.
        screen.recreate();                           // e.g. the phone turned while the camera was open
        ImportInputActivity again = screen.get();
        // The helper fragment that made the request must survive the rebuild to receive the
        // answer.
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag("UTakePhotoFragment"));
        // An OK result with an empty intent stands for the photo; afterwards the helper fragment
        // must be removed.
        shadowOf(again).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("UTakePhotoFragment"));
    }

    /** Picks the named item of the list dialog the app showed last. */
    private void pickItem(String name) {
        // Reads the item list of the newest AlertDialog; a missing name fails the test.
        org.robolectric.shadows.ShadowAlertDialog d = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = d.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(name)) {
                // Clicking by index runs the item's listener, which may open the next dialog, such
                // as the cities after a province.
                d.clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    /** ImportAreaActivity as the lead page's area import starts it (its menu item is hidden for every user). */
    private ImportAreaActivity areaScreen(Account a) {
        // The logged-in member state is set up first; the returned main screen is not needed here.
        member(a);
        // The Type extra is the one the lead page's area import would pass, so the generated
        // numbers go to a lead list.
        return Robolectric.buildActivity(ImportAreaActivity.class,
                new Intent(context, ImportAreaActivity.class).putExtra("Type", "TypeTrack")).setup().get();
    }

    @Test
    public void areaImportGeneratesNumbersOfTheCityIntoANewList() {
        // Picking a province and city and 1000 numbers should produce a new list of 1000 mobiles
        // of that city.
        Account a = personalAccount();
        ImportAreaActivity area = areaScreen(a);
        assertEquals("请选择您需要的城市", text(area.getWindow().getDecorView(), R.id.tvCity));
        tap(area, R.id.btnSave);
        // Saving without a city only gives a toast.
        assertEquals("请选择需要导入的地区！", lastToast());
        tap(area, R.id.tvCity);
        pickItem("浙江省");
        pickItem("杭州市");
        assertEquals("浙江省杭州市", text(area.getWindow().getDecorView(), R.id.tvCity));
        ((android.widget.RadioButton) area.findViewById(R.id.rd1000)).setChecked(true);
        tap(area, R.id.btnSave);
        waitUntil("the generation", area::isFinishing);
        // Finishing also opens the tip screen and returns the DataChanged flag for the caller.
        assertEquals(ShowTipActivity.class.getName(), shadowOf(area).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Y", shadowOf(area).getResultIntent().getStringExtra("DataChanged"));
        JSONObject task = server.store.rows("tasks", t -> t.getIntValue("ownerId") == a.id).get(0);
        List<JSONObject> phones = phonesOf(task.getIntValue("taskId"));
        assertEquals(1000, phones.size());
        // Every generated row must carry the city and be an 11-digit number starting with 1.
        assertTrue(phones.stream().allMatch(p -> "杭州市".equals(p.getString("phoneLocCity")) && p.getString("phoneNumber").matches("1\\d{10}")));
    }

    @Test
    public void locationHintStaysOnlyForTheLocatedCity() {
        // Province and city are stored as the phone's located place before the screen opens, so it
        // starts with that place filled in.
        com.jalnevio.mvc.util.UserData.setProvince(context, "浙江省");
        com.jalnevio.mvc.util.UserData.setCity(context, "杭州");
        ImportAreaActivity area = areaScreen(personalAccount());
        assertEquals("浙江省杭州", text(area.getWindow().getDecorView(), R.id.tvCity));
        View hint = area.findViewById(R.id.tvLoaction);
        tap(area, R.id.tvCity);
        pickItem("浙江省");
        pickItem("杭州市");
        // The location hint stays while the picked city is the located one and hides once another
        // city is picked.
        assertEquals(View.VISIBLE, hint.getVisibility());
        tap(area, R.id.tvCity);
        pickItem("浙江省");
        pickItem("宁波市");
        assertEquals(View.INVISIBLE, hint.getVisibility());
    }

    @Test
    public void cleaningTheListMarksRiskyNumbersAndSpendsTheBalance() {
        Account a = personalAccount();
        // Sets the account's cleaning balance to 10 on the server side.
        a.data.put("cleanBalance", 10);   // bought cleaning traffic
        // Three numbers, the middle one too short to be a phone number.
        int taskId = leadList(a, "五月客户", "13900000011", "12345", "13900000013");
        MainActivity main = member(a);
        leadPage(main);
        tap(main, R.id.fabMore);
        tapInPopup(R.id.tvDataClean);
        Intent[] request = new Intent[1];
        DataCleanActivity clean = screenFor(main, DataCleanActivity.class, request);
        View root = clean.getWindow().getDecorView();
        assertEquals("清洗“五月客户”", text(root, R.id.tvTitle));
        // The screen loads the number of numbers in the list, 3 here, before it can be saved.
        waitUntil("the quota", () -> "3".equals(text(root, R.id.tvChoseTotal)));
        assertEquals("10", text(root, R.id.tvDataCleanRemain));
        tap(clean, R.id.btnSave);
        waitUntil("the result", () -> root.findViewById(R.id.tvSuccess).getVisibility() == View.VISIBLE);
        assertEquals("清洗完成！共清洗3个号码，其中风险号码1个。", text(root, R.id.tvResult));
        // Cleaning three numbers uses three of the balance of 10, leaving 7.
        assertEquals(7, a.data.getIntValue("cleanBalance"));
        // The short number, the second stored, is the risky one and is marked with call status 5.
        assertEquals(5, phonesOf(taskId).get(1).getIntValue("callStatus"));
        assertEquals("Y", shadowOf(clean).getResultIntent().getStringExtra("DataChanged"));
    }

    @Test
    public void cleaningMoreThanTheBalanceIsBlockedAndOffersTraffic() {
        Account a = personalAccount();
        // With no balance set, one number already exceeds what the account can clean.
        int taskId = leadList(a, "五月客户", "13900000011");
        member(a);
        // Opened directly with the task id and title extras the lead page would pass.
        DataCleanActivity clean = Robolectric.buildActivity(DataCleanActivity.class, new Intent(context, DataCleanActivity.class)
                .putExtra("TaskId", taskId).putExtra("Title", "清洗“五月客户”")).setup().get();
        View root = clean.getWindow().getDecorView();
        waitUntil("the quota", () -> "1".equals(text(root, R.id.tvChoseTotal)));
        assertEquals("0", text(root, R.id.tvDataCleanRemain));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tvDataCleanNotEnough).getVisibility());
        // With not enough balance the save button stays disabled.
        assertTrue(!root.findViewById(R.id.btnSave).isEnabled());
        tap(clean, R.id.btnDataCleanPay);
        // For a normal user the pay button opens the traffic purchase screen.
        assertEquals(DataCleanPayActivity.class.getName(), shadowOf(clean).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Once the user is marked as an agent, the same button only shows a message dialog.
        com.jalnevio.mvc.util.UserData.setForAgent(context, true);
        tap(clean, R.id.btnDataCleanPay);
        assertTrue(dialogText().contains("购买数据清洗流量，请联系您的客户经理！"));
    }

    /** DataServiceActivity, which no screen of the app starts yet, opened for a logged-in personal account. */
    @Test
    public void dataServiceListsTheLeadListsToCleanAndSearches() {
        Account a = personalAccount();
        leadList(a, "四月客户", "13900000001");
        int may = leadList(a, "五月客户", "13900000011");
        member(a);
        // Opened without extras; it loads the account's lists by itself.
        DataServiceActivity service = Robolectric.buildActivity(DataServiceActivity.class).setup().get();
        View root = service.getWindow().getDecorView();
        assertEquals("提示：点击要清洗的线索", text(root, R.id.tvTip));
        waitUntil("the lead lists", () -> "共2组线索，已加载2组".equals(text(root, R.id.tvRecordCount)));
        type(service, R.id.etSearch, "五月");
        waitUntil("the search", () -> "共1组线索，已加载1组".equals(text(root, R.id.tvRecordCount)));
        // After the search one row remains, and tapping it asks to clean that list.
        RecyclerView rv = rows(service, R.id.data_item_list);
        assertEquals("五月客户", text(rv.getChildAt(0), R.id.tvTrackName));
        // The row click below bypasses tap, so the guard is waited out here.
        passTapGuard();
        rv.getChildAt(0).performClick();
        Intent clean = shadowOf(service).getNextStartedActivityForResult().intent;
        assertEquals(DataCleanActivity.class.getName(), clean.getComponent().getClassName());
        assertEquals("清洗线索“五月客户”", clean.getStringExtra("Title"));
        // The clean request carries the May list's id and a title built from its name.
        assertEquals(may, clean.getIntExtra("TaskId", 0));
    }

    @Test
    public void dataServiceShowsEachLeadListOnceWhenTypingQuickly() {
        Account a = personalAccount();
        leadList(a, "四月客户", "13900000001");
        leadList(a, "五月客户", "13900000011");
        member(a);
        // Runs the same quick-typing check on the data service screen.
        DataServiceActivity service = Robolectric.buildActivity(DataServiceActivity.class).setup().get();
        searchesQuicklyAndShowsOneLeadList(service);
    }

    /** Types two keystrokes into the lists' search before the first answers; the reply to the first must not stand. */
    private void searchesQuicklyAndShowsOneLeadList(Activity screen) {
        // Works for any screen with the shared search field and record count ids.
        View root = screen.getWindow().getDecorView();
        waitUntil("the lead lists", () -> "共2组线索，已加载2组".equals(text(root, R.id.tvRecordCount)));
        type(screen, R.id.etSearch, "五");
        type(screen, R.id.etSearch, "五月");   // the next keystroke, before the first search answers
        // Waits for a one-list count; either keystroke's search may have produced it.
        waitUntil("the search", () -> text(root, R.id.tvRecordCount).startsWith("共1组"));
        // Then waits one more second in real time, so a late reply to the first keystroke would
        // have arrived and changed the count.
        long settled = System.currentTimeMillis() + 1000;
        waitUntil("any other reply", () -> System.currentTimeMillis() > settled);
        // Only the second search's answer may stand: one list, loaded once.
        assertEquals("共1组线索，已加载1组", text(root, R.id.tvRecordCount));
    }

    /** An .xlsx workbook with a header row and the rows given (and a second sheet when asked). */
    private java.io.File workbook(String name, String[]... rows) throws Exception {
        // Same, with only the one sheet.
        return workbook(name, false, rows);
    }

    private java.io.File workbook(String name, boolean secondSheet, String[]... rows) throws Exception {
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook()) {
            // The sheet holding the rows is always created first, so a second sheet comes after
            // it.
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("客户");
            if (secondSheet) book.createSheet("说明").createRow(0).createCell(0).setCellValue("导出说明");
            for (int r = 0; r < rows.length; r++) {
                // A null entry leaves its row index uncreated, which the sheet reads as a blank
                // row.
                if (rows[r] == null) continue;   // a blank row
                // Row index r equals the argument's position, so the first array is row 0, the
                // header.
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
                // Every cell is written as text, including the numbers.
                for (int c = 0; c < rows[r].length; c++) row.createCell(c).setCellValue(rows[r][c]);
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            book.write(out);
            // The workbook is saved through file into the cache directory under the given name.
            return file(name, out.toByteArray());
        }
    }

    @Test
    public void openedExcelFileImportsIntoANewListAndShowsTheRejects() throws Exception {
        // Header plus four rows: a valid mobile, a hyphenated mobile, a repeat of the first number
        // and a row with no number.
        Account a = personalAccount();
        java.io.File xlsx = workbook("六月名单.xlsx", new String[]{"姓名", "手机号码", "公司名称"},
                new String[]{"王一", "13811110001", "甲公司"}, new String[]{"王二", "138-1111-0002", "乙公司"},
                new String[]{"王三", "13811110001", "丙公司"}, new String[]{"王四", "无", "丁公司"});
        MainActivity main = openFile(a, xlsx, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // An opened Excel file asks whether to import it into a new list.
        assertTrue(dialogText(), dialogText().contains("将文件“六月名单.xlsx”导入新的线索？"));
        tapInDialog(R.id.tvMessageConfirm);
        Intent[] request = new Intent[1];
        FileUploadActivity2 upload = screenFor(main, FileUploadActivity2.class, request);
        View root = upload.getWindow().getDecorView();
        waitUntil("the import", () -> root.findViewById(R.id.ivResult).getVisibility() == View.VISIBLE);
        String summary = text(root, R.id.tvMessage);
        // Two numbers parse, one more is a repeat within the file, and both distinct numbers are
        // imported.
        assertTrue(summary, summary.contains("成功解析出号码：2 条"));
        assertTrue(summary, summary.contains("文件内重复号码：1 条"));
        assertTrue(summary, summary.contains("导入完成！成功导入2个号码"));
        JSONObject task = server.store.rows("tasks", t -> t.getIntValue("ownerId") == a.id).get(0);
        List<JSONObject> phones = phonesOf(task.getIntValue("taskId"));
        assertEquals(2, phones.size());
        // The hyphenated number is stored without hyphens and keeps its name from the name column.
        assertEquals("王二", phones.stream().filter(p -> p.getString("phoneNumber").equals("13811110002")).findFirst().get().getString("cname"));
        tap(upload, R.id.btnExport);
        // The export button shows the rejected rows with their reasons in the result panel.
        waitUntil("the rejects", () -> root.findViewById(R.id.clResult).getVisibility() == View.VISIBLE);
        String rejects = text(root, R.id.etContent);
        assertTrue(rejects, rejects.contains("“电话号码”设置对应Excel里的表头名称为“手机号码”（B列）"));
        assertTrue(rejects, rejects.contains("Excel文件内重复"));
        tap(upload, R.id.ivSave);
        // The dialog may not be up yet while saving, so a missing dialog counts as not yet.
        waitUntil("the saved file", () -> { try { return dialogText().contains("解析失败的号码已保存至"); } catch (AssertionError e) { return false; } });
        // The rejects are written as a text file named after the workbook, under the app's export
        // folder.
        assertTrue(new java.io.File(SplashActivity.APP_PATH + "/导出数据/六月名单-解析失败.txt").exists());
        // The lead page is opened only now, and the upload screen's result then makes it load the
        // new list.
        TrackFragment f = leadPage(main);
        tap(upload, R.id.ivClose2);
        giveResult(main, request[0], upload);
        waitUntil("the new list", () -> "共2条，已加载2条".equals(text(f.getView(), R.id.tvRecordCount)));
    }

    @Test
    public void excelRowsAfterABlankRowAreImportedToo() throws Exception {
        Account a = personalAccount();
        // A null row leaves row 2 blank, between the two numbers.
        java.io.File xlsx = workbook("八月名单.xlsx", new String[]{"姓名", "手机号码"},
                new String[]{"王一", "13811110001"}, null, new String[]{"王三", "13811110003"});
        MainActivity main = openFile(a, xlsx, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        tapInDialog(R.id.tvMessageConfirm);
        FileUploadActivity2 upload = screenFor(main, FileUploadActivity2.class, new Intent[1]);
        waitUntil("the import", () -> upload.findViewById(R.id.ivResult).getVisibility() == View.VISIBLE);
        JSONObject task = server.store.rows("tasks", t -> t.getIntValue("ownerId") == a.id).get(0);
        // Both numbers count, so the import does not stop at the blank row.
        assertEquals(2, phonesOf(task.getIntValue("taskId")).size());
    }

    /** Taps the guide layer on top of the screen; returns its words, or null when none is up. */
    private String tapGuide(Activity a) {
        android.view.ViewGroup decor = (android.view.ViewGroup) a.getWindow().getDecorView();
        // Scans the window's top-level children from the topmost down and takes the first whose
        // class name ends with GuideLayout.
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            View v = decor.getChildAt(i);
            if (v.getClass().getName().endsWith("GuideLayout")) {
                // The guard is waited out before every guide tap, since any of them may be the
                // last one.
                passTapGuard();   // the last guide taps the import button, which has the double-tap guard
                StringBuilder sb = new StringBuilder();
                collect(v, sb);
                // The words are read before the click, since the click may remove the layer.
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return sb.toString();
            }
        }
        return null;
    }

    @Test
    public void firstVisitGuidesThroughImportSwitchAndDialThenOpensTheImportMenu() {
        MainActivity main = member(personalAccount());
        leadPage(main);
        StringBuilder seen = new StringBuilder();
        // Taps guide layers until none is left, gathering the words of each.
        for (String g; (g = tapGuide(main)) != null; ) seen.append(g);
        assertTrue(seen.toString(), seen.toString().contains(context.getString(R.string.guide_track_others)));
        assertTrue(seen.toString(), seen.toString().contains(context.getString(R.string.guide_track_call)));
        // After the last guide the page gives a toast and opens the import menu.
        assertEquals("您点击右侧蓝色按钮，导入您要的号码！", lastToast());
        android.widget.PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The open menu is the one with the typing import entry.
        assertTrue(menu.isShowing() && menu.getContentView().findViewById(R.id.tvDataInput) != null);
    }

    @Test
    public void cancellingDiallingTakesTheNumberOutOfTheUncalled() {
        Account a = personalAccount();
        // Cancelling dialling for the top row takes it out of the default list.
        int taskId = leadList(a, "五月客户", "13900000011", "13900000012");
        MainActivity main = member(a);
        TrackFragment f = leadPage(main);
        shownRows(f).getChildAt(0).performLongClick();
        // Row 0 is 13900000012, the second stored; menu item 14 sets it to the cancelled state.
        f.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(14));
        waitUntil("the cancel", () -> "号码已设置为”取消拨打“状态！".equals(lastToast()));
        waitUntil("the reload", () -> "共1条，已加载1条".equals(text(f.getView(), R.id.tvRecordCount)));
        // The second stored number's status becomes 8, and the page drops it, leaving one row.
        assertEquals(8, phonesOf(taskId).get(1).getIntValue("callStatus"));
    }

    @Test
    public void batchAndSingleDialStartTheCallScreen() {
        Account a = personalAccount();
        // Batch dialling takes the whole shown list; single dialling takes one row.
        int taskId = leadList(a, "五月客户", "13900000011", "13900000012");
        MainActivity main = member(a);
        TrackFragment f = leadPage(main);
        // The call button turns on only once the page has loaded numbers.
        waitUntil("the call button", () -> f.getView().findViewById(R.id.fabCall).isEnabled());
        tap(main, R.id.fabCall);
        assertTrue(dialogText().contains("是否开始外呼？"));
        tapInDialog(R.id.tvMessageConfirm);
        Intent call = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SimCallActivity.class.getName(), call.getComponent().getClassName());
        // The numbers are passed in shown order, newest first, and the starting id is that of the
        // top row, the second number stored.
        assertEquals(java.util.Arrays.asList("13900000012", "13900000011"), call.getStringArrayListExtra("PhoneNumberList"));
        assertEquals(phonesOf(taskId).get(1).getIntValue("phoneId"), call.getIntExtra("PhoneId", 0));
        // The task class passed is the list's, 3, as stored by leadList.
        assertEquals(3, call.getIntExtra("TaskClass", 0));

        // Row 1 is 13900000011, the first stored, which menu item 11 dials alone.
        shownRows(f).getChildAt(1).performLongClick();
        f.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(11));
        assertTrue(dialogText().contains("是否开始拨打“13900000011”？"));
        tapInDialog(R.id.tvMessageConfirm);
        Intent single = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SimCallActivity.class.getName(), single.getComponent().getClassName());
        assertEquals("SINGLE", single.getStringExtra("RecordMode"));
        assertEquals(phonesOf(taskId).get(0).getIntValue("phoneId"), single.getIntExtra("PhoneId", 0));
    }

    @Test
    public void exportWritesTheLoadedNumbersToAnExcelFile() throws Exception {
        // The export writes under the app's folder on shared storage, which needs the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        Account a = personalAccount();
        leadList(a, "五月客户", "13900000011", "13900000012");
        MainActivity main = member(a);
        leadPage(main);
        tap(main, R.id.tvExcel);
        assertTrue(dialogText().contains("是否确认导出当前列表数据？"));
        tapInDialog(R.id.tvMessageConfirm);
        // Two numbers are loaded, so two rows are exported.
        assertTrue(dialogText(), dialogText().contains("共导出 2 条数据"));
        java.io.File xlsx = new java.io.File(SplashActivity.APP_PATH + "/导出数据/五月客户.xlsx");
        try (org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(xlsx)) {
            // Row 0 is the header and row 1 holds the top number, so the sheet has three rows;
            // column 1 holds the phone number.
            assertEquals("13900000012", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
            assertEquals(3, book.getSheetAt(0).getPhysicalNumberOfRows());
        }
    }

    @Test
    public void expiredSessionSendsTheLeadPageBackToLogin() {
        MainActivity main = member(personalAccount());
        // Replaces the stored session with one the fake server does not accept.
        com.jalnevio.mvc.util.UserData.setAuthorization(context, "Bearer stale");
        com.jalnevio.mvc.util.UserData.setToken(context, "stale");
        // Opening the lead page with that session leads back to the login screen and closes the
        // main screen.
        page(main, 2);
        LoginActivity login = next(main, LoginActivity.class);
        assertEquals("请重新登录！", lastToast());
        assertTrue(main.isFinishing());
    }

    /** Drags a finger on the view from one height to another (pull to refresh, push to load more). */
    private static void drag(View v, float fromY, float toY) {
        // Sends a down, five moves 10 ms apart and an up at 60 ms, all at x = 100; an upward drag
        // at the list's end loads the next page and a downward drag at its top refreshes.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 5, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, 100, toY, 0));
        // Idles so the refresh or load the gesture triggered has started before the caller waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagingLoadsMoreAndPullingRefreshesAndSortReverses() {
        Account a = personalAccount();
        // 45 numbers, 13900000000 to 13900000044, so one page of 40 leaves 5 for the next.
        String[] numbers = new String[45];
        for (int i = 0; i < numbers.length; i++) numbers[i] = String.format("139%08d", i);
        int taskId = leadList(a, "五月客户", numbers);
        MainActivity main = member(a);
        TrackFragment f = leadPage(main);
        assertEquals("共45条，已加载40条", text(f.getView(), R.id.tvRecordCount));
        View refresh = f.getView().findViewById(R.id.refreshLayout);
        // The list is scrolled to its last loaded row before dragging up, so the drag loads more.
        shownRows(f).scrollToPosition(39);
        drag(refresh, 800, 200);
        waitUntil("the next page", () -> "共45条，已加载45条".equals(text(f.getView(), R.id.tvRecordCount)));
        // A newer list is added on the server; the refresh stays on the page's current list.
        leadList(a, "另一个", "13900009999");
        // Moves 13900000000 out of the default tab, so the refresh shows 44 numbers, 40 of them
        // loaded.
        phonesOf(taskId).get(0).put("callStatus", 2);
        shownRows(f).scrollToPosition(0);
        // A second layout pass makes the rows match the scroll to the top before the drag.
        shownRows(f);
        drag(refresh, 100, 900);
        waitUntil("the refresh", () -> "共44条，已加载40条".equals(text(f.getView(), R.id.tvRecordCount)));
        // The newest number, 13900000044, is on top by default.
        assertEquals("13900000044", text(shownRows(f).getChildAt(0), R.id.tvPhone));
        tap(main, R.id.fabSort);
        // After the sort the list is oldest first; 13900000000 is out of the tab, so 13900000001
        // leads.
        waitUntil("the ascending order", () -> shownRows(f).getChildCount() > 0 && "13900000001".equals(text(shownRows(f).getChildAt(0), R.id.tvPhone)));
    }

    @Test
    public void demoVisitShowsDemoLeadsAndAsksToLogInToDial() {
        // Without a login, the demo entry of the login help opens the main screen with demo data.
        agreed();
        LoginActivity login = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
        tap(login, R.id.ivHelp);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDemoSingle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = next(login, MainActivity.class);
        TrackFragment f = (TrackFragment) page(main, 2);
        android.widget.RadioButton all = f.getView().findViewById(R.id.rdStatusAll);
        // Marked as pressed before the click, as the status tests do.
        all.setPressed(true);
        all.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("线索演示数据", text(f.getView(), R.id.tvTrackName));
        // The demo list holds seven numbers, led by 13812345677.
        assertEquals(7, list(f).getAdapter().getItemCount());
        assertEquals("13812345677", text(shownRows(f).getChildAt(0), R.id.tvPhone));
        tap(main, R.id.fabCall);
        // Dialling in the demo only asks the user to log in.
        assertTrue(dialogText(), dialogText().contains("登录"));
    }

    @Test
    public void demoVisitShowsTheDemoLeadsAsThePageOpens() {
        agreed();
        LoginActivity login = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
        tap(login, R.id.ivHelp);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDemoSingle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TrackFragment f = (TrackFragment) page(next(login, MainActivity.class), 2);
        // The demo list shows without any tab being tapped.
        waitUntil("the demo leads", () -> "线索演示数据".equals(text(f.getView(), R.id.tvTrackName)));
        assertTrue(list(f).getAdapter().getItemCount() > 0);
        // No loading dialog may be left up once the demo data shows.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof com.jalnevio.mvc.dialog.LoadingDialog && d.isShowing()));
    }

    /** The typing screen as the lead page's import menu opens it. */
    private ImportInputActivity typingScreen(MainActivity main) {
        // Waits for the page's load, opens the import menu and its typing entry, and returns the
        // typing screen.
        leadPage(main);
        tap(main, R.id.fabMore);
        tapInPopup(R.id.tvDataInput);
        return screenFor(main, ImportInputActivity.class, new Intent[1]);
    }

    @Test
    public void typedNumbersAreCheckedReversedAndFilteredByTheRules() {
        ImportInputActivity input = typingScreen(member(personalAccount()));
        View root = input.getWindow().getDecorView();
        // Four lines: a mobile, a hyphenated landline, a repeat of the mobile and a word.
        type(input, R.id.etContent, "13812345678\n010-12345678\n13812345678\n无");
        assertEquals("共输入 4 行", text(root, R.id.tvCount));
        tap(input, R.id.fabCheck);
        // Checking keeps the mobile and the landline without its hyphen; the repeat and the word
        // are the 2 filtered lines.
        assertEquals("13812345678\r\n01012345678\r\n", text(root, R.id.etContent));
        assertEquals("无效过滤号码，共 2 条，点击查看详情 ", text(root, R.id.tvClearList));
        tap(input, R.id.fabSort);
        // Reversing the order puts the landline first.
        assertEquals("01012345678\r\n13812345678\r\n", text(root, R.id.etContent));
        tap(input, R.id.tvFormat);
        Intent[] request = new Intent[1];
        ImportInputSetActivity rules = screenFor(input, ImportInputSetActivity.class, request);
        ((android.widget.Switch) rules.findViewById(R.id.switchMobilePhone)).setChecked(true);
        assertTrue(!((android.widget.Switch) rules.findViewById(R.id.switchDigital)).isChecked());
        tap(rules, R.id.ivRight);
        giveResult(input, request[0], rules);
        assertEquals("点击修改过滤规则(已限定手机号)", text(root, R.id.tvFormat));
        tap(input, R.id.fabCheck);
        // Checking again under that rule removes the landline.
        assertEquals("13812345678\r\n", text(root, R.id.etContent));
        tap(input, R.id.tvClearList);
        // The filtered list opens in its own screen, which can save it as a file.
        ImportInputResultActivity rejects = next(input, ImportInputResultActivity.class);
        waitUntil("the rejected numbers", () -> text(rejects.getWindow().getDecorView(), R.id.etContent).contains("01012345678"));
        tap(rejects, R.id.ivSave);
        waitUntil("the saved list", () -> { try { return dialogText().contains("号码清单已保存至"); } catch (AssertionError e) { return false; } });
    }

    @Test
    public void aZeroPrefixedMobileTypedTwiceIsKeptOnceUnderTheMobileRule() {
        ImportInputActivity input = typingScreen(member(personalAccount()));
        tap(input, R.id.tvFormat);
        Intent[] request = new Intent[1];
        ImportInputSetActivity rules = screenFor(input, ImportInputSetActivity.class, request);
        ((android.widget.Switch) rules.findViewById(R.id.switchMobilePhone)).setChecked(true);
        tap(rules, R.id.ivRight);
        giveResult(input, request[0], rules);
        // The same mobile twice, each with a leading 0.
        type(input, R.id.etContent, "013812345678\n013812345678");
        tap(input, R.id.fabCheck);
        // The check keeps the number once with its 0, so the rule accepts a mobile with a leading
        // 0 and still removes repeats.
        assertEquals("013812345678\r\n", text(input.getWindow().getDecorView(), R.id.etContent));
    }

    @Test
    public void aPrefixIsAddedToEveryOrEveryOtherNumberAndRemembered() {
        ImportInputActivity input = typingScreen(member(personalAccount()));
        View root = input.getWindow().getDecorView();
        // Three numbers; a 0 added to every other one starts with the first.
        type(input, R.id.etContent, "13812345678\n13812345679\n13812345670");
        tap(input, R.id.fabPrefix);
        Intent[] request = new Intent[1];
        ImportPrefixActivity prefix = screenFor(input, ImportPrefixActivity.class, request);
        type(prefix, R.id.etContent1, "0");
        // The alternate option prefixes the first, third and following odd lines, leaving the
        // second as it was.
        prefix.findViewById(R.id.rdbAlternate).performClick();
        tap(prefix, R.id.tvOk);
        assertTrue(prefix.isFinishing());
        giveResult(input, request[0], prefix);
        assertEquals("013812345678\r\n13812345679\r\n013812345670\r\n", text(root, R.id.etContent));
        tap(input, R.id.fabPrefix);
        prefix = screenFor(input, ImportPrefixActivity.class, request);
        // Opening the prefix screen again shows the last prefix, 0.
        assertEquals("0", text(prefix.getWindow().getDecorView(), R.id.etContent1));
    }

    @Test
    public void moreThan300TypedNumbersGoThroughAnExcelFileIntoANewList() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        Account a = personalAccount();
        // Same as member; the staging and import path is what this test checks.
        MainActivity main = mainScreen(a);
        leadPage(main);
        tap(main, R.id.fabMore);
        tapInPopup(R.id.tvDataInput);
        Intent[] request = new Intent[1];
        ImportInputActivity input = screenFor(main, ImportInputActivity.class, request);
        StringBuilder numbers = new StringBuilder();
        // 301 numbers, 13900000000 to 13900000300, one more than 300.
        for (int i = 0; i < 301; i++) numbers.append(String.format("1390000%04d", i)).append('\n');
        type(input, R.id.etContent, numbers.toString());
        tap(input, R.id.btnSave);
        // Instead of importing directly, the typing screen writes the numbers to an .xlsx file and
        // finishes with its path.
        waitUntil("the staged file", input::isFinishing);
        assertTrue(shadowOf(input).getResultIntent().getStringExtra("ExcelFile").endsWith(".xlsx"));
        giveResult(main, request[0], input);
        assertTrue(dialogText().contains("是否确认将号码导入到新的线索中？"));
        // Confirming the import to a new list sends the file through the upload screen.
        tapInDialog(R.id.tvMessageConfirm);
        FileUploadActivity2 upload = screenFor(main, FileUploadActivity2.class, new Intent[1]);
        waitUntil("the import", () -> upload.findViewById(R.id.ivResult).getVisibility() == View.VISIBLE);
        JSONObject task = server.store.rows("tasks", t -> t.getIntValue("ownerId") == a.id).get(0);
        // All 301 numbers arrive in the new list.
        assertEquals(301, phonesOf(task.getIntValue("taskId")).size());
    }

    @Test
    public void fileMenuOffersTheWechatTipAndThePhonesFiles() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        MainActivity main = member(personalAccount());
        leadPage(main);
        tap(main, R.id.fabMore);
        tapInPopup(R.id.tvDataFromFile);
        // The first file menu entry opens the tip screen for that event, with no result expected.
        tapInPopup(R.id.layWechat);
        Intent tip = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowTipActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals("EventWechat", tip.getStringExtra("Event"));
        tap(main, R.id.fabMore);
        tapInPopup(R.id.tvDataFromFile);
        // The second entry opens the file picker for a result.
        tapInPopup(R.id.layFile);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(com.jalnevio.filepicker.ui.FilePickerActivity.class.getName(), picker.getComponent().getClassName());
    }

    @Test
    public void workbookWithSeveralSheetsAsksForTheColumnsAndChecksThem() throws Exception {
        Account a = personalAccount();
        // A second sheet and headers the app does not pick up on its own, so it shows the column
        // form instead of importing directly.
        java.io.File xlsx = workbook("七月名单.xlsx", true, new String[]{"联系人", "电话", "单位名称"},
                new String[]{"赵一", "13822220001", "甲公司"}, new String[]{"赵二", "13822220002", "乙公司"});
        MainActivity main = openFile(a, xlsx, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        tapInDialog(R.id.tvMessageConfirm);
        FileUploadActivity2 upload = screenFor(main, FileUploadActivity2.class, new Intent[1]);
        View root = upload.getWindow().getDecorView();
        waitUntil("the mapping form", () -> root.findViewById(R.id.btnOk).getVisibility() == View.VISIBLE);
        // The form starts on the first sheet and guesses the phone and company columns from their
        // headers.
        assertEquals("客户", text(root, R.id.tvSheet));
        assertEquals("电话", text(root, R.id.tvPhone));
        assertEquals("单位名称", text(root, R.id.tvCompany));
        tap(upload, R.id.tvName);
        // Choosing the phone column also as the name is refused when confirming.
        assertTrue(pick("电话"));
        tap(upload, R.id.btnOk);
        assertEquals("“电话号码”和“客户姓名”不能使用同一个字段！", lastToast());
        tap(upload, R.id.tvName);
        // With the name column set to the contact column the import goes ahead.
        assertTrue(pick("联系人"));
        tap(upload, R.id.btnOk);
        waitUntil("the import", () -> root.findViewById(R.id.ivResult).getVisibility() == View.VISIBLE);
        JSONObject task = server.store.rows("tasks", t -> t.getIntValue("ownerId") == a.id).get(0);
        List<JSONObject> phones = phonesOf(task.getIntValue("taskId"));
        assertEquals(2, phones.size());
        assertEquals("赵一", phones.stream().filter(p -> p.getString("phoneNumber").equals("13822220001")).findFirst().get().getString("cname"));
        // The name and company of each row come from the columns chosen.
        assertEquals("甲公司", phones.stream().filter(p -> p.getString("phoneNumber").equals("13822220001")).findFirst().get().getString("company"));
    }

    @Test
    public void importIntoAListDeletedMeanwhileShowsTheServersRefusal() {
        Account a = personalAccount();
        int taskId = leadList(a, "五月客户", "13900000011");
        MainActivity main = member(a);
        leadPage(main);
        tap(main, R.id.fabMore);
        tapInPopup(R.id.tvDataInput);
        Intent[] request = new Intent[1];
        ImportInputActivity input = screenFor(main, ImportInputActivity.class, request);
        // One mobile typed and sent back to the main screen for import.
        type(input, R.id.etContent, "13812345678");
        tap(input, R.id.btnSave);
        giveResult(main, request[0], input);
        // The list is removed from the store only after the import question is up, so the app
        // still asks about it.
        server.store.table("tasks").remove(taskId);   // deleted on another device
        // Counts the loading dialogs already up before the import starts.
        long loading = loadingDialogsUp();
        // The cancel button imports into the current list, which no longer exists.
        tapInDialog(R.id.tvMessageCancel);             // 导入当前线索
        waitUntil("the refusal", () -> "线索不存在！".equals(lastToast()));
        // After the refusal no extra loading dialog may still be showing.
        assertEquals(loading, loadingDialogsUp());
    }

    private static long loadingDialogsUp() {
        // Counts only loading dialogs that are still showing.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof com.jalnevio.mvc.dialog.LoadingDialog && d.isShowing()).count();
    }

    @Test
    public void anExpiredMembershipGetsTheRenewalTipInsteadOfTheImportMenu() {
        Account a = personalAccount();
        // The membership ended yesterday, in the device's local date.
        a.data.put("expireDate", java.time.LocalDate.now().minusDays(1).toString());
        MainActivity main = mainScreen(a);
        leadPage(main);
        tap(main, R.id.fabMore);
        // The import button opens the renewal tip instead of its menu.
        Intent tip = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowTipActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals("EventPay", tip.getStringExtra("Event"));
        android.widget.PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The menu must not be showing, whether or not a popup was ever made.
        assertTrue(menu == null || !menu.isShowing());
    }

    @Test
    public void leadPageShowsTheLatestLeadList() {
        Account a = personalAccount();
        // The second list stored is the newer one, so the page opens on it.
        leadList(a, "老线索", "13900000001");
        leadList(a, "五月客户", "13900000011", "13900000012", "13900000013");
        TrackFragment f = leadPage(mainScreen(a));
        View root = f.getView();
        assertEquals("五月客户", text(root, R.id.tvTrackName));
        // The header shows the list's number count, and all three numbers are in the default tab.
        assertEquals("3", text(root, R.id.tvTrackTotal));
        assertEquals("共3条，已加载3条", text(root, R.id.tvRecordCount));
        assertEquals(3, list(f).getAdapter().getItemCount());
    }

    @Test
    public void leadPageWithoutListsAsksForAnImport() {
        // An account with no lists gets the import toast and the help text on the page.
        TrackFragment f = leadPage(mainScreen(personalAccount()));
        assertEquals("您尚未导入线索！", lastToast());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.tvHelp).getVisibility());
    }
}
