/*
 * Tests the screen that dials numbers sent from a PC. In one mode the numbers come from a web
 * console through the server; in the other they come from a desktop helper (PcHelper) whose URL
 * the app is given. openPcCall writes the FirstRunUtil flags that pick the mode, then opens the
 * screen from the home menu. consoleLoggedIn writes the server row that pairs the account with a
 * console, and PcRoutes.push queues a number for the account and returns its phone row. Tests
 * watch what the screen starts, feed call results back with receiveResult, and check the call list
 * and the connection text.
 */
package com.jalnevio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.backend.Account;
import com.jalnevio.backend.PcHelper;
import com.jalnevio.backend.PcRoutes;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.util.FirstRunUtil;
import com.jalnevio.mvc.util.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;


/** Dialling what the web console or the desktop helper hands the phone. */
public class PcCallTest extends AppTest {

    /**
     * CallPCType true selects the web console and false the desktop helper. The flags are written
     * after the main screen exists and before the PC call screen is opened from the home menu.
     */
    private CallFromPCActivity openPcCall(Account me, boolean webConsole) {
        MainActivity main = mainScreen(me);
        FirstRunUtil.setValue(context, "ImportOpenPC", false);
        FirstRunUtil.setValue(context, "CallPCType", webConsole);
        return openHome(main, R.string.main_pc_call, CallFromPCActivity.class);
    }

    /** The company's web page on the PC, logged in as the account (what the QR login leaves on the server). */
    private void consoleLoggedIn(Account me) {
        JSONObject login = new JSONObject();
        // The row id comes from the server's id counter; the status and userId are what pair the
        // console with this account.
        int id = server.nextId();
        login.put("id", id);
        login.put("status", 2);
        login.put("userId", me.id);
        server.store.put("webLogins", id, login);
    }

    @Test
    public void webConsolePushesANumberThatIsDialledAndItsResultShown() {
        Account me = personalAccount();
        consoleLoggedIn(me);
        CallFromPCActivity pc = openPcCall(me, true);
        TextView status = pc.findViewById(R.id.tvConnect);
        // The number is pushed only after the status text shows the console connection.
        waitUntil("the console connection", () -> "已连接电脑网页版".equals(status.getText().toString()));

        JSONObject phone = PcRoutes.push(server, me, "13912345678", "赵六", "示例公司");
        // Each check peeks first and takes the intent only if it is the SIM call screen; the
        // one-element array keeps the match across checks.
        Intent[] call = new Intent[1];
        waitUntil("the call screen", () -> {
            Intent i = shadowOf(pc).peekNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(SimCallActivity.class.getName())) call[0] = shadowOf(pc).getNextStartedActivity();
            return call[0] != null;
        });
        // The call screen receives the pushed number, the proxy flag and the pushed row's phoneId.
        assertEquals("13912345678", call[0].getStringExtra("PhoneNumber"));
        assertTrue(call[0].getBooleanExtra("IsProxy", false));
        assertEquals(phone.getIntValue("phoneId"), call[0].getIntExtra("PhoneId", 0));

        // The call screen's answer is status 2 for the pushed phoneId, delivered with result code
        // 303; from it the PC screen adds one row to its call list.
        Intent result = new Intent().putExtra("ResultCallStatus", 2).putExtra("ResultCallId", phone.getIntValue("phoneId"));
        shadowOf(pc).receiveResult(call[0], 303, result);
        RecyclerView list = pc.findViewById(R.id.call_item_list);
        assertEquals(1, list.getAdapter().getItemCount());
        // RecyclerView creates rows only during layout, so the list is measured and laid out at
        // 1000 x 2000 px before row 0 is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("13912345678", ((TextView) row.findViewById(R.id.tvPhoneNumber)).getText().toString());

        UserData.setCallType(context, 1);   // a SIP line: redial goes to the SIP call screen
        tap(row.findViewById(R.id.tvReCall));
        // Redial starts the call screen for a result, and the call type set just above picks which
        // one.
        assertEquals(SipCallActivity.class.getName(), shadowOf(pc).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void withoutAConsoleLoginThePhoneIsNotConnected() {
        Account me = personalAccount();
        CallFromPCActivity pc = openPcCall(me, true);
        // The screen registers with the server (proxyRegistered) even with no console login, and
        // it shows the QR button.
        waitUntil("the registration", () -> me.data.getBooleanValue("proxyRegistered"));
        assertEquals(View.VISIBLE, pc.findViewById(R.id.btnQRCode).getVisibility());
        PcRoutes.push(server, me, "13912345678", "赵六", "示例公司");
        // Forty always-true waits give the push turns in which it could be acted on, before the
        // test checks that no SIM call screen was started.
        for (int i = 0; i < 40; i++) waitUntil("idle", () -> true);
        // Either nothing was started, or what was started is not the SIM call screen.
        assertTrue(shadowOf(pc).peekNextStartedActivity() == null
                || !shadowOf(pc).peekNextStartedActivity().getComponent().getClassName().equals(SimCallActivity.class.getName()));
    }

    @Test
    public void desktopHelperConnectsOverWifiButItsMessagesNeedTheKey() throws Exception {
        // The helper runs only for this test and is stopped in finally whatever the assertions do.
        PcHelper helper = new PcHelper();
        helper.start();
        try {
            Account me = personalAccount();
            agreed();
            // The helper's URL is stored through CallUtil.setWSToday, so the screen in helper mode
            // (CallPCType false) connects to it.
            CallUtil.setWSToday(context, helper.url());
            CallFromPCActivity pc = openPcCall(me, false);
            waitUntil("the helper connection", () -> "已连接外呼助手".equals(((TextView) pc.findViewById(R.id.tvConnect)).getText().toString()));
            // After connecting, the app sends the helper a message containing the token key that
            // the test looks for in helper.received.
            waitUntil("the OCR token sent to the PC", () -> helper.received.stream().anyMatch(m -> m.contains("baidu_token")));

            helper.send("call:13912345678");   // the helper encrypts under the app's key, which is only a placeholder here
            // After twenty always-true waits, the screen must not have started anything: the
            // helper's call message does not lead to a dial.
            for (int i = 0; i < 20; i++) waitUntil("idle", () -> true);
            assertNull(shadowOf(pc).peekNextStartedActivity());
        } finally {
            helper.stop(1000);
        }
    }
}
