/*
 * Robolectric tests that drive the app's main screen, its Mine page and the screens reached from
 * it the way a user would, by tapping views, answering dialogs and feeding activity results back
 * by hand. Each test sets up accounts and rows on the fake `server` and starts from `mainScreen`,
 * `mine` or `loginToMine`. It then checks what the screens show, which intents they start, what
 * lands in `UserData` or shared preferences and how the server's rows change. Launched screens are
 * not run on their own: a test pulls the intent from the shadow queues, builds the next activity
 * from it, and hands that activity's result back to its caller with `receiveResult`. Work that
 * finishes later is awaited with `waitUntil` on a toast, a row field or a started intent.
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
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalnevio.backend.Account;
import com.jalnevio.mvc.ui.mine.MineFragment;
import com.jalnevio.mvc.ui.task.TaskFragment;
import com.jalnevio.mvc.ui.track.TrackFragment;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.CountdownView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/** The main screen's pages, the Mine page and its screens (account, settings, messages, password, register). */
public class MineTest extends AppTest {

    // ---- helpers ----


    private MainActivity mine(Account account) {
        // Opens the main screen already signed in as the account, skipping the login form. Page
        // index 3 must hold the Mine fragment, or every Mine-page test fails here first.
        MainActivity main = mainScreen(account);
        assertTrue(page(main, 3) instanceof MineFragment);
        return main;
    }

    /** Logs in through the login screen, as a user does, and opens the Mine page. */
    private MainActivity loginToMine(Account account) {
        // Starts from the splash screen, fills the login form with the account's phone and the
        // shared `PASSWORD`, and follows the login screen to the main screen. Tests use this when
        // the real login reply must fill the local user data.
        LoginActivity login = loginScreen();
        logIn(login, account.phone, PASSWORD);
        MainActivity main = next(login, MainActivity.class);
        assertTrue(page(main, 3) instanceof MineFragment);
        return main;
    }


    /** Clicks a view, after the app's 800 ms double-tap guard. */
    private void click(View v) {
        tap(v);
    }

    /**
     * Looks up the view by id and fails the test at once if the current layout lacks it, instead
     * of failing later with a null pointer inside `tap`.
     */
    private void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        click(v);
    }

    /**
     * Casts to `TextView` without checking, so the id must belong to a text view (buttons also
     * qualify).
     */
    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * True only for `VISIBLE`; both `INVISIBLE` and `GONE` count as not shown.
     */
    private boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Depth-first search in child order for the first visible `TextView` whose whole text equals
     * the given text. Hidden copies are skipped so that a button taps its visible label, and a
     * partial match is not enough. Returns null when nothing matches.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.getVisibility() == View.VISIBLE) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Depth-first substring search that, unlike `find`, ignores visibility, so text in hidden
     * children also counts. This makes it fit for checking a dialog's or list's content, but not
     * for picking something to tap.
     */
    private static boolean contains(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (contains(((ViewGroup) v).getChildAt(i), part)) return true;
            }
        }
        return false;
    }

    /** The dialog on top shows this text; taps its button. */
    private void answer(String message, String button) {
        // Only the most recently shown dialog is checked. A test that opens two dialogs in a row
        // must answer them in that order.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        assertTrue("dialog without \"" + message + "\"", contains(d.getWindow().getDecorView(), message));
        TextView b = find(d.getWindow().getDecorView(), button);
        assertNotNull("button " + button, b);
        click(b);
    }

    /** The screen the activity started last (and forgets it). */
    private Intent started(Activity from) {
        // Fails when nothing was started. Because the entry is removed from the queue, each call
        // moves on to the next launch.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", i);
        return i;
    }

    /** The intent the activity (or its page) started for a result (and forgets it). */
    private Intent forResult(Activity from) {
        // Robolectric records a for-result launch in both the for-result queue and the plain
        // started queue.
        ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", r);
        // Also takes the next plain started intent, so a later `started` call looks past the one
        // just launched for a result.
        shadowOf(from).getNextStartedActivity();
        return r.intent;
    }

    /**
     * Checks the intent's target class before building the activity from it. A wrong target fails
     * here, naming the class that was expected.
     */
    private <T extends Activity> T open(Intent i, Class<T> type) {
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** The screen the activity (or its page) started for a result (and forgets it). */
    private ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> type) {
        // Same queue handling as `forResult`, but it returns the whole record, so a test can later
        // send a result back with `receiveResult` using the same intent.
        ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", r);
        shadowOf(from).getNextStartedActivity();
        // The target class is checked here so that each test need not repeat that check.
        assertEquals(type.getName(), r.intent.getComponent().getClassName());
        return r;
    }

    // ---- main screen ----

    @Test
    public void mainScreenShowsTheHomeMenuAndEachPage() {
        // The home grid shows only on page 0. Switching to page 1 hides it and going back to page
        // 0 shows it again, and the loop in between confirms the page types at indexes 1 to 3.
        MainActivity main = mainScreen(personalAccount());
        GridView grid = main.findViewById(R.id.gvHome);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The home menu has seven entries. A change in that count breaks this line first.
        assertEquals(7, grid.getAdapter().getCount());
        assertTrue(page(main, 1) instanceof TaskFragment);
        assertEquals(View.GONE, grid.getVisibility());
        assertTrue(page(main, 2) instanceof TrackFragment);
        assertTrue(page(main, 3) instanceof MineFragment);
        page(main, 0);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Simulates a tap on the first grid item through `performItemClick`, using a freshly built
        // item view, and expects it to open the customer screen.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(CustomerActivity.class.getName(), started(main).getComponent().getClassName());
    }

    // ---- Mine page: header and VIP ----

    @Test
    public void personalAccountHeaderAndTrialFromTheServer() {
        // The server row's `expireDate` five days ahead is what the page turns into a trial badge
        // and a day count.
        Account a = personalAccount();
        a.data.put("expireDate", LocalDate.now().plusDays(5).toString());
        MainActivity main = loginToMine(a);
        // The header masks the phone: the first three digits, four asterisks, then everything from
        // index 7. For example "13812345678" becomes "138****5678".
        assertEquals("个人版用户  " + a.phone.substring(0, 3) + "****" + a.phone.substring(7), text(main, R.id.tvRoleName));
        assertEquals(a.name, text(main, R.id.tvOrganizationName));
        assertFalse(shown(main, R.id.tvUserName));
        // The VIP state arrives later than the page, so the badge is polled before the expiry
        // fields are read.
        waitUntil("the trial", () -> text(main, R.id.tvVip).equals("试用会员"));   // loaded by the start
        assertEquals("体验到期日：", text(main, R.id.tvVipTitle));
        assertTrue(text(main, R.id.tvAccountEndDay).endsWith("[还有 5 天]"));
        assertEquals("购买", text(main, R.id.btnVipPay));

        // A personal account's buy button opens the pay screen for a result with `Type` set to
        // `TypeSelf`.
        click(main, R.id.btnVipPay);
        assertEquals("TypeSelf", startedForResult(main, VipPayActivity.class).intent.getStringExtra("Type"));
    }

    /**
     * An OK result from the pay screen carrying `DataChanged`="Y" makes the page reload the VIP
     * state from the server. Each step changes the server row first and then triggers that reload.
     */
    @Test
    public void vipStateFollowsPurchaseAndExpiry() {
        Account a = personalAccount();
        // Expired three days ago and bought once, the page is expected to show the lapsed-member
        // title, the renew label and "已到期 3 天".
        a.data.put("expireDate", LocalDate.now().minusDays(3).toString());
        a.data.put("vipIsBought", true);
        MainActivity main = mine(a);
        click(main, R.id.btnVipPay);
        ShadowActivity.IntentForResult pay = startedForResult(main, VipPayActivity.class);
        shadowOf(main).receiveResult(pay.intent, Activity.RESULT_OK, new Intent().putExtra("DataChanged", "Y"));
        waitUntil("the expired VIP", () -> text(main, R.id.tvVipTitle).equals("会员到期日："));
        assertEquals("非会员", text(main, R.id.tvVip));
        assertEquals("续费", text(main, R.id.btnVipPay));
        assertTrue(text(main, R.id.tvAccountEndDay).contains("已到期 3 天"));

        // With `vipIsBought` cleared, the same expired date reads as an ended trial. The button
        // then offers to open membership and the end-date line is hidden.
        a.data.put("vipIsBought", false);
        click(main, R.id.btnVipPay);
        pay = startedForResult(main, VipPayActivity.class);
        shadowOf(main).receiveResult(pay.intent, Activity.RESULT_OK, new Intent().putExtra("DataChanged", "Y"));
        waitUntil("the ended trial", () -> text(main, R.id.btnVipPay).equals("立刻开通会员"));
        assertFalse(shown(main, R.id.tvAccountEndDay));
    }

    /**
     * The stored credentials are swapped for ones the server does not know, so the VIP reload
     * after a pay result is refused.
     */
    @Test
    public void anEndedSessionSendsTheMinePageBackToLogin() {
        MainActivity main = mine(personalAccount());
        UserData.setAuthorization(context, "Bearer ended");
        UserData.setToken(context, "ended");
        click(main, R.id.btnVipPay);
        ShadowActivity.IntentForResult pay = startedForResult(main, VipPayActivity.class);
        shadowOf(main).receiveResult(pay.intent, Activity.RESULT_OK, new Intent().putExtra("DataChanged", "Y"));
        // The switch to login happens after the failed reply, so the test polls the started queue
        // instead of reading it at once.
        waitUntil("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent login = started(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is started with `FLAG_ACTIVITY_CLEAR_TASK`, so the back stack is
        // cleared, and the main screen finishes itself.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("请重新登录！", lastToast());
        assertTrue(main.isFinishing());
    }

    /**
     * A company main account gets a permanent VIP badge, and its buy button opens a tip screen
     * instead of payment. A seat of the same company sees its own name and seat number, and the
     * call settings entry is shown only for the seat.
     */
    @Test
    public void companyRolesShowTheirHeaderAndPermanentVip() {
        // The phone is "139" plus the next id padded to eight digits, giving eleven digits: id 42
        // gives "13900000042". The fourth and fifth arguments are the role type and a second type;
        // role 1 is the company main account in these tests.
        Account manager = server.addAccount("139" + String.format("%08d", server.nextId()), "", PASSWORD, 1, 3, "王经理");
        MainActivity main = mine(manager);
        waitUntil("the VIP badge", () -> text(main, R.id.tvVip).equals("赠永久会员"));
        assertTrue(text(main, R.id.tvRoleName).startsWith("主账号："));
        assertFalse(shown(main, R.id.layCallConfig));
        assertFalse(shown(main, R.id.layCallIn));
        assertEquals(" 为坐席购买会员 ", text(main, R.id.btnVipPay));
        click(main, R.id.btnVipPay);
        Intent tip = started(main);
        assertEquals(ShowTipActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals(R.mipmap.tip_seat_pay, tip.getIntExtra("ImageSrcId", 0));

        // Role 2 with seat number "8001" under the main account's phone creates the seat.
        Account seat = server.addAccount(manager.phone, "8001", PASSWORD, 2, 3, "李坐席");
        // The seat header is checked right after `mine(seat)` without waiting, so the local user
        // name and seat number are written first.
        UserData.setUserName(context, seat.name);
        UserData.setSeatNumber(context, seat.seatNum);
        MainActivity seatMain = mine(seat);
        assertEquals("坐席名：李坐席", text(seatMain, R.id.tvUserName));
        assertEquals("坐席号：8001", text(seatMain, R.id.tvSeatNumber));
        assertTrue(shown(seatMain, R.id.layCallConfig));
    }

    // ---- account details ----

    @Test
    public void accountDetailsRenameAndTheHeaderFollows() {
        // Saving a new name updates the server row. The header only changes after the account
        // screen's result is sent back to the main screen.
        Account a = personalAccount();
        MainActivity main = loginToMine(a);
        click(main, R.id.layUser);
        ShadowActivity.IntentForResult r = startedForResult(main, AccountActivity.class);
        // Built from the captured intent so that the account screen gets the same extras the Mine
        // page gave it.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, r.intent).setup().get();
        type(account, R.id.etUserName, "张小三");
        click(account, R.id.btnSave);
        waitUntil("the save", () -> "保存成功！".equals(lastToast()));
        assertEquals("张小三", a.name);
        // Hands the account screen's own result code and intent to the main screen, as the system
        // would after the account screen closes.
        shadowOf(main).receiveResult(r.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        assertEquals("张小三", text(main, R.id.tvOrganizationName));
    }

    @Test
    public void newAvatarIsUploadedFromTheAlbum() throws Exception {
        // Picking a photo from the album uploads it. The server's stored photo is then written to
        // `UserData`, and a logout followed by a new login keeps it.
        Account a = personalAccount();
        MainActivity main = loginToMine(a);
        click(main, R.id.layUser);
        AccountActivity account = open(forResult(main), AccountActivity.class);
        click(account, R.id.civUser);
        Intent album = forResult(account);
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // A made-up content URI. The next lines register a PNG stream for it, so the app can read
        // the picked image through the content resolver.
        android.net.Uri photo = android.net.Uri.parse("content://media/external/images/1");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A blank 240×240 picture is enough as an avatar, since only the upload and its stored
        // result are checked.
        picture(null).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(context.getContentResolver()).registerInputStream(photo, new java.io.ByteArrayInputStream(png.toByteArray()));
        shadowOf(account).receiveResult(album, Activity.RESULT_OK, new Intent().setData(photo));
        waitUntil("the upload", () -> "头像已更新！".equals(lastToast()));
        assertEquals(a.data.getString("photo"), UserData.getPhoto(context));
        // The account screen reports `DataChanged`="Y" so that the Mine page knows to refresh.
        assertEquals("Y", shadowOf(account).getResultIntent().getStringExtra("DataChanged"));
        // logged out and in again, the uploaded avatar stays
        click(main, R.id.layQuit);
        // Logs out through the confirm dialog, then waits until the stored login flag is cleared
        // before logging in again.
        answer("确认退出当前账号吗？", "确认退出");
        waitUntil("logged out", () -> !UserData.getHasLogin(context));
        loginToMine(a);
        assertEquals(a.data.getString("photo"), UserData.getPhoto(context));
    }

    @Test
    public void cancellingTheAccountRemovesItAndGoesToLogin() {
        // Deregistering from the account screen asks for confirmation, deletes the server account,
        // clears the stored token and opens the login screen.
        Account a = personalAccount();
        MainActivity main = loginToMine(a);
        click(main, R.id.layUser);
        AccountActivity account = open(forResult(main), AccountActivity.class);
        click(account, R.id.btnCancel);
        answer("确认注销当前账号吗？", "确认注销");
        waitUntil("the login screen", () -> shadowOf(account).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), started(account).getComponent().getClassName());
        // `findAccount` with an empty seat number looks up the main account by phone. Null means
        // the account was removed.
        assertNull(server.findAccount(a.phone, ""));
        assertEquals("", UserData.getToken(context));
    }

    // ---- settings entries ----

    @Test
    public void settingsEntriesOpenTheirScreens() {
        // Each Mine-page settings entry is matched by index with the screen it must start. Both
        // arrays must stay the same length and in the same order.
        MainActivity main = mine(personalAccount());
        int[] entries = {R.id.laySysConfig, R.id.layCallConfig, R.id.layCallIn, R.id.layPermission, R.id.layMessage};
        Class<?>[] screens = {SysConfigActivity.class, CallConfigActivity.class, CallInActivity.class, MyPermission.class, MessageActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(main, entries[i]);
            assertEquals(screens[i].getName(), started(main).getComponent().getClassName());
        }
        // Also builds the permission screen with no extras at all; the test fails if that setup
        // throws.
        Robolectric.buildActivity(MyPermission.class).setup();
    }

    // ---- log in to the PC/web client by QR ----

    /** The camera's picture: a QR code holding the text, or a blank picture when text is null. */
    private static Bitmap picture(String text) {
        // The picture is 240 px square. Every pixel starts white, and only the QR modules are
        // painted black.
        int size = 240;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[size * size];
        java.util.Arrays.fill(pixels, Color.WHITE);
        if (text != null) {
            try {
                // The UTF-8 hint lets non-ASCII text such as the room code's middle part be
                // encoded. An encoder failure becomes an `AssertionError`, so the test fails
                // instead of scanning a blank picture by mistake.
                BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                        java.util.Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        // Row-major indexing: pixel (x=3, y=2) lands at 2×240+3 = 483, matching
                        // the layout `setPixels` expects with stride `size`.
                        if (m.get(x, y)) pixels[y * size + x] = Color.BLACK;
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        bmp.setPixels(pixels, 0, size, 0, 0, size, size);
        return bmp;
    }

    /** Mine page → QR entry → guide → scanner → the camera takes the picture → result back to the Mine page. */
    private void scan(MainActivity main, String text) {
        // Camera permission is granted up front, so the QR entry goes straight to the scanner
        // without the permission dialogs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openQrEntry(main);
        ShadowActivity.IntentForResult r = startedForResult(main, QrcodeActivity.class);
        QrcodeActivity scanner = Robolectric.buildActivity(QrcodeActivity.class, r.intent).setup().get();
        click(scanner, R.id.btnCamera);
        Intent camera = forResult(scanner);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries the bitmap under the `data` extra, where a camera capture
        // without an output URI returns its thumbnail. The scanner must decode it and finish right
        // away.
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture(text)));
        assertTrue(scanner.isFinishing());
        // The scanner's result is passed back to the Mine page by hand, so the Mine page handles
        // the decoded text or the failure.
        shadowOf(main).receiveResult(r.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** Taps the QR entry and closes its guide. */
    private void openQrEntry(MainActivity main) {
        // The guide is added as the decor view's last child, on top of the page. Tapping the guide
        // itself goes on to the next step.
        click(main, R.id.layQrCode);
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        View guide = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue("the guide", contains(guide, "即可登录电脑版"));
        click(guide);
    }

    @Test
    public void deniedCameraLeadsToThePermissionScreen() {
        // Without camera permission the QR entry first asks for access. The first denial is stored
        // as `Never` for `Camera`, so the next try goes to the permission screen.
        MainActivity main = mine(personalAccount());
        openQrEntry(main);
        answer("请开启相机访问授权，以便扫码登录！", "去授权");
        answer("您未同意相机权限，无法扫码登录。", "关闭");
        assertEquals("Never", PermissionCheck.getValue(context, "Camera"));
        // Robolectric models the runtime permission request as an activity started for result with
        // this action.
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, forResult(main).getAction());

        openQrEntry(main);
        answer("请开启相机访问授权，以便扫码登录！", "去授权");
        // On the second try the app opens its own permission screen for a result, passing the
        // message to show.
        ShadowActivity.IntentForResult r = startedForResult(main, MyPermission.class);
        assertEquals("请开启手机相机授权，以便扫码登录！", r.intent.getStringExtra("Message"));
        org.robolectric.android.controller.ActivityController<MyPermission> controller = Robolectric.buildActivity(MyPermission.class, r.intent).setup();
        MyPermission permissions = controller.get();
        assertEquals("请开启手机相机授权，以便扫码登录！", text(permissions, R.id.tvMessage));
        assertTrue(contains(permissions.findViewById(R.id.layList), "相机：未开启，点击开启"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Pausing and resuming the permission screen makes it check the permissions again, and the
        // camera row then reads as granted.
        controller.pause().resume();
        assertTrue(contains(permissions.findViewById(R.id.layList), "相机：已开启"));
    }

    /**
     * Adds a web-login row in the given field with `status` 0. The tests poll the returned object
     * for status changes the server makes, so it has to be the stored row itself.
     */
    private JSONObject webLogin(String field, String value) {
        JSONObject row = new JSONObject();
        row.put(field, value);
        row.put("status", 0);
        return server.store.put("webLogins", server.nextId(), row);
    }

    @Test
    public void scanningTheWebQrCodeLogsInThePcClient() {
        // A scan of an `encryptData` code moves the row from status 0 to 1 and records the
        // scanning user's id. Confirming the dialog then moves it to 2.
        Account a = personalAccount();
        JSONObject login = webLogin("encryptData", "v2:" + server.nextId());
        MainActivity main = mine(a);
        scan(main, login.getString("encryptData"));
        waitUntil("the scan", () -> login.getIntValue("status") == 1);
        assertEquals(a.id, login.getIntValue("userId"));
        answer("确认授权登录系统吗？", "确认登录");
        waitUntil("the web login", () -> login.getIntValue("status") == 2);
    }

    @Test
    public void wrongUnreadableAndStaleQrCodesAreRefused() {
        // Four rejects: a plain URL, a room-style code with the wrong middle part, a blank
        // picture, and a code whose row is already at status 2. The first three are refused at
        // once; the stale one only after the server replies, hence the wait.
        MainActivity main = mine(personalAccount());
        scan(main, "https://example.org/other");
        assertEquals("该二维码不正确！", lastToast());
        scan(main, "R1#别的公司#手机APP");
        assertEquals("该二维码不正确！", lastToast());
        // A null text gives a white picture with no code in it, which the scanner cannot decode.
        scan(main, null);
        assertEquals("解析二维码失败！", lastToast());
        JSONObject used = webLogin("encryptData", "v2:" + server.nextId());
        // Status 2 marks the row as already used, so the server refuses it.
        used.put("status", 2);
        scan(main, used.getString("encryptData"));
        waitUntil("the refusal", () -> "二维码已失效，请刷新网页后重新扫码！".equals(lastToast()));
    }

    @Test
    public void oldRoomQrCodeLogsInUnlessTheAccountExpired() {
        // The older room-number format is three parts joined by "#". The login is refused while
        // the account's expiry date is in the past, and the row stays at status 0.
        Account a = personalAccount();
        a.data.put("expireDate", LocalDate.now().minusDays(1).toString());
        JSONObject room = webLogin("roomNumber", "R" + server.nextId());
        MainActivity main = mine(a);
        String code = room.getString("roomNumber") + "#杭州沸思网络科技有限公司#手机APP";
        scan(main, code);
        answer("确认授权登录系统吗？", "确认登录");
        waitUntil("the expiry notice", () -> "账号到期，请续费！".equals(lastToast()));
        assertEquals(0, room.getIntValue("status"));

        // Moving the expiry date one day ahead on the same server row lets the same code log in.
        a.data.put("expireDate", LocalDate.now().plusDays(1).toString());
        scan(main, code);
        answer("确认授权登录系统吗？", "确认登录");
        waitUntil("the web login", () -> room.getIntValue("status") == 2);
    }

    // ---- WeChat, share, FAQ, about ----

    @Test
    public void contactOnWechatAndShareTheApp() {
        // The test environment has no WeChat installed. The contact button still copies the
        // service id to the clipboard before showing the failure toast, and sharing stops after
        // the confirm dialog.
        MainActivity main = loginToMine(personalAccount());
        assertTrue(shown(main, R.id.fabWeChat));
        click(main, R.id.fabWeChat);
        answer("gh_service", "添加微信");
        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("gh_service", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("^_^打开微信失败了，是不是没装？", lastToast());

        click(main, R.id.fabShare);
        answer("即将跳转微信，以便分享", "确认跳转");
        assertEquals("您还没有安装微信！", lastToast());
    }

    @Test
    public void faqAndAboutPages() {
        MainActivity main = loginToMine(personalAccount());
        // The FAQ opens in the in-app web screen for a result, with the page address in the `Url`
        // extra.
        click(main, R.id.layQuestion);
        Intent faq = forResult(main);
        assertEquals("https://m.dialer.example/faq_personal.html", faq.getStringExtra("Url"));
        WebActivity web = open(faq, WebActivity.class);
        assertEquals("常见问题", text(web, R.id.tvTitle));

        click(main, R.id.layAbout);
        AboutActivity about = open(started(main), AboutActivity.class);
        assertTrue(text(about, R.id.tvVersion).startsWith("版本 "));
        // The privacy entry passes its page title in the `Title` extra.
        click(about, R.id.layPrivacy);
        assertEquals("隐私政策", started(about).getStringExtra("Title"));
    }

    // ---- log out, guest ----

    @Test
    public void logoutEndsTheSessionAndGoesBackToLogin() {
        // The token and authorization are saved before logout, so the server's session table can
        // be checked for both afterwards.
        Account a = personalAccount();
        MainActivity main = loginToMine(a);
        String token = UserData.getToken(context);
        String authorization = UserData.getAuthorization(context);
        click(main, R.id.layQuit);
        answer("确认退出当前账号吗？", "确认退出");
        // The wait looks for a login-screen launch in particular, not just any started activity.
        waitUntil("the login screen", () -> {
            Intent i = shadowOf(main).peekNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(LoginActivity.class.getName());
        });
        assertTrue(main.isFinishing());
        assertEquals("", UserData.getToken(context));
        assertFalse(UserData.getHasLogin(context));
        assertFalse("the server ended the session", server.hasSession(token) || server.hasSession(authorization));
    }

    @Test
    public void seatLogoutClearsTheLoginButStaysOnThePage() {
        // A seat's logout clears the stored token, but unlike a main account it neither starts the
        // login screen nor finishes the page.
        Account manager = server.addAccount("137" + String.format("%08d", server.nextId()), "", PASSWORD, 1, 3, "王经理");
        Account seat = server.addAccount(manager.phone, "8002", PASSWORD, 2, 3, "李坐席");
        MainActivity main = mine(seat);
        click(main, R.id.layQuit);
        answer("确认退出当前账号吗？", "确认退出");
        waitUntil("the login cache to clear", () -> UserData.getToken(context).isEmpty());
        // Keeps polling 1.5 s of wall-clock time after the token clears, so a late logout reply
        // has a chance to start something before the checks below.
        long replied = System.currentTimeMillis() + 1500;
        waitUntil("the logout reply", () -> System.currentTimeMillis() > replied);
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void guestModeShowsTheDemoAccountAndLogsIn() {
        // Guest mode is chosen from the login screen's help dialog. The page then shows the demo
        // account, hides logout, and turns protected entries into a login prompt.
        agreed();
        LoginActivity login = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
        click(login, R.id.ivHelp);
        // The help dialog is the latest one, and its demo entry is found by id inside it.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tvDemoSingle));
        MainActivity main = next(login, MainActivity.class);
        page(main, 3);
        assertEquals("游客未登录", text(main, R.id.tvRoleName));
        assertEquals("[个人版]演示账号", text(main, R.id.tvOrganizationName));
        assertEquals("非会员", text(main, R.id.tvVip));
        assertFalse(shown(main, R.id.layQuit));
        click(main, R.id.layUser);
        // Taps the dialog's "wait" choice, which leaves the guest on the page. The login entry
        // then does start the login screen and finishes the main screen.
        answer("此项操作需要登录您的账户", "先等等");
        click(main, R.id.layLogin);
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    // ---- register ----

    private LoginActivity loginScreen() {
        // `agreed()` runs before the splash screen starts, so the splash goes straight to the
        // login screen.
        agreed();
        return next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
    }

    private void logIn(LoginActivity login, String phone, String password) {
        type(login, R.id.etPhoneNumber, phone);
        type(login, R.id.etPassword, password);
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
        click(login, R.id.btnLogin);
    }

    private String newPhone() {
        // "136" plus the next id padded to eight digits. The number is new to the server, so it is
        // free to register.
        return "136" + String.format("%08d", server.nextId());
    }

    /** Login → 注册 → type chosen → form page. */
    private RegisterActivity registerForm(boolean personal) {
        // The register screen starts on a type choice. Without ticking the personal option, the
        // form that follows is the company one.
        LoginActivity login = loginScreen();
        click(login, R.id.tvRegister);
        RegisterActivity reg = open(started(login), RegisterActivity.class);
        assertEquals("选择注册类型", text(reg, R.id.tvTitle));
        if (personal) ((RadioButton) reg.findViewById(R.id.rdTypePersonal)).setChecked(true);
        click(reg, R.id.btnNext);
        assertTrue(shown(reg, R.id.layRegister));
        return reg;
    }

    private String requestCode(Activity a, String phone) {
        // Tapping the countdown view asks the server for an SMS code.
        type(a, R.id.etPhoneNumber, phone);
        click(a, R.id.countdown);
        // Waits for both the server's stored code and the "sent" toast, so the app has handled the
        // reply before the code is returned.
        waitUntil("the SMS code", () -> server.smsCodes.containsKey(phone) && "验证码已发送，请注意查收！".equals(lastToast()));
        return server.smsCodes.get(phone);
    }

    private void fillRegister(RegisterActivity reg, String code, String pass, String repeat) {
        // Fills all three fields and submits. The form's toast shows which check failed first.
        type(reg, R.id.etCode, code);
        type(reg, R.id.etPassNew, pass);
        type(reg, R.id.etPassRepeat, repeat);
        click(reg, R.id.btnOk);
    }

    @Test
    public void registerAPersonalAccountThatLogsIn() {
        // A personal sign-up ends on the personal welcome tip. It stores role type 3 and
        // `isPersonal`=true, and the new password then logs in.
        RegisterActivity reg = registerForm(true);
        assertEquals("注册个人版", text(reg, R.id.tvTitle));
        String phone = newPhone();
        String code = requestCode(reg, phone);
        ((CheckBox) reg.findViewById(R.id.checkBox)).setChecked(true);
        fillRegister(reg, code, "newpass1", "newpass1");
        waitUntil("the welcome tip", () -> shadowOf(reg).peekNextStartedActivity() != null);
        Intent tip = started(reg);
        assertEquals(ShowTipActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals(R.mipmap.tip_register_personal, tip.getIntExtra("ImageSrcId", 0));
        assertTrue(reg.isFinishing());
        Account a = server.findAccount(phone, "");
        assertEquals(3, a.roleType);
        // `isPersonal` is read from the `userInfo` preferences, with a default of false so that a
        // missing value also fails the check.
        assertTrue(context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("isPersonal", false));

        LoginActivity login = loginScreen();
        logIn(login, phone, "newpass1");
        next(login, MainActivity.class);
    }

    @Test
    public void registerACompanyAndReadTheTerms() {
        // Without the personal choice the form registers a company. The server row gets role type
        // 1 and `isPersonal` is saved as false.
        RegisterActivity reg = registerForm(false);
        assertEquals("注册公司版", text(reg, R.id.tvTitle));
        click(reg, R.id.tvService);
        assertEquals("https://m.vendor.example/service.html", started(reg).getStringExtra("Url"));
        click(reg, R.id.tvPrivacy);
        assertEquals("隐私政策", started(reg).getStringExtra("Title"));
        String phone = newPhone();
        String code = requestCode(reg, phone);
        ((CheckBox) reg.findViewById(R.id.checkBox)).setChecked(true);
        fillRegister(reg, code, "company1", "company1");
        waitUntil("the account", () -> server.findAccount(phone, "") != null);
        assertEquals(1, server.findAccount(phone, "").roleType);
        waitUntil("the welcome tip", () -> shadowOf(reg).peekNextStartedActivity() != null);
        assertEquals(R.mipmap.tip_register_company, started(reg).getIntExtra("ImageSrcId", 0));
        // The default here is true, the opposite of the personal test, so a missing value also
        // fails this check.
        assertFalse(context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("isPersonal", true));
    }

    @Test
    public void registerChecksTheFormAndTheCode() {
        // The form's checks are exercised one at a time. Each submit fixes the last error and
        // shows the next toast, in this order: agreement box, phone, code, password length, repeat
        // length, match.
        RegisterActivity reg = registerForm(true);
        type(reg, R.id.etPhoneNumber, "12345");
        click(reg, R.id.countdown);
        assertEquals("手机号码输入不正确！", lastToast());
        // An invalid phone does not start the countdown, so the button keeps its "get code" label.
        assertEquals("获取验证码", text(reg, R.id.countdown));

        fillRegister(reg, "123456", "newpass1", "newpass1");
        assertEquals("请阅读用户协议和隐私政策并勾选！", lastToast());
        ((CheckBox) reg.findViewById(R.id.checkBox)).setChecked(true);
        fillRegister(reg, "123456", "newpass1", "newpass1");
        assertEquals("请输入正确的手机号码！", lastToast());
        String phone = newPhone();
        type(reg, R.id.etPhoneNumber, phone);
        // A four-digit code is refused before any server call.
        fillRegister(reg, "1234", "newpass1", "newpass1");
        assertEquals("请输入验证码！", lastToast());
        fillRegister(reg, "123456", "short", "newpass1");
        assertEquals("请输入密码，长度需要6~18位！", lastToast());
        fillRegister(reg, "123456", "newpass1", "short");
        assertEquals("请重复输入密码，长度需要6~18位！", lastToast());
        fillRegister(reg, "123456", "newpass1", "newpass2");
        assertEquals("两次输入密码不一致！", lastToast());

        String code = requestCode(reg, phone);
        // Picks a six-digit code that cannot be the real one: a real "000000" gives "111111",
        // anything else gives "000000".
        String wrong = code.equals("000000") ? "111111" : "000000";
        fillRegister(reg, wrong, "newpass1", "newpass1");
        waitUntil("the refusal", () -> "验证码不正确！".equals(lastToast()));
        assertNull(server.findAccount(phone, ""));

        Account held = personalAccount();
        type(reg, R.id.etPhoneNumber, held.phone);
        // After a successful request the countdown is running, so a tap is not handled
        // (`performClick` returns false). `resetState` frees the button for the next request.
        assertFalse("no new request while the countdown runs", reg.findViewById(R.id.countdown).performClick());
        ((CountdownView) reg.findViewById(R.id.countdown)).resetState();
        click(reg, R.id.countdown);
        // An already registered phone is refused by the server, and the countdown goes back to its
        // idle label.
        waitUntil("the refusal", () -> "该手机号已注册，请直接登录！".equals(lastToast()));
        assertEquals("获取验证码", text(reg, R.id.countdown));
    }

    @Test
    public void tooManyCodesTodayAsksToCall() {
        // With five codes already counted for today, the next request shows the over-limit dialog
        // instead of asking the server. Its call choice opens the dialer.
        RegisterActivity reg = registerForm(true);
        UserData.setTotalValidCode(context, 5);
        String phone = newPhone();
        type(reg, R.id.etPhoneNumber, phone);
        click(reg, R.id.countdown);
        answer("短信验证码获取超频", "打电话");
        assertEquals(Intent.ACTION_DIAL, started(reg).getAction());
        assertFalse(server.smsCodes.containsKey(phone));
    }

    // ---- forgotten password, password change ----

    @Test
    public void forgottenPasswordIsResetByCode() {
        // The reset flow: request a code for a registered phone, pass the code check, then set a
        // new password on the reset screen. The reset screen gets the phone in the `phoneNumber`
        // extra.
        Account a = personalAccount();
        LoginActivity login = loginScreen();
        click(login, R.id.tvForget);
        PassForgetActivity forget = open(started(login), PassForgetActivity.class);
        String code = requestCode(forget, a.phone);
        type(forget, R.id.etCode, code);
        click(forget, R.id.btnNext);
        waitUntil("the reset screen", () -> shadowOf(forget).peekNextStartedActivity() != null);
        Intent next = started(forget);
        assertEquals(a.phone, next.getStringExtra("phoneNumber"));
        PassResetActivity reset = open(next, PassResetActivity.class);
        type(reset, R.id.etPassNew, "reset123");
        type(reset, R.id.etPassRepeat, "reset124");
        click(reset, R.id.btnOk);
        // The mismatch is caught on the device before any request, so the toast is read at once.
        assertEquals("两次输入密码不一致！", lastToast());
        type(reset, R.id.etPassRepeat, "reset123");
        click(reset, R.id.btnOk);
        waitUntil("the reset", () -> reset.isFinishing());
        assertEquals("密码重置成功，请重新登录！", lastToast());

        LoginActivity again = loginScreen();
        logIn(again, a.phone, PASSWORD);
        // After the reset the old password is refused and the new one logs in.
        waitUntil("the refusal", () -> "密码错误！".equals(lastToast()));
        logIn(again, a.phone, "reset123");
        next(again, MainActivity.class);
    }

    @Test
    public void forgottenPasswordNeedsARegisteredPhoneAndTheRightCode() {
        // A code request for an unregistered phone is refused by the server. A wrong code blocks
        // the next screen, and a code shorter than required is refused on the device.
        LoginActivity login = loginScreen();
        click(login, R.id.tvForget);
        PassForgetActivity forget = open(started(login), PassForgetActivity.class);
        type(forget, R.id.etPhoneNumber, newPhone());
        click(forget, R.id.countdown);
        waitUntil("the refusal", () -> "该手机号尚未注册！".equals(lastToast()));

        Account a = personalAccount();
        ((CountdownView) forget.findViewById(R.id.countdown)).resetState();
        String code = requestCode(forget, a.phone);
        type(forget, R.id.etCode, code.equals("000000") ? "111111" : "000000");
        click(forget, R.id.btnNext);
        waitUntil("the refusal", () -> "验证码不正确！".equals(lastToast()));
        // Nothing was started after the wrong code, so the flow stays on the code screen.
        assertNull(shadowOf(forget).peekNextStartedActivity());
        type(forget, R.id.etCode, "12");
        click(forget, R.id.btnNext);
        assertEquals("请输入验证码！", lastToast());
    }

    @Test
    public void changeThePasswordFromTheAccountScreen() {
        // Password change from the account screen: an empty old password and mismatched new ones
        // are refused on the device; a wrong old password is refused by the server with the stored
        // password unchanged; the right one saves the new password.
        Account a = personalAccount();
        MainActivity main = loginToMine(a);
        click(main, R.id.layUser);
        AccountActivity account = open(forResult(main), AccountActivity.class);
        click(account, R.id.layPassword);
        PassChangeActivity change = open(started(account), PassChangeActivity.class);
        click(change, R.id.btnOk);
        assertEquals("请输入原登录密码！", lastToast());
        type(change, R.id.etPassOld, "wrongpass");
        type(change, R.id.etPassNew, "changed1");
        type(change, R.id.etPassRepeat, "changed2");
        click(change, R.id.btnOk);
        assertEquals("两次输入的新密码需要一致！", lastToast());
        type(change, R.id.etPassRepeat, "changed1");
        click(change, R.id.btnOk);
        waitUntil("the refusal", () -> "原登录密码不正确！".equals(lastToast()));
        assertEquals(PASSWORD, a.password);
        type(change, R.id.etPassOld, PASSWORD);
        click(change, R.id.btnOk);
        waitUntil("the change", () -> change.isFinishing());
        assertEquals("changed1", a.password);
    }

    // ---- messages ----

    private void notice(int userId, String message, String time) {
        // A notice row. A `userId` of 0 addresses every user, while any other id addresses only
        // that user.
        JSONObject row = new JSONObject();
        row.put("userId", userId);
        row.put("message", message);
        row.put("createTime", time);
        server.store.put("notices", server.nextId(), row);
    }

    /** Pulls the list down far enough to refresh. */
    private void pullDown(View layout) {
        // Every event shares the same down time `t`, and its event time is offset from it.
        long t = android.os.SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // The pointer goes down at y=10, then moves from y=60 to y=1210 in steps of 50: 24 moves,
        // a drag of 1200 px.
        for (int y = 60; y <= 1210; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1210, 0));
        // Idling the main looper runs the work the refresh layout posted after the release.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagesListRefreshAndOpen() {
        // Three notices are stored: one for everyone, one for this user and one for another user.
        // Only the first two may be listed, and the newer personal one comes first.
        Account a = personalAccount();
        Account other = personalAccount();
        notice(0, "系统将于今晚升级", "2026-12-01 10:00:00");
        notice(a.id, "您的会员即将到期", "2026-12-02 09:00:00");
        notice(other.id, "别人的消息", "2026-12-03 09:00:00");
        MainActivity main = mine(a);
        click(main, R.id.layMessage);
        MessageActivity messages = open(started(main), MessageActivity.class);
        RecyclerView list = messages.findViewById(R.id.message_item_list);
        waitUntil("the messages", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Robolectric does not lay out views by itself. Without this measure and layout the
        // RecyclerView has no child rows, and `getChildAt` returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1600);
        assertEquals("您的会员即将到期", text(list.getChildAt(0), R.id.tvTitle));
        assertEquals("系统将于今晚升级", text(list.getChildAt(1), R.id.tvTitle));

        // A new notice for everyone is added on the server. Only a pull-to-refresh makes the list
        // show three rows.
        notice(0, "新功能上线", "2026-12-04 09:00:00");
        pullDown(messages.findViewById(R.id.refreshLayout));
        waitUntil("the refreshed list", () -> list.getAdapter().getItemCount() == 3);

        // The list is laid out again after the refresh, so the child views match the new data
        // before the top row is tapped.
        list.layout(0, 0, 1080, 1600);
        click(list.getChildAt(0));
        Dialog d = ShadowDialog.getLatestDialog();
        // Tapping a row opens a dialog with the message and its time.
        assertTrue(contains(d.getWindow().getDecorView(), "新功能上线"));
        assertTrue(contains(d.getWindow().getDecorView(), "2026-12-04 09:00:00"));
    }

    /**
     * Same lookup as the activity version, but it searches inside a single list row instead of a
     * whole screen.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // ---- system settings ----

    @Test
    public void systemSettingsImportFormatsTotalsAndShareChannels() {
        // The three import-format switches always keep at least one on. Turning on mobile turns
        // digital off. With tele also on, turning mobile off leaves digital off. Turning tele off
        // then turns digital back on, and turning digital off turns mobile on.
        MainActivity main = mine(personalAccount());
        click(main, R.id.laySysConfig);
        SysConfigActivity sys = open(started(main), SysConfigActivity.class);
        // The switches write straight to the `SysConfig` preferences, which the asserts read after
        // each tap.
        android.content.SharedPreferences prefs = context.getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
        Switch mobile = sys.findViewById(R.id.switchMobilePhone);
        Switch tele = sys.findViewById(R.id.switchTelePhone);
        Switch digital = sys.findViewById(R.id.switchDigital);
        // Digital is the only format on when the screen first opens.
        assertTrue(digital.isChecked());
        click(mobile);
        assertFalse(digital.isChecked());
        assertTrue(prefs.getBoolean("ImportMobile", false));
        assertFalse(prefs.getBoolean("ImportDigital", true));
        click(tele);
        click(mobile);
        assertFalse(digital.isChecked());
        click(tele);
        assertTrue("one format stays on", digital.isChecked());
        click(digital);
        assertTrue(mobile.isChecked());

        // Each toggle's default in the asserts is the opposite of the value expected, so a missing
        // key also fails the check.
        click(sys, R.id.switchShowDataTotal);
        assertFalse(prefs.getBoolean("ShowDataTotal", true));
        click(sys, R.id.tbShare);
        assertFalse(prefs.getBoolean("ShareByWechat", true));
        click(sys, R.id.tbShareWeb);
        assertFalse(prefs.getBoolean("ShareSoundWeb", true));
        // For a personal account the blacklist entry reads as a personal list, and risk protection
        // shows as active.
        assertEquals("个人黑名单", text(sys, R.id.tvMyBlack));
        assertEquals("正在为您防护", text(sys, R.id.tvRiskStatus));

        click(sys, R.id.layTemplate);
        assertEquals(SMSTemplateActivity.class.getName(), started(sys).getComponent().getClassName());
        click(sys, R.id.layTags);
        assertEquals(TagsManageActivity.class.getName(), started(sys).getComponent().getClassName());
        click(sys, R.id.ivHelpRisk);
        // The risk help icon opens the tip screen with its image id in `ImageSrcId`.
        assertEquals(R.mipmap.tip_show_risk, started(sys).getIntExtra("ImageSrcId", 0));
    }

    @Test
    public void riskInterceptionAndBlacklistPromptTime() {
        // The blacklist prompt-time row is shown only while risk interception is on. Its default
        // is 4 seconds.
        MainActivity main = mine(personalAccount());
        click(main, R.id.laySysConfig);
        SysConfigActivity sys = open(started(main), SysConfigActivity.class);
        assertFalse(shown(sys, R.id.laySpinSet));
        click(sys, R.id.switchRiskForbidden);
        assertTrue(UserData.getRiskForbidden(context));
        assertTrue(shown(sys, R.id.laySpinSet));
        assertEquals("4 秒", text(sys, R.id.tvSpinValue));

        click(sys, R.id.laySpinSet);
        // The time picker is a popup window, not a dialog, so it is taken from the application
        // shadow's latest popup.
        PopupWindow selector = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(contains(selector.getContentView(), "选择黑名单提示框显示时间"));
        // Confirming without moving the picker keeps 4 seconds and still saves 4 as
        // `RiskForbiddenSpin`. The read defaults to 0, so a missing value fails.
        click(find(selector.getContentView(), "确认修改"));
        assertEquals("unchanged choice keeps 4 s", "4 秒", text(sys, R.id.tvSpinValue));
        assertEquals(4, context.getSharedPreferences("SysConfig", Context.MODE_PRIVATE).getInt("RiskForbiddenSpin", 0));

        click(sys, R.id.switchRiskForbidden);
        assertFalse(UserData.getRiskForbidden(context));
        assertFalse(shown(sys, R.id.laySpinSet));
    }

    @Test
    public void settingsHideWhatARoleCannotUse() {
        // With the risk service off, a company main account sees no interception row. It gets the
        // "not enabled" status and the company blacklist, and keeps the tags entry.
        UserData.setRiskStatus(context, false);
        MainActivity main = mine(server.addAccount("135" + String.format("%08d", server.nextId()), "", PASSWORD, 1, 3, "王经理"));
        click(main, R.id.laySysConfig);
        SysConfigActivity sys = open(started(main), SysConfigActivity.class);
        assertFalse(shown(sys, R.id.layRiskForbidden));
        assertEquals("未开启服务", text(sys, R.id.tvRiskStatus));
        assertEquals("企业黑名单", text(sys, R.id.tvMyBlack));
        assertTrue(shown(sys, R.id.layTags));

        // A seat's settings hide the tags entry.
        Account seat = server.addAccount("135" + String.format("%08d", server.nextId()), "8003", PASSWORD, 2, 3, "李坐席");
        main = mine(seat);
        click(main, R.id.laySysConfig);
        sys = open(started(main), SysConfigActivity.class);
        assertFalse(shown(sys, R.id.layTags));
    }

    // ---- help, protect, web pages, tips ----

    @Test
    public void managerHelpCreatesTheFirstSeatAndSwitchesToIt() {
        // The company help walks through three steps: create a seat, two follow-up steps, then
        // switch to it. Switching logs the manager out, and the login screen then comes up
        // prefilled with the new seat's number.
        Account manager = server.addAccount("133" + String.format("%08d", server.nextId()), "", PASSWORD, 1, 3, "王经理");
        mainScreen(manager);   // the app's start sets the build's flags
        // `commit` writes synchronously, so the help screen built next already reads the company
        // edition.
        context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putBoolean("isPersonal", false).commit();  // company edition
        HelpCompanyManage help = Robolectric.buildActivity(HelpCompanyManage.class).setup().get();
        click(help, R.id.btnStep1_1);
        ShadowActivity.IntentForResult seatEdit = startedForResult(help, SeatEditActivity.class);
        assertEquals("NEW_SEAT", seatEdit.intent.getStringExtra("SeatMode"));
        // The seat edit screen is not run, so the seat it would create is added on the server by
        // hand before its result is delivered.
        server.addAccount(manager.phone, "8101", "seat8101", 2, 3, "坐席8101");   // the seat SeatEditActivity creates
        // The result code 204 and the phone, number and password extras make up the reply the help
        // screen reads after a new seat is made.
        shadowOf(help).receiveResult(seatEdit.intent, 204, new Intent().putExtra("DataChanged", "Y")
                .putExtra("ResultPhone", manager.phone).putExtra("ResultNum", "8101").putExtra("ResultPass", "seat8101"));
        assertTrue(shown(help, R.id.layStep2));
        click(help, R.id.btnStep2_1);
        assertTrue(shown(help, R.id.layStep3));
        click(help, R.id.btnStep3_1);
        answer("是否退出，并切换登录坐席账号？", "确认切换");
        waitUntil("the logout", help::isFinishing);
        assertEquals("", UserData.getToken(context));

        LoginActivity login = loginScreen();
        // The login screen announces the switch with a toast and fills in the seat number, so
        // tapping login alone logs in as the seat (role type 2).
        assertEquals("请点击“登录”，切换到坐席账号！", lastToast());
        assertEquals("8101", text(login, R.id.etUserNumber));
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
        click(login, R.id.btnLogin);
        next(login, MainActivity.class);
        assertEquals(2, UserData.getRoleType(context));
    }

    @Test
    public void personalHelpOpensProtectionModes() {
        // `mainScreen` runs first to set up a logged-in session. The bind type "CB" and call type
        // 3 are stored before the help screen opens, so that the protect screen shows mode A as
        // open and mode B as needing an application.
        mainScreen(personalAccount());
        UserData.setBindType(context, "CB");
        UserData.setCallType(context, 3);
        HelpPersonActivity help = Robolectric.buildActivity(HelpPersonActivity.class).setup().get();
        click(help, R.id.btnStep1_4);
        assertTrue(started(help).getStringExtra("Url").endsWith("/faq_personal.html"));
        click(help, R.id.btnStep1_1);
        ProtectActivity protect = open(started(help), ProtectActivity.class);
        assertEquals("模式A（已开通）", text(protect, R.id.tvCBName));
        assertEquals("您已开启“模式A”", text(protect, R.id.tvCB));
        assertEquals("模式B（需申请）", text(protect, R.id.tvAXBName));
        click(protect, R.id.tvCB);
        // The mode A link opens the call settings screen for a result, and the mode B link opens a
        // help page titled for mode B.
        assertEquals(CallConfigActivity.class.getName(), forResult(protect).getComponent().getClassName());
        click(protect, R.id.tvAXB);
        assertEquals("如何开通“模式B”？", forResult(protect).getStringExtra("Title"));

        // A company main account reaching the protect screen through the seat help is told to set
        // calls from a seat login instead.
        mainScreen(server.addAccount("132" + String.format("%08d", server.nextId()), "", PASSWORD, 1, 3, "王经理"));
        HelpCompanySeat seatHelp = Robolectric.buildActivity(HelpCompanySeat.class).setup().get();
        click(seatHelp, R.id.btnStep1_1);
        ProtectActivity managerProtect = open(started(seatHelp), ProtectActivity.class);
        click(managerProtect, R.id.tvCallConfig);
        assertEquals("请用坐席账号登陆后设置！", lastToast());
    }

    private WebActivity faqPage(MainActivity main) {
        // The FAQ entry launches the web screen for a result, so `forResult` is used here to drain
        // both queues.
        click(main, R.id.layQuestion);
        return open(forResult(main), WebActivity.class);
    }

    @Test
    public void webPageHistoryBackAndTelLinks() {
        MainActivity main = loginToMine(personalAccount());
        WebActivity web = faqPage(main);
        WebView view = web.findViewById(R.id.webView);
        // Calling the web client's `shouldOverrideUrlLoading` directly stands in for the user
        // tapping a link inside the page.
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.shouldOverrideUrlLoading(view, "https://m.dialer.example/faq_2.html");
        assertEquals("https://m.dialer.example/faq_2.html", shadowOf(view).getLastLoadedUrl());
        // With one page of history, the first back goes back inside the web view and only the
        // second closes the screen.
        click(web, R.id.layLeft);
        assertFalse(web.isFinishing());
        click(web, R.id.layLeft);
        assertTrue(web.isFinishing());

        WebActivity page = faqPage(main);
        WebView pageView = page.findViewById(R.id.webView);
        // A `tel:` link starts a dial intent with that URI and does not load it, so the last
        // loaded URL stays the FAQ page and one back closes the screen.
        shadowOf(pageView).getWebViewClient().shouldOverrideUrlLoading(pageView, "tel:4001234567");
        Intent dial = started(page);
        assertEquals("tel:4001234567", dial.getDataString());
        assertEquals("https://m.dialer.example/faq_personal.html", shadowOf(pageView).getLastLoadedUrl());
        click(page, R.id.layLeft);
        assertTrue("one page only: back closes it", page.isFinishing());
    }

    @Test
    public void webPageShareAndSupport() {
        MainActivity main = loginToMine(personalAccount());
        // The FAQ page's right-hand action is a share. By default it shares through WeChat, and it
        // switches to QQ once `ShareByWechat` is false.
        WebActivity web = faqPage(main);
        assertEquals("分享", text(web, R.id.tvOther));
        click(web, R.id.layRight);
        answer("是否跳转到微信APP，以便分享本页面内容？", "确认分享");
        assertEquals("您还没有安装微信！", lastToast());
        click(web, R.id.fabWeChat);
        // The WeChat contact dialog is closed with the "later" choice, so nothing is copied or
        // opened.
        answer("gh_service", "下次再说");

        // Written synchronously before the next web screen is built, so that screen reads the new
        // share channel.
        context.getSharedPreferences("SysConfig", Context.MODE_PRIVATE).edit().putBoolean("ShareByWechat", false).commit();
        WebActivity qq = faqPage(main);
        click(qq, R.id.layRight);
        answer("是否跳转到QQ，以便分享本页面内容？", "确认分享");
        assertEquals("您还没有安装QQ！", lastToast());
    }

    @Test
    public void tipNoticeAndFloatReturnScreens() {
        // A company main account's VIP button opens the tip screen. Its action goes to seat
        // management, and the close icon finishes it.
        MainActivity main = mine(server.addAccount("131" + String.format("%08d", server.nextId()), "", PASSWORD, 1, 3, "王经理"));
        click(main, R.id.btnVipPay);
        ShowTipActivity tip = open(started(main), ShowTipActivity.class);
        assertEquals("进入坐席管理", text(tip, R.id.tvDoEvent));
        click(tip, R.id.tvDoEvent);
        assertEquals(SeatActivity.class.getName(), started(tip).getComponent().getClassName());
        click(tip, R.id.ivClose);
        assertTrue(tip.isFinishing());

        // The notice screen needs only an image URL. The test only checks that the close icon
        // finishes it.
        ShowNoticeActivity notice = Robolectric.buildActivity(ShowNoticeActivity.class,
                new Intent(context, ShowNoticeActivity.class).putExtra("ImageUrl", "https://cc.example/static/activity/notice_splash.png")).setup().get();
        click(notice, R.id.ivClose);
        assertTrue(notice.isFinishing());

        // This screen finishes itself during setup and sets the `FloatBack` flag, which `CallUtil`
        // reads back as true.
        PersonInfoShowActivity back = Robolectric.buildActivity(PersonInfoShowActivity.class).setup().get();
        assertTrue(back.isFinishing());
        assertTrue(com.jalnevio.mvc.call.CallUtil.getBooleanValue(context, "FloatBack"));
    }
}
