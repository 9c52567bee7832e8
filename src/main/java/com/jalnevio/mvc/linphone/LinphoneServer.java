/*
 * Keeps one shared SIP client session for the process. getRegisterData stores the context and
 * records network connectivity, then loads line settings from the "lineInfo" preferences and
 * registers an account through SipServiceCommand. makeCall packs the dialled number and those
 * settings into a '#'-separated SIP user part, addressed to the registered host and port. Mute and
 * speaker choices persist across calls and are applied to ScAudioManager before each call. The
 * context, account id and line fields are set only by getRegisterData, so it must run before any
 * call or call control.
 */
package com.jalnevio.mvc.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalnevio.mvc.net.LineStatusManager;

import com.jalnevio.mvc.sip_control.ScAudioManager;
import com.jalnevio.mvc.util.UserData;

import net.gotev.sipservice.SipAccountData;
import net.gotev.sipservice.SipServiceCommand;

public class LinphoneServer {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static LinphoneServer linphoneServer;
    private ScAudioManager scAudioManager = ScAudioManager.getInstance();

    private boolean bindStatus;

    private SipAccountData sipAccountData = new SipAccountData();
    private String regUser, regPassword, regIp;
    private int regPort;
    private String lineCode, linePrefix;
    private int lineType;
    private String callerName, attributionCode;

    private String sipAccountId;
    public String getAttributionCode() {return attributionCode;}

    /**
     * Stays -1 until setCallId supplies a value; controlMic passes it to the mute command.
     */
    private int callId = -1;
    private Context context;
    private boolean isMicOff = false;
    private boolean isVolumeOpen = false;

    private boolean isConfirmedCall = false;
    public void setStartTimer(boolean startTimer) {this.startTimer = startTimer;}
    public boolean getStartTimer(){return startTimer;}
    private boolean startTimer = false;

    private boolean tcpTransport = true;

    public String getSipAccountId() {return sipAccountId;}
    public int getCallId() {return callId;}
    public void setCallId(int callId) {this.callId = callId;}
    public void setIsConfirmedCall(boolean isConfirmedCall) {this.isConfirmedCall = isConfirmedCall;}

    public static LinphoneServer getInstance(){
        if (linphoneServer == null){
            linphoneServer = new LinphoneServer();
        }
        return linphoneServer;
    }

    /**
     * Missing keys fall back to defaults: empty strings, port 8080 and line type 1. Any exception
     * leaves the fields as an earlier load set them, or at their initial values.
     */
    private void getLineInfo(){
        try{
            SharedPreferences share = context.getSharedPreferences("lineInfo", Context.MODE_PRIVATE);
            regUser = share.getString("sipRegUser", "");
            regPassword = share.getString("sipRegPassword", "");
            regIp = share.getString("sipRegIP", "");
            regPort = share.getInt("sipRegPort", 8080);
            lineCode = share.getString("sipLineCode", "");
            linePrefix = share.getString("sipLinePrefix", "");
            lineType = share.getInt("sipLineType", 1);
            callerName = share.getString("sipCallerName", "");
            attributionCode = share.getString("sipAttributionCode", "");
            bindStatus = UserData.getBindStatus(context);
        } catch (Exception e){
            // Do nothing.
        }

    }

    /**
     * An account is built and registered only when bound; otherwise sipAccountId keeps any earlier
     * value.
     */
    public void register(){
        if (bindStatus){
            getTransportType();
            // realm
            sipAccountData.setRealm("sip-realm.example");
            // account node
            sipAccountData.setHost(regIp);
            sipAccountData.setUsername(regUser);
            sipAccountData.setPassword(regPassword);
            sipAccountData.setContactUriParams("");
            // port & transport type
            sipAccountData.setPort(regPort);
            // set false means udp, true means tcp
            sipAccountData.setTcpTransport(tcpTransport);
            // register
            sipAccountId = SipServiceCommand.setAccount(context, sipAccountData);
        }
        // Reported as registered only when bound and setAccount returned a non-null id.
        LineStatusManager.getInstance().setRegStatus(bindStatus && sipAccountId != null);
    }

    private void getTransportType(){
        SharedPreferences share = context.getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
        String transport = share.getString("transport", "tcp");
        // Any value other than exactly "tcp", such as "udp" or "TCP", selects UDP.
        tcpTransport = transport.equals("tcp");
    }

    public void getRegisterData(Context context){
        this.context = context;
        // A null active network counts as offline. Registration still proceeds either way.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        LineStatusManager.getInstance().setOnlineStatus(network != null && network.isConnected());
        getLineInfo();
        register();
    }

    public void makeCall(String callNoText, String username, int callType, int specificPlatformType, boolean isAddedZero, int bizType){
        // The zero is prefixed to both the dialled number and the username.
        if (isAddedZero) {
            callNoText = "0" + callNoText;
            username = "0" + username;
        }
        // For example, number "5551234", caller "desk", platform 2, call type 1, line type 1, code
        // "L1", prefix "9", username "8*7" and biz type 3 give "5551234#desk#2#1#1#L1#9#8A7#3".
        // Only the username has '*' replaced.
        String message = callNoText + "#" + this.callerName + "#" + specificPlatformType
                + "#" + callType + "#" + lineType + "#" + lineCode + "#" + linePrefix + "#" + username.replace("*", "A") + "#" + bizType;
        String call_uri = "sip:" + message + "@" + regIp + ":" + regPort;
        // Stored mute and speaker states are applied before dialling, so toggles made between
        // calls take effect.
        scAudioManager.initialise(context);
        scAudioManager.muteMicrophone(isMicOff);
        scAudioManager.setSpeakerMode(isVolumeOpen);
        SipServiceCommand.makeCall(context, sipAccountId, call_uri);
    }

    public void hangupCall(){
        SipServiceCommand.hangUpActiveCalls(context, sipAccountId);
        // Only the confirmed flag is reset; startTimer is left unchanged.
        isConfirmedCall = false;
    }

    public void controlMic(){
        // The local flag flips even when no call is active, and the new value is sent with
        // whatever callId is stored.
        isMicOff = !isMicOff;
        SipServiceCommand.setCallMute(context, sipAccountId, callId, isMicOff);
    }

    public void controlVolume(boolean isVolumeOpen){
        // Kept so the next makeCall reapplies the same speaker mode.
        this.isVolumeOpen = isVolumeOpen;
        scAudioManager.setSpeakerMode(isVolumeOpen);
    }

}
