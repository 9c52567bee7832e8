/*
 * Stand-in for the gotev SIP service (net.gotev.sipservice.SipAccountData, as in the fork this
 * app uses), not served by any registry here: only the members this app calls. The settings of
 * one SIP account, handed to SipServiceCommand.setAccount.
 */
package net.gotev.sipservice;

public class SipAccountData {

    private String realm;
    private String host;
    private String username;
    private String password;
    private String contactUriParams;
    private int port = 5060;
    private boolean tcpTransport = false;

    public SipAccountData setRealm(String realm) {
        this.realm = realm;
        return this;
    }

    public SipAccountData setHost(String host) {
        this.host = host;
        return this;
    }

    public SipAccountData setUsername(String username) {
        this.username = username;
        return this;
    }

    public SipAccountData setPassword(String password) {
        this.password = password;
        return this;
    }

    public SipAccountData setContactUriParams(String contactUriParams) {
        this.contactUriParams = contactUriParams;
        return this;
    }

    public SipAccountData setPort(int port) {
        this.port = port;
        return this;
    }

    /** true for TCP, false for UDP. */
    public SipAccountData setTcpTransport(boolean tcpTransport) {
        this.tcpTransport = tcpTransport;
        return this;
    }

    /** The account's id: "sip:username@realm". */
    String getIdUri() {
        return "sip:" + username + "@" + realm;
    }
}
