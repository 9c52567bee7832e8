/*
 * Lets the phone place calls that a computer requests, in one of two modes picked by the tbPCType
 * toggle: a web-page mode that registers with a server and polls it for pending calls, and an
 * assistant mode that links to a desktop client over a WebSocket or an RFCOMM Bluetooth socket.
 * Sockets, Timers and worker threads never touch views themselves; they post to the Handler
 * fields, which update the shared flags (isConnected, connectedWifi, totalTry) and the UI on the
 * main thread. Each accepted number opens a call screen chosen by UserData.getCallType. The result
 * of that screen comes back in onActivityResult, which updates dataList and, in assistant mode,
 * reports the outcome to the computer.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.jalnevio.mvc.util.FirstRunUtil;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.CryptoTools;
import com.jalnevio.mvc.util.DeviceInfoModel;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.wechat.ThreadUtil;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * All connection state lives in instance fields shared by both modes. Switching the toggle reuses
 * this one activity, and setPCType tears down the other mode's timers and links.
 */
public class CallFromPCActivity extends AppCompatActivity {

    /**
     * Bluetooth link to the desktop assistant. The connect thread writes it and bluetoothSend uses
     * it. It is closed on a switch to web mode or when the activity finishes.
     */
    private BluetoothSocket bluetoothSocket;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord. The desktop side must offer the
     * same UUID, otherwise connect fails with an IOException.
     */
    private static final String serverUUID = "00101101-0100-1001-8000-00805F9B34FB";
    /**
     * Rows for received calls, newest first, because each new call is inserted at index 0. Each
     * map holds phoneNumber, phoneId, taskClass, callId, dateStartCall and phoneStatus. The
     * adapter holds this same list object.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * The phoneId of each dataList row, in the same order. setupRecyclerView rebuilds it and it is
     * passed to RecordDetailActivity, so a clicked row position indexes into it.
     */
    private ArrayList<Integer> phoneIdList = new ArrayList<>();
    private ImageView ivConnect;
    private TextView tvPCName;
    private TextView tvMyIP;
    private CheckBox checkBoxAutoClose;
    private TextView btnQRCode;
    private TextView tvConnect;
    private TextView tvTitle;
    /**
     * Set from the registration reply. The pull-data task only asks for pending calls once this
     * flag or apiRegisterSuccess is true.
     */
    private boolean webRegisterSuccess;
    private boolean apiRegisterSuccess;
    private TextView tvDescription;
    private FloatingActionButton fabReconnect;
    private String ServerUrl;
    /**
     * Repeats the proxy registration and drives the link animation in web mode; see
     * initConnectTimer.
     */
    private Timer timerConnect;
    /**
     * Polls the server for pending calls every second in web mode.
     */
    private Timer timerPullData;
    private RecyclerView recyclerView;
    private View layNoData;
    private SimpleItemRecyclerViewAdapter adapter;
    private View layLoading;
    private ImageView ivStatus;
    private ToggleButton tbPCType;
    private LoadingDialog progressDialog;
    /**
     * True between a connected and a disconnected status update. It decides whether leaving asks
     * for confirmation and whether the web-mode timer animates ivConnect.
     */
    private boolean isConnected;
    /**
     * Scanned web-login payload. It is held in a field so the login thread started from the
     * confirm dialog can still read it.
     */
    private String qrCode;
    private RefreshLayout mRefreshLayout;
    /**
     * Last number received from the computer, after cleanup. The API thread started in handlerCall
     * reads it.
     */
    private String receivePhone = "";
    /**
     * Decryption key for messages and QR payloads from the desktop assistant. onCreate chooses it
     * from the agent flag.
     */
    private String key = "";
    private static final String TAG = "CallFromPCActivity";
    /**
     * Counts automatic WebSocket reconnects. handleReconnect retries only while it is below 30, so
     * setting it to 50 stops retrying, and onOpen resets it to 0.
     */
    private int totalTry;
    TimerTask timerConnectTask;
    TimerTask timerPullDataTask;
    /**
     * True when the registration reply reported only API registration, so the status text names
     * the API rather than the web page.
     */
    private boolean isAPI = false;
    /**
     * handlerCall compares against this to drop a second call request that arrives within 1000 ms
     * of the last accepted one.
     */
    private long recentCallTime = 0;//上次拨打的时间
    /**
     * Animates ivConnect in assistant mode only; see initTCPConnectTimer.
     */
    private Timer timerTCPConnect;
    TimerTask timerTCPConnectTask;
    /**
     * Makes the token and device-info requests run only on the first assistant connection. Later
     * connections resend the cached baiduToken instead.
     */
    private boolean hasGet = false;//是否已获取
    /**
     * Filled by the 260 reply in handlerNet and forwarded to the computer as a one-field JSON
     * message keyed baidu_token.
     */
    private String baiduToken = "";
    /**
     * Transport of the assistant link: true for WebSocket, false for Bluetooth. Every send to the
     * computer chooses between webSocketWorker and bluetoothSend by this flag.
     */
    private boolean connectedWifi;
    /**
     * On a disconnect, this decides whether the tip banner shows instead of the mode description.
     */
    private boolean hasConnectedHistory = false;//提示 - 从未连接过
    /**
     * Host part of ServerUrl. It is shown as the computer name and compared with the phone IP when
     * the connect attempt times out.
     */
    private String wifiAddress;
    /**
     * Remote device whose address equals bluetoothAddress, found either among bonded devices or by
     * discovery.
     */
    private BluetoothDevice service;
    /**
     * startWebSocket strips this port, together with the scheme, from ServerUrl to get
     * wifiAddress.
     */
    private static final String serverPort = "8180";//Wifi端口固定是8180
    private String bluetoothAddress;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * connectBluetooth opens the socket only when this flag is true and service is set.
     */
    private boolean scanCompleted;//扫描结束
    private View layRight;
    private ImageView ivRight;
    private View layShowTip;
    private View ivClose;
    /**
     * Measures the roughly six-second timeout for a WebSocket connect started by startWebSocket.
     */
    private Timer timerWait;
    private TimerTask timerWaitTask;
    /**
     * Ticks of the wait timer since startWebSocket reset it to 0.
     */
    private int waitingTime;
    /**
     * Current WebSocket client. A new instance replaces it on each connect attempt made while it
     * is not open.
     */
    private WebSocketWorker webSocketWorker;

    /**
     * Views must be bound before setPCType, which writes to them and may start timers or an
     * automatic reconnect. Listeners are attached only after the mode has been applied.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_from_pc);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//防止屏幕自动锁定
        initView();

        // Restores the mode from the saved CallPCType flag. setPCType is called directly because
        // the toggle listener is attached later, in initEvent.
        tbPCType.setChecked(FirstRunUtil.getValue(this, "CallPCType"));
        setPCType(tbPCType.isChecked());//设置是网页版还是台式机
        initEvent();

        // Starts from a disconnected state. totalTry at 0 allows the full 30 automatic reconnects,
        // and isConnected false lets checkClose finish without asking.
        webRegisterSuccess = false;
        apiRegisterSuccess = false;
        isConnected = false;
        scanCompleted = false;
        qrCode = "";
        totalTry = 0;

        //获取密钥
        if (UserData.getForAgent(this)) {
            // Agent builds use a different key. The same key decrypts both handlerCall messages
            // and assistant QR codes in onActivityResult.
            key = "YOUR_AGENT_KEY";
        } else {
            key = "YOUR_APP_KEY";
        }

        //帮助
        if (FirstRunUtil.getValue(this, "ImportOpenPC")) {
            // Shown only once: the ImportOpenPC flag is cleared right after the tip screen is
            // launched, so later opens skip it.
            Intent intent = new Intent();
            intent.setClass(this, ShowTipActivity.class);
            intent.putExtra("ImageSrcId", R.mipmap.ic_tip_pc);

            // When help is enabled, the tip screen also gets a web help page with its title.
            if (UserData.getShowHelp(this)) {
                intent.putExtra("Event", "EventWeb");
                intent.putExtra("WebTitle", "如何通过电脑拨打电话？");
                intent.putExtra("WebUrl", "https://m.vendor.example/h-nd-100.html");
            }
            startActivity(intent);
            FirstRunUtil.setValue(this, "ImportOpenPC", false);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must either request the permissions or leave.
     * Declining finishes the whole activity, not just the dialog.
     */
    private void perCheckBluetoothGrant() {//提示授权蓝牙权限
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("请允许APP开启蓝牙，以便可以连接您的电脑！");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getBluetoothPermission();
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Asks for BLUETOOTH_CONNECT and BLUETOOTH_SCAN together. Only when all are granted does it
     * continue into startBluetooth, which checks both again before it registers the receiver.
     */
    private void getBluetoothPermission() {
        //蓝牙
        XXPermissions.with(this)
                //蓝牙权限
                .permission(Permission.BLUETOOTH_CONNECT)
                .permission(Permission.BLUETOOTH_SCAN)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            startBluetooth();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        //有拒绝
                        noPermissionExit();
                    }
                });
    }

    /**
     * Returns true when the adapter is already on, the result of enable() when it is off and
     * BLUETOOTH_CONNECT is granted, and false when the device has no adapter. When the adapter is
     * off and the permission is missing, neither branch runs and the initial true is returned.
     */
    public boolean enableBluetooth() {
        boolean isSuccess = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled() && XXPermissions.isGranted(this, Permission.BLUETOOTH_CONNECT)) {
            isSuccess = adapter.enable();
        } else if (adapter == null) {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Registers the receiver before connecting, because connectBluetooth may start discovery or
     * switch the adapter on and depends on ACTION_FOUND or STATE_ON to be called again. Missing
     * permissions lead back to the explanation dialog.
     */
    private void startBluetooth(){
        if (XXPermissions.isGranted(this, Permission.BLUETOOTH_CONNECT) && XXPermissions.isGranted(this, Permission.BLUETOOTH_SCAN)) {
            boolean open = enableBluetooth();
            if (open) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);//搜索有结果时调用
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);//搜索蓝牙结束时调用
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//蓝牙开关状态变化时调用
                // Unregistered in setPCType and in onPause. Each call of startBluetooth registers
                // it again.
                registerReceiver(broadcastReceiver, filter);
                connectBluetooth();
            }
        }else{
            perCheckBluetoothGrant();
        }
    }

    /**
     * Drives the retry path of connectBluetooth. A found device with the target address becomes
     * service and marks the scan complete, and the adapter turning on retries the connect that was
     * dropped while it was off.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (XXPermissions.isGranted(CallFromPCActivity.this, Permission.BLUETOOTH_CONNECT)) {
                    // Only the device whose address equals the scanned bluetoothAddress is taken;
                    // other devices found nearby are ignored.
                    if (device.getAddress().equals(bluetoothAddress)) {
                        service = device;
                        scanCompleted = true;
                        connectBluetooth();
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Only marks the scan as finished; this branch does not call connectBluetooth.
                scanCompleted = true;
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // EXTRA_STATE defaults to ERROR, so an intent without the extra never counts as
                // STATE_ON.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                    connectBluetooth();
                }
            }
        }
    };

    /**
     * Reconnects to the link saved for today, in assistant mode. The WebSocket URL wins over the
     * Bluetooth address, and nothing happens when both are empty. Any exception is swallowed, so
     * switching to assistant mode does not fail here.
     */
    private void autoConnect() {
        try {
            String wsToday = CallUtil.getWSToday(this);
            String btToday = CallUtil.getBTToday(this);
            if (!wsToday.isEmpty()) {
                startWebSocket(wsToday);
            } else if (!btToday.isEmpty()) {
                bluetoothAddress = btToday;
                startBluetooth();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops both server timers first, so registration and polling never run in assistant mode.
     * Clears hasConnectedHistory so the tip banner starts hidden. Web mode tells a connected
     * assistant to disconnect and closes both links; assistant mode shows the phone IP, restarts
     * the animation timer and tries the saved link. Both paths end by posting the disconnected
     * status.
     */
    private void setPCType(boolean isWebPage) {
        destroyConnectTimer();
        destroyPullDataTimer();
        hasConnectedHistory = false;
        if (isWebPage) {//网页版
            tvTitle.setText("示例外呼电脑网页版");
            // Registration and polling need a logged-in account. Without one, web mode shows its
            // description but never contacts the server.
            if (UserData.getHasLogin(this)) {
                startConnectTimer();
                startPullDataTimer();
            }
            btnQRCode.setText("扫码连接电脑网页版");
            tvDescription.setText("电脑网页版系统和手机APP的数据是同步的。\n适用场景：\n您在和客户沟通时，需要查看对方资料或者希望边打电话边做外呼记录时，比较适合使用此方式。");
            tvDescription.setVisibility(View.VISIBLE);

            // The disconnect notice goes out over whichever transport is live, before the sockets
            // are closed below.
            if (isConnected) {
                if (connectedWifi) {
                    webSocketWorker.send("disconnect");
                } else {
                    bluetoothSend("disconnect");
                }
            }
            if (webSocketWorker != null) {
                webSocketWorker.close();
            }
            // unregisterReceiver throws when the receiver was never registered, as happens when
            // Bluetooth was not used; the catch absorbs that.
            try {
                if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
                    bluetoothSocket.close();
                }
                if (broadcastReceiver != null) {
                    unregisterReceiver(broadcastReceiver);
                }
            } catch (Exception ignored) {
            }

            tvMyIP.setVisibility(View.GONE);
            destroyTCPConnectTimer();

        } else {//外呼助手
            tvTitle.setText("示例电销外呼助手");
            btnQRCode.setText("扫码连接外呼助手");
            tvDescription.setText("适用场景：\n您的客户号码在别的软件中，又不方便导入到示例外呼系统时，可以通过这个方式，实现快速拨打。");
            tvMyIP.setVisibility(View.VISIBLE);
            // Shows the phone's local IP so it can be compared with the computer's address.
            tvMyIP.setText(Common.getLocalIpAddress(this));
            tvDescription.setVisibility(View.VISIBLE);

            // Destroying first nulls the timer, so startTCPConnectTimer creates a new Timer and
            // task instead of scheduling a task that is already in use, which Timer rejects.
            destroyTCPConnectTimer();
            startTCPConnectTimer();

            //自动连接
            autoConnect();
        }
        // Every mode change starts from the disconnected look. A real connection updates it later
        // through setStatus(true).
        setStatus(false);
    }

    /**
     * Sends the proxy unregister request from a new thread. Any reply is delivered to handler.
     */
    private void unregisterProxy() {
        new Thread() {
            public void run() {
                Api.getInstance().handleProxyUnregister(handler, CallFromPCActivity.this);
            }
        }.start();
    }

    /**
     * Can be called from any thread because it only posts to handleShowStatus: what 0 for
     * connected, 1 for disconnected. The view updates then run on the thread that owns that
     * handler.
     */
    private void setStatus(boolean showStatus) {
        if (showStatus) {
            handleShowStatus.sendEmptyMessage(0);
        } else {
            handleShowStatus.sendEmptyMessage(1);
        }
    }

    /**
     * Created with the default constructor while the activity is built on the main thread, so it
     * is bound to that thread's Looper and may touch views. what 0 applies the connected look for
     * the current mode and transport; any other value applies the disconnected look.
     */
    private Handler handleShowStatus = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0) {
                isConnected = true;
                hasConnectedHistory = true;
                fabReconnect.setVisibility(View.GONE);
                layShowTip.setVisibility(View.GONE);

                // Web mode hides the auto-close checkbox and shows whether the web page or only
                // the API registered, based on isAPI.
                if (tbPCType.isChecked()) {
                    if (isAPI) {
                        tvConnect.setText("已连接API");
                    } else {
                        tvConnect.setText("已连接电脑网页版");
                    }
                    checkBoxAutoClose.setVisibility(View.GONE);
                    ivStatus.setImageResource(R.mipmap.ic_link_success);

                    layShowTip.setVisibility(View.GONE);
                } else {
                    tvConnect.setText("已连接外呼助手");
                    checkBoxAutoClose.setVisibility(View.VISIBLE);
                    tvPCName.setVisibility(View.VISIBLE);

                    // The computer name shown is the WebSocket host or the Bluetooth address,
                    // matching the link just opened.
                    if (connectedWifi) {
                        ivStatus.setImageResource(R.mipmap.ic_link_success_wifi);
                        tvPCName.setText(wifiAddress);
                    } else {
                        ivStatus.setImageResource(R.mipmap.ic_link_success_bluetooth);
                        tvPCName.setText(bluetoothAddress);
                    }
                }
                ivConnect.setVisibility(View.VISIBLE);
                tvDescription.setVisibility(View.GONE);
                btnQRCode.setVisibility(View.GONE);

                //自动登录百度OCR
                if (!tbPCType.isChecked()) {
                    // Only assistant mode with a stored login token does this. The first
                    // connection (hasGet false) fetches the OCR token and uploads device info on
                    // two threads; later connections send the cached token directly and skip it
                    // when it is empty.
                    String token = UserData.getToken(CallFromPCActivity.this);
                    if (token != null && !token.isEmpty()) {
                        if (!hasGet) {
                            hasGet = true;
                            new Thread() {
                                public void run() {
                                    HashMap<String, Object> param = new HashMap<>();
                                    param.put("appVersionType", 1);
                                    Api.getInstance().handleBaiduToken(param, handlerNet, CallFromPCActivity.this);
                                }
                            }.start();

                            //记录手机信息
                            new Thread() {
                                public void run() {
                                    // The device info built here depends on the transport, so
                                    // connectedWifi is passed along.
                                    JSONObject deviceInfoPC = Common.getDeviceInfoPC(CallFromPCActivity.this, connectedWifi);
                                    Api.getInstance().handleMobileDevice(deviceInfoPC.toJSONString(), handlerNet, CallFromPCActivity.this);
                                }
                            }.start();

                        } else {
                            if (!baiduToken.isEmpty()) {
                                // The token is placed into a one-field JSON object by string
                                // concatenation; for example, a token T becomes
                                // {"baidu_token":"T"}.
                                String sendMessage = "{\"baidu_token\":\"" + baiduToken + "\"}";
                                if (!connectedWifi) {
                                    bluetoothSend(sendMessage);
                                } else {
                                    try {
                                        webSocketWorker.send(sendMessage);//发送百度OCR令牌
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                isConnected = false;
                tvPCName.setVisibility(View.INVISIBLE);
                if (tbPCType.isChecked()) {
                    tvConnect.setText("未连接电脑网页版");
                } else {
                    tvConnect.setText("未连接外呼助手");
                }
                ivStatus.setImageResource(R.mipmap.ic_link_fail);
                ivConnect.setVisibility(View.GONE);
                btnQRCode.setVisibility(View.VISIBLE);
                checkBoxAutoClose.setVisibility(View.GONE);

                // Once a link has existed, the description stays hidden. The tip banner shows
                // unless the user has closed it, which sets TipForCallFromPC to false.
                if (hasConnectedHistory) {
                    tvDescription.setVisibility(View.GONE);
                    if (FirstRunUtil.getValue(CallFromPCActivity.this, "TipForCallFromPC")) {
                        layShowTip.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvDescription.setVisibility(View.VISIBLE);
                    layShowTip.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Binds the views and sets their first state. It must run before setPCType and initEvent,
     * which both use these fields. The adapter is built over dataList itself, so later edits to
     * the list only need notifyDataSetChanged.
     */
    private void initView() {
        tvTitle = findViewById(R.id.tvTitle);
        tvDescription = findViewById(R.id.tvDescription);
        btnQRCode = findViewById(R.id.btnQRCode);
        checkBoxAutoClose = findViewById(R.id.checkBoxAutoClose);
        tbPCType = findViewById(R.id.tbPCType);
        tvConnect = findViewById(R.id.tvConnect);
        tvPCName = findViewById(R.id.tvPCName);
        tvMyIP = findViewById(R.id.tvMyIP);
        ivConnect = findViewById(R.id.ivConnect);
        recyclerView = findViewById(R.id.call_item_list);
        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);
        ivStatus = findViewById(R.id.ivStatus);
        layRight = findViewById(R.id.layRight);
        ivRight = findViewById(R.id.ivRight);

        layRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.mipmap.ic_tip);
        // The help icon keeps rotating, using the rotate animation resource.
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(operatingAnim);
        findViewById(R.id.tvOther).setVisibility(View.VISIBLE);

        mRefreshLayout = findViewById(R.id.refreshLayout);
        fabReconnect = findViewById(R.id.fabReconnect);
        fabReconnect.setVisibility(View.GONE);


        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new SimpleItemRecyclerViewAdapter(CallFromPCActivity.this, dataList);
        recyclerView.setAdapter(adapter);

        // Restores the user's last auto-close choice, saved under QuickCallAutoClose.
        checkBoxAutoClose.setChecked(CallUtil.getBooleanValue(this, "QuickCallAutoClose"));
        tvPCName.setVisibility(View.INVISIBLE);
        ivConnect.setVisibility(View.GONE);

        layShowTip = findViewById(R.id.layShowTip);
        ivClose = findViewById(R.id.ivClose);
        layShowTip.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Attaches every listener. It runs after the mode is applied, so the first programmatic
     * setChecked on the toggle never reaches a listener.
     */
    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClose();
            }
        });

        btnQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    if (tbPCType.isChecked()) {
                        getQrCode();
                    } else {
                        if (!connectedWifi) {
                            getQrCode();
                        } else {
                            //如果是WIFI连接，则必须保证IP不能为0.0.0.0
                            String localIpAddress = Common.getLocalIpAddress(CallFromPCActivity.this);
                            if (localIpAddress.equals("0.0.0.0")) {//非法的IP地址
                                checkWifi();
                            } else {
                                getQrCode();
                            }
                        }
                    }
                }
            }
        });

        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CallFromPCActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId", R.mipmap.ic_tip_pc);

                if (UserData.getShowHelp(CallFromPCActivity.this)) {
                    intent.putExtra("Event", "EventWeb");
                    intent.putExtra("WebTitle", "如何通过电脑拨打电话？");
                    intent.putExtra("WebUrl", "https://m.vendor.example/h-nd-100.html");
                }
                startActivity(intent);
            }
        });

        // isPressed filters out programmatic setChecked calls, so only a user tap saves CallPCType
        // and switches the mode.
        tbPCType.setOnCheckedChangeListener((Vtb, isChecked) -> {
            if (Vtb.isPressed()) {
                FirstRunUtil.setValue(CallFromPCActivity.this, "CallPCType", isChecked);
                setPCType(isChecked);
            }
        });

        // Pull-to-refresh only ends the animation. The list is filled by incoming calls, not by
        // refreshing.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                mRefreshLayout.finishRefresh();
            }
        });

        checkBoxAutoClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uses the same isPressed filter, so only a user tap saves QuickCallAutoClose.
                if (buttonView.isPressed()) {
                    CallUtil.setBooleanValue(CallFromPCActivity.this, "QuickCallAutoClose", isChecked);
                }
            }
        });

        fabReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // connectWebsocket blocks until the handshake ends, so it runs on a new thread.
                // The outcome arrives through the WebSocketWorker callbacks.
                if (Common.isNotFastDoubleClick()) {
                    //连接
                    new Thread() {
                        public void run() {
                            connectWebsocket();
                        }
                    }.start();
                }
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the banner sets TipForCallFromPC to false, which keeps the banner hidden
                // on later disconnects as well.
                if (Common.isNotFastDoubleClick()) {
                    com.jalnevio.mvc.util.FirstRunUtil.setValue(CallFromPCActivity.this, "TipForCallFromPC", false);
                    layShowTip.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Confirming goes on to the scanner anyway; closing only dismisses the dialog.
     */
    private void checkWifi() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("请确认手机和电脑连接同一个路由器\n或者电脑连接已连接手机热点？");
        builder.setCancelAble(false);
        builder.setPositiveButton("确认连接", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getQrCode();
            }
        });
        builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Checks the CAMERA permission before the scanner opens. Without it, the explanation dialog
     * chooses between the system request and the MyPermission screen.
     */
    private void getQrCode() {
        //检查是否有相机权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            getQrCodeActivity();
        } else {
            perCheckGrant();
        }
    }

    private void perCheckGrant() {//判断手机相机权限是否授权，没有则申请授权，有则进入Activity
        MessageDialog.Builder builder = new MessageDialog.Builder(CallFromPCActivity.this);
        builder.setMessage("请开启相机访问授权，以便扫码连接！");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Never is stored after an earlier request reported a permanent denial. In that
                // case the MyPermission screen opens with request code 702 instead of asking
                // again.
                if (PermissionCheck.getValue(CallFromPCActivity.this, "Camera").equals("Never")) {
                    Intent intent = new Intent(CallFromPCActivity.this, MyPermission.class);
                    intent.putExtra("Message", "请开启手机相机授权，以便扫码连接！");
                    startActivityForResult(intent, 702);
                } else {
                    getPermission();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Records how the request was denied in PermissionCheck: Never when the callback reports a
     * permanent denial, False otherwise. perCheckGrant reads this value the next time.
     */
    private void getPermission() {
        XXPermissions.with(this)
                //相机权限
                .permission(Permission.CAMERA)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            getQrCodeActivity();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        //有拒绝
                        if (never) {
                            PermissionCheck.setValue(CallFromPCActivity.this, "Camera", "Never");
                        } else {
                            PermissionCheck.setValue(CallFromPCActivity.this, "Camera", "False");
                        }
                        noPermissionExit();
                    }
                });
    }

    /**
     * Only informs the user: the dialog cannot be cancelled, its button just dismisses it, and the
     * activity stays open.
     */
    private void noPermissionExit() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("您未同意相机权限，无法扫码登录。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows a one-page guide over btnQRCode every time (alwaysShow), using the web or assistant
     * layout by mode. The scanner starts only from onRemoved, after the guide is dismissed, and
     * returns to onActivityResult with request code 101.
     */
    private void getQrCodeActivity() {
        if (tbPCType.isChecked()) {
            NewbieGuide.with(Common.getActivityByContext(this))
                    .setLabel("guide_qrcode_pc")
                    .alwaysShow(true)
                    .setOnGuideChangedListener(new OnGuideChangedListener() {
                        @Override
                        public void onShowed(Controller controller) {
                        }

                        @Override
                        public void onRemoved(Controller controller) {
                            Intent intent = new Intent();
                            intent.setClass(CallFromPCActivity.this, QrcodeActivity.class);
                            startActivityForResult(intent, 101);
                        }
                    })
                    .addGuidePage(GuidePage.newInstance()
                            .addHighLightWithOptions(btnQRCode, HighLight.Shape.RECTANGLE, null)
                            .setLayoutRes(R.layout.view_guide_qrcode_pc))
                    .show();
        } else {
            NewbieGuide.with(Common.getActivityByContext(this))
                    .setLabel("guide_qrcode_exe")
                    .alwaysShow(true)
                    .setOnGuideChangedListener(new OnGuideChangedListener() {
                        @Override
                        public void onShowed(Controller controller) {
                        }

                        @Override
                        public void onRemoved(Controller controller) {
                            Intent intent = new Intent();
                            intent.setClass(CallFromPCActivity.this, QrcodeActivity.class);
                            startActivityForResult(intent, 101);
                        }
                    })
                    .addGuidePage(GuidePage.newInstance()
                            .addHighLightWithOptions(btnQRCode, HighLight.Shape.RECTANGLE, null)
                            .setLayoutRes(R.layout.view_guide_qrcode_exe))
                    .show();
        }
    }

    /**
     * With isWifi true, the tip screen starts for result 507 and onActivityResult then opens the
     * scanner. Otherwise it starts plainly, with the troubleshooting web page when help is
     * enabled. Both callers in this class pass false.
     */
    private void showHelp(boolean isWifi) {
        Intent intent = new Intent();
        intent.setClass(this, ShowTipActivity.class);
        intent.putExtra("ImageSrcId", R.mipmap.tip_pc_qrcode);
        if (isWifi) {
            startActivityForResult(intent, 507);
        } else {
            if (UserData.getShowHelp(this)) {
                intent.putExtra("Event", "EventWeb");
                intent.putExtra("WebTitle", "连接失败问题处理");
                intent.putExtra("WebUrl", "https://m.vendor.example/h-nd-148.html");
            }
            startActivity(intent);
        }
    }

    /**
     * Creates the timer and task when needed, then schedules the task to run at once and every
     * 1400 ms. Its only caller, setPCType, destroys the timer first, because scheduling a task
     * that is already scheduled makes Timer throw IllegalStateException.
     */
    private void startConnectTimer() {
        if (timerConnect == null) {
            initConnectTimer();
        }
        timerConnect.schedule(timerConnectTask, 0, 1400);
    }

    /**
     * Each tick runs on the Timer thread, so the registration request is made there directly,
     * carrying the phone model; its reply goes to handler. The tick also posts a random frame
     * value to handleConnectSet.
     */
    public void initConnectTimer() {
        timerConnectTask = new TimerTask() {
            @Override
            public void run() {
                JSONObject jQuery = new JSONObject();
                jQuery.put("phoneModel", DeviceInfoModel.getPhoneModel());
                Api.getInstance().handleProxyRegister(jQuery.toJSONString(), handler, CallFromPCActivity.this);
                handleConnectSet.sendEmptyMessage(Common.getRandom(7));
            }
        };
        timerConnect = new Timer();
    }

    /**
     * Picks the mipmap named ic_connect_ plus the posted value plus one, looked up by name with
     * getIdentifier; for example, value 2 shows ic_connect_3. The frame changes only while
     * isConnected is true.
     */
    Handler handleConnectSet = new Handler() {
        @Override
        public void handleMessage(@NonNull android.os.Message msg) {
            if (isConnected) {
                String resource = "ic_connect_" + (msg.what + 1);
                int id = getResources().getIdentifier(resource, "mipmap", getPackageName());
                ivConnect.setImageResource(id);
            }
        }
    };

    /**
     * Cancels and nulls both the timer and the task, so the next start builds new ones; a
     * cancelled Timer or TimerTask cannot be scheduled again.
     */
    private void destroyConnectTimer() {
        if (timerConnect != null) {
            timerConnect.cancel();
            timerConnect = null;
        }
        if (timerConnectTask != null) {
            timerConnectTask.cancel();
            timerConnectTask = null;
        }
    }

    /**
     * Polls every 1000 ms. onActivityResult starts it again after each call in web mode. The catch
     * absorbs scheduling failures, such as the IllegalStateException that Timer throws when a task
     * is scheduled twice.
     */
    private void startPullDataTimer() {
        try {
            if (timerPullData == null) {
                initPullDataTimer();
            }
            timerPullData.schedule(timerPullDataTask, 0, 1000);
        } catch (Exception e) {
        }
    }

    /**
     * The pending-call request is sent only once a registration flag is set, so ticks before
     * registration succeeds send nothing.
     */
    public void initPullDataTimer() {
        timerPullDataTask = new TimerTask() {
            @Override
            public void run() {
                if (webRegisterSuccess || apiRegisterSuccess) {
                    Api.getInstance().handleProxyPhone(handler, CallFromPCActivity.this);
                }
            }
        };
        timerPullData = new Timer();
    }

    /**
     * Same teardown as destroyConnectTimer. The 240 reply calls it before opening a call screen.
     */
    private void destroyPullDataTimer() {
        if (timerPullData != null) {
            timerPullData.cancel();
            timerPullData = null;
        }
        if (timerPullDataTask != null) {
            timerPullDataTask.cancel();
            timerPullDataTask = null;
        }
    }

    /**
     * Animation-only timer for assistant mode: every 1000 ms it posts a random frame value to
     * handleTCPConnectSet.
     */
    private void startTCPConnectTimer() {
        if (timerTCPConnect == null) {
            initTCPConnectTimer();
        }
        timerTCPConnect.schedule(timerTCPConnectTask, 0, 1000);
    }

    public void initTCPConnectTimer() {
        timerTCPConnectTask = new TimerTask() {
            @Override
            public void run() {
                handleTCPConnectSet.sendEmptyMessage(Common.getRandom(7));
            }
        };
        timerTCPConnect = new Timer();
    }

    /**
     * Same frame lookup as handleConnectSet, but without the isConnected check, so it animates
     * even before a link exists.
     */
    Handler handleTCPConnectSet = new Handler() {
        @Override
        public void handleMessage(@NonNull android.os.Message msg) {
            String resource = "ic_connect_" + (msg.what + 1);
            int id = getResources().getIdentifier(resource, "mipmap", getPackageName());
            ivConnect.setImageResource(id);
        }
    };

    /**
     * Called before each restart and on finish, so at most one animation timer runs.
     */
    private void destroyTCPConnectTimer() {
        if (timerTCPConnect != null) {
            timerTCPConnect.cancel();
            timerTCPConnect = null;
        }
        if (timerTCPConnectTask != null) {
            timerTCPConnectTask.cancel();
            timerTCPConnectTask = null;
        }
    }

    /**
     * Starts the connect timeout. startWebSocket resets waitingTime to 0 just before this call.
     */
    private void startWaitTimer() {
        if (timerWait == null) {
            initWaitTimer();
        }
        timerWait.schedule(timerWaitTask, 0, 1000);
    }

    /**
     * Ticks at once and then every second, incrementing waitingTime on the Timer thread. The tick
     * that makes it 7, about six seconds after the start, posts to handleWaitEnd, and every later
     * tick posts again until the timer is destroyed.
     */
    public void initWaitTimer() {
        timerWaitTask = new TimerTask() {
            @Override
            public void run() {
                waitingTime++;
                if (waitingTime > 6) {
                    handleWaitEnd.sendEmptyMessage(0);
                }
            }
        };
        timerWait = new Timer();
    }

    /**
     * Runs on the main thread when the WebSocket has reported neither success nor error in time.
     * It stops the timer first so the dialog appears once, clears today's WebSocket URL so
     * autoConnect will not retry it, and words the message by whether the two IPs share their
     * first three segments.
     */
    Handler handleWaitEnd = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            destroyWaitTimer();

            CallUtil.setWSToday(CallFromPCActivity.this, "");

            String myIP = Common.getLocalIpAddress(CallFromPCActivity.this);
            boolean near = isIPNear(myIP, wifiAddress);
            String message = "";
            // A near result means the phone and computer share the address prefix, so the message
            // points at the assistant program or a firewall. Otherwise both IPs are shown.
            if (near) {
                message = "手机连接电脑失败，请确认“示例电销外呼助手”已正常启动并排除防火墙限制。";
            } else {
                message = "手机IP：" + myIP + "\n" + "电脑IP：" + wifiAddress +
                        "\n手机和电脑是否没有连接同一个路由器？\n";
            }

            MessageDialog.Builder builder = new MessageDialog.Builder(CallFromPCActivity.this);
            builder.setTitle("连接电脑客户端失败");
            builder.setMessage(message + "\n选择“继续”，继续检测连接失败的原因。");
            builder.setCancelAble(false);
            // Continuing only closes this dialog. The loading dialog stays up, so a late success
            // or error from the socket can still be reported by mHandler.
            builder.setPositiveButton("继续检测", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Closing also hides the loading dialog and opens the plain troubleshooting tip.
            builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.dismiss();
                    showHelp(false);
                    dialog.dismiss();
                }
            });
            builder.create().show();

        }
    };

    /**
     * Called on timeout, success and error, and when finishing. It nulls both fields so a later
     * startWebSocket builds a new timer.
     */
    private void destroyWaitTimer() {
        if (timerWait != null) {
            timerWait.cancel();
            timerWait = null;
        }
        if (timerWaitTask != null) {
            timerWaitTask.cancel();
            timerWaitTask = null;
        }
    }

    /**
     * Handles replies to the OCR token and device-info requests, and every reply first hides the
     * loading dialog. A what of 260 with code 10000 stores accessToken, calls
     * CallUtil.updateOCRCallToday and pushes the token over the live transport; other codes show
     * the server message.
     */
    private Handler handlerNet = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Bundle bundle = msg.getData();
            if (msg.what == 260) {//OCR令牌
                ResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    CallUtil.updateOCRCallToday(CallFromPCActivity.this);
                    baiduToken = (String) resultBean.getResult().get("accessToken");
                    //需要实时把百度OCR Token发给电脑
                    String sendMessage = "{\"baidu_token\":\"" + baiduToken + "\"}";
                    if (!connectedWifi) {
                        bluetoothSend(sendMessage);
                    } else {
                        try {
                            webSocketWorker.send(sendMessage);//发送百度OCR令牌
                        } catch (Exception e) {
                        }
                    }
                } else {
                    Toasty.error(CallFromPCActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }
        }
    };

    /*******************************************************************************
     * @Description 处理接口返回的消息
     ********************************************************************************/
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Every reply is parsed as a ResultBean before the what value is checked, and 10000 is
            // treated as success in each branch.
            Bundle bundle = msg.getData();
            ResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
            // The reply carries two Booleans. Web registration takes priority, so isAPI becomes
            // true only when the web page is not registered but the API is. When neither is
            // registered, the disconnected look is shown.
            if (msg.what == 239) {//注册代理
                if (resultBean.getCode() == 10000) {
                    webRegisterSuccess = (Boolean) resultBean.getResult().get("webRegisterSuccess");
                    apiRegisterSuccess = (Boolean) resultBean.getResult().get("apiRegisterSuccess");
                    if (webRegisterSuccess) {
                        isAPI = false;
                        setStatus(true);
                    } else {
                        if (apiRegisterSuccess) {
                            isAPI = true;
                            setStatus(true);
                        } else {
                            setStatus(false);
                        }
                    }
                } else {
                    setStatus(false);
                    Toasty.error(CallFromPCActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 240) {//获取代理外呼
                // Dialing needs a non-empty result, an account that has not expired, and remaining
                // quota. A phoneId of 0 returns without dialing and leaves polling running.
                if (resultBean.getCode() == 10000) {
                    if (resultBean.getResult().size() != 0) {
                        if (Common.checkExpire(CallFromPCActivity.this)) {
                            if (Common.checkOverLimit(CallFromPCActivity.this)) {//判断剩余拨打数量
                                if ((int) resultBean.getResult().get("phoneId") == 0) {
                                    return;
                                } else {
                                    // Polling stops while the call screen is open.
                                    // onActivityResult restarts it when a call returns in web
                                    // mode.
                                    destroyPullDataTimer();
                                    int taskClass = (int) resultBean.getResult().get("taskClass");
                                    // A taskClass of 4 is passed on to the call screen as FromCRM
                                    // true.
                                    boolean fromCRM = taskClass == 4;

                                    //网页版获取数据
                                    if (UserData.getCallType(CallFromPCActivity.this) == 1) {
                                        // The call type chooses the screen and the request code: 1
                                        // gives SipCallActivity (301), 3 or 7 give CBCallActivity
                                        // (304), 6 gives CBTCallActivity (306), 5 gives
                                        // AXBCallActivity (305), 9 gives AXBDCallActivity (705),
                                        // 8, 11, 13 or 14 give CBDCallActivity (706), and anything
                                        // else gives SimCallActivity (303). onActivityResult
                                        // treats all seven codes as a finished call.
                                        Intent intent = new Intent(CallFromPCActivity.this, SipCallActivity.class);
                                        intent.putExtra("RecordMode", "SINGLE");
                                        intent.putExtra("PhoneNumber", resultBean.getResult().get("phoneNumber").toString());
                                        intent.putExtra("Name", resultBean.getResult().get("cname").toString());
                                        intent.putExtra("PhoneId", (int) resultBean.getResult().get("phoneId"));
                                        intent.putExtra("TaskClass", taskClass);
                                        intent.putExtra("FromCRM", fromCRM);
                                        intent.putExtra("FromTask", false);
                                        intent.putExtra("IsProxy", true);//代理拨打
                                        // In this branch only the SIP screen gets CallWay 5; every
                                        // other screen gets 6.
                                        intent.putExtra("CallWay", 5);
                                        startActivityForResult(intent, 301);
                                    } else if (UserData.getCallType(CallFromPCActivity.this) == 3
                                            || UserData.getCallType(CallFromPCActivity.this) == 7) {
                                        Intent intent = new Intent(CallFromPCActivity.this, CBCallActivity.class);
                                        intent.putExtra("RecordMode", "SINGLE");
                                        intent.putExtra("PhoneNumber", resultBean.getResult().get("phoneNumber").toString());
                                        intent.putExtra("Name", resultBean.getResult().get("cname").toString());
                                        intent.putExtra("PhoneId", (int) resultBean.getResult().get("phoneId"));
                                        intent.putExtra("TaskClass", taskClass);
                                        intent.putExtra("FromCRM", fromCRM);
                                        intent.putExtra("FromTask", false);
                                        intent.putExtra("IsProxy", true);//代理拨打
                                        intent.putExtra("CallWay", 6);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivityForResult(intent, 304);
                                    } else if (UserData.getCallType(CallFromPCActivity.this) == 6) {
                                        Intent intent = new Intent(CallFromPCActivity.this, CBTCallActivity.class);
                                        intent.putExtra("RecordMode", "SINGLE");
                                        intent.putExtra("PhoneNumber", resultBean.getResult().get("phoneNumber").toString());
                                        intent.putExtra("Name", resultBean.getResult().get("cname").toString());
                                        intent.putExtra("PhoneId", (int) resultBean.getResult().get("phoneId"));
                                        intent.putExtra("TaskClass", taskClass);
                                        intent.putExtra("FromCRM", fromCRM);
                                        intent.putExtra("FromTask", false);
                                        intent.putExtra("IsProxy", true);//代理拨打
                                        intent.putExtra("CallWay", 6);//默认局域网电脑拨打方式
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivityForResult(intent, 306);
                                    } else if (UserData.getCallType(CallFromPCActivity.this) == 5) {
                                        Intent intent = new Intent(CallFromPCActivity.this, AXBCallActivity.class);
                                        intent.putExtra("RecordMode", "SINGLE");
                                        intent.putExtra("PhoneNumber", resultBean.getResult().get("phoneNumber").toString());
                                        intent.putExtra("Name", resultBean.getResult().get("cname").toString());
                                        intent.putExtra("PhoneId", (int) resultBean.getResult().get("phoneId"));
                                        intent.putExtra("TaskClass", taskClass);
                                        intent.putExtra("FromCRM", fromCRM);
                                        intent.putExtra("FromTask", false);
                                        intent.putExtra("IsProxy", true);//代理拨打
                                        intent.putExtra("CallWay", 6);//默认局域网电脑拨打方式
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivityForResult(intent, 305);
                                    } else if (UserData.getCallType(CallFromPCActivity.this) == 9) {
                                        Intent intent = new Intent(CallFromPCActivity.this, AXBDCallActivity.class);
                                        intent.putExtra("RecordMode", "SINGLE");
                                        intent.putExtra("PhoneNumber", resultBean.getResult().get("phoneNumber").toString());
                                        intent.putExtra("Name", resultBean.getResult().get("cname").toString());
                                        intent.putExtra("PhoneId", (int) resultBean.getResult().get("phoneId"));
                                        intent.putExtra("TaskClass", taskClass);
                                        intent.putExtra("FromCRM", fromCRM);
                                        intent.putExtra("FromTask", false);
                                        intent.putExtra("IsProxy", true);//代理拨打
                                        intent.putExtra("CallWay", 6);//默认局域网电脑拨打方式
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivityForResult(intent, 705);
                                    } else if (UserData.getCallType(CallFromPCActivity.this) == 8
                                            || UserData.getCallType(CallFromPCActivity.this) == 11
                                            || UserData.getCallType(CallFromPCActivity.this) == 13
                                            || UserData.getCallType(CallFromPCActivity.this) == 14) {
                                        Intent intent = new Intent(CallFromPCActivity.this, CBDCallActivity.class);
                                        intent.putExtra("RecordMode", "SINGLE");
                                        intent.putExtra("PhoneNumber", resultBean.getResult().get("phoneNumber").toString());
                                        intent.putExtra("Name", resultBean.getResult().get("cname").toString());
                                        intent.putExtra("PhoneId", (int) resultBean.getResult().get("phoneId"));
                                        intent.putExtra("TaskClass", taskClass);
                                        intent.putExtra("FromCRM", fromCRM);
                                        intent.putExtra("FromTask", false);
                                        intent.putExtra("IsProxy", true);//代理拨打
                                        intent.putExtra("CallWay", 6);//默认局域网电脑拨打方式
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivityForResult(intent, 706);
                                    } else {
                                        Intent intent = new Intent(CallFromPCActivity.this, SimCallActivity.class);
                                        intent.putExtra("RecordMode", "SINGLE");
                                        intent.putExtra("PhoneNumber", resultBean.getResult().get("phoneNumber").toString());
                                        intent.putExtra("Name", resultBean.getResult().get("cname").toString());
                                        //单位
                                        intent.putExtra("Company", resultBean.getResult().get("company").toString());
                                        intent.putExtra("PhoneId", (int) resultBean.getResult().get("phoneId"));
                                        intent.putExtra("TaskClass", taskClass);
                                        intent.putExtra("FromCRM", fromCRM);
                                        intent.putExtra("FromTask", false);
                                        intent.putExtra("IsProxy", true);//代理拨打
                                        intent.putExtra("CallWay", 6);//默认局域网电脑拨打方式
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivityForResult(intent, 303);
                                    }

                                    // The row is inserted at index 0 with phoneStatus 0 and callId
                                    // 0, so the newest call is listed first. onActivityResult
                                    // later updates phoneStatus by phoneId.
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("phoneNumber", resultBean.getResult().get("phoneNumber"));
                                    map.put("phoneId", resultBean.getResult().get("phoneId"));
                                    map.put("taskClass", resultBean.getResult().get("taskClass"));
                                    map.put("callId", 0);
                                    map.put("dateStartCall", Common.getDateFullString(Calendar.getInstance()));
                                    map.put("phoneStatus", 0);
                                    dataList.add(0, map);
                                    setupRecyclerView();
                                }
                            }
                        }
                    }
                } else {
                    Toasty.error(CallFromPCActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 601) {//拨打伪任务电话
                // Unlike the 240 branch, this one checks neither for an empty result nor for
                // phoneId 0, does not stop polling, passes CallWay 5 for every call type, and adds
                // AutoClose when the checkbox is ticked.
                if (resultBean.getCode() == 10000) {
                    if (Common.checkExpire(CallFromPCActivity.this)) {
                        if (Common.checkOverLimit(CallFromPCActivity.this)) {//判断剩余拨打数量

                            int taskClass = (int) resultBean.getResult().get("taskClass");
                            boolean fromCRM = taskClass == 4;

                            // Same mapping from call type to screen and request code as the 240
                            // branch.
                            if (UserData.getCallType(CallFromPCActivity.this) == 1) {
                                Intent intent = new Intent(CallFromPCActivity.this, SipCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", (String) resultBean.getResult().get("phoneNumber"));
                                intent.putExtra("PhoneId", (int) resultBean.getResult().get("phoneId"));
                                intent.putExtra("TaskClass", taskClass);
                                intent.putExtra("FromTask", false);
                                intent.putExtra("FromCRM", fromCRM);
                                intent.putExtra("CallWay", 5);
                                if (checkBoxAutoClose.isChecked()) {
                                    intent.putExtra("AutoClose", true);
                                }
                                startActivityForResult(intent, 301);
                            } else if (UserData.getCallType(CallFromPCActivity.this) == 3
                                    || UserData.getCallType(CallFromPCActivity.this) == 7) {
                                Intent intent = new Intent(CallFromPCActivity.this, CBCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", (String) resultBean.getResult().get("phoneNumber"));
                                intent.putExtra("PhoneId", (int) resultBean.getResult().get("phoneId"));
                                intent.putExtra("TaskClass", taskClass);
                                intent.putExtra("FromTask", false);
                                intent.putExtra("FromCRM", fromCRM);
                                intent.putExtra("CallWay", 5);
                                if (checkBoxAutoClose.isChecked()) {
                                    intent.putExtra("AutoClose", true);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivityForResult(intent, 304);
                            } else if (UserData.getCallType(CallFromPCActivity.this) == 6) {//转接
                                Intent intent = new Intent(CallFromPCActivity.this, CBTCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", (String) resultBean.getResult().get("phoneNumber"));
                                intent.putExtra("PhoneId", (int) resultBean.getResult().get("phoneId"));
                                intent.putExtra("TaskClass", taskClass);
                                intent.putExtra("FromTask", false);
                                intent.putExtra("FromCRM", fromCRM);
                                intent.putExtra("CallWay", 5);
                                if (checkBoxAutoClose.isChecked()) {
                                    intent.putExtra("AutoClose", true);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivityForResult(intent, 306);
                            } else if (UserData.getCallType(CallFromPCActivity.this) == 5) {//AXB
                                Intent intent = new Intent(CallFromPCActivity.this, AXBCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", (String) resultBean.getResult().get("phoneNumber"));
                                intent.putExtra("PhoneId", (int) resultBean.getResult().get("phoneId"));
                                intent.putExtra("TaskClass", taskClass);
                                intent.putExtra("FromTask", false);
                                intent.putExtra("FromCRM", fromCRM);
                                intent.putExtra("CallWay", 5);
                                if (checkBoxAutoClose.isChecked()) {
                                    intent.putExtra("AutoClose", true);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivityForResult(intent, 305);
                            } else if (UserData.getCallType(CallFromPCActivity.this) == 9) {
                                Intent intent = new Intent(CallFromPCActivity.this, AXBDCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", (String) resultBean.getResult().get("phoneNumber"));
                                intent.putExtra("PhoneId", (int) resultBean.getResult().get("phoneId"));
                                intent.putExtra("TaskClass", taskClass);
                                intent.putExtra("FromTask", false);
                                intent.putExtra("FromCRM", fromCRM);
                                intent.putExtra("CallWay", 5);
                                if (checkBoxAutoClose.isChecked()) {
                                    intent.putExtra("AutoClose", true);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivityForResult(intent, 705);
                            } else if (UserData.getCallType(CallFromPCActivity.this) == 8
                                    || UserData.getCallType(CallFromPCActivity.this) == 11
                                    || UserData.getCallType(CallFromPCActivity.this) == 13
                                    || UserData.getCallType(CallFromPCActivity.this) == 14) {
                                Intent intent = new Intent(CallFromPCActivity.this, CBDCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", (String) resultBean.getResult().get("phoneNumber"));
                                intent.putExtra("PhoneId", (int) resultBean.getResult().get("phoneId"));
                                intent.putExtra("TaskClass", taskClass);
                                intent.putExtra("FromTask", false);
                                intent.putExtra("FromCRM", fromCRM);
                                intent.putExtra("CallWay", 5);
                                if (checkBoxAutoClose.isChecked()) {
                                    intent.putExtra("AutoClose", true);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivityForResult(intent, 706);
                            } else {
                                Intent intent = new Intent(CallFromPCActivity.this, SimCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", (String) resultBean.getResult().get("phoneNumber"));
                                intent.putExtra("PhoneId", (int) resultBean.getResult().get("phoneId"));
                                intent.putExtra("TaskClass", taskClass);
                                intent.putExtra("FromTask", false);
                                intent.putExtra("FromCRM", fromCRM);
                                intent.putExtra("CallWay", 5);
                                if (checkBoxAutoClose.isChecked()) {
                                    intent.putExtra("AutoClose", true);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivityForResult(intent, 303);
                            }

                            // Same row insert as in the 240 branch, so these calls appear in the
                            // list and can be matched when the call returns.
                            Map<String, Object> map = new HashMap<>();
                            map.put("phoneNumber", resultBean.getResult().get("phoneNumber"));
                            map.put("phoneId", resultBean.getResult().get("phoneId"));
                            map.put("taskClass", resultBean.getResult().get("taskClass"));
                            map.put("callId", 0);
                            map.put("dateStartCall", Common.getDateFullString(Calendar.getInstance()));
                            map.put("phoneStatus", 0);
                            dataList.add(0, map);
                            setupRecyclerView();
                        }
                    }
                } else {
                    Toasty.error(CallFromPCActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 617) {
                // For these two replies, success needs no action; a failure only shows the server
                // message.
                if (resultBean.getCode() != 10000) {
                    Toasty.error(CallFromPCActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 618) {
                if (resultBean.getCode() != 10000) {
                    Toasty.error(CallFromPCActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 141) {
                // The result is parsed a second time here. Code 20029 shows the expiry toast, and
                // other codes are ignored.
                ResultBean resultBean3 = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (resultBean3.getCode() == 20029) {//账号到期
                    Toasty.error(CallFromPCActivity.this, "账号到期，请续费！", Toast.LENGTH_LONG, true).show();
                }
            }
        }
    };

    /*******************************************************************************
     * @Description IP地址是否在同一网段
     ********************************************************************************/
    private boolean isIPNear(String myIP, String pcIP) {
        // Compares the first three dot-separated segments as strings: A.B.C.5 and A.B.C.9 are
        // near, while A.B.D.5 is not. A null or short address throws inside the try and yields
        // false.
        try {
            String[] parts1 = myIP.split("\\.");
            String[] parts2 = pcIP.split("\\.");
            return parts1[0].equals(parts2[0]) && parts1[1].equals(parts2[1]) && parts1[2].equals(parts2[2]);
        } catch (Exception e) {
            return false;
        }
    }

    /*******************************************************************************
     * @Description 开始Wifi连接
     ********************************************************************************/
    private void startWebSocket(String serverUrl) {
        // Stores the URL for reconnects and for the success handler, which saves it as today's
        // link.
        ServerUrl = serverUrl;
        wifiAddress = ServerUrl.replace("ws://", "").replace(":" + serverPort, "");//取出IP地址
        LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(this);
        loadBuilder.setTitle("正在通过Wifi连接电脑端...");
        progressDialog = loadBuilder.create();
        // Cannot be cancelled. It is closed by mHandler on success or error, or by the close
        // button of the timeout dialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Reset before the timer starts, so the timeout counts from this attempt.
        waitingTime = 0;
        startWaitTimer();
        // connectBlocking waits for the handshake, so the connect runs on its own thread.
        new Thread() {
            public void run() {
                connectWebsocket();
            }
        }.start();
    }

    /*******************************************************************************
     * @Description 绑定显示
     ********************************************************************************/
    private void setupRecyclerView() {
        // phoneIdList is rebuilt from scratch each time so its order matches dataList, up to the
        // first 5000 rows; with 5200 rows, indices 0 to 4999 are included. The loading view is
        // hidden once any result has been shown.
        phoneIdList.clear();
        if (dataList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            //主动外呼组装Id
            for (int i = 0; i < dataList.size(); i++) {
                if (i < 5000) {//最多只取5000个Id
                    phoneIdList.add((int) dataList.get(i).get("phoneId"));
                }
            }
        }
        layLoading.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Renders dataList rows. The list instance is shared with the activity, so inserts at index 0
     * appear after notifyDataSetChanged. It reads tbPCType, checkBoxAutoClose and phoneIdList from
     * the enclosing activity.
     */
    private class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final Activity mParent;
        private final List<Map<String, Object>> mValues;

        SimpleItemRecyclerViewAdapter(Activity parent, List<Map<String, Object>> mValues) {
            this.mValues = mValues;
            this.mParent = parent;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pc_call_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Positions are shown starting from 1; for example, the first row reads [ 1 ].
            holder.tvIndex.setText("[ " + (position + 1) + " ]");
            holder.tvPhoneNumber.setText(mValues.get(position).get("phoneNumber").toString());
            holder.tvDate.setText("接收时间：" + mValues.get(position).get("dateStartCall").toString());

            holder.itemView.setTag(mValues.get(position));
            // Status codes 1 to 8 each have their own Common styling call. The value 0, which
            // every new row starts with, matches no case and leaves tvCallStatus unchanged.
            int status = (int) mValues.get(position).get("phoneStatus");
            switch (status) {
                case 1://未拨
                    Common.setStatusNew(mParent, holder.tvCallStatus);
                    break;
                case 2://已联
                    Common.setStatusConnected(mParent, holder.tvCallStatus, UserData.getCallType(mParent), 0);
                    break;
                case 3://未联
                    Common.setStatusUnConnected(mParent, holder.tvCallStatus, UserData.getCallType(mParent), 0);
                    break;
                case 4://号错
                    Common.setStatusFail(mParent, holder.tvCallStatus);
                    break;
                case 5://风险
                    Common.setStatusRisk(mParent, holder.tvCallStatus);
                    break;
                case 6://黑名单
                    Common.setStatusBlack(mParent, holder.tvCallStatus);
                    break;
                case 7://无
                    Common.setStatusNone(mParent, holder.tvCallStatus);
                    break;
                case 8://跳过
                    Common.setStatusSkip(mParent, holder.tvCallStatus);
                    break;
                default:
                    break;
            }
            // Redial repeats the expiry and quota checks, then uses the same mapping from call
            // type to screen and request code as the message handler. CallWay is 6 in web mode and
            // 5 in assistant mode, and AutoClose follows the checkbox. The position is the one
            // captured when the row was bound.
            holder.tvReCall.setOnClickListener(v -> {
                if (Common.isNotFastDoubleClick()) {
                    if (Common.checkExpire(mParent)) {
                        if (Common.checkOverLimit(mParent)) {//判断剩余拨打数量
                            int taskClass = (int) mValues.get(position).get("taskClass");
                            boolean fromCRM = taskClass == 4;
                            if (UserData.getCallType(mParent) == 1) {//SIP
                                Intent intent = new Intent(mParent, SipCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", mValues.get(position).get("phoneNumber").toString());
                                intent.putExtra("PhoneId", (int) mValues.get(position).get("phoneId"));
                                intent.putExtra("TaskClass", taskClass);
                                intent.putExtra("FromCRM", fromCRM);
                                intent.putExtra("FromTask", false);
                                intent.putExtra("CallWay", tbPCType.isChecked() ? 6 : 5);
                                if (checkBoxAutoClose.isChecked()) {
                                    intent.putExtra("AutoClose", true);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mParent.startActivityForResult(intent, 301);
                            } else if (UserData.getCallType(mParent) == 3 || UserData.getCallType(mParent) == 7) {
                                Intent intent = new Intent(mParent, CBCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", mValues.get(position).get("phoneNumber").toString());
                                intent.putExtra("PhoneId", (int) mValues.get(position).get("phoneId"));
                                intent.putExtra("TaskClass", taskClass);

                                intent.putExtra("FromCRM", fromCRM);
                                intent.putExtra("FromTask", false);

                                if (tbPCType.isChecked()) {
                                    intent.putExtra("CallWay", 6);
                                } else {
                                    intent.putExtra("CallWay", 5);
                                }
                                if (checkBoxAutoClose.isChecked()) {
                                    intent.putExtra("AutoClose", true);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mParent.startActivityForResult(intent, 304);
                            } else if (UserData.getCallType(mParent) == 6) {//转接
                                Intent intent = new Intent(mParent, CBTCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", mValues.get(position).get("phoneNumber").toString());
                                intent.putExtra("PhoneId", (int) mValues.get(position).get("phoneId"));
                                intent.putExtra("TaskClass", taskClass);

                                intent.putExtra("FromCRM", fromCRM);
                                intent.putExtra("FromTask", false);

                                if (tbPCType.isChecked()) {
                                    intent.putExtra("CallWay", 6);
                                } else {
                                    intent.putExtra("CallWay", 5);
                                }
                                if (checkBoxAutoClose.isChecked()) {
                                    intent.putExtra("AutoClose", true);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mParent.startActivityForResult(intent, 306);
                            } else if (UserData.getCallType(mParent) == 5) {//AXB
                                Intent intent = new Intent(mParent, AXBCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", mValues.get(position).get("phoneNumber").toString());
                                intent.putExtra("PhoneId", (int) mValues.get(position).get("phoneId"));
                                intent.putExtra("TaskClass", taskClass);

                                intent.putExtra("FromCRM", fromCRM);
                                intent.putExtra("FromTask", false);

                                if (tbPCType.isChecked()) {
                                    intent.putExtra("CallWay", 6);
                                } else {
                                    intent.putExtra("CallWay", 5);
                                }
                                if (checkBoxAutoClose.isChecked()) {
                                    intent.putExtra("AutoClose", true);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mParent.startActivityForResult(intent, 305);
                            } else if (UserData.getCallType(mParent) == 9) {
                                Intent intent = new Intent(mParent, AXBDCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", mValues.get(position).get("phoneNumber").toString());
                                intent.putExtra("PhoneId", (int) mValues.get(position).get("phoneId"));
                                intent.putExtra("TaskClass", taskClass);

                                intent.putExtra("FromCRM", fromCRM);
                                intent.putExtra("FromTask", false);

                                if (tbPCType.isChecked()) {
                                    intent.putExtra("CallWay", 6);
                                } else {
                                    intent.putExtra("CallWay", 5);
                                }
                                if (checkBoxAutoClose.isChecked()) {
                                    intent.putExtra("AutoClose", true);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mParent.startActivityForResult(intent, 705);
                            } else if (UserData.getCallType(mParent) == 8
                                    || UserData.getCallType(mParent) == 11
                                    || UserData.getCallType(mParent) == 13
                                    || UserData.getCallType(mParent) == 14) {
                                Intent intent = new Intent(mParent, CBDCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", mValues.get(position).get("phoneNumber").toString());
                                intent.putExtra("PhoneId", (int) mValues.get(position).get("phoneId"));
                                intent.putExtra("TaskClass", taskClass);

                                intent.putExtra("FromCRM", fromCRM);
                                intent.putExtra("FromTask", false);

                                if (tbPCType.isChecked()) {
                                    intent.putExtra("CallWay", 6);
                                } else {
                                    intent.putExtra("CallWay", 5);
                                }
                                if (checkBoxAutoClose.isChecked()) {
                                    intent.putExtra("AutoClose", true);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mParent.startActivityForResult(intent, 706);
                            } else {
                                Intent intent = new Intent(mParent, SimCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", mValues.get(position).get("phoneNumber").toString());
                                intent.putExtra("PhoneId", (int) mValues.get(position).get("phoneId"));
                                intent.putExtra("TaskClass", taskClass);

                                intent.putExtra("FromCRM", fromCRM);
                                intent.putExtra("FromTask", false);

                                if (tbPCType.isChecked()) {
                                    intent.putExtra("CallWay", 6);
                                } else {
                                    intent.putExtra("CallWay", 5);
                                }
                                if (checkBoxAutoClose.isChecked()) {
                                    intent.putExtra("AutoClose", true);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mParent.startActivityForResult(intent, 303);
                            }
                        }
                    }
                }
            });
            // The detail screen gets the row index together with phoneIdList. Both follow dataList
            // order, so the index selects this row's phoneId while it is below 5000.
            holder.itemView.setOnClickListener(v -> {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(mParent, RecordDetailActivity.class);
                    intent.putExtra("Index", position);
                    intent.putIntegerArrayListExtra("PhoneIdList", phoneIdList);
                    intent.putExtra("RecordMode", "LIST");
                    intent.putExtra("FromTask", false);
                    intent.putExtra("IsSameTAGS", false);
                    mParent.startActivityForResult(intent, 401);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Holds the five row views, looked up once per inflated item.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvPhoneNumber;
            final TextView tvDate;
            final TextView tvCallStatus;
            final TextView tvReCall;
            final TextView tvIndex;

            ViewHolder(View view) {
                super(view);
                tvPhoneNumber = view.findViewById(R.id.tvPhoneNumber);
                tvDate = view.findViewById(R.id.tvDate);
                tvCallStatus = view.findViewById(R.id.tvCallStatus);
                tvReCall = view.findViewById(R.id.tvReCall);
                tvIndex = view.findViewById(R.id.tvIndex);
            }
        }
    }


    /**
     * Its callbacks run on the WebSocket library's own threads, so each one only posts to a
     * Handler or calls setStatus.
     */
    private class WebSocketWorker extends WebSocketClient {

        public WebSocketWorker(URI serverUri) {
            // Uses Draft_6455, the library's implementation of the standard WebSocket protocol.
            super(serverUri, new Draft_6455());
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            // Success goes to mHandler as what 1. connectedWifi is set so later sends use this
            // socket, and totalTry resets so a later drop gets 30 fresh retries.
            Message success = Message.obtain();
            success.what = 1;
            success.obj = "成功";
            mHandler.sendMessage(success);
            connectedWifi = true;
            totalTry = 0;
            setStatus(true);
        }

        @Override
        public void onMessage(String message) {
            // Each text frame goes to handlerCall under the key info, the same path Bluetooth
            // reads use, so both transports share one decoder.
            Bundle bundle = new Bundle();
            bundle.putString("info", message);
            android.os.Message msg = new android.os.Message();
            msg.setData(bundle);
            handlerCall.sendMessage(msg);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Every close, local or remote, marks the link as down and asks handleReconnect to
            // retry. totalTry decides whether it actually does.
            setStatus(false);
            handleReconnect.sendEmptyMessage(0);
        }

        @Override
        public void onError(Exception ex) {
            // Errors go to mHandler as what 0 with the exception text. The failure dialog appears
            // only while the loading dialog is showing.
            Message success = Message.obtain();
            success.what = 0;
            success.obj = ex.getMessage();
            mHandler.sendMessage(success);
            setStatus(false);
        }
    }

    /**
     * If the adapter is off, it requests enable and returns; the STATE_ON broadcast calls this
     * method again. Otherwise it looks for bluetoothAddress among bonded devices. A match connects
     * at once; no match starts discovery and shows a not-paired message, and the receiver calls
     * back here when the device is found.
     */
    private void connectBluetooth() {  //连接蓝牙
        if (XXPermissions.isGranted(this, Permission.BLUETOOTH_CONNECT)) {
            // 蓝牙适配器
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
                return;
            }
            if (bluetoothAdapter != null) {
                //获取连接过的蓝牙
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                // A cached service for a different address is dropped, so a newly scanned computer
                // does not reuse the previous device.
                if (service != null && !service.getAddress().equals(bluetoothAddress)) {
                    service = null;
                }
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getAddress().equals(bluetoothAddress)) {
                        service = device;
                        break;
                    }
                }
                if (service != null) {//如果曾经连接过不用扫描周围设备
                    scanCompleted = true;
                } else {//寻找可连接的设备
                    bluetoothAdapter.startDiscovery();//扫描周围蓝牙设备
                    setStatus(false);
                    android.os.Message message = android.os.Message.obtain();
                    message.what = 0;
                    message.obj = "手机蓝牙尚未与电脑蓝牙配对！\n该电脑蓝牙ID = " + bluetoothAddress;
                    mHandlerBluetooth.sendMessage(message);
                }
            }
            if (service != null && scanCompleted) {//配对过，连接
                // connect blocks until the RFCOMM link is up or fails, so it runs on its own
                // thread. That thread then stays in bluetoothReceive until the link ends.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (XXPermissions.isGranted(CallFromPCActivity.this, Permission.BLUETOOTH_CONNECT)) {
                                // 蓝牙连接
                                bluetoothSocket = service.createRfcommSocketToServiceRecord(UUID.fromString(serverUUID)); //创建Bluetooth Socket
                                bluetoothSocket.connect(); //socket连接
                                // connectedWifi false sends all later messages to the computer
                                // through bluetoothSend.
                                connectedWifi = false;
                                setStatus(true);

                                android.os.Message message = android.os.Message.obtain();
                                message.what = 1;
                                message.obj = "蓝牙连接成功";
                                mHandlerBluetooth.sendMessage(message);

                                //接收电脑端的消息
                                bluetoothReceive(bluetoothSocket);
                            }
                        } catch (IOException e) {
                            // On failure the socket is closed and the failure dialog suggests
                            // restarting the desktop assistant.
                            try {
                                if (bluetoothSocket != null) {
                                    bluetoothSocket.close();
                                }
                            } catch (IOException ignored) {
                            }
                            android.os.Message message = android.os.Message.obtain();
                            message.what = 0;
                            message.obj = "建议重新开启电脑端外呼助手";
                            mHandlerBluetooth.sendMessage(message);
                        }
                    }
                }).start();
            }
        } else {
            perCheckBluetoothGrant();
        }
    }

    /**
     * what 0 shows the failure text in a dialog that cannot be cancelled. what 1 saves the
     * Bluetooth address as today's link and clears the WebSocket one, so autoConnect chooses
     * Bluetooth next time.
     */
    private Handler mHandlerBluetooth = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0) {
                try {
                    String message = msg.obj.toString();
                    MessageDialog.Builder builder = new MessageDialog.Builder(CallFromPCActivity.this);
                    builder.setTitle("蓝牙连接电脑客户端失败：");
                    builder.setMessage(message);
                    builder.setCancelAble(false);
                    builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } catch (Exception e) {
                }
            } else if (msg.what == 1) {
                //提示切换成功
                CallUtil.setBTToday(CallFromPCActivity.this, bluetoothAddress);
                CallUtil.setWSToday(CallFromPCActivity.this, "");
                Toasty.success(CallFromPCActivity.this, "蓝牙连接电脑端成功！", Toast.LENGTH_LONG, true).show();
            }
        }
    };

    /**
     * Writes the string's bytes in the platform default charset, with no length prefix or
     * terminator. Failures are swallowed, including the case where no socket was ever opened.
     */
    private void bluetoothSend(String data) {
        try {
            OutputStream os = bluetoothSocket.getOutputStream();
            os.write(data.getBytes());
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the connect thread and loops until a read throws. Each read of up to 256 bytes is
     * posted to handlerCall as one message, so message boundaries follow the read chunks.
     */
    private void bluetoothReceive(BluetoothSocket socket) {//处理PC端发送的信息（所有蓝牙的信息都接收，再处理）
        try {
            InputStream inputStream = socket.getInputStream();
            byte[] buffer = new byte[256];
            int len;
            String info;
            android.os.Message message;
            Bundle bundle;
            while (true) {
                len = inputStream.read(buffer);
                info = new String(buffer, 0, len);

                bundle = new Bundle();
                bundle.putString("info", info);
                message = new android.os.Message();
                message.setData(bundle);

                handlerCall.sendMessage(message);
            }
        } catch (IOException e) {//连接断开
            setStatus(false);
            android.os.Message message = android.os.Message.obtain();
            message.what = 0;
            if (e.getMessage() != null && e.getMessage().contains("bt socket closed")) {
                message.obj = "电脑端外呼助手已断开！";
            } else {
                message.obj = e.getMessage();
            }
            mHandlerBluetooth.sendMessage(message);
        }
    }

    /**
     * Shared decoder for both transports. It decrypts each message with key, handles call: and
     * disconnect, and ignores anything else. Exceptions from decryption or handling are swallowed,
     * so input that cannot be read is dropped.
     */
    @SuppressLint("HandlerLeak")
    Handler handlerCall = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle bundle = msg.getData();
            String data = bundle.getString("info");
            try {
                String originData = CryptoTools.DecryptDoNet(data, key);

                if (originData.startsWith("call:")) {// call:号码 格式
                    // For example, call:12-345 becomes 12345 before it is passed to
                    // Common.TrimPhoneNumber.
                    receivePhone = originData.replace("call:", "").replaceAll("-", "");
                    //号码格式化
                    receivePhone = Common.TrimPhoneNumber(receivePhone);
                    boolean isPhoneNumber = Common.isTeleNumber(receivePhone) || Common.isMobileNumber(receivePhone);

                    // A number that is neither a landline nor a mobile number gets a call_end
                    // cancel JSON reply naming it, followed by a warning toast.
                    if (!isPhoneNumber) {
                        try {
                            if (connectedWifi) {
                                webSocketWorker.send("{\"call_end\":\"cancel\",\"phone_number\":\"" + receivePhone + "\"}");
                            } else {
                                bluetoothSend("{\"call_end\":\"cancel\",\"phone_number\":\"" + receivePhone + "\"}");
                            }
                        } catch (Exception e) {
                        }
                        Toasty.warning(CallFromPCActivity.this, receivePhone + " - 不是有效的号码...", Toast.LENGTH_LONG, true).show();
                    } else {
                        // A request within 1000 ms of the previous accepted one is dropped without
                        // a reply. For example, numbers at 0 ms and 600 ms dial only the first,
                        // and one at 1200 ms dials again.
                        if (System.currentTimeMillis() - recentCallTime > 1000) {
                            recentCallTime = System.currentTimeMillis();
                            if (Common.checkExpire(CallFromPCActivity.this)) {//账号没到期
                                // When both checks pass, the number is sent to the server on a new
                                // thread, and the reply returns to handler.
                                if (Common.checkOverLimit2(CallFromPCActivity.this)) {//判断虚拟任务剩余拨打数量
                                    new Thread() {
                                        public void run() {
                                            JSONObject jQuery = new JSONObject();
                                            jQuery.put("phoneNumber", receivePhone);
                                            Api.getInstance().handleDialingTaskPhone(jQuery.toJSONString(), handler, CallFromPCActivity.this);
                                        }
                                    }.start();
                                }
                            } else {
                                //账号到期，告诉电脑端取消
                                if (connectedWifi) {
                                    // With an expired account, the computer is told to cancel
                                    // instead of a call being placed.
                                    webSocketWorker.send("{\"call_end\":\"cancel\",\"phone_number\":\"" + receivePhone + "\"}");
                                } else {
                                    bluetoothSend("{\"call_end\":\"cancel\",\"phone_number\":\"" + receivePhone + "\"}");
                                }
                            }
                        }
                    }
                } else if (originData.equals("disconnect")) {//退出
                    // A disconnect from the computer sets totalTry above the limit of 30, so the
                    // close that follows does not start automatic reconnects.
                    totalTry = 50;
                }
            } catch (Exception e) {

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Teardown runs only when finishing, so the links and timers stay alive while a call screen
     * covers this activity. totalTry is set to 50 first, so the closes below do not schedule
     * reconnects.
     */
    @Override
    protected void onPause() {
        if (isFinishing()) {
            totalTry = 50;
            unregisterProxy();

            destroyConnectTimer();
            destroyPullDataTimer();
            destroyTCPConnectTimer();
            destroyWaitTimer();

            if (webSocketWorker != null) {
                webSocketWorker.close();
            }
            try {
                if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
                    bluetoothSocket.close();
                }
                if (broadcastReceiver != null) {
                    unregisterReceiver(broadcastReceiver);
                }
            } catch (Exception ignored) {
            }
        }
        super.onPause();
    }

    /**
     * Handles three kinds of return: a scan (101), the Wi-Fi tip screen (507), and the seven
     * call-screen codes used when dialing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {//扫码
            if (resultCode == RESULT_OK) {
                try {
                    Bundle bundle = data.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    String scanResult = "";
                    // result_type 1 carries the decoded text, and 2 means the scanner could not
                    // decode it, so the method returns. Any other type leaves scanResult empty and
                    // continues.
                    if (bundle.getInt("result_type") == 1) {
                        scanResult = bundle.getString("result_string");
                    } else if (bundle.getInt("result_type") == 2) {
                        Toasty.warning(this, "解析二维码失败！", Toast.LENGTH_SHORT, true).show();
                        return;
                    }

                    if (tbPCType.isChecked()) {//网页版
                        // A v2: payload is sent for scan-login at once on a new thread, and sent
                        // to the login request only if the user confirms. qrCode keeps it for the
                        // confirm thread.
                        if (scanResult.startsWith("v2:")) {//加密的二维码数据
                            qrCode = scanResult;
                            //网页扫码
                            new Thread() {
                                public void run() {
                                    JSONObject jQuery = new JSONObject();
                                    jQuery.put("encryptData", qrCode);
                                    Api.getInstance().handleScanLoginWebQrcode(jQuery.toJSONString(), handler, CallFromPCActivity.this);
                                }
                            }.start();

                            MessageDialog.Builder builder = new MessageDialog.Builder(CallFromPCActivity.this);
                            builder.setMessage("确认授权登录系统吗？");
                            builder.setPositiveButton("确认登录", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    //立即登录
                                    new Thread() {
                                        public void run() {
                                            JSONObject jQuery = new JSONObject();
                                            jQuery.put("encryptData", qrCode);
                                            Api.getInstance().handleLoginWeb(jQuery.toJSONString(), handler, CallFromPCActivity.this);
                                        }
                                    }.start();
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        } else {
                            if (!scanResult.contains("#")) {
                                Toasty.warning(this, "该二维码不正确！", Toast.LENGTH_SHORT, true).show();
                                return;
                            } else {
                                // Other web codes have the form room#label; for example, R1#L
                                // splits into R1 and L. The label must equal the fixed one for an
                                // agent or a regular build, and only the room part is sent on
                                // confirmation.
                                String[] codeArray = scanResult.split("#");
                                if (UserData.getForAgent(this)) {
                                    if (!codeArray[1].equals("代理示例")) {
                                        Toasty.warning(this, "该二维码不正确！", Toast.LENGTH_SHORT, true).show();
                                        return;
                                    }
                                } else {
                                    if (!codeArray[1].equals("示例公司")) {
                                        Toasty.warning(this, "该二维码不正确！", Toast.LENGTH_SHORT, true).show();
                                        return;
                                    }
                                }
                                MessageDialog.Builder builder = new MessageDialog.Builder(this);
                                builder.setMessage("确认授权登录系统吗？");
                                builder.setPositiveButton("确认登录", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new Thread() {
                                            public void run() {
                                                JSONObject jQuery = new JSONObject();
                                                jQuery.put("room_number", codeArray[0]);
                                                Api.getInstance().handleWebQRCode(jQuery.toJSONString(), handler, CallFromPCActivity.this);
                                            }
                                        }.start();
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                            }
                        }
                    } else {//外呼助手：判断是wifi还是蓝牙
                        String originData = CryptoTools.DecryptDoNet(scanResult, key);
                        if (originData.startsWith("ws://")) {//wifi
                            startWebSocket(originData);
                        } else if (originData.startsWith("ble://")) {
                            bluetoothAddress = originData.replace("ble://", "");
                            startBluetooth();
                        } else {
                            Toasty.warning(this, "请扫外呼助手的二维码哦！", Toast.LENGTH_SHORT, true).show();
                        }
                    }
                } catch (Exception e) {
                    // Any failure in reading the scan, including decryption, shows the exception
                    // text in a message dialog.
                    Common.ShowMessage(CallFromPCActivity.this, e.getMessage());
                }
            }
        } else if (requestCode == 507) {//直接扫码
            // Returning from the Wi-Fi tip screen opens the scanner directly, whatever result it
            // returned.
            Intent intent = new Intent();
            intent.setClass(CallFromPCActivity.this, QrcodeActivity.class);
            startActivityForResult(intent, 101);
        } else if (requestCode == 301 || requestCode == 304
                || requestCode == 306 || requestCode == 305
                || requestCode == 303 || requestCode == 706
                || requestCode == 705) {
            //拨打结束
            if (tbPCType.isChecked()) {
                // Web mode resumes the polling that stopped before the call and sets phoneStatus
                // to ResultCallStatus on every row whose phoneId equals ResultCallId.
                startPullDataTimer();
                Bundle bundle = Common.getIntentExtras(data);
                if (bundle != null) {
                    int resultCallStatus = bundle.getInt("ResultCallStatus", 0);
                    int resultCallId = bundle.getInt("ResultCallId", 0);
                    try {
                        for (int i = 0; i < dataList.size(); i++) {
                            if ((int) dataList.get(i).get("phoneId") == resultCallId) {
                                dataList.get(i).put("phoneStatus", resultCallStatus);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                    }
                }
            } else {
                // Assistant mode reports the outcome to the computer over the live transport.
                // Without extras it sends call_cancel with number 000. With extras, status 2 sends
                // call_y, 3 sends call_n and anything else sends cancel, each with the phone
                // number of the matched row.
                Bundle bundle = Common.getIntentExtras(data);
                if (bundle == null) {
                    try {
                        if (connectedWifi) {
                            webSocketWorker.send("{\"call_end\":\"call_cancel\",\"phone_number\":\"" + "000" + "\"}");
                        } else {
                            bluetoothSend("{\"call_end\":\"call_cancel\",\"phone_number\":\"" + "000" + "\"}");
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    int resultCallStatus = bundle.getInt("ResultCallStatus", 0);
                    int resultCallId = bundle.getInt("ResultCallId", 0);
                    String clientPhoneNumber = "";
                    try {
                        for (int i = 0; i < dataList.size(); i++) {
                            if ((int) dataList.get(i).get("phoneId") == resultCallId) {
                                dataList.get(i).put("phoneStatus", resultCallStatus);
                                clientPhoneNumber = dataList.get(i).get("phoneNumber").toString();
                            }
                        }

                        if (resultCallStatus == 2) {//已接通
                            if (connectedWifi) {
                                webSocketWorker.send("{\"call_end\":\"call_y\",\"phone_number\":\"" + clientPhoneNumber + "\"}");
                            } else {
                                bluetoothSend("{\"call_end\":\"call_y\",\"phone_number\":\"" + clientPhoneNumber + "\"}");
                            }
                        } else if (resultCallStatus == 3) {//未接通
                            if (connectedWifi) {
                                webSocketWorker.send("{\"call_end\":\"call_n\",\"phone_number\":\"" + clientPhoneNumber + "\"}");
                            } else {
                                bluetoothSend("{\"call_end\":\"call_n\",\"phone_number\":\"" + clientPhoneNumber + "\"}");
                            }
                        } else {
                            if (connectedWifi) {
                                webSocketWorker.send("{\"call_end\":\"cancel\",\"phone_number\":\"" + clientPhoneNumber + "\"}");
                            } else {
                                bluetoothSend("{\"call_end\":\"cancel\",\"phone_number\":\"" + clientPhoneNumber + "\"}");
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Acts only while the loading dialog from startWebSocket is showing, so it reports the first
     * result of a connect started by the user and ignores results that come after the dialog is
     * gone. Failure stops the timeout and clears today's URL; success saves the URL as today's
     * link, clears the Bluetooth one and stops the timeout.
     */
    @SuppressLint("AndroidLintHandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (msg.what == 0) {
                    destroyWaitTimer();
                    CallUtil.setWSToday(CallFromPCActivity.this, "");

                    String message = msg.obj.toString();
                    MessageDialog.Builder builder = new MessageDialog.Builder(CallFromPCActivity.this);
                    builder.setTitle("Wifi连接电脑客户端失败：");
                    builder.setMessage(message);
                    builder.setCancelAble(false);
                    builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("查看帮助", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.dismiss();
                            showHelp(false);
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else if (msg.what == 1) {
                    //提示切换成功
                    CallUtil.setBTToday(CallFromPCActivity.this, "");
                    CallUtil.setWSToday(CallFromPCActivity.this, ServerUrl);
                    destroyWaitTimer();
                    Toasty.success(CallFromPCActivity.this, "Wifi连接电脑端成功！", Toast.LENGTH_LONG, true).show();
                }
            }
        }
    };

    /*******************************************************************************
     * @Description 连接Websocket
     ********************************************************************************/
    private void connectWebsocket() {
        // Builds a new client only when there is none or the current one is not open, so calls
        // made while connected do nothing. connectBlocking waits for the handshake. The exceptions
        // are swallowed because the outcome is reported through onOpen, onError and onClose.
        URI mUrl = null;
        try {
            mUrl = new URI(ServerUrl);
        } catch (URISyntaxException e) {
        }
        boolean isClose = webSocketWorker == null || !webSocketWorker.isOpen();
        if (isClose) {
            webSocketWorker = new WebSocketWorker(mUrl);
            try {
                webSocketWorker.connectBlocking();
            } catch (WebsocketNotConnectedException e) {
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Runs after every close. It shows the reconnect button and, unless the user dismissed it, the
     * tip. While totalTry is below 30, it counts the attempt and passes connectWebsocket to
     * ThreadUtil.sleepRun with 1000. For example, after 30 closes with no successful open between
     * them, the 31st close only shows the button.
     */
    Handler handleReconnect = new Handler() {
        @Override
        public void handleMessage(@NonNull android.os.Message msg) {
            fabReconnect.setVisibility(View.VISIBLE);
            if (FirstRunUtil.getValue(CallFromPCActivity.this, "TipForCallFromPC")) {
                layShowTip.setVisibility(View.VISIBLE);
            }

            if (totalTry < 30) {//最多自动重连30次
                totalTry++;
                ThreadUtil.sleepRun(new Runnable() {
                    @Override
                    public void run() {
                        connectWebsocket();
                    }
                }, 1000);
            }
        }
    };

    /**
     * The back key never reaches super here, so leaving always goes through checkClose.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkClose();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * While connected, it asks before finishing. In assistant mode, confirming first sets totalTry
     * above the limit and sends disconnect over the live transport. Timers and sockets are torn
     * down in onPause once the activity is finishing.
     */
    private void checkClose() {
        if (isConnected) {
            if (tbPCType.isChecked()) {
                MessageDialog.Builder builder = new MessageDialog.Builder(this);
                builder.setMessage("当前正连接了示例电销外呼的电脑网页版，是否断开连接？");
                builder.setPositiveButton("确认", (dialog, which) -> {
                    finish();
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                MessageDialog.Builder builder = new MessageDialog.Builder(this);
                builder.setMessage("当前正连接了示例电销外呼助手客户端，是否断开连接？");
                builder.setPositiveButton("确认", (dialog, which) -> {
                    //断开外呼助手
                    totalTry = 50;
                    if (connectedWifi) {
                        webSocketWorker.send("disconnect");
                    } else {
                        bluetoothSend("disconnect");
                    }
                    finish();
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        } else {
            finish();
        }
    }
}
