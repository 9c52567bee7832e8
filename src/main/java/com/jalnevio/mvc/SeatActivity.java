/*
 * Manages the company's seats as a grid of cards. loadData shows a non-cancelable loading dialog
 * and calls handleListSeatRealtime on a worker thread; the reply arrives in handler on the main
 * thread and refills seatList in place. Tapping a card opens a menu to edit (SeatEditActivity,
 * request 204), reset the password or delete; the last two need a confirm dialog and also run on a
 * worker thread. handler dismisses the loading dialog for every message and routes by msg.what to
 * the list, delete/reset, connection-error or login-error branches.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.adapter.SeatGridViewAdapter;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MenuDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 坐席管理：以卡片显示公司的全部坐席（在线状态、通话统计、到期日），可新增、修改、重置密码、删除坐席，
 * 卡片上的按钮为坐席续费会员(602)和充值话费(605)。
 */
public class SeatActivity extends AppCompatActivity {

    /**
     * Base prefixed to photo values in the list reply that are bare file names.
     */
    private static final String PHOTO_URL = "https://cc.dialer.example/static/portrait/";

    /**
     * Shared with the adapter by reference, so it is cleared and refilled rather than replaced.
     */
    private final List<Map<String, Object>> seatList = new ArrayList<>();
    private SeatGridViewAdapter adapter;
    private View layNoData;
    /**
     * Holds only the latest dialog created by showLoading; handler dismisses whichever one this
     * is.
     */
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seat);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("坐席管理");
        TextView layRight = findViewById(R.id.layRight);
        layRight.setText("新增坐席");
        layRight.setVisibility(View.VISIBLE);
        layNoData = findViewById(R.id.layNoData);

        GridView gvSeat = findViewById(R.id.gvSeat);
        adapter = new SeatGridViewAdapter(this, seatList);
        gvSeat.setAdapter(adapter);
        gvSeat.setOnItemClickListener((parent, view, position, id) -> {
            if (Common.isNotFastDoubleClick()) {
                // The clicked card is marked selected in the adapter before the menu opens.
                adapter.setSelection(position);
                adapter.notifyDataSetChanged();
                showMenu(seatList.get(position));
            }
        });

        findViewById(R.id.layLeft).setOnClickListener(v -> finish());
        layRight.setOnClickListener(v -> {
            if (Common.isNotFastDoubleClick()) {
                Intent intent = new Intent(SeatActivity.this, SeatEditActivity.class);
                intent.putExtra(SeatEditActivity.SEAT_MODE, SeatEditActivity.MODE_NEW);
                // Uses the same request code 204 as editing, so onActivityResult reloads after
                // either screen returns.
                startActivityForResult(intent, 204);
            }
        });

        loadData();
    }

    private void loadData() {
        showLoading("正在加载");
        // The network call runs off the main thread; its reply comes back through handler.
        new Thread() {
            @Override
            public void run() {
                Api.getInstance().handleListSeatRealtime(handler, SeatActivity.this);
            }
        }.start();
    }

    private void showLoading(String title) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setTitle(title);
        progressDialog = builder.create();
        // Not cancelable, so the dialog stays until handler receives a message and dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void showMenu(Map<String, Object> seat) {
        // Requires seatId to be an Integer and uname to be non-null in the card map; otherwise the
        // cast or toString throws.
        final int seatId = (int) seat.get("seatId");
        final String name = seat.get("uname").toString();
        new MenuDialog.Builder(this).setItems(new String[]{"修改坐席“" + name + "”", "重置登录密码", "删除坐席"},
                (dialog, which) -> {
                    // which is the menu index: 0 edits, 1 resets the password, anything else
                    // deletes.
                    if (which == 0) {
                        Intent intent = new Intent(SeatActivity.this, SeatEditActivity.class);
                        intent.putExtra(SeatEditActivity.SEAT_MODE, SeatEditActivity.MODE_MODIFY);
                        intent.putExtra(SeatEditActivity.SEAT_ID, seatId);
                        startActivityForResult(intent, 204);
                    } else if (which == 1) {
                        confirm("确认将坐席“" + name + "”的登录密码重置为默认密码吗？", "正在重置...", seatId, false);
                    } else {
                        confirm("删除后该坐席将无法登录，确认删除坐席“" + name + "”吗？", "正在删除...", seatId, true);
                    }
                })
                .setCancelButton("取消", (dialog, which) -> {
                }).create().show();
    }

    private void confirm(String message, final String loading, final int seatId, final boolean delete) {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("确认", (dialog, which) -> {
            dialog.dismiss();
            showLoading(loading);
            new Thread() {
                @Override
                public void run() {
                    // Both endpoints receive the same body, for example {"userId":12} for seat 12.
                    JSONObject object = new JSONObject();
                    object.put("userId", seatId);
                    if (delete) {
                        Api.getInstance().handleDeleteSeat(object.toJSONString(), handler, SeatActivity.this);
                    } else {
                        Api.getInstance().handleResetPassword(object.toJSONString(), handler, SeatActivity.this);
                    }
                }
            }.start();
        });
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle = Common.getIntentExtras(data);
        // 坐席编辑(204)返回后总是刷新；续费(602)、充值(605)有数据变化时刷新
        if (requestCode == 204 || (bundle != null && "Y".equals(bundle.getString("DataChanged")))) {
            loadData();
        }
    }

    /**
     * Handler() without a Looper binds to the thread constructing the activity, the main thread,
     * so the branches may touch views directly.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed for every reply, error codes included, so the loading dialog never
            // outlives a request.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            String val = msg.getData().getString("result");
            if (msg.what == 108) {
                ListResultBean res = JSONObject.parseObject(val, ListResultBean.class);
                if (res.getCode() == 10000) {
                    // A successful list reply replaces all cards; a failed one keeps the old list
                    // and shows the server message.
                    seatList.clear();
                    for (Map<String, Object> item : res.getResult()) {
                        // 头像为文件名时补全地址
                        Object photo = item.get("photo");
                        // For example, a photo value a.jpg becomes PHOTO_URL + a.jpg; a value
                        // already starting with http is left unchanged.
                        if (photo != null && !photo.toString().startsWith("http")) {
                            item.put("photo", PHOTO_URL + photo);
                        }
                        seatList.add(item);
                    }
                    adapter.notifyDataSetChanged();
                    // The empty-state view shows only after a successful load that returned no
                    // seats.
                    layNoData.setVisibility(seatList.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    Toasty.error(SeatActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 190 || msg.what == 191) {
                ResultBean res = JSONObject.parseObject(val, ResultBean.class);
                if (res.getCode() == 10000) {
                    Toasty.success(SeatActivity.this, msg.what == 190 ? "坐席已删除！" : "密码已重置！", Toast.LENGTH_SHORT, true).show();
                    // Only a delete reloads the list; after a reset the cards are left as they
                    // are.
                    if (msg.what == 190) {
                        loadData();
                    }
                } else {
                    Toasty.error(SeatActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {
                Toasty.error(SeatActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                Toasty.error(SeatActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 997) {
                Toasty.error(SeatActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                // Closes this screen and starts LoginActivity in a cleared task, so back cannot
                // return to the seat list.
                finish();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };
}
