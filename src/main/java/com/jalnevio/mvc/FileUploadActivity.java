/*
 * Reads an Excel file named by a path in the launching intent, lets the user choose a sheet and
 * the phone and name columns, uploads the file as a multipart form, then polls the server every
 * second until the import finishes. initFileData parses sheet metadata on a worker thread and,
 * back on the UI thread, either shows the pickers or uploads at once. setDataShow rebuilds the
 * column list for the current sheetIndex and guesses the phone and name columns from header text.
 * The chosen column indexes are kept as text in tvPhoneId and tvNameId. uploadFile and the polling
 * timer post results to one handler, whose message codes decide what the screen shows.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.POIExcelUtil;
import com.jalnevio.mvc.util.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class FileUploadActivity extends AppCompatActivity {

    private static final String TAG = "FileUploadActivity";

    /**
     * Launch parameters copied from intent extras in onCreate; taskId and taskClass default to 0
     * when absent.
     */
    private String fileUrl;
    private String uploadType;
    private boolean uploadCheckRoot;
    private int taskId;
    private int taskClass;

    private View progressBar;
    private View ivClose;
    private TextView tvMessage;
    private ImageView ivResult;
    private ImageView ivTip;
    private View btnOk;
    private View layList;

    private TextView tvFileName;
    private TextView tvRows;
    private TextView tvSheet;
    private TextView tvSheetId;
    private TextView tvName;
    private TextView tvNameId;
    private TextView tvPhone;
    private TextView tvPhoneId;
    private TextView tvColumnMore;

    /**
     * Polling timer and its task, created together by initUploadTimer and cleared together by
     * destroyUploadTimer.
     */
    private Timer timerUpload;
    TimerTask timerUploadTask;
    /**
     * Server id of the import job, taken from the upload response and sent with every status poll.
     */
    private int cloudTaskId;

    /**
     * Zero-based column indexes, -1 until uploadFile parses them from tvPhoneId and tvNameId.
     */
    private int indexPhoneNumber = -1;
    private int indexCName = -1;
    /**
     * Zero-based index into sheetList; it is sent to the server as sheetIndex + 1.
     */
    private int sheetIndex = 0;
    /**
     * Lets the tvSheetId watcher tell a sheet picked by the user apart from other text changes, so
     * only a real pick rebuilds the column list.
     */
    private boolean isSheetClick = false;
    /**
     * Set by setDataShow whenever a header cell matched a phone or name pattern, and sent as
     * isHasHeader "1" or "0".
     */
    private boolean isHasHeader = false;

    /**
     * One map per sheet from POIExcelUtil, read here by the keys rows, name, isHidden,
     * hasPhoneData and listColumn (the first-row cell texts). It is assigned on the worker thread
     * and read only on the UI thread.
     */
    private List<Map<String, Object>> sheetList;
    /**
     * Sheet picker entries, holding only sheets with rows > 0. ListItemId keeps the sheetList
     * index, so with row counts 0 and 5 the single entry has id 1, not 0.
     */
    private List<Map<String, Object>> sheetItems = new ArrayList<>();
    /**
     * Column picker entries for the current sheet, rebuilt by setDataShow; ListItemId is the
     * zero-based column index.
     */
    private List<Map<String, Object>> columnItems = new ArrayList<>();

    /**
     * Intent extra keys; UPLOAD_TYPE_TRACK and UPLOAD_TYPE_TASK are the two UploadType values that
     * uploadFile acts on.
     */
    public static final String FILE_URL = "FileUrl";
    public static final String UPLOAD_TYPE = "UploadType";
    public static final String UPLOAD_CHECK_ROOT = "UploadCheckRoot";
    public static final String UPLOAD_TYPE_TRACK = "UploadTypeTrack";
    public static final String UPLOAD_TYPE_TASK = "UploadTypeTask";
    public static final String TASK_CLASS = "TaskClass";
    public static final String TASK_ID = "TaskId";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_upload);

        Intent intent = getIntent();
        fileUrl = intent.getStringExtra(FILE_URL);
        uploadType = intent.getStringExtra(UPLOAD_TYPE);
        uploadCheckRoot = intent.getBooleanExtra(UPLOAD_CHECK_ROOT, false);
        taskId = intent.getIntExtra(TASK_ID, 0);
        taskClass = intent.getIntExtra(TASK_CLASS, 0);

        progressBar = findViewById(R.id.progressBar);
        ivClose = findViewById(R.id.ivClose);
        tvMessage = findViewById(R.id.tvMessage);
        ivResult = findViewById(R.id.ivResult);
        ivTip = findViewById(R.id.ivTip);
        btnOk = findViewById(R.id.btnOk);
        layList = findViewById(R.id.layList);

        tvFileName = findViewById(R.id.tvFileName);
        tvRows = findViewById(R.id.tvRows);
        tvSheet = findViewById(R.id.tvSheet);
        tvSheetId = findViewById(R.id.tvSheetId);
        tvName = findViewById(R.id.tvName);
        tvNameId = findViewById(R.id.tvNameId);
        tvPhone = findViewById(R.id.tvPhone);
        tvPhoneId = findViewById(R.id.tvPhoneId);
        tvColumnMore = findViewById(R.id.tvColumnMore);

        // Buttons, pickers and close stay hidden until the worker thread has read the sheets.
        btnOk.setVisibility(View.GONE);
        layList.setVisibility(View.GONE);
        ivClose.setVisibility(View.GONE);

        initEvent();
        initFileData();
    }

    private void initEvent() {
        btnOk.setOnClickListener(view -> startLoad());
        ivClose.setOnClickListener(view -> finish());

        tvSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores rapid repeated taps so only one picker dialog opens.
                if (!Common.isNotFastDoubleClick()) return;
                isSheetClick = true;
                Control.DataChoice(FileUploadActivity.this, sheetItems, tvSheet, tvSheetId, "请选择工作表：", false, false, false);
            }
        });

        tvSheetId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The flag is set just before the picker opens and cleared here, so text set on
                // tvSheetId from anywhere else does not reset the column choices.
                if (isSheetClick) {
                    // The watched text is the picked sheet's ListItemId, which is the sheetList
                    // index and not the position in sheetItems.
                    sheetIndex = Common.parseInt(tvSheetId.getText().toString());
                    setDataShow();
                    isSheetClick = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Common.isNotFastDoubleClick()) return;
                Control.DataChoice(FileUploadActivity.this, columnItems, tvPhone, tvPhoneId, "请选择电话号码字段：", false, false, false);
            }
        });

        tvPhoneId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Common.isNotFastDoubleClick()) return;
                Control.DataChoice(FileUploadActivity.this, columnItems, tvName, tvNameId, "请选择客户姓名字段：", false, false, true);
            }
        });

        tvNameId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Resets both column choices, then rebuilds columnItems from the first-row texts of
     * sheetList[sheetIndex]. It also guesses the phone and name columns and warns when the header
     * row looks missing or blank.
     */
    private void setDataShow() {

        tvRows.setText(sheetList.get(sheetIndex).get("rows").toString());
        tvPhone.setText("");
        tvPhoneId.setText("");
        tvName.setText("");
        tvNameId.setText("");
        isHasHeader = false;

        columnItems.clear();
        List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
        List<String> listColumns = (List<String>) sheetList.get(sheetIndex).get("listColumn");

        // The extra-columns hint is shown only when the sheet has more than two columns.
        if (listColumns.size() > 2) tvColumnMore.setVisibility(View.VISIBLE);
        else tvColumnMore.setVisibility(View.GONE);

        boolean hasColumn = false;
        boolean errorData = false;
        // An exact header match always takes the column, even over an earlier partial match, while
        // a partial match only fills an empty choice. With headers "联系电话" and "客户手机号", column 0 is
        // picked first by the "电话" test and is then replaced by column 1 through the exact match.
        for (int i = 0; i < listColumns.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            String columnData = listColumns.get(i).trim();
            map.put("ListItemImage", R.mipmap.ic_excel_column);
            map.put("ListItemTitle", columnData);
            map.put("ListItemId", i);
            columnItems.add(map);

            // The sheet counts as having a header row once any first-row cell is non-blank.
            if (!columnData.trim().isEmpty()) hasColumn = true;
            // A first-row cell that looks like a mobile number means the first row holds data
            // rather than headers.
            if (Common.isMobileNumber(columnData)) errorData = true;

            if (columnData.equals("客户手机号") || columnData.equals("客户手机")) {
                tvPhone.setText(columnData);
                tvPhoneId.setText(String.valueOf(i));
                isHasHeader = true;
            } else {
                // "电话小结" is excluded, so a column with that header is never guessed as the phone
                // column even though it contains "电话".
                if (tvPhoneId.getText().toString().isEmpty() && (columnData.contains("客户手机号") || columnData.contains("客户手机") || columnData.contains("手机号码") || columnData.contains("手机号") || columnData.contains("电话号码") || (columnData.contains("电话") && !columnData.contains("电话小结")))) {
                    tvPhone.setText(columnData);
                    tvPhoneId.setText(String.valueOf(i));
                    isHasHeader = true;
                }
            }
            if (columnData.equals("客户名称") || columnData.equals("客户姓名")) {
                tvName.setText(columnData);
                tvNameId.setText(String.valueOf(i));
                isHasHeader = true;
            } else {
                if (tvNameId.getText().toString().isEmpty() && (columnData.contains("客户名称") || columnData.contains("客户姓名") || columnData.contains("姓名"))) {
                    tvName.setText(columnData);
                    tvNameId.setText(String.valueOf(i));
                    isHasHeader = true;
                }
            }
        }
        if (errorData) {
            tvMessage.setText("数据表可能没有设置表头，即第一行没有“姓名”、“手机号”等命名的内容，而是直接填充了电话号码。除第一行数据外，其他都可以正常导入。");
            tvMessage.setVisibility(View.VISIBLE);
        } else {
            tvMessage.setVisibility(View.INVISIBLE);
        }

        // When every first-row cell is blank, a warning is shown and ShowTipActivity opens with
        // the matching tip image. The pickers stay usable, with column titles that are empty
        // strings.
        if (!hasColumn) {
            tvMessage.setText("Excel数据表第一行没有内容\n请在第一行设置“姓名”、“手机号”等表头，以便APP可以按您的要求导入数据。");
            tvMessage.setVisibility(View.VISIBLE);
            Intent intent = new Intent();//创建意图对象
            intent.setClass(this, ShowTipActivity.class);
            intent.putExtra("ImageSrcId", R.mipmap.tip_excel_first_empty);
            startActivity(intent);//启动Activity
        }
    }

    private void initFileData() {

        // Parsing runs off the main thread, and every view change is posted back through
        // runOnUiThread.
        new Thread(() -> {
            sheetList = POIExcelUtil.getAboutSheet(this, fileUrl);//获取工作表信息

            runOnUiThread(() -> {
                try {
                    sheetIndex = 0;
                    ivClose.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    tvMessage.setVisibility(View.INVISIBLE);

                    String fileName = Common.getFileNameWithSuffix(fileUrl);
                    // A null or empty sheet list means the file could not be read, so the error
                    // state is shown and no picker appears.
                    if (sheetList == null || sheetList.size() == 0) {
                        showErrorMessage("“" + fileName + "”文件格式有误或文件为空文件\n请检查文件内容！");
                        return;
                    }

                    // With several sheets the user must choose. Sheet 0 is shown first even when
                    // it has no rows, and then it is missing from the picker list.
                    if (sheetList.size() > 1) {
                        sheetItems.clear();
                        for (int i = 0; i < sheetList.size(); i++) {
                            // rows is cast straight to int, so the map value must be an Integer.
                            int rows = (int) sheetList.get(i).get("rows");
                            if (rows > 0) {
                                String name = sheetList.get(i).get("name").toString();
                                // isHidden is compared by its string form, so only a value
                                // printing as "true" marks the sheet as hidden.
                                if (sheetList.get(i).get("isHidden").toString().equals(Boolean.toString(true))) name += "[隐藏工作表]";

                                Map<String, Object> item = new HashMap<String, Object>();
                                item.put("ListItemImage", R.mipmap.ic_excel);
                                item.put("ListItemTitle", name);
                                item.put("ListItemId", i);
                                sheetItems.add(item);
                            }
                        }
                        setDataShow();
                        tvFileName.setText(fileName);
                        tvSheet.setText(sheetList.get(0).get("name").toString());
                        btnOk.setVisibility(View.VISIBLE);
                        layList.setVisibility(View.VISIBLE);
                    } else {
                        // hasPhone is true when hasPhoneData prints as "false". In that case the
                        // pickers are shown without the sheet row. Otherwise setDataShow guesses
                        // the columns and the upload starts with no confirmation step.
                        boolean hasPhone = sheetList.get(0).get("hasPhoneData").toString().equals(Boolean.toString(false));
                        if (hasPhone) {
                            tvFileName.setText(fileName);
                            tvSheet.setText(sheetList.get(0).get("name").toString());
                            tvRows.setText(sheetList.get(0).get("rows").toString());
                            setDataShow();
                            btnOk.setVisibility(View.VISIBLE);
                            layList.setVisibility(View.VISIBLE);
                            findViewById(R.id.laySheet).setVisibility(View.GONE);
                            findViewById(R.id.lineSheet).setVisibility(View.GONE);
                        } else {
                            setDataShow();
                            uploadFile();
                        }
                    }
                } catch (Exception ignored) {
                }
            });
        }).start();
    }

    /**
     * Final error state: close is offered, the progress bar is hidden and the message turns orange
     * and centred. The pickers are not restored, so the user can only close.
     */
    private void showErrorMessage(String message) {
        layList.setVisibility(View.GONE);
        ivClose.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        ivResult.setVisibility(View.VISIBLE);
        ivResult.setImageResource(R.mipmap.ic_upload_error);

        tvMessage.setText(message);
        ivTip.setVisibility(View.VISIBLE);
        tvMessage.setGravity(Gravity.CENTER);
        tvMessage.setTextColor(this.getResources().getColor(R.color.orangePrimaryDark));
    }

    /**
     * A phone column is required, and the name column may stay empty. Both fields hold column
     * indexes as text, so equal text means the same column was picked twice.
     */
    private void startLoad() {
        if (tvPhoneId.getText().toString().isEmpty()) {
            Toasty.warning(this, "“电话号码”字段尚未设定！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (!tvPhoneId.getText().toString().isEmpty() && tvPhoneId.getText().toString().equals(tvNameId.getText().toString())) {
            Toasty.error(this, "“电话号码”和“客户姓名”不能使用同一个字段！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        uploadFile();
    }

    /**
     * Switches the screen to its progress state, then sends the request. For an uploadType other
     * than the two known values nothing is sent and the progress state stays.
     */
    private void uploadFile() {

        tvMessage.setText("正在努力导入文件，请稍候...");
        tvMessage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        ivClose.setVisibility(View.GONE);
        btnOk.setVisibility(View.GONE);
        layList.setVisibility(View.GONE);

        String fileName = Common.getFileNameWithSuffix(fileUrl);

        if (uploadType.equals(UPLOAD_TYPE_TRACK) || uploadType.equals(UPLOAD_TYPE_TASK)) {
            // Number-type filters come from the SysConfig preferences as "1"/"0"; mobile and
            // fixed-line default to off, plain digits default to on.
            SharedPreferences sharedPreferences = this.getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
            String isAcceptMobilePhone = sharedPreferences.getBoolean("ImportMobile", false) ? "1" : "0";
            String isAcceptTeleNumber = sharedPreferences.getBoolean("ImportTele", false) ? "1" : "0";
            String isAcceptNumber = sharedPreferences.getBoolean("ImportDigital", true) ? "1" : "0";

            // With no name column chosen, the phone column index is reused for the name.
            this.indexPhoneNumber = Common.parseInt(tvPhoneId.getText().toString());
            if (tvNameId.getText().toString().isEmpty())
                this.indexCName = this.indexPhoneNumber;
            else
                this.indexCName = Common.parseInt(tvNameId.getText().toString());

            String isHasHeader1 = isHasHeader ? "1" : "0";
            // Indexes are zero-based here and one-based on the wire: sheet 0 with phone column 2
            // and no name column sends sheetIndex "1", phoneNumberCellIndex "3" and cnameCellIndex
            // "3". isGlobalFilter carries uploadCheckRoot as "true" or "false".
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("multipart/form-data"), new File(fileUrl)))
                    .addFormDataPart("taskId", String.valueOf(taskId))
                    .addFormDataPart("taskClass", String.valueOf(taskClass))
                    .addFormDataPart("isGlobalFilter", String.valueOf(uploadCheckRoot))
                    .addFormDataPart("isAcceptMobilePhone", isAcceptMobilePhone)
                    .addFormDataPart("isAcceptFixedPhone", isAcceptTeleNumber)
                    .addFormDataPart("isAcceptNumber", isAcceptNumber)
                    .addFormDataPart("isHasHeader", isHasHeader1)
                    .addFormDataPart("sheetIndex", String.valueOf(sheetIndex + 1))
                    .addFormDataPart("cnameCellIndex", String.valueOf(indexCName + 1))
                    .addFormDataPart("phoneNumberCellIndex", String.valueOf(indexPhoneNumber + 1))
                    .build();
            // The response reaches the handler below as a Message.
            Api.getInstance().handleUploadTaskPhone((MultipartBody) requestBody, handler, this);
        }
    }

    /**
     * Built with no Looper argument while the activity is constructed on the main thread, so both
     * the upload callback and the timer's polls land on the UI thread. Message 631 carries the
     * upload response, 630 a status poll result, 999 and 998 share one network-failure display,
     * and 997 forces a new login.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The close button is shown for every message, including polls that change nothing
            // else.
            findViewById(R.id.ivClose).setVisibility(View.VISIBLE);

            if (msg.what == 631) {
                String result = msg.getData().getString("result");
                ResultBean resultBean = JSONObject.parseObject(result, ResultBean.class);
                // Only result code 10000 starts polling, using the cloudTaskId from the response;
                // any other code shows the server message as an error.
                if (resultBean.getCode() == 10000) {
                    cloudTaskId = (int) resultBean.getResult().get("cloudTaskId");
                    tvMessage.setText("文件已成功上传，系统正在加紧入库...\r\n您可以关闭当前弹窗，或等待入库结果");
                    startUploadTimer();
                } else {

                    tvMessage.setText(resultBean.getMessage());
                    ivResult.setVisibility(View.VISIBLE);
                    ivResult.setImageResource(R.mipmap.ic_upload_error);

                    layList.setVisibility(View.GONE);
                    ivClose.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    Toasty.error(FileUploadActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 630) {
                String result = msg.getData().getString("result");
                ResultBean resultBean = JSONObject.parseObject(result, ResultBean.class);
                // Status 2 stops polling and shows success, and status 3 stops polling and shows
                // failure. Any other status leaves the timer running and the screen unchanged.
                int cloudTaskStatus = (int) resultBean.getResult().get("cloudTaskStatus");
                if (cloudTaskStatus == 2) {
                    //上传成功
                    destroyUploadTimer();

                    layList.setVisibility(View.GONE);
                    ivClose.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                    ivResult.setVisibility(View.VISIBLE);
                    ivResult.setImageResource(R.mipmap.ic_upload_success);

                    tvMessage.setText(resultBean.getMessage());
                } else if (cloudTaskStatus == 3) {
                    //上传失败
                    destroyUploadTimer();

                    progressBar.setVisibility(View.INVISIBLE);
                    ivResult.setVisibility(View.VISIBLE);
                    ivResult.setImageResource(R.mipmap.ic_upload_error);
                    tvMessage.setText(resultBean.getMessage());

                    ivTip.setVisibility(View.VISIBLE);
                    tvMessage.setTextColor(getResources().getColor(R.color.redPrimaryDark));
                }
            } else if (msg.what == 999) {
                // The failure display does not stop the timer, so polling started earlier carries
                // on.
                layList.setVisibility(View.GONE);
                ivClose.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);

                ivResult.setVisibility(View.VISIBLE);
                ivResult.setImageResource(R.mipmap.ic_upload_error);
                tvMessage.setText("文件上传失败，请确保网络连接正常!");
            } else if (msg.what == 998) {
                layList.setVisibility(View.GONE);
                ivClose.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);

                ivResult.setVisibility(View.VISIBLE);
                ivResult.setImageResource(R.mipmap.ic_upload_error);
                tvMessage.setText("文件上传失败，请确保网络连接正常!");
            } else if (msg.what == 997) {

                // The activity finishes, and LoginActivity starts in a fresh task, which clears
                // the back stack.
                Toasty.error(FileUploadActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                finish();

                Intent intent = new Intent();
                intent.setClass(FileUploadActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };

    /*定时器*/
    private void startUploadTimer() {
        // The timer and task are created only when none exists. Scheduling a TimerTask that is
        // already scheduled throws IllegalStateException, so a second start must follow
        // destroyUploadTimer.
        if (timerUpload == null)
            initUploadTimer();

        // No initial delay and a 1000 ms period: the first poll goes out at once and the next ones
        // every second.
        timerUpload.schedule(timerUploadTask, 0, 1000);
    }

    public void initUploadTimer() {

        // Runs on the Timer's own thread and reads cloudTaskId at each run. The API call gets the
        // handler, so results are handled on the UI thread.
        timerUploadTask = new TimerTask() {
            @Override
            public void run() {
                Map<String, Object> paramsMap = new HashMap<>();
                paramsMap.put("cloudTaskId", cloudTaskId);
                Api.getInstance().handleUploadResult(paramsMap, handler, FileUploadActivity.this);
            }
        };
        timerUpload = new Timer();
    }

    /**
     * Both references are nulled after cancelling so that startUploadTimer builds a fresh pair the
     * next time.
     */
    private void destroyUploadTimer() {
        if (timerUpload != null) {
            timerUpload.cancel();
            timerUpload = null;
        }
        if (timerUploadTask != null) {
            timerUploadTask.cancel();
            timerUploadTask = null;
        }
    }

    /**
     * Stops polling so that no more requests or handler messages follow once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        destroyUploadTimer();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Only on a real finish are polling stopped and the launch extras removed from the intent;
        // an ordinary pause leaves both in place.
        if (isFinishing()) {
            destroyUploadTimer();

            Intent intent = getIntent();
            intent.removeExtra(FILE_URL);
            intent.removeExtra(UPLOAD_TYPE);
            intent.removeExtra(UPLOAD_CHECK_ROOT);
            intent.removeExtra(TASK_ID);
            intent.removeExtra(TASK_CLASS);
        }
        super.onPause();
    }

}
