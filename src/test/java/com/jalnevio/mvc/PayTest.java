/*
 * Drives the app's payment screens under Robolectric against an in-process server, setting up
 * balances and reading back orders through its `store` tables and the accounts' `data` maps. Two
 * routes reach the VIP purchase screen: a personal account goes through its rights page, and a
 * manager goes through its seat list. forResult captures the screen a parent starts for a result
 * and builds it from that same intent, and back hands the child's result to the parent. Tests
 * select a package, pick a payment way and submit, then check the order's fee and payStatus, the
 * account flags and balances, and toasts.
 */
package com.jalnevio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.backend.Account;
import com.jalnevio.mvc.util.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** VIP time, balances, top-ups and packages. Online payments stay unpaid; only test code marks an order paid. */
public class PayTest extends AppTest {

    /**
     * Each time waitUntil checks the condition, it pops the next intent `from` started for a
     * result; intents for other screens are consumed and dropped. The first match is kept in a
     * one-element array because a lambda can only write through a captured effectively final
     * local. The screen is then built from that exact intent and taken through setup, so it sees
     * the extras the parent put in.
     */
    private <T extends Activity> T forResult(Activity from, Class<T> screen) {
        Intent[] started = new Intent[1];
        waitUntil(screen.getSimpleName(), () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult i = shadowOf(from).getNextStartedActivityForResult();
            if (i != null && i.intent.getComponent().getClassName().equals(screen.getName())) started[0] = i.intent;
            return started[0] != null;
        });
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    /**
     * Delivers to's result code and result intent to from's onActivityResult. to's own starting
     * intent identifies which of from's requests is being answered, so to must have been built
     * from the intent from started, as forResult does.
     */
    private void back(Activity from, Activity to) {
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /**
     * An order belongs to the account whose id is in its userId; a seat paid for by its manager
     * leaves the order under the manager, as the seat tests read it. Callers take get(0),
     * expecting the account's first or only order.
     */
    private List<JSONObject> orders(Account a) {
        return server.store.rows("orders", o -> o.getIntValue("userId") == a.id);
    }

    private void clickDialogText(String text) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitively on contained text, so a short word also
        // matches longer labels and the dialog's own message; the clickable filter and then the
        // first remaining view decide what is tapped.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isClickable());   // the button, not the message that says the same word
        // Fails with the searched text named when no clickable view carries it.
        assertFalse("dialog text " + text, found.isEmpty());
        tap(found.get(0));
    }

    /**
     * Personal route: the home menu's rights entry, then the VIP date row, which the rights screen
     * starts for a result. The first package label appearing means the package list has arrived,
     * and tests tap packages only after that.
     */
    private VipPayActivity vipPay(Account account) {
        MainActivity main = mainScreen(account);
        MyRightActivity right = openHome(main, R.string.tool_right, MyRightActivity.class);
        tap(right, R.id.layVipDate);
        VipPayActivity pay = forResult(right, VipPayActivity.class);
        waitUntil("the packages", () -> "月度会员".equals(((TextView) pay.findViewById(R.id.tvProduct0)).getText().toString()));
        return pay;
    }

    @Test
    public void alipayRenewalStaysUnpaidAndTheOrderIsCancelled() {
        // Package 0 shows a 30-day renewal. Submitted without choosing the balance option, it
        // leaves an order of 98 that the test waits to see at payStatus 4, and the account's
        // vipIsBought stays false.
        Account me = personalAccount();
        VipPayActivity pay = vipPay(me);
        tap(pay, R.id.layProduct0);
        assertTrue(((TextView) pay.findViewById(R.id.tvDateResult)).getText().toString().endsWith("实际续期 30 天"));
        tap(pay, R.id.btnSubmit);
        waitUntil("the cancelled order", () -> !orders(me).isEmpty() && orders(me).get(0).getIntValue("payStatus") == 4);
        JSONObject order = orders(me).get(0);
        assertEquals(98, order.getIntValue("totalFee"));
        assertFalse(me.data.getBooleanValue("vipIsBought"));
    }

    @Test
    public void backClosesTheVipScreenEvenWhenTheRefreshFails() {
        VipPayActivity pay = vipPay(personalAccount());
        // With both the stored token and the authorization replaced, server calls from here on
        // carry credentials the server does not know; back must still finish the screen.
        UserData.setToken(context, "gone");
        UserData.setAuthorization(context, "gone");
        pay.onBackPressed();
        assertTrue(pay.isFinishing());
    }

    /**
     * Builds a manager with one seat under it and returns the seat. The manager's login is 137
     * plus the id zero-padded to eight digits, e.g. id 42 gives 13700000042. The seat logs in with
     * that phone, the code 901 and the phone's last six digits (substring 5 to 11, here 000042) as
     * its password. The balance is put on the manager, and the seat's orgId points back to the
     * manager.
     */
    private Account managerWithSeat(int balance) {
        Account manager = server.addAccount("137" + String.format("%08d", server.nextId()), "", PASSWORD, 1, 2, "王经理");
        manager.data.put("systemBalance", balance);
        Account seat = server.addAccount(manager.phone, "901", manager.phone.substring(5, 11), 2, 2, "李四");
        seat.data.put("orgId", manager.id);
        return seat;
    }

    /**
     * Manager route: log in as the seat's manager, take the VIP button on main page 3, pass the
     * tip screen, and open the seat list, which must hold exactly the one seat. The caller handles
     * whatever follows the payment confirmation, whether a debit or a shortfall dialog.
     */
    private VipPayActivity seatVipPay(Account seat) {
        Account manager = server.accounts.get(seat.data.getIntValue("orgId"));
        MainActivity main = mainScreen(manager);
        tap(page(main, 3).getView().findViewById(R.id.btnVipPay));
        ShowTipActivity tip = next(main, ShowTipActivity.class);
        tap(tip, R.id.tvDoEvent);
        SeatActivity seats = next(tip, SeatActivity.class);
        GridView grid = seats.findViewById(R.id.gvSeat);
        waitUntil("the seats", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // The row is built by the adapter's getView outside the grid's layout; its button still
        // carries the click handler the test needs.
        tap(grid.getAdapter().getView(0, null, grid).findViewById(R.id.btnVipPay));
        VipPayActivity pay = forResult(seats, VipPayActivity.class);
        waitUntil("the packages", () -> "月度会员".equals(((TextView) pay.findViewById(R.id.tvProduct0)).getText().toString()));
        // Package 0, then the balance radio button just below is checked directly, so the order is
        // paid from the manager's system balance instead of online.
        tap(pay, R.id.layProduct0);
        ((RadioButton) pay.findViewById(R.id.rdbPayBalance)).setChecked(true);
        tap(pay, R.id.btnSubmit);
        clickDialogText("支付");
        return pay;
    }

    @Test
    public void managerRenewsASeatFromTheSystemBalance() {
        // Balance 100 against the 98 package: the debit leaves 100 - 98 = 2, the manager's order
        // is marked paid (2), and the seat gets vipIsBought.
        Account seat = managerWithSeat(100);
        Account manager = server.accounts.get(seat.data.getIntValue("orgId"));
        String before = seat.data.getString("expireDate");
        seatVipPay(seat);
        waitUntil("the balance payment", () -> seat.data.getBooleanValue("vipIsBought"));
        assertEquals(2, manager.data.getIntValue("systemBalance"));
        assertEquals(2, orders(manager).get(0).getIntValue("payStatus"));
        // A seat with no earlier expiry passes on the null check alone. Otherwise the new expiry
        // text must sort after the old one, which for a fixed zero-padded date-time layout means a
        // later time.
        assertTrue(before == null || seat.data.getString("expireDate").compareTo(before) > 0);
    }

    @Test
    public void shortBalanceAsksForTheRestOnlineAndLeavesTheSeatUnrenewed() {
        // Balance 40 is short of 98, so a MessagePayDialog offers the rest online. The order asks
        // for 98 - 40 = 58 online and stays unpaid (1), while the balance stays 40 and the seat is
        // not renewed.
        Account seat = managerWithSeat(40);
        Account manager = server.accounts.get(seat.data.getIntValue("orgId"));
        seatVipPay(seat);
        waitUntil("the shortfall", () -> ShadowDialog.getLatestDialog() instanceof com.jalnevio.mvc.dialog.MessagePayDialog);
        clickDialogText("确认支付");
        waitUntil("the order", () -> !orders(manager).isEmpty());
        JSONObject order = orders(manager).get(0);
        assertEquals(58, order.getIntValue("onlinePaymentFee"));
        assertEquals(1, order.getIntValue("payStatus"));
        assertEquals(40, manager.data.getIntValue("systemBalance"));
        assertFalse(seat.data.getBooleanValue("vipIsBought"));
    }

    @Test
    public void qrCodePaymentPollsUntilTheOrderIsPaid() {
        Account me = personalAccount();
        VipPayActivity pay = vipPay(me);
        // The alternative pay button opens a QR code screen for a result; its Url extra ends with
        // the new order's number, which ties the screen to that order.
        tap(pay, R.id.btnOther);
        PayQrcodeActivity qr = forResult(pay, PayQrcodeActivity.class);
        JSONObject order = orders(me).get(0);
        assertTrue(qr.getIntent().getStringExtra("Url").endsWith(order.getString("orderNumber")));
        order.put("payStatus", 2);   // paid: only test code may do this
        // Once the server row reads paid, the QR screen shows a success toast and puts DataChanged
        // Y in its result.
        waitUntil("the paid order", () -> "支付成功！".equals(lastToast()));
        assertEquals("Y", shadowOf(qr).getResultIntent().getStringExtra("DataChanged"));
    }

    @Test
    public void myRightsShowBalancesAndRefreshAfterBuyingCleaningTraffic() {
        Account me = personalAccount();
        // A system balance of 12 must show in the rights screen's balance text once that text has
        // loaded.
        me.data.put("systemBalance", 12);
        MainActivity main = mainScreen(me);
        MyRightActivity right = openHome(main, R.string.tool_right, MyRightActivity.class);
        waitUntil("the balances", () -> ((TextView) right.findViewById(R.id.tvSystemBalance)).getText().toString().contains("12"));

        tap(right, R.id.layDataClean);
        DataCleanPayActivity clean = forResult(right, DataCleanPayActivity.class);
        // Two amount options in the radio group mean the packages have loaded.
        waitUntil("the packages", () -> ((android.widget.RadioGroup) clean.findViewById(R.id.rgAmount)).getChildCount() == 2);
        tap(clean, R.id.btnSubmit);
        // Submitting creates an order that the test sees at payStatus 4, and the clean balance is
        // still 0.
        waitUntil("the unpaid order", () -> !orders(me).isEmpty() && orders(me).get(0).getIntValue("payStatus") == 4);
        assertEquals(0, me.data.getIntValue("cleanBalance"));
        me.data.put("cleanBalance", 10000);   // as if the payment had gone through: test code only
        // Finishing the payment screen and passing its result back makes the rights screen show
        // the new balance. The value may be shown with or without a thousands separator, so either
        // text passes.
        clean.finish();
        back(right, clean);
        waitUntil("the new clean balance", () -> ((TextView) right.findViewById(R.id.tvDataCleanRemain)).getText().toString().contains("10,000")
                || ((TextView) right.findViewById(R.id.tvDataCleanRemain)).getText().toString().contains("10000"));
    }

    @Test
    public void expiredAccountIsSentToRenewBeforeManagingSeats() {
        Account me = personalAccount();
        // A past expiry makes Common.checkExpire return false and start the tip screen with the
        // expiry image; the tip's action then leads to the rights screen.
        me.data.put("expireDate", "2020-01-01 00:00:00");
        MainActivity main = mainScreen(me);
        assertFalse(com.jalnevio.mvc.util.Common.checkExpire(main));
        ShowTipActivity tip = next(main, ShowTipActivity.class);
        assertEquals(R.mipmap.tip_expire, tip.getIntent().getIntExtra("ImageSrcId", 0));
        tap(tip, R.id.tvDoEvent);
        next(tip, MyRightActivity.class);
    }

    @Test
    public void dataPackageIsOfferedAndItsAlipayOrderStaysUnpaid() {
        Account me = personalAccount();
        MainActivity main = mainScreen(me);
        MyRightActivity right = openHome(main, R.string.tool_right, MyRightActivity.class);
        // The data service row shows its not-opened text while the service is off. Product 1 is
        // the monthly data card at 299; submitting it creates an unpaid order (payStatus 1), and
        // jxsEnabled stays false.
        waitUntil("the data service state", () -> "点击开通".equals(((TextView) right.findViewById(R.id.tvJxsDataEndDate)).getText().toString()));
        tap(right, R.id.layJxsData);
        JxsDataPayActivity jxs = forResult(right, JxsDataPayActivity.class);
        waitUntil("the packages", () -> ((TextView) jxs.findViewById(R.id.tvProduct1)).getText().toString().contains("精准数据月卡"));
        tap(jxs, R.id.layProduct1);
        tap(jxs, R.id.btnSubmit);
        waitUntil("the order", () -> !orders(me).isEmpty());
        assertEquals(299, orders(me).get(0).getIntValue("totalFee"));
        assertEquals(1, orders(me).get(0).getIntValue("payStatus"));
        assertFalse(me.data.getBooleanValue("jxsEnabled"));
    }
}
