/*
 * Turns a user's spreadsheet of phone numbers into a server-side import and then polls the server
 * until the import finishes. Unless UploadDirect is set, a worker thread reads sheet metadata
 * through POIExcelUtil. setDataShow pre-selects the phone, name and company columns from the
 * header row, and the user may change them. loadData then validates and de-duplicates the rows and
 * writes them into four local SQLite tables inside one transaction. exportData reads those rows
 * back into a new workbook, and uploadFile posts it as multipart form data. The handler takes the
 * server replies, drives a one-second Timer poll keyed by cloudTaskId, and on a final status stops
 * the timer, empties the local tables and deletes the posted file.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.data.DatabaseHelper;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.Excel2007Utils;
import com.jalnevio.mvc.util.POIExcelUtil;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.TxtFileUtil;
import com.jalnevio.mvc.wechat.ShareUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class FileUploadActivity2 extends AppCompatActivity {

    /**
     * Intent extra keys read once in onCreate; the matching extras are stripped from the intent
     * again in onPause when the activity is finishing.
     */
    public static final String UPLOAD_TYPE = "UploadType";
    public static final String UPLOAD_CHECK_ROOT = "UploadCheckRoot";
    public static final String UPLOAD_RANDOM = "UploadRandom";
    public static final String FILE_URL = "FileUrl";
    public static final String TASK_ID = "TaskId";
    public static final String TASK_CLASS = "TaskClass";
    private static final String TAG = "FileUploadActivity2";
    /**
     * uploadFile only builds and sends a request when the UploadType extra equals one of these two
     * values.
     */
    public static final String UPLOAD_TYPE_TRACK = "UploadTypeTrack";
    public static final String UPLOAD_TYPE_TASK = "UploadTypeTask";
    /**
     * When this extra is true, onCreate skips all parsing and column selection and posts the file
     * at FileUrl exactly as it is.
     */
    public static final String UPLOAD_DIRECT = "UploadDirect";
    private DatabaseHelper databaseHelper;
    /**
     * Display and track name of the source file. In direct mode ".xlsx" is stripped in onCreate;
     * otherwise it keeps its suffix, and loadData and saveNotImport strip ".xlsx" and ".xls"
     * themselves.
     */
    private String fileName = "";
    private String exportFile = "";
    private View layList;
    private TextView tvFileName;
    private TextView tvSheet;
    private TextView tvSheetId;
    private TextView tvRows;
    private TextView tvPhone;
    private TextView tvPhoneId;
    private TextView tvName;
    private TextView tvNameId;
    private TextView tvCompany;
    private TextView tvCompanyId;
    private View btnOk;
    private View btnExport;
    private ImageView ivResult;
    private ImageView ivTip;
    private String fileUrl;
    private String uploadType;
    private boolean uploadCheckRoot;
    private boolean uploadRandom;
    private boolean uploadDirect;
    private int taskId;
    private int cloudTaskId;
    private int taskClass;
    private View clResult;
    private View clMain;
    private EditText etContent;
    private TextView tvMessage;
    private View progressBar;
    private View ivClose;
    /**
     * One map per worksheet from POIExcelUtil.getAboutSheet. This code reads the keys rows,
     * listColumn, name, isHidden and hasPhoneData. It stays null until the worker thread in
     * initFileData returns, so setDataShow must not run before that.
     */
    private List<Map<String, Object>> sheetList;
    /**
     * fileTotal is the data-row count without the header. The three counters are bumped by
     * loadData and read when the summaries are built in the handler and in exportData. Each
     * counter line is only printed when its value is above zero.
     */
    private int fileTotal = 0;
    private int importTotal = 0;
    private int importError = 0;

    /**
     * Labels of the form "row: value" for numbers that failed canImport or had an empty phone
     * cell; cleared at the start of each loadData and printed newest-first by showNotImport.
     */
    List<String> listError = new ArrayList<>();
    private int importRepeat = 0;

    /**
     * Labels for numbers that already appeared earlier in the same file; filled and printed the
     * same way as listError.
     */
    List<String> listRepeat = new ArrayList<>();
    /**
     * Column indexes into each row map, taken from the chosen id text views in loadData; -1 for
     * name or company means that field is stored as an empty string.
     */
    private int indexPhoneNumber = -1;
    private int indexCName = -1;
    private int indexCompany = -1;
    private TextView tvColumnMore;

    /**
     * Choice items for Control.DataChoice, each with ListItemImage, ListItemTitle and ListItemId
     * keys; the chosen ListItemId is what lands in the paired *Id text view.
     */
    private List<Map<String, Object>> sheetItems = new ArrayList<>();
    private List<Map<String, Object>> columnItems = new ArrayList<>();
    /**
     * Raised just before the sheet chooser opens so that the tvSheetId watcher reacts only to a
     * user pick, and not to programmatic text changes.
     */
    private boolean isSheetClick = false;
    /**
     * Index into sheetList, and the sheet number passed to POIExcelUtil.readExcelNew; it starts at
     * 0 after each initFileData read.
     */
    private int sheetIndex = 0;
    /**
     * The file actually posted. It equals fileUrl in direct mode and the workbook from
     * Excel2007Utils.exportCallData otherwise, and it is deleted when the server reports a final
     * status or refuses the upload.
     */
    private String uploadFilePath = "";
    /**
     * Created lazily by initUploadTimer and cancelled and nulled by destroyUploadTimer; the task
     * reads cloudTaskId on every run.
     */
    private Timer timerUpload;
    TimerTask timerUploadTask;
    /**
     * Number-format switches loaded from SysConfig in onCreate; canImport accepts a number if any
     * enabled rule matches, and the same flags are sent to the server as "1" or "0".
     */
    private boolean formatMobile;
    private boolean formatTel;
    private boolean formatDigital;
    /**
     * Label of the enabled rules, built by plain concatenation in onCreate; with all three
     * switches on it becomes "手机号 座机号数字".
     */
    private String formatRule = "";

    /**
     * Receives the replies of the Api calls made by uploadFile and by the Timer task; because it
     * is built with no explicit looper, it uses the looper of the thread that constructs the
     * activity, so its branches update views directly.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Runs before any branch, so every reply, whatever its code, lets the user close the
            // screen again.
            findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
            // This branch finishes this screen and starts LoginActivity with NEW_TASK and
            // CLEAR_TASK, which removes the existing back stack.
            if (message.what == 997) {
                Toasty.error(FileUploadActivity2.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                finish();
                Intent intent = new Intent();
                intent.setClass(FileUploadActivity2.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else if (message.what == 998) {
                // Shows the network-failure state: the image switches to the error icon and the
                // column panel is hidden.
                layList.setVisibility(View.GONE);
                ivClose.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                ivResult.setVisibility(View.VISIBLE);
                ivResult.setImageResource(R.mipmap.ic_upload_error);
                tvMessage.setText("文件上传失败，请确保网络连接正常!");
            } else if (message.what == 999) {
                // Same network-failure state as the branch above.
                layList.setVisibility(View.GONE);
                ivClose.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                ivResult.setVisibility(View.VISIBLE);
                ivResult.setImageResource(R.mipmap.ic_upload_error);
                tvMessage.setText("文件上传失败，请确保网络连接正常!");
            } else if (message.what == 630) {
                // Poll reply. The summary begins with the file name; in direct mode only the
                // server message follows, otherwise the local parse counts come first.
                // cloudTaskStatus then decides the outcome, and any value other than 2 or 3 leaves
                // the timer running so the next poll comes back here.
                ResultBean resultBean = JSONObject.parseObject(message.getData().getString("result"), ResultBean.class);
                StringBuffer buffer = new StringBuffer();
                buffer.append("文件“");
                buffer.append(fileName);
                buffer.append("”导入完毕！\n\n");
                if (uploadDirect) {
                    buffer.append("\n**********导入结果**********\n\n");
                } else {
                    buffer.append("本Excel文件共有记录：");
                    buffer.append(fileTotal);
                    buffer.append(" 行\n\n");
                    buffer.append("**********解析结果*********\n\n");
                    // Lines for zero counts are left out, so a clean file shows only the success
                    // line before the server message.
                    if (importTotal > 0) {
                        buffer.append("成功解析出号码：");
                        buffer.append(Common.covertToCash(importTotal));
                        buffer.append(" 条\n");
                    }
                    if (importRepeat > 0) {
                        buffer.append("文件内重复号码：");
                        buffer.append(Common.covertToCash(importRepeat));
                        buffer.append(" 条 【即Excel中重复】\n");
                    }
                    if (importError > 0) {
                        buffer.append("解析出无效号码：");
                        buffer.append(Common.covertToCash(importError));
                        buffer.append(" 条 【限定");
                        buffer.append(formatRule);
                        buffer.append("】\n号码过滤规则，详见个人中心的系统设置\n");
                    }
                    buffer.append("\n**********导入结果**********\n\n");
                }
                buffer.append(resultBean.getMessage());
                // Status 2 stops polling, shows the success icon with the summary, clears every
                // local table and deletes the posted file; destroyUploadTimer comes first so no
                // further poll can arrive and repeat this cleanup.
                if ((int) resultBean.getResult().get("cloudTaskStatus") == 2) {
                    destroyUploadTimer();
                    layList.setVisibility(View.GONE);
                    ivClose.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    ivResult.setVisibility(View.VISIBLE);
                    ivResult.setImageResource(R.mipmap.ic_upload_success);
                    tvMessage.setText(buffer.toString());
                    // The rejected-number list only exists when loadData ran, so the export button
                    // is never offered in direct mode.
                    if ((importError > 0 || importRepeat > 0) && !uploadDirect)
                        btnExport.setVisibility(View.VISIBLE);
                    // Local rows are only needed until the upload is finished, so they are dropped
                    // here together with the generated workbook.
                    deleteData();
                    new File(uploadFilePath).delete();
                } else if ((int) resultBean.getResult().get("cloudTaskStatus") == 3) {
                    // Status 3 gets the same cleanup as status 2 but shows the error icon, the tip
                    // image and red text; the close button was already made visible at the top of
                    // handleMessage.
                    destroyUploadTimer();
                    progressBar.setVisibility(View.INVISIBLE);
                    ivResult.setVisibility(View.VISIBLE);
                    ivResult.setImageResource(R.mipmap.ic_upload_error);
                    tvMessage.setText(buffer.toString());
                    ivTip.setVisibility(View.VISIBLE);
                    tvMessage.setTextColor(getResources().getColor(R.color.redPrimaryDark));
                    if ((importError > 0 || importRepeat > 0) && !uploadDirect)
                        btnExport.setVisibility(View.VISIBLE);
                    deleteData();
                    new File(uploadFilePath).delete();
                }
            } else if (message.what == 631) {
                // Upload reply. Code 10000 carries the cloudTaskId that every poll sends, so the
                // field must be set before startUploadTimer schedules the first run with zero
                // delay.
                ResultBean resultBean = JSONObject.parseObject(message.getData().getString("result"), ResultBean.class);
                // The cast to int assumes the parsed result map holds cloudTaskId as an Integer;
                // any other type would throw here.
                if (resultBean.getCode() == 10000) {
                    cloudTaskId = (int) resultBean.getResult().get("cloudTaskId");
                    tvMessage.setText("文件已成功上传，系统正在加紧入库...\r\n您可以关闭当前弹窗，或等待入库结果");
                    startUploadTimer();
                } else {
                    // Any other code ends the flow: the server message is shown and toasted, and
                    // the local tables and the posted file are removed, because no poll will
                    // follow.
                    tvMessage.setText(resultBean.getMessage());
                    ivResult.setVisibility(View.VISIBLE);
                    ivResult.setImageResource(R.mipmap.ic_upload_error);
                    layList.setVisibility(View.GONE);
                    ivClose.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    Toasty.error(FileUploadActivity2.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    deleteData();
                    new File(uploadFilePath).delete();
                }
            }
        }

    };

    /**
     * Reads the extras, binds the views and hides every result control. It builds formatRule from
     * SysConfig and then either posts the file directly or starts the background sheet read.
     * initEvent runs before either path, so the buttons are wired by the time any result is shown.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_upload);
        // Keeps the screen awake while parsing, uploading and polling, which can take many
        // seconds.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = this.getIntent();
        fileUrl = intent.getStringExtra(FileUploadActivity2.FILE_URL);
        uploadType = intent.getStringExtra(FileUploadActivity2.UPLOAD_TYPE);
        uploadCheckRoot = intent.getBooleanExtra(FileUploadActivity2.UPLOAD_CHECK_ROOT, false);
        uploadRandom = intent.getBooleanExtra(FileUploadActivity2.UPLOAD_RANDOM, false);
        taskId = intent.getIntExtra(FileUploadActivity2.TASK_ID, 0);
        taskClass = intent.getIntExtra(FileUploadActivity2.TASK_CLASS, 0);
        uploadDirect = intent.getBooleanExtra(FileUploadActivity2.UPLOAD_DIRECT, false);
        progressBar = findViewById(R.id.progressBar);
        ivClose = findViewById(R.id.ivClose);
        tvMessage = findViewById(R.id.tvMessage);
        ivResult = findViewById(R.id.ivResult);
        ivTip = findViewById(R.id.ivTip);
        tvMessage.setText("正在努力导入文件，请稍候...");
        // The close button stays hidden until a result or a column prompt is shown; onBackPressed
        // also ignores Back while it is hidden.
        findViewById(R.id.ivClose).setVisibility(View.GONE);
        findViewById(R.id.ivClose).setOnClickListener(view -> finish());
        btnOk = findViewById(R.id.btnOk);
        btnExport = findViewById(R.id.btnExport);
        clResult = findViewById(R.id.clResult);
        clMain = findViewById(R.id.clMain);
        etContent = findViewById(R.id.etContent);
        layList = findViewById(R.id.layList);
        tvFileName = findViewById(R.id.tvFileName);
        tvRows = findViewById(R.id.tvRows);
        tvSheet = findViewById(R.id.tvSheet);
        tvSheetId = findViewById(R.id.tvSheetId);
        tvName = findViewById(R.id.tvName);
        tvNameId = findViewById(R.id.tvNameId);
        tvCompany = findViewById(R.id.tvCompany);
        tvCompanyId = findViewById(R.id.tvCompanyId);
        tvPhone = findViewById(R.id.tvPhone);
        tvPhoneId = findViewById(R.id.tvPhoneId);
        tvColumnMore = findViewById(R.id.tvColumnMore);
        btnOk.setVisibility(View.GONE);
        btnExport.setVisibility(View.GONE);
        clResult.setVisibility(View.GONE);
        layList.setVisibility(View.GONE);
        ivClose.setVisibility(View.GONE);
        this.databaseHelper = new DatabaseHelper(this);
        SharedPreferences sysConfig = getSharedPreferences("SysConfig", MODE_PRIVATE);
        formatMobile = sysConfig.getBoolean("ImportMobile", false);
        formatTel = sysConfig.getBoolean("ImportTele", false);
        // Digits-only numbers are accepted by default, while the mobile and landline rules must be
        // switched on in SysConfig.
        formatDigital = sysConfig.getBoolean("ImportDigital", true);
        if (formatMobile) formatRule += "手机号";
        if (formatTel) formatRule += " 座机号";
        if (formatDigital) formatRule += "数字";
        initEvent();
        // Direct mode skips parsing, so the import counters stay at zero and the poll summary
        // shows only the server message.
        if (uploadDirect) {
            uploadFilePath = fileUrl;
            fileName = Common.getFileNameWithSuffix(uploadFilePath).replace(".xlsx", "");
            uploadFile();
        } else {
            initFileData();
        }
    }

    /**
     * Wires the clicks. Each chooser hands DataChoice a title view and an id view to fill. Only
     * the sheet id watcher acts; the phone, name and company ids are read later by startLoad and
     * loadData.
     */
    private void initEvent() {
        //导入
        btnOk.setOnClickListener(view -> startLoad());
        //关闭页面
        ivClose.setOnClickListener(view -> finish());
        //工作表选择
        tvSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Common.isNotFastDoubleClick gates each handler, so a rapid second tap returns
                // without opening another chooser.
                if (!Common.isNotFastDoubleClick())
                    return;

                // Must be set before DataChoice writes tvSheetId, or the watcher would ignore the
                // new sheet.
                isSheetClick = true;
                Control.DataChoice(FileUploadActivity2.this, sheetItems, tvSheet, tvSheetId, "请选择工作表：", false, false, false);
            }
        });
        //工作表id变更监听
        tvSheetId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (isSheetClick) {
                    // The watcher fires on each text change. Resetting the flag after setDataShow
                    // keeps the later setText calls on the id views from rebuilding the columns
                    // again.
                    sheetIndex = Common.parseInt(tvSheetId.getText().toString());
                    setDataShow();
                    isSheetClick = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        //电话号码字段选择
        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Common.isNotFastDoubleClick())
                    return;
                Control.DataChoice(FileUploadActivity2.this, columnItems, tvPhone, tvPhoneId, "请选择电话号码字段：", false, false, false);
            }
        });
        //电话号码字段id变更监听
        tvPhoneId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        //客户姓名字段选择
        tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Common.isNotFastDoubleClick())
                    return;
                Control.DataChoice(FileUploadActivity2.this, columnItems, tvName, tvNameId, "请选择客户姓名字段：", false, false, true);
            }
        });
        //客户姓名字段id变更监听
        tvNameId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        //公司名称字段选择
        tvCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Common.isNotFastDoubleClick())
                    return;
                Control.DataChoice(FileUploadActivity2.this, columnItems, tvCompany, tvCompanyId, "请选择公司名称字段：", false, false, true);
            }
        });
        //公司名称字段id变更监听
        tvCompanyId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        //不能导入的号码
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Common.isNotFastDoubleClick())
                    return;
                showNotImport();
            }
        });
        //不能导入的号码，关闭
        findViewById(R.id.ivClose2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Common.isNotFastDoubleClick())
                    return;
                finish();
            }
        });
        //不能导入的号码，保存
        findViewById(R.id.ivSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Common.isNotFastDoubleClick())
                    return;
                // Writes the rejected-number report to a text file on a worker thread and then
                // offers to share it.
                saveNotImport();
            }
        });
    }

    /**
     * Rebuilds the column choices for sheetIndex from that sheet's header row and clears the
     * earlier selections. It then auto-selects the phone, name and company columns by header text
     * and warns about suspicious headers. It must run after sheetList is loaded.
     */
    @SuppressLint("SetTextI18n")
    private void setDataShow() {
        // The row count comes from the sheet metadata, not from counting rows here.
        tvRows.setText(sheetList.get(sheetIndex).get("rows").toString());
        tvPhone.setText("");
        tvPhoneId.setText("");
        tvName.setText("");
        tvNameId.setText("");
        tvCompany.setText("");
        tvCompanyId.setText("");
        // Cleared before rebuilding, because switching sheets must not leave the previous sheet's
        // columns selectable.
        columnItems.clear();
        List<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();
        List<String> tmpColumns = (List<String>) sheetList.get(sheetIndex).get("listColumn");
        // The hint about more columns is shown only when the header has more than two cells.
        if (tmpColumns.size() > 2)
            tvColumnMore.setVisibility(View.VISIBLE);
        else tvColumnMore.setVisibility(View.GONE);

        String columnValue;

        //表头是否过长
        boolean headErrMsg = false;
        //第一行是否有内容
        boolean headErrNull = false;
        //表头是不是号码
        boolean headErrPhone = false;

        // headErrMsg marks any header cell longer than 20 characters. headErrNull becomes true
        // once any cell is non-blank, so false means the whole first row is blank. headErrPhone
        // marks a header cell that is itself a mobile number.
        for (int c = 0; c < tmpColumns.size(); c++) {
            Map<String, Object> mapList = new HashMap<>();
            columnValue = tmpColumns.get(c).trim();
            mapList.put("ListItemImage", R.mipmap.ic_excel_column);
            mapList.put("ListItemTitle", columnValue);
            mapList.put("ListItemId", c);
            columnItems.add(mapList);

            if (!columnValue.trim().isEmpty())
                headErrNull = true;

            if (columnValue.trim().length() > 20)
                headErrMsg = true;
            if (Common.isMobileNumber(columnValue))
                headErrPhone = true;

            //匹配电话号码列
            if (columnValue.equals("客户手机号") || columnValue.equals("客户手机") || columnValue.equals("手机号码") || columnValue.equals("手机号") || columnValue.equals("电话号码")) {
                // An exact header match always takes the column, even over an earlier partial
                // match; a partial match only applies while no column is chosen yet. Example: with
                // headers "联系电话" then "手机号", column 0 is chosen by partial match and then replaced
                // by column 1 on its exact match.
                tvPhone.setText(columnValue);
                tvPhoneId.setText(String.valueOf(c));
            } else if (tvPhoneId.getText().toString().isEmpty()) {
                // Any header containing "电话" counts, except one containing "电话小结", so a
                // call-summary column is not mistaken for numbers.
                if (columnValue.contains("客户手机号") || columnValue.contains("客户手机") || columnValue.contains("手机号码") || columnValue.contains("手机号") || columnValue.contains("电话号码") || (columnValue.contains("电话") && !columnValue.contains("电话小结"))) {
                    tvPhone.setText(columnValue);
                    tvPhoneId.setText(String.valueOf(c));
                }
            }
            // Name matching uses the same rule: exact match wins, partial match only fills an
            // empty choice.
            if (columnValue.equals("客户名称") || columnValue.equals("客户姓名") || columnValue.equals("姓名")) {
                tvName.setText(columnValue);
                tvNameId.setText(String.valueOf(c));
            } else if (tvNameId.getText().toString().isEmpty()) {
                if (columnValue.contains("客户名称") || columnValue.contains("客户姓名") || columnValue.contains("姓名")) {
                    tvName.setText(columnValue);
                    tvNameId.setText(String.valueOf(c));
                }
            }
            if (columnValue.equals("公司名称") || columnValue.equals("企业名称") || columnValue.equals("单位名称")) {
                tvCompany.setText(columnValue);
                tvCompanyId.setText(String.valueOf(c));
            } else if (tvCompanyId.getText().toString().isEmpty()) {
                // The partial company match is looser than the exact list and accepts any header
                // containing 公司, 企业 or 单位.
                if (columnValue.contains("公司") || columnValue.contains("企业") || columnValue.contains("单位")) {
                    tvCompany.setText(columnValue);
                    tvCompanyId.setText(String.valueOf(c));
                }
            }
        }

        // Over-long header cells suggest the real header sits below a title row. One of three
        // messages is chosen by text found in the selected phone header.
        if (headErrMsg) {
            if (tvPhone.getText().toString().contains("天眼查"))
                tvMessage.setText("天眼查导出的数据，\n请把第一行删除后，再导入。");
            else if (tvPhone.getText().toString().contains("企查查"))
                tvMessage.setText("企查查导出的数据，\n请把第一行删除后，再导入。");
            else
                tvMessage.setText("数据表可能没有设置表头，即第一行没有“姓名”、“手机号”等命名的内容。请编辑下文件，再尝试导入。");
            tvMessage.setVisibility(View.VISIBLE);
        } else if (headErrPhone) {
            // A header cell that parses as a mobile number means the first data row is being used
            // as the header, so only that row is lost.
            tvMessage.setText("数据表可能没有设置表头，即第一行没有“姓名”、“手机号”等命名的内容，而是直接填充了电话号码。除第一行数据外，其他都可以正常导入。");
            tvMessage.setVisibility(View.VISIBLE);
        } else
            tvMessage.setVisibility(View.INVISIBLE);

        // Checked last, so for a blank first row this message replaces any earlier one, and a tip
        // screen with an example image is opened as well.
        if (!headErrNull) {
            tvMessage.setText("Excel数据表第一行没有内容\n请在第一行设置“姓名”、“手机号”等，以便APP可以按您的要求导入数据。");
            tvMessage.setVisibility(View.VISIBLE);
            Intent intent = new Intent();
            intent.setClass(this, ShowTipActivity.class);
            intent.putExtra("ImageSrcId", R.mipmap.tip_excel_first_empty);
            startActivity(intent);
        }
    }

    /**
     * Reads the sheet metadata on a worker thread, then finishes on the UI thread. No sheets gives
     * an error. Several sheets show the sheet and column pickers. A single sheet shows the column
     * picker only when its hasPhoneData is false; otherwise it imports at once with the
     * auto-detected columns.
     */
    @SuppressLint("SetTextI18n")
    private void initFileData() {
        new Thread(() ->
        {
            sheetList = POIExcelUtil.getAboutSheet(this, fileUrl);
            runOnUiThread(() -> {
                try {
                    // Each read starts on the first sheet, matching the name written into tvSheet
                    // below.
                    sheetIndex = 0;
                    ivClose.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    tvMessage.setVisibility(View.INVISIBLE);
                    fileName = Common.getFileNameWithSuffix(fileUrl);
                    // A null or empty metadata list is treated as a bad or empty file, and the
                    // user is advised to re-save it.
                    if (sheetList == null || sheetList.size() == 0) {
                        showErrorMessage("“" + fileName + "”文件格式有误或文件为空文件\n建议在电脑上打开文件，重新保存下，再试试！");
                        return;
                    }
                    //多工作表
                    if (sheetList.size() > 1) {
                        // Only sheets with rows are offered. ListItemId keeps the original index,
                        // so a pick still maps onto the right sheetList entry when empty sheets
                        // are skipped.
                        sheetItems.clear();
                        for (int s = 0; s < sheetList.size(); s++) {
                            if (((Integer) sheetList.get(s).get("rows")) > 0) {
                                Map<String, Object> mapList = new HashMap<>();
                                String name = sheetList.get(s).get("name").toString();
                                // The hidden flag is compared as text, so the stored value may be
                                // either a Boolean or a String; hidden sheets get a suffix but are
                                // still offered.
                                String ishidden = sheetList.get(s).get("isHidden").toString();
                                if (ishidden.equals(Boolean.toString(true)))
                                    name += "[隐藏工作表]";
                                mapList.put("ListItemImage", R.mipmap.ic_excel);
                                mapList.put("ListItemTitle", name);
                                mapList.put("ListItemId", s);
                                sheetItems.add(mapList);
                            }
                        }
                        // Builds columns for sheet 0 even when sheet 0 has no rows and is missing
                        // from sheetItems.
                        setDataShow();
                        tvFileName.setText(fileName);
                        tvSheet.setText(sheetList.get(0).get("name").toString());
                        btnOk.setVisibility(View.VISIBLE);
                        layList.setVisibility(View.VISIBLE);
                    }
                    //单个工作表
                    else {
                        // When hasPhoneData is false the user must confirm columns through btnOk;
                        // the sheet picker rows are hidden because there is only one sheet.
                        if (sheetList.get(0).get("hasPhoneData").toString().equals(Boolean.toString(false))) {
                            tvFileName.setText(fileName);
                            tvSheet.setText(sheetList.get(0).get("name").toString());
                            tvRows.setText(sheetList.get(0).get("rows").toString());
                            setDataShow();
                            btnOk.setVisibility(View.VISIBLE);
                            layList.setVisibility(View.VISIBLE);
                            findViewById(R.id.laySheet).setVisibility(View.GONE);
                            findViewById(R.id.lineSheet).setVisibility(View.GONE);
                        } else {
                            // setDataShow must run first, because loadData reads the phone, name
                            // and company ids that it has just auto-filled.
                            setDataShow();
                            loadData();
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the UI step, such as a missing metadata key, ends in the
                    // error state rather than crashing.
                    showErrorMessage("导入时发生异常，异常消息：" + e.getMessage());
                }
            });
        }).start();
    }

    /**
     * Checks the selections before importing: a phone column is required, and neither the name nor
     * the company column may be the same column. An empty name or company id never equals the
     * non-empty phone id, so leaving them unset passes.
     */
    private void startLoad() {
        //电话号码
        if (tvPhoneId.getText().toString().isEmpty()) {
            Toasty.error(this, "“电话号码”字段尚未设定！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (!tvPhoneId.getText().toString().isEmpty() && tvPhoneId.getText().toString().equals(tvNameId.getText().toString())) {
            Toasty.error(this, "“电话号码”和“客户姓名”不能使用同一个字段！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (!tvPhoneId.getText().toString().isEmpty() && tvPhoneId.getText().toString().equals(tvCompanyId.getText().toString())) {
            Toasty.error(this, "“电话号码”和“公司名称”不能使用同一个字段！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        loadData();
    }

    //开始加载数据
    private void loadData() {
        // Imports the chosen sheet into the local tables on a worker thread inside one
        // transaction. It creates a track row, registers the extra header columns as character1 to
        // characterN, then walks the data rows and stores each valid, unique number with its extra
        // values. Only a completed walk is committed, after which exportData runs on the UI
        // thread.
        tvMessage.setText("正在努力导入文件，请稍候...");
        tvMessage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        ivClose.setVisibility(View.GONE);
        btnOk.setVisibility(View.GONE);
        layList.setVisibility(View.GONE);
        new Thread(() -> {
            SQLiteDatabase db = databaseHelper.openDatabase();
            try {
                db.beginTransaction();
                List<Map<String, Object>> listMap = (List) POIExcelUtil.readExcelNew(this, fileUrl, sheetIndex);  // column-indexed rows
                // This return still passes through finally, which ends the transaction without
                // setTransactionSuccessful, so nothing is committed.
                if (listMap == null || listMap.size() == 0) {
                    runOnUiThread(() -> showErrorMessage("“" + fileName + "”文件格式有误或文件为空文件\n建议在电脑上打开文件，重新保存下，再试试！"));
                    return;
                }
                Map<String, Object> tmpFirst = listMap.get(0);
                //固定列
                //电话号码
                indexPhoneNumber = Common.parseInt(tvPhoneId.getText().toString());
                //姓名
                if (tvNameId.getText().toString().isEmpty())
                    indexCName = -1;
                else
                    indexCName = Common.parseInt(tvNameId.getText().toString());
                //公司名称
                if (tvCompanyId.getText().toString().isEmpty())
                    indexCompany = -1;
                else
                    indexCompany = Common.parseInt(tvCompanyId.getText().toString());
                //不固定列的列名
                Map<Integer, String> tmpCharName = new HashMap<Integer, String>();
                // A fresh UUID per import keys every row written below, and it is what exportData
                // later queries by.
                String trackId = UUID.randomUUID().toString();
                String phoneId = "";
                int cntCharacter = 0;
                String cName = "";
                String company = "";
                String nameCharacter = "";
                String trackName = fileName.replace(".xlsx", "").replace(".xls", "");
                Object[] obj;
                //插入任务表
                String strSql = "insert into track_list(track_id,track_name ,create_date) values(?,?,?)";
                // The track row is written first; on a later failure it is rolled back together
                // with everything else.
                obj = new Object[]{trackId, trackName, Common.getSysNowTime()};
                db.execSQL(strSql, obj);
                //转存不固定列的表头
                if (tmpFirst.size() > 2) {
                    // Extra columns are only registered when the header has more than two cells,
                    // and the scan stops after index 40. Each non-blank cell outside the phone,
                    // name and company columns gets the next characterN name.
                    String columnName;
                    for (int nCol = 0; nCol < tmpFirst.size(); nCol++) {
                        //不固定列 列数据库上限是40列
                        if (nCol > 40)
                            break;
                        // Example: headers [姓名, 手机号, 地址, "", 备注] with name 0, phone 1 and no
                        // company give 地址 the name character1 (sequence 0) and 备注 the name
                        // character2 (sequence 1). The blank cell is skipped, so tmpCharName is
                        // {2: character1, 4: character2}.
                        if (nCol != indexCName && nCol != indexCompany && nCol != indexPhoneNumber) {
                            columnName = tmpFirst.get(nCol).toString().trim();
                            if (columnName.length() > 0) {
                                cntCharacter++;
                                nameCharacter = "character" + String.valueOf(cntCharacter);
                                //插入特征表
                                strSql = "insert into dbcase_chars(char_id ," +
                                        "char_name," +
                                        "char_datatype," +
                                        "char_decimal," +
                                        "track_id," +
                                        "char_sequence," +
                                        "last_md_date," +
                                        "column_name," +
                                        "char_multi," +
                                        "char_unit," +
                                        "char_null," +
                                        "char_rows) " +
                                        "values(?,?,2,0,?,?,?,?,'N','','Y',2)";
                                // char_sequence is zero-based and orders the columns when they are
                                // read back; column_name stores the characterN name, which is the
                                // dbcase_data column holding this field.
                                obj = new Object[]{UUID.randomUUID().toString(), columnName, trackId, cntCharacter - 1, Common.getSysNowTime(), nameCharacter};
                                db.execSQL(strSql, obj);
                                tmpCharName.put(nCol, nameCharacter);
                            }
                        }
                    }
                }
                //转存电话数据，排除表头
                List<String> listNumber = new ArrayList<>();
                // Cleared per import so showNotImport reports only this file; the counters are not
                // reset here.
                listError.clear();
                listRepeat.clear();
                // fileTotal counts data rows only; the header row (index 0) is excluded.
                fileTotal = listMap.size() - 1;
                // Copies the list before removing the header, so shuffling never moves the header
                // into the data.
                List<Map<String, Object>> listCreate = new ArrayList<>(listMap);
                listCreate.remove(0);
                //是否随机插入数据
                if (uploadRandom) {
                    // Rows are walked from last to first and read back ordered by rowid
                    // descending, so without shuffling the exported file keeps sheet order;
                    // shuffling randomizes the order that reaches the server.
                    Collections.shuffle(listCreate);
                }
                // r is the position in listCreate, after the header was removed and any shuffle
                // applied; the row labels in listError and listRepeat use this value.
                for (int r = listCreate.size() - 1; r >= 0; r--) {
                    //电话号码为空
                    if (listCreate.get(r).get(indexPhoneNumber) == null || ((String) listCreate.get(r).get(indexPhoneNumber)).isEmpty()) {
                        // An empty or missing phone cell counts as an invalid number and skips the
                        // row.
                        listError.add("第" + r + "行无号码");
                        importError++;
                        continue;
                    }
                    //一个单元格复合多个号码的情况
                    if (((String) listCreate.get(r).get(indexPhoneNumber)).length() > 22) {
                        // Cells longer than 22 characters are treated as several numbers joined
                        // together and split by getPhones; each found number goes through the same
                        // checks as a single cell.
                        List<String> listPhoneList = getPhones((String) listCreate.get(r).get(indexPhoneNumber));
                        String tmpPhoneNumber;
                        // The found numbers are walked in reverse, and each one gets its own
                        // track_phones row.
                        for (int p = listPhoneList.size() - 1; p >= 0; p--) {
                            tmpPhoneNumber = listPhoneList.get(p);
                            // Each split-out number is checked on its own, so one bad number in a
                            // cell does not reject the others.
                            if (!canImport(tmpPhoneNumber)) {
                                listError.add("第" + r + "行：" + tmpPhoneNumber);
                                importError++;
                                continue;
                            }
                            // In-file duplicates are counted separately from invalid numbers so
                            // the summary can report both.
                            if (listNumber.contains(tmpPhoneNumber)) {
                                listRepeat.add("第" + r + "行：" + tmpPhoneNumber);
                                importRepeat++;
                                continue;
                            }
                            //本次导入的号码不在数据已存在，就可以导入
                            Cursor cursorPhoneRepeat = db.rawQuery("select * from track_phones where phone_number = ? and track_id =?", new String[]{tmpPhoneNumber, trackId});
                            boolean bPhoneExits = cursorPhoneRepeat.moveToFirst();
                            cursorPhoneRepeat.close();
                            if (bPhoneExits) {
                                continue;
                            }
                            importTotal++;
                            listNumber.add(tmpPhoneNumber);
                            //姓名后追加号码序号
                            cName = indexCName > -1 ? (String) listCreate.get(r).get(indexCName) : "";
                            // Appends the 1-based position of the number within its cell, so two
                            // numbers from one row become "Name_1" and "Name_2". With no name
                            // column they become "_1" and "_2".
                            cName += "_" + (p + 1);
                            company = indexCompany > -1 ? (String) listCreate.get(r).get(indexCompany) : "";
                            phoneId = UUID.randomUUID().toString();
                            //插入电话号码，本地任务
                            strSql = "insert into track_phones(phone_id,track_id ,create_date,phone_number,c_name,company) values(?,?,?,?,?,?)";
                            // Each number gets its own phone_id UUID, which links it to its
                            // dbcase_data row.
                            obj = new Object[]{phoneId, trackId, Common.getSysNowTime(), tmpPhoneNumber, cName, company};
                            db.execSQL(strSql, obj);
                            //检查是否有余列，有插入，无不插
                            if (tmpCharName.size() > 0) {
                                // Slot layout: 0 is phone_id, 1 is track_id, 2 is the date, and
                                // slots 3 to 42 hold character1 to character40, matching the 43
                                // placeholders in the insert.
                                obj = new Object[43];
                                obj[0] = phoneId;
                                obj[1] = trackId;
                                obj[2] = Common.getSysNowTime();
                                boolean bCharHas = false;
                                // For each characterN, the row's columns are scanned for the one
                                // mapped to that name. With tmpCharName {2: character1, 4:
                                // character2}, slot 3 gets the value from column 2, slot 4 the
                                // value from column 4, and slots 5 to 42 stay "".
                                for (int iChar = 0; iChar < 40; iChar++) {
                                    //是否有对应列
                                    bCharHas = false;
                                    nameCharacter = "character" + String.valueOf(iChar + 1);
                                    for (int en = 0; en < listCreate.get(r).size(); en++) {
                                        if (tmpCharName.get(en) != null) {
                                            if (tmpCharName.get(en).equals(nameCharacter)) {
                                                bCharHas = true;
                                                obj[iChar + 3] = listCreate.get(r).get(en);
                                            }

                                        }
                                    }
                                    // Unmapped slots get an empty string rather than null.
                                    if (!bCharHas)
                                        obj[iChar + 3] = "";
                                }
                                // Extra values are stored in dbcase_data only when at least one
                                // extra column was registered.
                                strSql = "insert into dbcase_data (phone_id,track_id,last_md_date,character1,character2,character3,character4,character5,character6,character7,character8,character9,character10,character11,character12,character13,character14,character15,character16,character17,character18,character19,character20,character21,character22,character23,character24,character25,character26,character27,character28,character29,character30,character31,character32,character33,character34,character35,character36,character37,character38,character39,character40) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                                db.execSQL(strSql, obj);
                            }
                        }
                    } else {
                        // Non-digits are stripped before TrimPhoneNumber, so "138-0013 8000"
                        // becomes "13800138000". listError records the raw cell text, while
                        // listRepeat records the cleaned number.
                        String _phoneNumber = ((String) listCreate.get(r).get(indexPhoneNumber)).replaceAll("[^0-9]", "").replaceAll("\\s", "");
                        _phoneNumber = Common.TrimPhoneNumber(_phoneNumber);
                        //格式错误的电话号码
                        if (!canImport(_phoneNumber)) {
                            // The raw cell text is kept so the report shows what the user actually
                            // typed.
                            listError.add("第" + r + "行：" + listCreate.get(r).get(indexPhoneNumber));
                            importError++;
                            continue;
                        }
                        //Excel文件内的号码重复
                        if (listNumber.contains(_phoneNumber)) {
                            // Duplicates are compared on the cleaned form, so "138 0013 8000" and
                            // "13800138000" count as the same number.
                            listRepeat.add("第" + r + "行：" + _phoneNumber);
                            importRepeat++;
                            continue;
                        }
                        //本次导入的号码不在数据已存在，就可以导入
                        Cursor cursorPhoneRepeat = db.rawQuery("select * from track_phones where phone_number = ? and track_id =?", new String[]{_phoneNumber, trackId});
                        boolean bPhoneExits = cursorPhoneRepeat.moveToFirst();
                        cursorPhoneRepeat.close();
                        if (bPhoneExits) {
                            continue;
                        }
                        // Only numbers that pass every check reach the totals and the duplicate
                        // list.
                        importTotal++;
                        listNumber.add(_phoneNumber);
                        //姓名
                        cName = indexCName > -1 ? (String) listCreate.get(r).get(indexCName) : "";
                        //公司名称
                        company = indexCompany > -1 ? (String) listCreate.get(r).get(indexCompany) : "";
                        //插入电话号码，本地任务
                        phoneId = UUID.randomUUID().toString();
                        strSql = "insert into track_phones(phone_id,track_id ,create_date,phone_number,c_name,company) values(?,?,?,?,?,?)";
                        obj = new Object[]{phoneId, trackId, Common.getSysNowTime(), _phoneNumber, cName, company};
                        db.execSQL(strSql, obj);
                        //检查是否有余列，有插入，无不插
                        if (tmpCharName.size() > 0) {
                            // Same 43-slot layout and column lookup as in the multi-number path
                            // above.
                            obj = new Object[43];
                            obj[0] = phoneId;
                            obj[1] = trackId;
                            obj[2] = Common.getSysNowTime();
                            boolean bCharHas = false;
                            for (int iChar = 0; iChar < 40; iChar++) {
                                //是否有对应列
                                bCharHas = false;
                                nameCharacter = "character" + String.valueOf(iChar + 1);
                                for (int en = 0; en < listCreate.get(r).size(); en++) {
                                    if (tmpCharName.get(en) != null) {
                                        if (tmpCharName.get(en).equals(nameCharacter)) {
                                            bCharHas = true;
                                            obj[iChar + 3] = listCreate.get(r).get(en);
                                        }

                                    }
                                }
                                if (!bCharHas)
                                    obj[iChar + 3] = "";
                            }
                            strSql = "insert into dbcase_data (phone_id,track_id,last_md_date,character1,character2,character3,character4,character5,character6,character7,character8,character9,character10,character11,character12,character13,character14,character15,character16,character17,character18,character19,character20,character21,character22,character23,character24,character25,character26,character27,character28,character29,character30,character31,character32,character33,character34,character35,character36,character37,character38,character39,character40) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                            db.execSQL(strSql, obj);
                        }
                    }
                }
                // Marks the transaction for commit; the actual commit happens in endTransaction in
                // finally, before exportData reads the rows back.
                db.setTransactionSuccessful();
                // Effectively final copies are needed for the lambda posted to the UI thread.
                String finalTrackId = trackId;
                String finalTrackName = trackName;
                runOnUiThread(() -> exportData(finalTrackId, finalTrackName));
            } catch (Exception exception) {
                // Any failure during the walk leaves the transaction unmarked, so endTransaction
                // rolls it back and only the message is shown.
                String msg = exception.getMessage();
                runOnUiThread(() -> showErrorMessage("导入时发生异常，异常消息：" + msg));
            } finally {
                // Ends the transaction on every path (commit if marked, rollback if not) and
                // closes the connection opened at the start of the thread.
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }).start();
    }

    /**
     * Reads back the rows of trackId, joined with the extra columns when any were registered. It
     * writes them into a workbook through Excel2007Utils.exportCallData and uploads it. When no
     * number survived, it shows a failure summary instead.
     */
    private void exportData(String trackId, String trackName) {
        List<Map<String, Object>> listPhones = new ArrayList<Map<String, Object>>();//表数据
        List<Map<String, Object>> listChars = new ArrayList<Map<String, Object>>();//表头，特征
        // hasTrackChars returns false on a query error too, in which case only the four fixed
        // fields are exported.
        if (hasTrackChars(trackId)) {
            // 查询数据与号码
            queryTrackFullList(listPhones, listChars, trackId);
        } else {
            //直接查询号码
            queryPhonesList(listPhones, trackId);
        }
        // Zero stored numbers means every row was empty, invalid or duplicated, so there is
        // nothing to upload.
        if (listPhones.size() > 0) {
            uploadFilePath = Excel2007Utils.exportCallData(this, trackName, listPhones, listChars);
            // An empty returned path is the failure signal from exportCallData.
            if (uploadFilePath.isEmpty()) {
                showErrorMessage("导入时发生异常，请重试");
                return;
            }
            uploadFile();
        } else {
            // Unlike the server summary, this one lists the invalid count before the duplicate
            // count.
            StringBuffer buffer = new StringBuffer();
            buffer.append("文件“");
            buffer.append(fileName);
            buffer.append("”导入失败！\n\n");
            buffer.append("本Excel文件共有记录：");
            buffer.append(fileTotal);
            buffer.append(" 行\n");
            buffer.append("**********解析结果**********\n");
            if (importTotal > 0) {
                buffer.append("成功解析出号码：");
                buffer.append(Common.covertToCash(importTotal));
                buffer.append(" 条\n");
            }
            if (importError > 0) {
                buffer.append("解析出无效号码：");
                buffer.append(Common.covertToCash(importError));
                buffer.append(" 条\n");
            }
            if (importRepeat > 0) {
                buffer.append("文件内重复号码：");
                buffer.append(Common.covertToCash(importRepeat));
                buffer.append(" 条\n");
            }
            buffer.append("\n没有可以导入的号码，建议检查Excel文件");
            // closeTip false keeps the tip image hidden for this outcome, and the export button
            // lets the user inspect the rejected rows.
            showErrorMessage(buffer.toString(), false);
            if (importError > 0 || importRepeat > 0)
                btnExport.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the progress state and posts uploadFilePath with the task settings through
     * Api.handleUploadTaskPhone, passing this activity's handler, whose branches process the
     * outcome.
     */
    private void uploadFile() {
        tvMessage.setText("正在努力导入文件，请稍候...");
        tvMessage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        ivClose.setVisibility(View.GONE);
        btnOk.setVisibility(View.GONE);
        layList.setVisibility(View.GONE);
        // uploadType must not be null here; for any other value nothing is sent and the progress
        // state simply remains.
        if (uploadType.equals(UPLOAD_TYPE_TRACK) || uploadType.equals(UPLOAD_TYPE_TASK)) {
            // The server receives the same format switches canImport used, encoded as "1" or "0".
            String strAcceptMobile = formatMobile ? "1" : "0";
            String strAcceptTel = formatTel ? "1" : "0";
            String strAcceptDigital = formatDigital ? "1" : "0";
            // The header, sheet and column indexes are fixed form values, the same whether the
            // file came from exportCallData or was posted directly.
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", uploadFilePath, RequestBody.create(MediaType.parse("multipart/form-data"), new File(uploadFilePath)))
                    .addFormDataPart("taskId", String.valueOf(taskId))
                    .addFormDataPart("taskClass", String.valueOf(taskClass))
                    .addFormDataPart("isGlobalFilter", String.valueOf(uploadCheckRoot))
                    .addFormDataPart("isAcceptMobilePhone", strAcceptMobile)
                    .addFormDataPart("isAcceptFixedPhone", strAcceptTel)
                    .addFormDataPart("isAcceptNumber", strAcceptDigital)
                    .addFormDataPart("isHasHeader", "1")
                    .addFormDataPart("sheetIndex", "1")
                    .addFormDataPart("cnameCellIndex", "1")
                    .addFormDataPart("phoneNumberCellIndex", "2")
                    .addFormDataPart("companyCellIndex", "3")
                    .build();

            Api.getInstance().handleUploadTaskPhone(body, this.handler, this);
            return;
        }
    }

    /**
     * Lazily creates the timer, then runs the task at once and every 1000 ms on the Timer's own
     * thread. A TimerTask can only be scheduled once, so destroyUploadTimer has to null both
     * fields before another start can create fresh ones.
     */
    private void startUploadTimer() {
        if (timerUpload == null) {
            initUploadTimer();
        }
        timerUpload.schedule(timerUploadTask, 0, 1000);
    }

    /**
     * Builds the polling task and its timer. Each run sends the current cloudTaskId to
     * Api.handleUploadResult, which receives the handler whose cloudTaskStatus branch processes
     * the result.
     */
    public void initUploadTimer() {

        timerUploadTask = new TimerTask() {
            public void run() {
                Map<String, Object> param = new HashMap<>();
                param.put("cloudTaskId", cloudTaskId);
                Api.getInstance().handleUploadResult(param, handler, FileUploadActivity2.this);
            }
        };
        // The Timer runs its tasks on a background thread, so the task itself never touches views.
        timerUpload = new Timer();
    }

    /**
     * Stops polling. Cancelling both objects and nulling them lets startUploadTimer build new
     * ones. It is called from the final status branches, onDestroy and onPause; with both fields
     * already null it does nothing.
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
     * Empties all four local tables completely, not just the rows of the current track, then runs
     * VACUUM to shrink the database file. Errors are swallowed and the connection is always
     * closed.
     */
    private void deleteData() {
        String strSql;
        SQLiteDatabase db = databaseHelper.openDatabase();
        try {
            strSql = "delete from track_list";
            db.execSQL(strSql);
            strSql = "delete from track_phones";
            db.execSQL(strSql);
            strSql = "delete from dbcase_chars ";
            db.execSQL(strSql);
            strSql = "delete from dbcase_data ";
            db.execSQL(strSql);
            strSql = "VACUUM";
            db.execSQL(strSql);
        } catch (Exception exception) {
        } finally {
            if (db != null)
                db.close();
        }
    }

    private List<String> getPhones(String data) {
        List<String> phoneList = new ArrayList<>();
        // Hyphens are removed first so numbers written as "010-12345678" form one digit run.
        data = data.replaceAll("-", "");
        // The alternatives are tried in order at each position, longest first. A run of 11 digits
        // matches as 11, and a run of 20 digits yields its first 17 digits, after which the
        // remaining 3 match nothing.
        String exp = "[\\d]{17}|[\\d]{13}|[\\d]{12}|[\\d]{11}|[\\d]{10}";
        Pattern p = Pattern.compile(exp);
        Matcher m = p.matcher(data);
        StringBuffer buffer = new StringBuffer(64);
        while (m.find()) {
            buffer.append(m.group()).append(",");
        }
        // The matches are joined with commas and split again; when nothing matched the list stays
        // empty.
        int n = buffer.length();
        if (n > 0) {
            buffer.deleteCharAt(n - 1);
            String[] number = buffer.toString().split(",");

            boolean bValid;
            // Each run is trimmed and kept only if it is a mobile or a landline number, so runs of
            // other lengths found by the pattern may be dropped here.
            for (String ltmp : number) {
                ltmp = Common.TrimPhoneNumber(ltmp);
                bValid = Common.isMobileNumber(ltmp);
                if (!bValid)
                    bValid = Common.isTeleNumber(ltmp);
                if (bValid) {
                    phoneList.add(ltmp);
                }
            }
        }
        return phoneList;
    }

    /**
     * Returns true when any enabled rule accepts the number. With all three switches off, nothing
     * is ever importable.
     */
    private boolean canImport(String phoneNumber) {
        boolean bValid = false;
        // Whitespace and hyphens are removed again, because the multi-number path passes getPhones
        // output here without the digit-only cleanup.
        phoneNumber = phoneNumber.replaceAll("\\s", "");//去空格
        phoneNumber = phoneNumber.replaceAll("-", "");//去掉中划线
        // Digits-only acceptance is decided by Common.isPhoneNumberValid.
        if (formatDigital && Common.isPhoneNumberValid(phoneNumber))
            bValid = true;
        if (formatMobile) {
            if (Common.isMobileNumber(phoneNumber))
                bValid = true;
            // A single leading zero is tolerated before a mobile number, so "013800138000" passes
            // when "13800138000" is a mobile number.
            if (phoneNumber.startsWith("0") && Common.isMobileNumber(phoneNumber.substring(1, phoneNumber.length())))
                bValid = true;
        }
        // Landline numbers are only accepted when the landline switch is on.
        if (formatTel && Common.isTeleNumber(phoneNumber))
            bValid = true;
        return bValid;
    }

    /**
     * Shorthand that also shows the tip image.
     */
    private void showErrorMessage(String message) {
        showErrorMessage(message, true);
    }

    /**
     * Error state: the column panel is hidden, the close button, error icon and centered orange
     * message are shown, and the tip image appears only when closeTip is true.
     */
    private void showErrorMessage(String message, boolean closeTip) {
        layList.setVisibility(View.GONE);
        ivClose.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        ivResult.setVisibility(View.VISIBLE);
        ivResult.setImageResource(R.mipmap.ic_upload_error);
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.setText(message);
        if (closeTip)
            ivTip.setVisibility(View.VISIBLE);
        tvMessage.setGravity(Gravity.CENTER);
        tvMessage.setTextColor(getResources().getColor(R.color.orangePrimaryDark));
    }

    /**
     * Success state with left-aligned green text; it also calls Common.setDataChangedFlag.
     */
    private void showSuccessMessage(String message) {
        layList.setVisibility(View.GONE);
        ivClose.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        ivResult.setVisibility(View.VISIBLE);
        ivResult.setImageResource(R.mipmap.ic_upload_success);
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.setText(message);
        tvMessage.setGravity(Gravity.START);
        tvMessage.setTextColor(getResources().getColor(R.color.greenPrimary));
        Common.setDataChangedFlag(this);
    }

    /**
     * Stops the polling timer, so no further poll runs after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        destroyUploadTimer();
        super.onDestroy();
    }

    /**
     * Back is ignored while the close button is hidden, which covers parsing, importing and
     * uploading.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.ivClose).getVisibility() == View.VISIBLE)
            super.onBackPressed();
    }

    /**
     * When the activity is finishing, polling stops and the file, type, root-check, task id and
     * task class extras are removed from the intent.
     */
    @Override
    protected void onPause() {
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

    /**
     * True when at least one extra-column definition exists for trackId; a query error also yields
     * false.
     */
    private Boolean hasTrackChars(String trackId) {
        SQLiteDatabase db = databaseHelper.openDatabase();
        try {
            Cursor cursorTrackChars = db.rawQuery("select * from dbcase_chars where track_id =?", new String[]{trackId});
            boolean bOK = cursorTrackChars.moveToFirst();
            cursorTrackChars.close();
            return bOK;
        } catch (Exception exception) {
            return false;
        } finally {
            if (db != null)
                db.close();
        }
    }

    // 查询数据与号码
    private void queryTrackFullList(List<Map<String, Object>> phones, List<Map<String, Object>> chars, String trackId) {
        // Fills phones and chars for trackId. chars lists the extra columns in char_sequence
        // order, and phones holds one map per number with the fixed fields plus one characterN key
        // per extra column, null values turned into "". Errors are swallowed, which can leave the
        // lists partly filled.
        phones.clear();
        chars.clear();
        SQLiteDatabase db = databaseHelper.readDatabase();
        try {
            Cursor cursor = db.rawQuery("select char_name,column_name from " +
                    "dbcase_chars where track_id =? order by char_sequence", new String[]{trackId});
            Map<String, Object> map = new HashMap<>();
            // "A" is a sentinel. Each extra column appends ",d.characterN", and the later replace
            // strips "A,". With two columns strData becomes "d.character1,d.character2" and
            // strColumn "character1,character2"; with none it stays "A" and the phone query is
            // skipped.
            String strData = "A";
            String strColumn = "A";
            while (cursor.moveToNext()) {
                map = new HashMap<>();
                map.put("name", cursor.getString(0));
                map.put("column", cursor.getString(1));
                chars.add(map);
                strData += ",d." + cursor.getString(1);
                strColumn += "," + cursor.getString(1);
            }
            cursor.close();
            strData = strData.replace("A,", "");
            strColumn = strColumn.replace("A,", "");
            if (!strData.equals("A")) {
                // The left join keeps numbers that have no dbcase_data row, and their extra fields
                // read as null.
                String strSql = "select a.phone_id,a.phone_number,a.c_name,a.company, " + strData +
                        " from track_phones a  left outer join dbcase_data d on a.phone_id=d.phone_id";
                strSql += " where a.track_id = ?";
                // Newest rowid first, which undoes the reverse walk in loadData.
                strSql += " order by a.rowid  desc";
                String[] strColumns = strColumn.split(",");
                // The extra columns start at cursor index 4, after phone_id, phone_number, c_name
                // and company.
                int n = 4;
                Cursor cursorPhones = db.rawQuery(strSql, new String[]{trackId});
                Map<String, Object> mapPhones = new HashMap<>();
                while (cursorPhones.moveToNext()) {
                    mapPhones = new HashMap<>();
                    mapPhones.put("phone_id", cursorPhones.getString(0));
                    mapPhones.put("phone_number", cursorPhones.getString(1));
                    if (!cursorPhones.isNull(2))
                        mapPhones.put("c_name", cursorPhones.getString(2));
                    else
                        mapPhones.put("c_name", "");
                    if (!cursorPhones.isNull(3))
                        mapPhones.put("company", cursorPhones.getString(3));
                    else
                        mapPhones.put("company", "");
                    for (int l = 0; l < strColumns.length; l++) {
                        if (!cursorPhones.isNull(l + n))
                            mapPhones.put(strColumns[l], cursorPhones.getString(l + n));
                        else
                            mapPhones.put(strColumns[l], "");
                    }
                    phones.add(mapPhones);
                }
                cursorPhones.close();
            }
        } catch (Exception exception) {
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * 查询本地任务中的号码，无字段
     *
     * @param phones 填充号码列表，id,phone,cname,company
     */
    public void queryPhonesList(List<Map<String, Object>> phones, String trackId) {
        // Plain phone query used when no extra columns were registered; it uses the same
        // descending rowid order and turns null name or company into "". On failure it shows a
        // message and may leave the list partly filled.
        phones.clear();
        SQLiteDatabase db = databaseHelper.readDatabase();
        try {
            Cursor cursorPhones = db.rawQuery("select a.phone_id,a.phone_number,a.c_name,a.company from track_phones a  where a.track_id = ?" + "  order by a.rowid desc", new String[]{trackId});
            Map<String, Object> mapPhones = new HashMap<>();
            while (cursorPhones.moveToNext()) {
                mapPhones = new HashMap<>();
                mapPhones.put("phone_id", cursorPhones.getString(0));
                mapPhones.put("phone_number", cursorPhones.getString(1));
                if (!cursorPhones.isNull(2))
                    mapPhones.put("c_name", cursorPhones.getString(2));
                else
                    mapPhones.put("c_name", "");
                //公司名称
                if (!cursorPhones.isNull(3))
                    mapPhones.put("company", cursorPhones.getString(3));
                else
                    mapPhones.put("company", "");
                phones.add(mapPhones);
            }
            cursorPhones.close();
        } catch (Exception ex) {
            Common.ShowMessage(this, "本地存储访问异常！");
        } finally {
            if (db != null)
                db.close();
        }
    }

    private String numberToLetter(int num) {
        // Indexes 0 to 25 map to a single letter (0 to "A列", 2 to "C列"); others fall back to a
        // 1-based number, so 26 gives "第27列".
        if (num >= 0 && num <= 25)
            return Character.toString((char) (num + 65)) + "列";
        else
            return "第" + (num + 1) + "列";
    }

    /**
     * Builds the rejected-number report off the main thread, then shows it in etContent and swaps
     * the main panel for the result panel. The invalid section names the phone header and its
     * column letter, and both sections list entries newest-first.
     */
    private void showNotImport() {
        new Thread(() -> {
            StringBuffer buffer = new StringBuffer();
            if (listError.size() > 0) {
                buffer.append("“电话号码”设置对应Excel里的表头名称为“");
                buffer.append(tvPhone.getText().toString());
                buffer.append("”（");
                buffer.append(numberToLetter(Common.parseInt(tvPhoneId.getText().toString())));
                buffer.append("）\n\n");
                buffer.append("解析号码格式不正确(需要 ");
                buffer.append(formatRule);
                buffer.append(")：\n");
                // Entries are printed from last to first, reversing the order in which loadData
                // collected them.
                for (int e = listError.size() - 1; e >= 0; e--) {
                    buffer.append(listError.get(e));
                    buffer.append("\n");
                }
            }
            // A blank line separates the two sections only when both have entries.
            if (listRepeat.size() > 0) {
                if (listError.size() > 0)
                    buffer.append("\n");
                buffer.append("Excel文件内重复：\n");
                for (int r = listRepeat.size() - 1; r >= 0; r--) {
                    buffer.append(listRepeat.get(r));
                    buffer.append("\n");
                }
            }
            runOnUiThread(() -> {
                clResult.setVisibility(View.VISIBLE);
                clMain.setVisibility(View.GONE);
                etContent.setText(buffer.toString());
            });
        }).start();
    }

    /**
     * Saves the report text under APP_PATH/导出数据 as "<name>-解析失败.txt". Then it shows a dialog with
     * the saved path, a share button chosen by the ShareByWechat preference, and a close button.
     */
    private void saveNotImport() {
        new Thread(() -> {
            exportFile = fileName.replace(".xlsx", "").replace(".xls", "");
            exportFile += "-解析失败";
            // fileCheck adds a timestamp when a file of that name already exists, and it removes
            // characters not allowed in file names.
            exportFile = fileCheck(SplashActivity.APP_PATH + "/导出数据/" + exportFile + ".txt", exportFile);
            TxtFileUtil.writeTxtToFile(etContent.getText().toString(), SplashActivity.APP_PATH + "/导出数据/", exportFile + ".txt");
            runOnUiThread(() -> {
                SharedPreferences sysConfig = getSharedPreferences("SysConfig", MODE_PRIVATE);
                // The share target defaults to the method used when ShareByWechat is true.
                boolean bShareWechat = sysConfig.getBoolean("ShareByWechat", true);
                String strShare = bShareWechat ? "通过微信发送" : "通过QQ发送";
                MessageDialog.Builder builder = new MessageDialog.Builder(this);
                builder.setMessage(" 解析失败的号码已保存至：\n\n手机存储/沸思外呼/导出数据/" + exportFile + ".txt");
                builder.setPositiveButton(strShare, (dialog, which) -> {
                    File file = new File(SplashActivity.APP_PATH + "/导出数据/" + exportFile + ".txt");
                    if (bShareWechat)
                        ShareUtils.shareFileWechat(this, file);
                    else
                        ShareUtils.shareFileQQ(this, file);
                });
                builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            });
        }).start();
    }

    /**
     * @param fileName:The name of the file
     */
    private String filenameFilter(String fileName) {
        // Removes each of \ / : * ? " < > |; a null name returns null.
        Pattern p = Pattern.compile("[\\\\/:*?\"<>|]");
        return fileName == null ? null : p.matcher(fileName).replaceAll("");
    }

    /**
     * Checks the path built from the unfiltered name; if it exists, "_" plus the current time is
     * appended before filtering.
     */
    private String fileCheck(String filePath, String fileName) {
        File file = new File(filePath);
        if (file.exists())
            fileName += "_" + getCurrentTime();
        return filenameFilter(fileName);
    }

    /**
     * Eight digits: day of month, hour (24-hour), minute and second.
     */
    private static String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("ddHHmmss");
        Date date = new Date();
        return sdf.format(date);
    }

}
