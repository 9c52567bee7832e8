/*
 * Runs three server edits: name, portrait and account cancellation. Each one shows a
 * non-cancelable loading dialog, calls Api on a new thread, and handles the reply in one
 * main-thread Handler that tells the three apart by message code. A result code of 10000 in the
 * parsed ResultBean marks success. Codes 192, 136 and 996 select the name, portrait and
 * cancellation outcomes, while 999, 998 and 997 show error toasts, and 997 also forces a return to
 * login. progressDialog is shared, so each showLoading call replaces the previous reference.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;

import java.io.ByteArrayOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 账号信息：头像、姓名的修改，修改密码，注销账号。
 * 头像或姓名改过后返回 "DataChanged"="Y"（MineFragment 以 601 打开，据此刷新）。
 */
public class AccountActivity extends AppCompatActivity {

    /**
     * Base prefix for portrait images; the photo file name stored in UserData is appended to it
     * when loading with Glide.
     */
    private static final String PHOTO_URL = "https://cc.dialer.example/static/portrait/";
    /**
     * Request code that onActivityResult checks to recognise the gallery pick.
     */
    private static final int REQUEST_PHOTO = 1;

    private ImageView civUser;
    private EditText etUserName;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("账号信息");

        civUser = findViewById(R.id.civUser);
        etUserName = findViewById(R.id.etUserName);
        etUserName.setText(UserData.getUserName(this));
        TextView tvPhone = findViewById(R.id.tvPhone);
        // The login phone is shown through Common.getPhoneMask instead of in full.
        tvPhone.setText("登录账号：" + Common.getPhoneMask(UserData.getPhoneNumber(this)));
        TextView tvOrgName = findViewById(R.id.tvOrgName);
        // Role type 3 shows a personal-user label instead of the organisation and role names.
        if (UserData.getRoleType(this) == 3) {
            tvOrgName.setText("个人版用户");
        } else {
            tvOrgName.setText(UserData.getOrgName(this) + "  " + UserData.getRoleName(this));
        }
        // Glide loads the portrait into civUser asynchronously.
        Glide.with(this).load(PHOTO_URL + UserData.getPhoto(this)).into(civUser);

        // 坐席账号由公司管理员管理，不能自行注销
        View btnCancel = findViewById(R.id.btnCancel);
        if (UserData.getRoleType(this) == 2) {
            btnCancel.setVisibility(View.GONE);
        }

        findViewById(R.id.layLeft).setOnClickListener(v -> finish());
        civUser.setOnClickListener(v -> {
            if (Common.isNotFastDoubleClick()) {
                // Any app that returns an image for ACTION_GET_CONTENT can serve the pick.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                try {
                    startActivityForResult(intent, REQUEST_PHOTO);
                } catch (Exception e) {
                    Toasty.warning(this, "未找到相册应用！", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            Common.hideKeyboard(AccountActivity.this);
            if (Common.isNotFastDoubleClick()) {
                saveName();
            }
        });
        findViewById(R.id.layPassword).setOnClickListener(v -> {
            if (Common.isNotFastDoubleClick()) {
                startActivity(new Intent(AccountActivity.this, PassChangeActivity.class));
            }
        });
        btnCancel.setOnClickListener(v -> {
            if (Common.isNotFastDoubleClick()) {
                confirmCancel();
            }
        });
    }

    private void showLoading(String title) {
        // Each call builds a new dialog and overwrites progressDialog, so the handler only
        // dismisses the latest one.
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setTitle(title);
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void saveName() {
        // Trimmed, so leading and trailing spaces neither count toward the limit nor reach the
        // server.
        final String name = etUserName.getText().toString().trim();
        if (name.isEmpty()) {
            Toasty.warning(this, "请输入姓名！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        // The limit counts UTF-16 chars, so 11 Chinese characters pass and 12 are rejected.
        if (name.length() > 11) {
            Toasty.warning(this, "姓名不能超过11个字！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        showLoading("正在保存...");
        new Thread() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                // The name is sent as JSON of the form {"uname": name}.
                object.put("uname", name);
                Api.getInstance().handleUpdateAccountInfo(object.toJSONString(), handler, AccountActivity.this);
            }
        }.start();
    }

    private void confirmCancel() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("注销后，账号及其数据将被删除且无法恢复。\n确认注销当前账号吗？");
        // Only the positive button starts the request; the negative button just closes the dialog.
        builder.setPositiveButton("确认注销", (dialog, which) -> {
            dialog.dismiss();
            showLoading("正在注销...");
            new Thread() {
                @Override
                public void run() {
                    Api.getInstance().cancelAccount(handler, AccountActivity.this);
                }
            }.start();
        });
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a different request code or an empty result returns without uploading.
        if (requestCode != REQUEST_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // Loaded through QrcodeActivity.loadBitmap with 400 as its size argument; a null result
        // means the image could not be read.
        Bitmap bitmap = QrcodeActivity.loadBitmap(this, data.getData(), 400);
        if (bitmap == null) {
            Toasty.error(this, "读取图片失败！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Re-encoded as JPEG at quality 90 into memory, so the upload body can be built from
        // bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // A single multipart form field named file, with the filename portrait.jpg and the type
        // image/jpeg.
        final RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "portrait.jpg", RequestBody.create(MediaType.parse("image/jpeg"), out.toByteArray()))
                .build();
        showLoading("正在上传头像...");
        new Thread() {
            @Override
            public void run() {
                // The body is built on the main thread; only the upload runs on the worker thread.
                Api.getInstance().handleUploadPortrait(body, handler, AccountActivity.this);
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread because the Handler is created there without a Looper
            // argument.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            String val = msg.getData().getString("result");
            if (msg.what == 192 || msg.what == 136 || msg.what == 996) {
                ResultBean res = JSONObject.parseObject(val, ResultBean.class);
                // Any code other than 10000 shows the server's message, whichever operation sent
                // the request.
                if (res.getCode() != 10000) {
                    Toasty.error(AccountActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                } else if (msg.what == 192) {
                    // Saves the field's current trimmed text locally.
                    UserData.setUserName(AccountActivity.this, etUserName.getText().toString().trim());
                    Common.setDataChangedFlag(AccountActivity.this);
                    Toasty.success(AccountActivity.this, "保存成功！", Toast.LENGTH_SHORT, true).show();
                } else if (msg.what == 136) {
                    // The new photo file name comes from the reply's result map and is saved
                    // before the image is reloaded with it.
                    UserData.setPhoto(AccountActivity.this, (String) res.getResult().get("photo"));
                    Glide.with(AccountActivity.this).load(PHOTO_URL + UserData.getPhoto(AccountActivity.this)).into(civUser);
                    Common.setDataChangedFlag(AccountActivity.this);
                    Toasty.success(AccountActivity.this, "头像已更新！", Toast.LENGTH_SHORT, true).show();
                } else {
                    Toasty.success(AccountActivity.this, "账号已注销！", Toast.LENGTH_LONG, true).show();
                    // Local login data is cleared before returning to login, because the account
                    // no longer exists.
                    Common.clearLoginCache(AccountActivity.this);
                    toLogin();
                }
            } else if (msg.what == 999) {
                Toasty.error(AccountActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                Toasty.error(AccountActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 997) {
                Toasty.error(AccountActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                toLogin();
            }
        }
    };

    private void toLogin() {
        // Finishing first and then starting login with NEW_TASK and CLEAR_TASK leaves login as the
        // only screen in the task.
        finish();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
