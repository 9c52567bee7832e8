/*
 * Stand-in for the gotev SIP service fork's event net.gotev.sipservice.event.CallDisconnectEvent,
 * not served by any registry here: posted on EventBus when a call has ended.
 */
package net.gotev.sipservice.event;

public class CallDisconnectEvent {
}
