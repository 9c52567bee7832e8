/*
 * Drives the call settings screen, its child screens (limits, prefixes, repeat checks, forwarding
 * set-up and help, recording set-up, battery) and the file picker under Robolectric, checking what
 * each tap writes to the CallConfig preferences, to UserData and to the views. Each test first
 * seeds state: SIMs through the subscription manager shadow, the bound line through UserData, and
 * server rows through server.store. It then opens the screen, mostly through callConfig, which
 * waits for the screen's delayed fill. A child screen is built from the intent its parent started,
 * and that intent is kept in lastStarted so returned can feed the child's result back. Nested
 * flows must therefore put lastStarted back to the matching intent before each return.
 */
package com.jalnevio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.backend.Account;
import com.jalnevio.filepicker.FilePicker;
import com.jalnevio.filepicker.ui.FilePickerActivity;
import com.jalnevio.mvc.util.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Call settings, call forwarding and the file picker. */
public class ConfigTest extends AppTest {

    // ---- steps ----

    /** AppTest's tap, once the app's 800 ms double-tap guard (shared by every screen) has run out. */
    @Override
    protected void tap(Activity a, int id) {
        // The guard's last tap time is a static field, so reflection reads it with a null
        // instance; the sleep spaces this tap past the guard so the app does not drop it as a
        // double tap.
        try {
            java.lang.reflect.Field last = com.jalnevio.mvc.util.Common.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            // Worked example: a tap recorded at 1000 ms gives a deadline of 1810; at a clock of
            // 1300 the wait is 510 ms, ending 10 ms after the guard runs out. A zero or negative
            // wait means the guard has already passed, and the tap goes straight through.
            long wait = last.getLong(null) + 810 - System.currentTimeMillis();
            if (wait > 0) Thread.sleep(wait);
        } catch (ReflectiveOperationException e) {
            // If the field cannot be found, the test fails here rather than letting later taps be
            // swallowed without notice.
            throw new AssertionError(e);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag and still taps, so an interrupted wait can land inside the
            // guard window.
            Thread.currentThread().interrupt();
        }
        super.tap(a, id);
    }

    /** Mine page → 外呼设置; waits until the screen's delayed setup has filled it. */
    private CallConfigActivity callConfig(Account account) {
        // The permission is granted before the screen is built, so it never asks for it;
        // withoutPhonePermissionTheSimCannotBeRead builds the screen directly to see that
        // question.
        shadowOf(application()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = mainScreen(account);
        // Page 3 of the main screen holds the layCallConfig row; the tap below goes through the
        // guarded override.
        page(main, 3);
        tap(main, R.id.layCallConfig);
        CallConfigActivity c = next(main, CallConfigActivity.class);
        // tvCheckDayValue stays empty until the delayed setup runs, so its text marks the point
        // where every other view holds its loaded value and no longer a layout default.
        waitUntil("the settings", () -> text(c, R.id.tvCheckDayValue).length() > 0);
        return c;
    }

    /**
     * Casts AppTest's context so the application shadow can grant permissions, report popup
     * windows and collect started activities.
     */
    private android.app.Application application() {
        return (android.app.Application) context;
    }

    /** SIM cards in slots 0, 1 … with these mobile network codes (China: 00 CMCC, 01 Unicom, 03 Telecom). */
    private void sims(String... mncs) {
        // Ids start at 1 while slot indexes start at 0, so sims("00", "03") gives id 1 in slot 0
        // and id 2 in slot 1; every card gets MCC 460.
        List<SubscriptionInfo> list = new ArrayList<>();
        for (int i = 0; i < mncs.length; i++) {
            list.add(SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i).setMcc("460").setMnc(mncs[i]).buildSubscriptionInfo());
        }
        // Replaces the whole active list; sims() with no codes leaves it empty, which is how the
        // no-SIM case is set up.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(list);
    }

    /** The line check's result as MyRightActivity / the 116 reply leave it: bound line type and transfer right. */
    private void bound(String bindType, boolean transfer) {
        // Bind status is derived from the type: an empty type means no bound line, so bound("",
        // true) gives a transfer right without a line.
        UserData.setBindType(context, bindType);
        UserData.setBindStatus(context, !bindType.isEmpty());
        UserData.setTransferStatus(context, transfer);
    }

    private void caller(Account a, String lineType, String number) {
        // Builds a caller row in the fake server's callers table under a fresh id, tied to the
        // account's user id so the screen finds it for that user.
        JSONObject row = new JSONObject();
        int id = server.nextId();
        row.put("id", id);
        row.put("userId", a.id);
        // The line type is stored lower-cased, so "DF" is stored as "df".
        row.put("kind", lineType.toLowerCase());
        row.put("caller", number);
        server.store.put("callers", id, row);
    }

    private String text(Activity a, int id) {
        // Casts to TextView, so use only with ids of text views, edit texts or buttons.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(Activity a, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden, and the visibility of a
        // parent is not checked.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SharedPreferences config() {
        // The preference file the settings screens save into; tests read values back from here
        // rather than from the views.
        return context.getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
    }

    /** A user's tap on a switch or radio button (the screens tell taps from restores by isPressed). */
    private void press(Activity a, int id) {
        // Pressed is set only around the click, so the listener sees a user tap while the screen's
        // own programmatic restores, which are not pressed, are ignored.
        View v = a.findViewById(id);
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
        // Idling after the release runs any work the listener posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog dialog() {
        // Only the most recently created dialog; an older one still on screen is not seen.
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText() {
        Dialog d = dialog();
        // Null when there is no dialog or the latest was dismissed, so waitUntil(... != null)
        // waits for a new message. The dialog must use the MessageDialog layout that has
        // tvMessageContent.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.tvMessageContent)).getText().toString();
    }

    /** Taps a MessageDialog button: R.id.tvMessageConfirm or R.id.tvMessageCancel. */
    private void answer(int button) {
        // Idling lets the button's follow-up run first, such as a saved preference, a started
        // activity or the next dialog.
        dialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int chooserCount() {
        // Goes over every dialog shown during the test but counts only AlertDialogs still showing,
        // so a dismissed chooser is not counted.
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog && d.isShowing()) n++;
        return n;
    }

    /** The open wheel selector: checks its title, turns it to the entry and confirms. */
    private void select(String title, String entry) {
        // The selector must already be open; the title check makes sure the expected wheel is the
        // one being answered.
        PopupWindow p = shadowOf(application()).getLatestPopupWindow();
        assertTrue(p.isShowing());
        assertEquals(title, ((TextView) p.getContentView().findViewById(R.id.tvSelectorTitle)).getText().toString());
        // A null entry confirms whatever the wheel opened on, which is how the tests check that it
        // starts at the saved value.
        if (entry != null) {
            com.jalnevio.mvc.widget.SelectorView wheel = p.getContentView().findViewById(R.id.svSelector);
            try {   // what the wheel reports when the user turns it to the entry
                // The popup is read as a SelectorDialog and its items list is searched; indexOf
                // uses equals, so the entry must match the label exactly, including the space in
                // "15 秒".
                java.lang.reflect.Field items = com.jalnevio.mvc.dialog.SelectorDialog.class.getDeclaredField("items");
                items.setAccessible(true);
                int index = ((List<?>) items.get(p)).indexOf(entry);
                assertTrue(entry, index >= 0);
                // Calls the wheel's private onUserSelected with the index, reporting that position
                // as the user's choice without scrolling the view.
                java.lang.reflect.Method turned = com.jalnevio.mvc.widget.SelectorView.class.getDeclaredMethod("onUserSelected", int.class);
                turned.setAccessible(true);
                turned.invoke(wheel, index);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // After the confirm and the idle, the popup must be closed; a popup still open fails the
        // last assertion.
        p.getContentView().findViewById(R.id.tvSelectorConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(p.isShowing());
    }

    /**
     * Intent of the screen most recently built by opened; returned delivers results against it, so
     * nested flows save it and restore it.
     */
    private Intent lastStarted;

    /** Builds the screen the activity started (for a result or not). */
    private <T extends Activity> T opened(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each start can be
        // opened only once; building the child from that intent gives it the extras the parent
        // sent.
        lastStarted = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", lastStarted);
        assertEquals(type.getName(), lastStarted.getComponent().getClassName());
        return Robolectric.buildActivity(type, lastStarted).setup().get();
    }

    /** Hands the finished child's result back to the screen that started it. */
    private void returned(Activity parent, Activity child) {
        // The child must already be finishing; its result code and result intent go to the
        // parent's onActivityResult for lastStarted, so lastStarted must be the intent the parent
        // used to start this child.
        assertTrue(child.isFinishing());
        ShadowActivity c = shadowOf(child);
        shadowOf(parent).receiveResult(lastStarted, c.getResultCode(), c.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File recording(String folder, String name) throws IOException {
        // Files go under the emulated external storage root; mkdirs ignores a folder that already
        // exists.
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 2048 zero bytes give each file a size above zero, so filters and size checks see a
            // real file.
            out.write(new byte[2048]);
        }
        return f;
    }

    // ---- CallConfigActivity ----

    @Test
    public void netCallingSwitchUsesTheBoundLine() {
        // A CB line bound with no transfer right shows the net-calling toggle, and the
        // callback-number row stays hidden until net calling is on.
        bound("CB", false);
        CallConfigActivity c = callConfig(personalAccount());
        assertTrue(shown(c, R.id.layCallType));
        assertFalse(shown(c, R.id.layCBPhone));
        // Each tap flips callType between netPhone and phone, with UserData call types 3 and 2,
        // and swaps the callback-number row for the dual-SIM row.
        tap(c, R.id.tbCallType);
        assertEquals("netPhone", config().getString("callType", ""));
        assertEquals(3, UserData.getCallType(context));
        assertTrue(shown(c, R.id.layCBPhone));
        assertFalse(shown(c, R.id.layDualsim));
        tap(c, R.id.tbCallType);
        assertEquals("phone", config().getString("callType", ""));
        assertEquals(2, UserData.getCallType(context));
        assertTrue(shown(c, R.id.layDualsim));
    }

    @Test
    public void withoutABoundLineNetCallingIsHidden() {
        // No bound line: the net-calling row hides and its toggle is disabled, so it cannot be
        // turned on by a restore either.
        bound("", false);
        CallConfigActivity c = callConfig(personalAccount());
        assertFalse(shown(c, R.id.layCallType));
        assertFalse(c.findViewById(R.id.tbCallType).isEnabled());
    }

    @Test
    public void autoDialAndItsInterval() {
        CallConfigActivity c = callConfig(personalAccount());
        // The interval shows 6 秒 when nothing is saved; turning auto dial off saves callAuto
        // false, yet on this screen the interval row can still be tapped.
        assertEquals("6 秒", text(c, R.id.tvSpinValue));
        tap(c, R.id.switchAuto);
        assertFalse(config().getBoolean("callAuto", true));
        tap(c, R.id.laySpinSet);
        select("选择间隔时间", "15 秒");
        assertEquals("15 秒", text(c, R.id.tvSpinValue));
        // The wheel saves the number of seconds as an int, so "15 秒" becomes 15.
        assertEquals(15, config().getInt("spinValue", 0));
    }

    @Test
    public void theIntervalWheelOpensAtTheSavedValue() {
        // commit, not apply, so the value is written before the screen reads it.
        config().edit().putInt("spinValue", 10).commit();
        CallConfigActivity c = callConfig(personalAccount());
        tap(c, R.id.laySpinSet);
        select("选择间隔时间", null);     // confirmed as it opened
        // Confirming without turning leaves 10 saved, which shows the wheel opened at the saved 10
        // and not at its first entry.
        assertEquals(10, config().getInt("spinValue", 0));
    }

    @Test
    public void sameNameAndTagsOnlyOptions() {
        // Both switches start off; each check uses the opposite value as the getBoolean default,
        // so a key that was never written fails.
        CallConfigActivity c = callConfig(personalAccount());
        tap(c, R.id.switchSameName);
        tap(c, R.id.switchOnlyTags);
        assertTrue(config().getBoolean("callSameName", false));
        assertTrue(config().getBoolean("OnlyTags", false));
        tap(c, R.id.switchOnlyTags);
        assertFalse(config().getBoolean("OnlyTags", true));
    }

    @Test
    public void floatingWindowAutoBackAndWait() {
        // With the overlay grant the float switch loads checked and its auto-back row shows.
        ShadowSettings.setCanDrawOverlays(true);
        CallConfigActivity c = callConfig(personalAccount());
        assertTrue(((CompoundButton) c.findViewById(R.id.switchFloatOpen)).isChecked());
        assertTrue(shown(c, R.id.layFloatBack));
        // press, not tap, because the switch saves only when pressed; the value goes to the
        // CallData file, not CallConfig.
        press(c, R.id.switchFloatBack);
        assertTrue(context.getSharedPreferences("CallData", Context.MODE_PRIVATE).getBoolean("FloatAutoBack", false));
        // Turning auto-back on reveals the wait-time row; its wheel saves the seconds as an int.
        assertTrue(shown(c, R.id.layFloatBackSpinSet));
        tap(c, R.id.layFloatBackSpinSet);
        select("选择等待时间", "8 秒");
        assertEquals(8, config().getInt("floatBackSpinValue", 0));
        assertEquals("8 秒", text(c, R.id.tvFloatBackSpinValue));
    }

    @Test
    public void withoutTheOverlayGrantAutoBackIsForcedOff() {
        // Without the overlay grant the screen clears an auto-back value that was saved earlier,
        // and the float rows stay hidden.
        ShadowSettings.setCanDrawOverlays(false);
        context.getSharedPreferences("CallData", Context.MODE_PRIVATE).edit().putBoolean("FloatAutoBack", true).commit();
        CallConfigActivity c = callConfig(personalAccount());
        assertFalse(((CompoundButton) c.findViewById(R.id.switchFloatOpen)).isChecked());
        assertFalse(shown(c, R.id.layFloatBack));
        assertFalse(context.getSharedPreferences("CallData", Context.MODE_PRIVATE).getBoolean("FloatAutoBack", true));
    }

    @Test
    public void callTransferSetUpThroughTheForwardingTest() {
        // Transfer right with no bound line, CALL_PHONE granted so the test request can go out,
        // and one SIM.
        bound("", true);
        shadowOf(application()).grantPermissions(Manifest.permission.CALL_PHONE);
        sims("00");
        CallConfigActivity c = callConfig(personalAccount());
        // Turning transfer on sets call type 4 and starts the forwarding set-up screen, which
        // opened takes from the queue.
        tap(c, R.id.tbCallTransfer);
        assertEquals(4, UserData.getCallType(context));
        TransferPhoneActivity t = opened(c, TransferPhoneActivity.class);
        type(t, R.id.etContent, "13912345678");
        // With a number entered, tvNext moves the wizard to step 2, where the checks run.
        tap(t, R.id.tvNext);
        assertTrue(shown(t, R.id.layStep2));
        // The flag is set first so the wait below can see it cleared when the request is sent.
        com.jalnevio.mvc.call.CallUtil.setTransferSet1(context, true);
        tap(t, R.id.tvCheck1);
        assertEquals("点击“开始”后，请耐心等待数秒\n再选择您看到的结果！", dialogText());
        answer(R.id.tvMessageConfirm);
        // 0.8 s later the forwarding code goes to the phone as a USSD request (its old result cleared)
        waitUntil("the USSD request", () -> !com.jalnevio.mvc.call.CallUtil.getTransferSet1(context));
        // This reply records forwarding type 1, meaning the registration worked.
        choose("有弹框提示成功，文字包含“注册成功”或“已注册”");
        assertEquals(1, config().getInt("CallTransferType", 0));
        tap(t, R.id.tvOk);
        // tvOk saves the number typed in step 1 and finishes the set-up screen.
        assertEquals("13912345678", config().getString("CallTransferPhone", ""));
        returned(c, t);
        assertEquals("13912345678", text(c, R.id.tvTransferPhone));
        // first confirmed set-up: the fee tip, once
        Intent tip = shadowOf(c).getNextStartedActivity();
        assertEquals(ShowTipActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals("EventFee", tip.getStringExtra("Event"));
        assertTrue(shown(c, R.id.layTransferSeconds));
        // Once forwarding is set, the wait-time row shows and its wheel saves seconds as an int.
        tap(c, R.id.layTransferSeconds);
        select("选择呼叫转移等待时间", "12 秒");
        assertEquals(12, config().getInt("transferSeconds", 0));
    }

    @Test
    public void reopeningTheSettingsWithForwardingOnOpensNoSetUpUnasked() {
        // Forwarding was confirmed in an earlier session: the screen restores the toggle and
        // number without starting a set-up screen.
        config().edit().putInt("CallTransferType", 1).commit();
        CallConfigActivity c = callConfigWithTransfer();
        assertTrue(((CompoundButton) c.findViewById(R.id.tbCallTransfer)).isChecked());
        assertTrue(shown(c, R.id.layTransferPhone));
        Intent started = shadowOf(c).getNextStartedActivity();
        // The message is the unexpected screen's class name, so a failure shows which screen was
        // started.
        assertNull(started == null ? null : started.getComponent().getClassName(), started);
    }

    @Test
    public void forwardingModeManualDialAndConfirmingWithoutATest() {
        bound("", true);
        shadowOf(application()).grantPermissions(Manifest.permission.CALL_PHONE);
        CallConfigActivity c = callConfig(personalAccount());
        tap(c, R.id.tbCallTransfer);
        TransferPhoneActivity t = opened(c, TransferPhoneActivity.class);
        // An empty number is refused with a toast naming card 1, and the wizard stays on step 1.
        type(t, R.id.etContent, "");
        tap(t, R.id.tvNext);
        assertEquals("请填写卡1的手机号码！", lastToast());
        type(t, R.id.etContent, "13912345678");
        tap(t, R.id.tvNext);
        // The mode toggle switches the label from busy forwarding to unconditional forwarding.
        assertTrue(text(t, R.id.tvTransferMode).startsWith("“遇忙呼转”"));
        tap(t, R.id.tbTransferMode);
        assertTrue(text(t, R.id.tvTransferMode).startsWith("“无条件呼转”"));
        // The manual check dials through the application, not the screen, with ACTION_DIAL, so the
        // code is put in the dialer and not called.
        tap(t, R.id.tvCheck2);
        answer(R.id.tvMessageConfirm);
        Intent dial = shadowOf(application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:*7217000000000", dial.getData().toString());
        tap(t, R.id.tvOk);                  // no forwarding type was confirmed, though a test ran
        // A test ran but no forwarding type was confirmed, so leaving warns that forwarding mode
        // is not supported.
        assertEquals("如果您已经完成了测试，那么在前面几步检测中，您的检测结果时不支持“呼转模式”外呼，请更换卡或者手机试试！", dialogText());
        // Confirming the warning ends the set-up with no result; the settings screen then turns
        // transfer off and clears the number, which is checked against the default "x" so a
        // missing key fails.
        answer(R.id.tvMessageConfirm);
        returned(c, t);
        assertFalse(((CompoundButton) c.findViewById(R.id.tbCallTransfer)).isChecked());
        assertEquals("", config().getString("CallTransferPhone", "x"));
    }

    @Test
    public void leavingTheForwardingSetUpTurnsTransferOff() {
        bound("", true);
        shadowOf(application()).grantPermissions(Manifest.permission.CALL_PHONE);
        CallConfigActivity c = callConfig(personalAccount());
        tap(c, R.id.tbCallTransfer);
        TransferPhoneActivity t = opened(c, TransferPhoneActivity.class);
        // Cancelling at step 1 counts as a failed set-up: transfer goes off, call type goes back
        // to 2, and CallTransfer is saved false.
        tap(t, R.id.tvCancel1);
        returned(c, t);
        assertFalse(((CompoundButton) c.findViewById(R.id.tbCallTransfer)).isChecked());
        assertEquals(2, UserData.getCallType(context));
        assertFalse(config().getBoolean("CallTransfer", true));
    }

    @Test
    public void dualSimChoice() {
        // Two SIMs: the choice starts at 跟随系统, and picking the secondary card saves "3" and shows
        // its label.
        sims("00", "03");
        CallConfigActivity c = callConfig(personalAccount());
        assertEquals("跟随系统", text(c, R.id.tvDualSimChose));
        tap(c, R.id.layDualsim);
        choose("指定 副卡");
        assertEquals("3", config().getString("simDual", ""));
        assertEquals("指定 副卡", text(c, R.id.tvDualSimChose));
    }

    @Test
    public void oneSimRefusesTheDualChoiceAndNoSimDisablesIt() {
        // One SIM: a saved "3" is reset to "0" at load and the label reports that only the primary
        // card exists.
        sims("01");
        config().edit().putString("simDual", "3").commit();
        CallConfigActivity c = callConfig(personalAccount());
        assertEquals("当前只有主卡", text(c, R.id.tvDualSimChose));
        assertEquals("0", config().getString("simDual", ""));
        // Tapping the row with one SIM is refused with a toast instead of opening the chooser.
        tap(c, R.id.layDualsim);
        assertEquals("您的手机未放入双卡，或不支持双卡！", lastToast());
        // The first screen is finished before a second one is built, so only one screen reacts to
        // the settings.
        c.finish();

        // No SIM: the screen is built directly; READ_PHONE_STATE was granted in callConfig, so it
        // reads the empty list.
        sims();
        CallConfigActivity none = Robolectric.buildActivity(CallConfigActivity.class).setup().get();
        waitUntil("the settings", () -> text(none, R.id.tvCheckDayValue).length() > 0);
        assertEquals("未发现SIM卡", text(none, R.id.tvDualSimChose));
        // With no SIM the row stops taking clicks.
        assertFalse(none.findViewById(R.id.layDualsim).isClickable());
    }

    @Test
    public void withoutPhonePermissionTheSimCannotBeRead() {
        // Built directly, so READ_PHONE_STATE was never granted and the screen asks for it in a
        // dialog.
        agreed();
        storeLogin(personalAccount());
        CallConfigActivity c = Robolectric.buildActivity(CallConfigActivity.class).setup().get();
        waitUntil("the permission question", () -> dialogText() != null);
        assertEquals("APP需要读取手机状态信息权限，这样才能获得手机卡信息，才能实现操作。", dialogText());
        // Declining leaves the SIM unread, and the row says so.
        answer(R.id.tvMessageCancel);
        assertEquals("未能读取SIM卡信息", text(c, R.id.tvDualSimChose));
    }

    @Test
    public void callLimitsPerSim() {
        // Two SIMs and no limits: the summary reads 无 until limits are saved.
        sims("00", "01");
        CallConfigActivity c = callConfig(personalAccount());
        assertEquals("无", text(c, R.id.tvCallLimit));
        tap(c, R.id.layCallLimit);
        CallLimitActivity l = opened(c, CallLimitActivity.class);
        // Only the two fields typed are non-zero, so the summary lists just those two, and each
        // card's counters start at 0.
        type(l, R.id.etCallMax1, "50");
        type(l, R.id.etCallMaxConnected2, "20");
        tap(l, R.id.tvOk);
        returned(c, l);
        assertEquals("主卡拨打上限：50\n副卡接通上限：20", text(c, R.id.tvCallLimit));
        assertEquals("主卡今日拨打 0 通，接通 0 通\n副卡今日拨打 0 通，接通 0 通", text(c, R.id.tvCallLimitStat));
    }

    @Test
    public void withOneSimTheSecondCardsLimitsAreCleared() {
        // One SIM: the second card's fields are hidden and loaded as 0, and saving writes 0 over
        // the stored 30; the default -1 tells a written 0 from a missing key.
        sims("00");
        config().edit().putInt("CallAllMax2", 30).commit();
        agreed();
        storeLogin(personalAccount());
        CallLimitActivity l = Robolectric.buildActivity(CallLimitActivity.class).setup().get();
        assertFalse(shown(l, R.id.layCall2));
        assertEquals("0", text(l, R.id.etCallMax2));
        tap(l, R.id.tvOk);
        assertEquals(0, config().getInt("CallAllMax2", -1));
    }

    @Test
    public void callPrefixesPerSimOverrideTheLimits() {
        // Two SIMs and a primary-card limit of 50 that the prefixes will override.
        sims("00", "01");
        config().edit().putInt("CallAllMax1", 50).commit();
        CallConfigActivity c = callConfig(personalAccount());
        tap(c, R.id.layPrefix);
        ImportPrefixActivity p = opened(c, ImportPrefixActivity.class);
        assertEquals("主卡前缀：", text(p, R.id.tvSim1));
        // The double space still gives one separator: "17909  12593" is returned as 17909;12593.
        type(p, R.id.etContent1, "17909  12593");
        type(p, R.id.etContent2, "96688");
        tap(p, R.id.tvOk);
        // The result extra holds one line per card, the same text the settings screen then shows.
        assertEquals("主卡：17909;12593\n副卡：96688", shadowOf(p).getResultIntent().getStringExtra("Number"));
        returned(c, p);
        assertEquals("主卡：17909;12593\n副卡：96688", text(c, R.id.tvPrefix));
        // Each prefix gets its own count line per card, and any set prefix replaces the limit
        // summary with a warning even though CallAllMax1 is 50.
        assertEquals("主卡 用前缀 17909 今日拨打 0 通\n主卡 用前缀 12593 今日拨打 0 通\n副卡 用前缀 96688 今日拨打 0 通", text(c, R.id.tvPrefixStat));
        assertEquals("设置拨打前缀，当日外呼量控制失效！", text(c, R.id.tvCallLimitStat));
    }

    @Test
    public void callbackCallerChosenFromTheCompanysNumbers() {
        // Two DF caller rows for this account, a CBDF line and net calling on with call type 8.
        Account a = personalAccount();
        caller(a, "DF", "02180001111");
        caller(a, "DF", "02180002222");
        bound("CBDF", false);
        config().edit().putString("callType", "netPhone").commit();
        UserData.setCallType(context, 8);
        CallConfigActivity c = callConfig(a);
        // No callback number is set yet.
        assertEquals("未设置", text(c, R.id.tvCBPhone));
        tap(c, R.id.layCBPhone);
        // The list is loaded from the server before the chooser opens, hence the wait; exactly one
        // chooser must open.
        waitUntil("the caller chooser", () -> chooserCount() > 0);
        assertEquals(1, chooserCount());
        choose("02180002222");
        assertEquals("02180002222", UserData.getCBPhone(context));
        assertEquals("02180002222", text(c, R.id.tvCBPhone));
    }

    @Test
    public void aSingleCallbackCallerIsSetAndNoneIsRefused() {
        Account a = personalAccount();
        // One XW caller with a CBXW_V2 line and call type 11: the only caller is set straight away
        // with no chooser.
        caller(a, "XW", "01088886666");
        bound("CBXW_V2", false);
        config().edit().putString("callType", "netPhone").commit();
        UserData.setCallType(context, 11);
        CallConfigActivity c = callConfig(a);
        tap(c, R.id.layCBPhone);
        waitUntil("the caller", () -> "01088886666".equals(text(c, R.id.tvCBPhone)));
        assertEquals("01088886666", UserData.getCBPhone(context));

        UserData.setCallType(context, 13);     // a Yunxin line with nothing configured
        tap(c, R.id.layCBPhone);
        // Call type 13 finds no caller rows, so the screen refuses with a toast.
        waitUntil("the refusal", () -> "请先联系客服为您配置！".equals(lastToast()));
    }

    @Test
    public void axbCallerNumber() {
        // AXB line with net calling on and call type 5 shows the AXB caller row.
        Account a = personalAccount();
        bound("AXB", false);
        config().edit().putString("callType", "netPhone").commit();
        UserData.setCallType(context, 5);
        CallConfigActivity c = callConfig(a);
        assertTrue(shown(c, R.id.layAXBPhone));
        tap(c, R.id.layAXBPhone);      // none on the server yet: the add screen opens
        waitUntil("the add screen", () -> shadowOf(c).peekNextStartedActivity() != null);
        // The add screen is taken from the queue so that the second tap starts from a clean state.
        opened(c, AXBPhoneAddActivity.class);
        // Once a row exists on the server, the next tap loads it and saves it to UserData.
        caller(a, "AXB", "13700001111");
        tap(c, R.id.layAXBPhone);
        waitUntil("the caller", () -> "13700001111".equals(text(c, R.id.tvAXBPhone)));
        assertEquals("13700001111", UserData.getAXBPhone(context));
    }

    @Test
    public void recordingFolderFoundWhenSwitchedOn() throws Exception {
        // BRAND is a static final field; ReflectionHelpers replaces it so the screen takes the
        // huawei folder branch, and the finally block puts the old value back for later tests.
        String brand = android.os.Build.BRAND;
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "BRAND", "huawei");
        try {
            // The Secure setting read as the system's auto-record switch; 1 means on.
            android.provider.Settings.Secure.putInt(context.getContentResolver(), "enable_record_auto_key", 1);
            shadowOf(application()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            // A recording inside the folder the screen searches on this brand.
            File f = recording("Sounds/CallRecord", "13800001111_20261216.m4a");
            CallConfigActivity c = callConfig(personalAccount());
            // press, because the switch acts only on a user tap; it first shows a waiting toast
            // and then searches in the background.
            press(c, R.id.switchSoundOpen);
            assertEquals("正在开启，请稍候...", lastToast());
            // The saved folder is the file's parent, and the extension is taken from the file
            // found.
            waitUntil("the folder", () -> config().getString("soundStorage", "").equals(f.getParent()));
            assertEquals("m4a", config().getString("soundEnd", ""));
            assertTrue(config().getBoolean("soundOpen", false));
            // The folder is shown with the storage root replaced by 手机存储.
            assertEquals("手机存储/Sounds/CallRecord", text(c, R.id.tvSoundStorage));
            // Waits because the size is worked out after the folder is set.
            waitUntil("the folder size", () -> text(c, R.id.tvSoundStorageSize).equals("空"));
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "BRAND", brand);
        }
    }

    @Test
    public void recordingFolderPickedThroughTheFilePicker() throws Exception {
        // Recording is already on, so the path button opens the file picker.
        shadowOf(application()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        config().edit().putBoolean("soundOpen", true).commit();
        File f = recording("Recorder", "call_1.amr");
        recording("Recorder", "notes.txt");
        CallConfigActivity c = callConfig(personalAccount());
        tap(c, R.id.tvPathSet);
        waitUntil("the picker", () -> shadowOf(c).peekNextStartedActivity() != null);
        // The picker's title shows what it is asking for.
        FilePickerActivity picker = opened(c, FilePickerActivity.class);
        assertEquals("选择最近的通话录音文件", text(picker, R.id.tvTitle));
        pickerOpen(picker, "Recorder");
        assertEquals(1, rows(picker).getAdapter().getItemCount());   // the .txt is filtered out
        pickerTap(picker, "call_1.amr");
        // The chosen file comes back in the paths list of the result.
        assertEquals(f.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringArrayListExtra("paths").get(0));
        returned(c, picker);
        // The pick is confirmed through a dialog; only after confirming are the folder and the
        // extension amr saved.
        assertTrue(dialogText().startsWith("请问这是您最近一通电话的通话录音吗？"));
        answer(R.id.tvMessageConfirm);
        assertEquals(f.getParent(), config().getString("soundStorage", ""));
        assertEquals("amr", config().getString("soundEnd", ""));
    }

    @Test
    public void recordingWithoutStoragePermissionIsTurnedBackOff() {
        // AppOps is set to errored so the all-files access check fails even though nothing else
        // was denied.
        shadowOf(context.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), context.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        CallConfigActivity c = callConfig(personalAccount());
        // The switch is turned back off and nothing is saved, but it stays enabled so the user can
        // try again.
        press(c, R.id.switchSoundOpen);
        waitUntil("the refusal", () -> "需要手机存储访问权限，以便读取手机录音文件！".equals(lastToast()));
        assertFalse(((CompoundButton) c.findViewById(R.id.switchSoundOpen)).isChecked());
        assertFalse(config().getBoolean("soundOpen", true));
        assertTrue(c.findViewById(R.id.switchSoundOpen).isEnabled());
    }

    @Test
    public void soundConfigWizardFindsTheBrandsFolderAndTurnsRecordingOn() throws Exception {
        String brand = android.os.Build.BRAND;
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "BRAND", "huawei");
        try {
            // The system auto-record switch starts off.
            android.provider.Settings.Secure.putInt(context.getContentResolver(), "enable_record_auto_key", 0);
            shadowOf(application()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            File f = recording("Sounds/CallRecord", "13800002222_20261216.amr");
            CallConfigActivity c = callConfig(personalAccount());
            tap(c, R.id.tvGetRecent);
            SoundConfigActivity s = opened(c, SoundConfigActivity.class);
            assertTrue(shown(s, R.id.layStep1));
            // Step 1 will not move on while auto-record is off.
            tap(s, R.id.tvNext);
            assertEquals("您尚未开启手机系统的自动通话录音！", lastToast());
            tap(s, R.id.tvOk);                         // nothing found yet
            // tvOk with no folder found warns that recording cannot be turned on; cancelling stays
            // in the wizard.
            assertEquals("录音存储目录尚未设置\n无法开启通话录音", dialogText());
            answer(R.id.tvMessageCancel);
            // With auto-record on, step 2 shows and the brand folder is found and saved.
            android.provider.Settings.Secure.putInt(context.getContentResolver(), "enable_record_auto_key", 1);
            tap(s, R.id.tvNext);
            assertTrue(shown(s, R.id.layStep2));
            waitUntil("the folder", () -> config().getString("soundStorage", "").equals(f.getParent()));
            tap(s, R.id.tvOk);
            // tvOk now turns recording on and finishes, and the settings screen shows the switch
            // on and the folder.
            assertEquals("通话录音开启成功！", lastToast());
            returned(c, s);
            assertTrue(((CompoundButton) c.findViewById(R.id.switchSoundOpen)).isChecked());
            assertEquals("手机存储/Sounds/CallRecord", text(c, R.id.tvSoundStorage));
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "BRAND", brand);
        }
    }

    @Test
    public void sipTransportAndLineRefresh() {
        Account a = personalAccount();
        // Permitted call types 1 and 2, a SIP line and audio monitoring go in the account data the
        // fake server returns.
        a.data.put("permissibleCallTypeArray", JSONArray.parseArray("[1,2]"));
        JSONObject line = JSONObject.parseObject("{\"sipRegIP\":\"127.0.0.1\",\"sipRegUser\":\"8001\",\"sipRegPassword\":\"pw\","
                + "\"sipCallerName\":\"上海线路\",\"sipRegPort\":5060,\"sipLineType\":1,\"sipLineCode\":\"SH01\",\"sipLinePrefix\":\"\",\"sipAttributionCode\":\"021\"}");
        a.data.put("sipLine", line);
        a.data.put("audioMonitorEnabled", true);
        bound("SIP", false);
        CallConfigActivity c = callConfig(a);
        // With a SIP line the toggle sets call type 1 and shows the transport choice.
        tap(c, R.id.tbCallType);
        assertEquals(1, UserData.getCallType(context));
        assertTrue(shown(c, R.id.layCallTransport));
        // The radio needs press to count as a user tap; declining the question keeps TCP checked
        // and no transport saved (default tcp), while confirming saves udp.
        press(c, R.id.rdTransportUDP);
        assertEquals("请问是否更改为UDP方式外呼？", dialogText());
        answer(R.id.tvMessageCancel);
        assertTrue(((CompoundButton) c.findViewById(R.id.rdTransportTCP)).isChecked());
        assertEquals("tcp", config().getString("transport", "tcp"));
        press(c, R.id.rdTransportUDP);
        answer(R.id.tvMessageConfirm);
        assertEquals("udp", config().getString("transport", ""));

        // Refreshing loads the line from the server: its name appears with the refresh hint, its
        // registration goes to the lineInfo file, sound status is turned on, and the bind type
        // stays SIP.
        tap(c, R.id.layProtectSIP);
        waitUntil("the line", () -> text(c, R.id.tvProtectSIP).equals("上海线路 [点击刷新]"));
        assertEquals("8001", context.getSharedPreferences("lineInfo", Context.MODE_PRIVATE).getString("sipRegUser", ""));
        assertTrue(UserData.getSoundStatus(context));
        assertEquals("SIP", UserData.getBindType(context));
    }

    @Test
    public void duplicateCallChecks() {
        CallConfigActivity c = callConfig(personalAccount());
        // The duplicate check is on by default, so its day range row shows; the wheel saves 7.
        assertTrue(shown(c, R.id.layCheckDay));
        tap(c, R.id.layCheckDay);
        select("选择检测的时间范围", "7 天");
        assertEquals(7, config().getInt("AllCallCheckDay", 0));
        // Turning the check off saves false and hides the day range row.
        tap(c, R.id.switchAllCallCheck);
        assertFalse(config().getBoolean("AllCallCheck", true));
        assertFalse(shown(c, R.id.layCheckDay));

        // The repeat rule screen saves minutes and count, and the settings screen builds its
        // sentence from them.
        tap(c, R.id.layAllCallRepeat);
        CallRepeatActivity r = opened(c, CallRepeatActivity.class);
        type(r, R.id.etRepeatTimes, "60");
        type(r, R.id.etRepeatNumber, "5");
        tap(r, R.id.tvOk);
        returned(c, r);
        assertEquals("监测在近 60 分钟内，拨打超过 5 次时，提示预警。避免重复拨打，引发投诉。", text(c, R.id.tvCallRepeat));
    }

    @Test
    public void repeatRuleChecksItsNumbers() {
        agreed();
        storeLogin(personalAccount());
        // The window field starts at 30 minutes.
        CallRepeatActivity r = Robolectric.buildActivity(CallRepeatActivity.class).setup().get();
        assertEquals("30", text(r, R.id.etRepeatTimes));
        // Each bad value gets its own toast: empty or 0 minutes, then an empty or negative count.
        type(r, R.id.etRepeatTimes, "");
        tap(r, R.id.tvOk);
        assertEquals("请输入监测时间区间！", lastToast());
        type(r, R.id.etRepeatTimes, "0");
        tap(r, R.id.tvOk);
        assertEquals("请输入正确的监测时间区间！", lastToast());
        type(r, R.id.etRepeatTimes, "10");
        type(r, R.id.etRepeatNumber, "");
        tap(r, R.id.tvOk);
        assertEquals("请输入预警拨打次数！", lastToast());
        type(r, R.id.etRepeatNumber, "-1");
        tap(r, R.id.tvOk);
        assertEquals("请输入正确的预警拨打次数！", lastToast());
        // Nothing bad is saved and the screen stays open; the check passes both when the key is
        // unset and when it is still 30.
        assertFalse(r.isFinishing());
        assertEquals(30, config().getInt("CallRepeatTimes", 30));
    }

    @Test
    public void batteryAndBackgroundHelp() {
        CallConfigActivity c = callConfig(personalAccount());
        // The battery screen reports that optimisation is not ignored, and its button opens the
        // system battery settings.
        tap(c, R.id.layIgnoringBattery);
        BatteryConfigActivity b = opened(c, BatteryConfigActivity.class);
        assertTrue(text(b, R.id.tvStatus).startsWith("当前状态：未忽略电池优化"));
        tap(b, R.id.btnSet);
        assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(b).getNextStartedActivity().getAction());
        // The background help opens the tip screen with the EventBackground event.
        tap(c, R.id.layRunBackground);
        Intent tip = shadowOf(c).getNextStartedActivity();
        assertEquals(ShowTipActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals("EventBackground", tip.getStringExtra("Event"));
    }

    @Test
    public void leavingOffersTheRegisteredNumberForForwarding() {
        Account a = personalAccount();
        // Transfer mode with a confirmed type 1 but no phone number saved.
        UserData.setCallType(context, 4);
        config().edit().putInt("CallTransferType", 1).commit();
        bound("", true);
        CallConfigActivity c = callConfig(a);
        // Leaving offers the registered number; confirming saves the account's phone and stays on
        // the screen, and a second tap then leaves.
        tap(c, R.id.layLeft);
        assertEquals("本机号码尚未设置，无法实现呼转模式外呼！\n是否以注册号码作为本机号码？", dialogText());
        answer(R.id.tvMessageConfirm);
        assertEquals(a.phone, config().getString("CallTransferPhone", ""));
        assertFalse(c.isFinishing());
        tap(c, R.id.layLeft);
        assertTrue(c.isFinishing());
    }

    @Test
    public void leavingWarnsOfAMissingCallerNumberOrRecordingFolder() {
        // CB net calling with no callback number: back asks about it, and confirming keeps the
        // screen open.
        bound("CB", false);
        config().edit().putString("callType", "netPhone").commit();
        UserData.setCallType(context, 3);
        CallConfigActivity c = callConfig(personalAccount());
        c.onBackPressed();
        assertEquals("回拨号码未设置，将无法使用回拨模式外呼！", dialogText());
        answer(R.id.tvMessageConfirm);
        assertFalse(c.isFinishing());
        // Once the number is set, the next case looks only at recording.
        UserData.setCBPhone(context, "02155556666");
        c.finish();

        // Phone mode with recording on but no folder: back warns about the folder and does not
        // leave.
        config().edit().putString("callType", "phone").putBoolean("soundOpen", true).commit();
        UserData.setCallType(context, 2);
        CallConfigActivity d = Robolectric.buildActivity(CallConfigActivity.class).setup().get();
        waitUntil("the settings", () -> text(d, R.id.tvCheckDayValue).length() > 0);
        d.onBackPressed();
        assertEquals("录音存储目录尚未设置，将无法记录通话录音，请设置。", dialogText());
        assertFalse(d.isFinishing());
    }

    // ---- CallConfigRunActivity (no screen of the app opens it) ----

    @Test
    public void autoDialScreenSwitchAndInterval() {
        agreed();
        storeLogin(personalAccount());
        // Built directly after agreement and login are stored.
        CallConfigRunActivity r = Robolectric.buildActivity(CallConfigRunActivity.class).setup().get();
        assertEquals("6 秒", text(r, R.id.tvSpinValue));
        // On this screen turning auto dial off hides the interval row; turning it back on shows it
        // again for the wheel.
        tap(r, R.id.switchAuto);
        assertFalse(config().getBoolean("callAuto", true));
        assertFalse(shown(r, R.id.laySpinSet));
        tap(r, R.id.switchAuto);
        tap(r, R.id.laySpinSet);
        select("选择间隔时间", "20 秒");
        // The wheel saves 20 seconds as an int.
        assertEquals(20, config().getInt("spinValue", 0));
    }

    @Test
    public void autoDialScreenOpensTheWheelAtTheSavedInterval() {
        agreed();
        storeLogin(personalAccount());
        UserData.setSoundStatus(context, true);       // the list starts at 5 s
        config().edit().putInt("spinValue", 10).commit();
        // With the list starting at 5 s, confirming without turning must still keep 10, so the
        // wheel opened at the saved value.
        CallConfigRunActivity r = Robolectric.buildActivity(CallConfigRunActivity.class).setup().get();
        tap(r, R.id.laySpinSet);
        select("选择间隔时间", null);
        assertEquals(10, config().getInt("spinValue", 0));
        assertEquals("10 秒", text(r, R.id.tvSpinValue));
    }

    // ---- forwarding helpers ----

    @Test
    public void mmiTestFromTheFailedForwardingCheckReportsBack() {
        bound("", true);
        shadowOf(application()).grantPermissions(Manifest.permission.CALL_PHONE);
        CallConfigActivity c = callConfig(personalAccount());
        // Start of the forwarding set-up, through step 2 and the USSD check.
        tap(c, R.id.tbCallTransfer);
        TransferPhoneActivity t = opened(c, TransferPhoneActivity.class);
        type(t, R.id.etContent, "13912345678");
        tap(t, R.id.tvNext);
        tap(t, R.id.tvCheck1);
        answer(R.id.tvMessageConfirm);
        // This reply opens the error screen; its intent is kept in toError because opening the MMI
        // screen overwrites lastStarted.
        choose("提示MMI码无效(804)或其他错误");
        TransferPhoneSetErrorActivity e = opened(t, TransferPhoneSetErrorActivity.class);
        Intent toError = lastStarted;
        tap(e, R.id.layErrorMMI);
        TransferPhoneMMIActivity m = opened(e, TransferPhoneMMIActivity.class);
        // Steps 1 and 2 lead to a dial prompt; after confirming, the dialer intent is sent a
        // little later, hence the wait.
        tap(m, R.id.btnStep1);
        tap(m, R.id.btnStep2_1);
        assertEquals("即将开始进入拨号页面，拨打结束后，请返回本APP", dialogText());
        answer(R.id.tvMessageConfirm);
        waitUntil("the dialer", () -> {
            Intent i = shadowOf(application()).peekNextStartedActivity();
            return i != null && Intent.ACTION_DIAL.equals(i.getAction());
        });
        // The code's hash sign arrives URL-encoded in the tel URI.
        assertEquals("tel:*67*17000000000%23", shadowOf(application()).getNextStartedActivity().getData().toString());
        // Answering that no message appeared counts as forwarding working, and the screen says so
        // in a toast.
        answer(R.id.tvMessageCancel);      // 没有提示: forwarding works
        assertEquals("呼叫转移服务可以正常使用！", lastToast());
        // The last step finishes the MMI screen; the error screen then finishes too.
        tap(m, R.id.btnStep4_1);
        returned(e, m);
        assertTrue(e.isFinishing());
        // lastStarted is put back to the error screen's intent before its result goes to the
        // forwarding screen.
        lastStarted = toError;
        returned(t, e);                     // the forwarding screen learns the test passed
        // DataChanged Y in the error screen's result is how the forwarding screen learns the test
        // passed.
        assertEquals("Y", shadowOf(e).getResultIntent().getStringExtra("DataChanged"));
    }

    @Test
    public void telecomManualForwardingTestComesBackAsManualBusyForwarding() {
        bound("", true);
        shadowOf(application()).grantPermissions(Manifest.permission.CALL_PHONE);
        CallConfigActivity c = callConfig(personalAccount());
        tap(c, R.id.tbCallTransfer);
        TransferPhoneActivity t = opened(c, TransferPhoneActivity.class);
        // Each nested screen's intent is saved so results can be returned in order: telecom to
        // forwarding, then forwarding to settings.
        Intent toTransfer = lastStarted;
        type(t, R.id.etContent, "18912345678");
        tap(t, R.id.tvNext);
        tap(t, R.id.tvCheck1);
        answer(R.id.tvMessageConfirm);
        // The reply for the case where nothing happened or the dialer opened leads to the telecom
        // screen.
        choose("没有任何提示或进入手机拨号了（你的是电信卡才选）");
        TransferPhoneTelecomActivity tel = opened(t, TransferPhoneTelecomActivity.class);
        Intent toTelecom = lastStarted;
        tap(tel, R.id.tvCallA);
        answer(R.id.tvMessageConfirm);
        // After the dial, the screen asks whether a voice prompt was heard.
        waitUntil("the dialer", () -> dialogText() != null && dialogText().startsWith("是否有语音提示"));
        answer(R.id.tvMessageConfirm);      // 有提示
        answer(R.id.tvMessageConfirm);      // 开启手动呼转
        // Manual busy forwarding is saved as type 4.
        assertEquals(4, config().getInt("CallTransferType", 0));
        lastStarted = toTelecom;
        returned(t, tel);
        // Back on the forwarding screen the type-2 block shows with its switch on.
        assertTrue(shown(t, R.id.layType2));
        assertTrue(((CompoundButton) t.findViewById(R.id.switch1)).isChecked());
        // tvOk finishes the forwarding screen, and the settings screen shows the number.
        tap(t, R.id.tvOk);
        lastStarted = toTransfer;
        returned(c, t);
        assertEquals("18912345678", text(c, R.id.tvTransferPhone));
    }

    @Test
    public void runErrorPageSwitchesAutomaticForwardingAndOpensItsGuides() {
        // Forwarding type 1 is saved, and the screen opens with transfer on.
        config().edit().putInt("CallTransferType", 1).commit();
        CallConfigActivity c = callConfigWithTransfer();
        tap(c, R.id.layTransferError);
        TransferPhoneRunErrorActivity e = opened(c, TransferPhoneRunErrorActivity.class);
        assertTrue(shown(e, R.id.layModeChange));
        // Turning the mode switch on moves type 1 to automatic type 5.
        press(e, R.id.switchMode);
        assertEquals(5, config().getInt("CallTransferType", 0));
        tap(e, R.id.layError2);
        Intent faq = shadowOf(e).getNextStartedActivity();
        // FAQ rows open a page by asset URL; reading the asset confirms it exists and holds the
        // expected text.
        assertEquals("file:///android_asset/faq_transfer_3.html", faq.getStringExtra("Url"));
        assertTrue(asset("faq_transfer_3.html").contains("拨号未送出"));
        tap(e, R.id.layErrorBusy);
        TransferPhoneErrorBusyActivity busy = opened(e, TransferPhoneErrorBusyActivity.class);
        assertFalse(shown(busy, R.id.layStep1));    // one SIM: the wizard starts at step 2
        // The system settings row opens the forwarding config screen, whose button starts the
        // system settings.
        tap(e, R.id.laySysSet);
        TransferPhoneConfigActivity sys = opened(e, TransferPhoneConfigActivity.class);
        tap(sys, R.id.tvSysConfig);
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(sys).getNextStartedActivity().getAction());
    }

    @Test
    public void repeatErrorWizardChecksTheForwardingNumber() {
        shadowOf(application()).grantPermissions(Manifest.permission.CALL_PHONE);
        // A stored forwarding number and CALL_PHONE, so the repeat wizard can reach step 2.
        config().edit().putInt("CallTransferType", 1).putString("CallTransferPhone", "13912345678").commit();
        CallConfigActivity c = callConfigWithTransfer();
        tap(c, R.id.layTransferError);
        TransferPhoneRunErrorActivity e = opened(c, TransferPhoneRunErrorActivity.class);
        tap(e, R.id.layErrorRepeat);
        TransferPhoneErrorRepeatActivity w = opened(e, TransferPhoneErrorRepeatActivity.class);
        tap(w, R.id.btnStep1);
        // A five-digit number fails the format check with a toast.
        type(w, R.id.etContent, "12345");
        tap(w, R.id.btnStep2_1);
        assertEquals("填写的手机号码格式不正确！", lastToast());
    }

    /**
     * Keeps a number a test already stored and falls back to 13912345678; the screen then opens
     * with transfer on and call type 4.
     */
    private CallConfigActivity callConfigWithTransfer() {
        bound("", true);
        UserData.setCallType(context, 4);
        config().edit().putBoolean("CallTransfer", true).putString("CallTransferPhone",
                config().getString("CallTransferPhone", "13912345678")).commit();
        return callConfig(personalAccount());
    }

    private String asset(String name) {
        // Reads the whole asset as UTF-8; a missing asset fails the test.
        try (java.io.InputStream in = context.getAssets().open(name)) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // ---- the file picker ----

    private androidx.recyclerview.widget.RecyclerView rows(FilePickerActivity p) {
        return p.findViewById(R.id.recylerview);
    }

    private View row(FilePickerActivity p, String name) {
        androidx.recyclerview.widget.RecyclerView list = rows(p);
        // Robolectric does not lay the list out by itself, so it is measured 1080 wide and at most
        // 5000 high, which holds the few rows these tests create; only laid-out children are
        // searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Matches the whole text of tvName, so a folder row is found by its bare name.
            if (name.equals(((TextView) v.findViewById(R.id.tvName)).getText().toString())) return v;
        }
        throw new AssertionError("no row " + name);
    }

    private void pickerTap(FilePickerActivity p, String name) {
        row(p, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a folder row and waits for its listing to load. */
    private void pickerOpen(FilePickerActivity p, String folder) {
        pickerTap(p, folder);
        // Done once the path ends in the folder and no loading dialog is showing.
        waitUntil("the folder " + folder, () -> text(p, R.id.tv_path).endsWith("/" + folder)
                && (dialog() == null || !dialog().isShowing()));
    }

    /** The picker as the app's builder opens it, from the call settings screen. */
    private FilePickerActivity picker(CallConfigActivity host, FilePicker builder) {
        // The builder starts the picker from the host with request code 501, and opened takes that
        // start from the host's queue.
        builder.withActivity(host).withRequestCode(501).start();
        return opened(host, FilePickerActivity.class);
    }

    @Test
    public void pickSeveralFilesWithSelectAllAndAMaximum() throws Exception {
        // Three xlsx files with a maximum of 2, in multi-select mode.
        File a = recording("Download/Weixin", "a.xlsx");
        File b = recording("Download/Weixin", "b.xlsx");
        recording("Download/Weixin", "c.xlsx");
        CallConfigActivity c = callConfig(personalAccount());
        FilePickerActivity p = picker(c, new FilePicker().withTitle("导入文件").withMutilyMode(true).withMaxNum(2)
                .withStartPath(a.getParent()).withFileFilter(new String[]{"xlsx"}));
        // With nothing picked, the add button only shows a toast.
        tap(p, R.id.btn_addbook);
        assertEquals(p.getString(com.jalnevio.filepicker.R.string.lfile_NotFoundBooks), lastToast());
        pickerTap(p, "a.xlsx");
        pickerTap(p, "b.xlsx");
        // The button shows the count of picked files.
        assertEquals(p.getString(com.jalnevio.filepicker.R.string.lfile_Selected) + "( 2 )", text(p, R.id.btn_addbook));
        // Select all picks 3, over the maximum of 2, so the add button refuses with OutSize and
        // the picker stays open.
        tap(p, R.id.tvRight);                        // select all: 3, over the maximum
        assertEquals(p.getString(com.jalnevio.filepicker.R.string.lfile_Cancel), text(p, R.id.tvRight));
        tap(p, R.id.btn_addbook);
        assertEquals(p.getString(com.jalnevio.filepicker.R.string.lfile_OutSize), lastToast());
        assertFalse(p.isFinishing());
        // Picking b then a returns the paths in the order they were picked.
        tap(p, R.id.tvRight);                        // select none
        pickerTap(p, "b.xlsx");
        pickerTap(p, "a.xlsx");
        tap(p, R.id.btn_addbook);
        assertEquals(java.util.Arrays.asList(b.getAbsolutePath(), a.getAbsolutePath()),
                shadowOf(p).getResultIntent().getStringArrayListExtra("paths"));
        assertTrue(p.isFinishing());
    }

    @Test
    public void browseFoldersAndTheQuickFolders() throws Exception {
        recording("tencent/QQfile_recv", "x.txt");
        File w = recording("Download/Weixin", "list.xlsx");
        CallConfigActivity c = callConfig(personalAccount());
        FilePickerActivity p = picker(c, new FilePicker().withTitle("微信导入").withMutilyMode(false)
                .withStartPath(Environment.getExternalStorageDirectory().getPath()));
        // A start path at the storage root shows as "/" plus the inner storage label, not the real
        // path.
        assertEquals("/" + com.jalnevio.filepicker.utils.StorageUtil.SD_INNER, text(p, R.id.tv_path));
        pickerOpen(p, "Download");
        pickerOpen(p, "Weixin");
        // Each back goes up one folder; above the storage root the path becomes "/" and the quick
        // folders show.
        tap(p, R.id.tv_back);
        assertEquals("/" + com.jalnevio.filepicker.utils.StorageUtil.SD_INNER + "/Download", text(p, R.id.tv_path));
        tap(p, R.id.tv_back);
        tap(p, R.id.tv_back);                       // above the storage root: the storage list
        assertEquals("/", text(p, R.id.tv_path));
        assertTrue(shown(p, R.id.layout_quick));
        // The quick button opens the Download/Weixin folder under its own title.
        tap(p, R.id.btnWechat2);
        assertEquals("微信文件保存目录", text(p, R.id.tvTitle));
        // In single mode a file tap returns at once, with both the file and its folder in display
        // form.
        pickerTap(p, "list.xlsx");
        assertEquals(w.getAbsolutePath(), shadowOf(p).getResultIntent().getStringArrayListExtra("paths").get(0));
        assertEquals("/" + com.jalnevio.filepicker.utils.StorageUtil.SD_INNER + "/Download/Weixin", shadowOf(p).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void deleteAFileByLongPress() throws Exception {
        File f = recording("Recorder", "old.mp3");
        recording("Recorder", "new.mp3");
        CallConfigActivity c = callConfig(personalAccount());
        FilePickerActivity p = picker(c, new FilePicker().withMutilyMode(false).withStartPath(f.getParent()));
        // the long press builds the row's context menu; its item 10 deletes
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(p);
        // The menu is built on the row, and the item is passed straight to the activity, as a long
        // press would.
        row(p, "old.mp3").createContextMenu(menu);
        p.onContextItemSelected(menu.findItem(10));
        // The deletion is confirmed through a dialog; afterwards the file is gone and one row is
        // left.
        assertEquals("请确认是否删除文件“old.mp3”？", dialogText());
        answer(R.id.tvMessageConfirm);
        assertEquals("文件删除成功！", lastToast());
        assertFalse(f.exists());
        assertEquals(1, rows(p).getAdapter().getItemCount());
    }

    @Test
    public void anEmptyStartPathOrOneOutsideTheStorageRootsOpensThePicker() throws Exception {
        CallConfigActivity c = callConfig(personalAccount());
        // An empty start path falls back to the inner storage root.
        FilePickerActivity p = picker(c, new FilePicker().withMutilyMode(false).withStartPath(""));
        assertEquals("/" + com.jalnevio.filepicker.utils.StorageUtil.SD_INNER, text(p, R.id.tv_path));
        // A folder outside the storage roots opens as its real path.
        File outside = new File(context.getCacheDir(), "录音");
        outside.mkdirs();
        p = picker(c, new FilePicker().withMutilyMode(false).withStartPath(outside.getPath()));
        assertEquals(outside.getPath(), text(p, R.id.tv_path));
    }

    @Test
    public void leaveThePickerWithoutAResult() throws Exception {
        File f = recording("Recorder", "one.mp3");
        CallConfigActivity c = callConfig(personalAccount());
        // With choose mode off the button reads OK, and tapping a file only shows a tip.
        FilePickerActivity p = picker(c, new FilePicker().withMutilyMode(false).withChooseMode(false).withStartPath(f.getParent()));
        assertEquals(p.getString(com.jalnevio.filepicker.R.string.lfile_OK), text(p, R.id.btn_addbook));
        pickerTap(p, "one.mp3");                       // browse mode: only a tip
        assertEquals(p.getString(com.jalnevio.filepicker.R.string.lfile_ChooseTip), lastToast());
        // Leaving through layLeft finishes without setting any result.
        tap(p, R.id.layLeft);
        assertTrue(p.isFinishing());
        assertNull(shadowOf(p).getResultIntent());
    }
}
