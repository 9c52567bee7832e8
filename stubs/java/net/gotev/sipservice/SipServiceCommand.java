/*
 * Stand-in for the gotev SIP service (net.gotev.sipservice.SipServiceCommand, as in the fork this
 * app uses, with mineDisConnect), not served by any registry here: only the members this app
 * calls. A plain in-memory SIP service: it keeps the accounts set and the calls made; a call
 * placed on a known account is confirmed shortly after (CallConfirmedEvent), a call hung up is
 * reported as disconnected (CallDisconnectEvent), both posted on EventBus from the main thread.
 */
package net.gotev.sipservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.gotev.sipservice.event.CallConfirmedEvent;
import net.gotev.sipservice.event.CallDisconnectEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SipServiceCommand {

    /** Time from dialling until the far end answers. */
    private static final long CONFIRM_DELAY_MS = 1000;
    /** Time from hanging up until the service reports the call ended. */
    private static final long DISCONNECT_DELAY_MS = 200;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<String, SipAccountData> accounts = new HashMap<>();
    private static final List<SipCall> activeCalls = new ArrayList<>();
    private static int nextCallId = 0;

    private static class SipCall {
        final String accountId;
        final int callId;
        final String uri;
        boolean muted;

        SipCall(String accountId, int callId, String uri) {
            this.accountId = accountId;
            this.callId = callId;
            this.uri = uri;
        }
    }

    /** Adds or replaces the account and returns its id ("sip:username@realm"). */
    public static synchronized String setAccount(Context context, SipAccountData sipAccount) {
        String accountId = sipAccount.getIdUri();
        accounts.put(accountId, sipAccount);
        return accountId;
    }

    /** Calls the SIP uri from the account; the call is confirmed shortly after. */
    public static synchronized void makeCall(Context context, String accountID, String numberToCall) {
        if (accountID == null || !accounts.containsKey(accountID)) return;
        final SipCall call = new SipCall(accountID, nextCallId++, numberToCall);
        activeCalls.add(call);
        handler.postDelayed(() -> {
            synchronized (SipServiceCommand.class) {
                if (!activeCalls.contains(call)) return;
            }
            EventBus.getDefault().post(new CallConfirmedEvent(call.callId));
        }, CONFIRM_DELAY_MS);
    }

    /** Hangs up every active call of the account. */
    public static synchronized void hangUpActiveCalls(Context context, String accountID) {
        Iterator<SipCall> it = activeCalls.iterator();
        while (it.hasNext()) {
            SipCall call = it.next();
            if (call.accountId.equals(accountID)) {
                it.remove();
                postDisconnect();
            }
        }
    }

    /** Disconnects one call of the account. */
    public static synchronized void mineDisConnect(Context context, String accountID, int callID) {
        SipCall call = findCall(accountID, callID);
        if (call != null) {
            activeCalls.remove(call);
            postDisconnect();
        }
    }

    /** Mutes or unmutes the microphone of one call of the account. */
    public static synchronized void setCallMute(Context context, String accountID, int callID, boolean mute) {
        SipCall call = findCall(accountID, callID);
        if (call != null) call.muted = mute;
    }

    private static SipCall findCall(String accountID, int callID) {
        for (SipCall call : activeCalls) {
            if (call.accountId.equals(accountID) && call.callId == callID) return call;
        }
        return null;
    }

    private static void postDisconnect() {
        handler.postDelayed(() -> EventBus.getDefault().post(new CallDisconnectEvent()), DISCONNECT_DELAY_MS);
    }
}
