/*
 * Stand-in for the gotev SIP service fork's event net.gotev.sipservice.event.CallConfirmedEvent,
 * not served by any registry here: posted on EventBus when the far end answers a call.
 */
package net.gotev.sipservice.event;

public class CallConfirmedEvent {

    private final int callId;

    public CallConfirmedEvent(int callId) {
        this.callId = callId;
    }

    public int getCallId() {
        return callId;
    }
}
