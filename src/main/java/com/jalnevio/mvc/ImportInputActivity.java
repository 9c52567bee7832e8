/*
 * Turns typed text, a loaded text or CSV file, or photo OCR results into a filtered list of phone
 * numbers and hands that list back to the calling activity. Text in the edit box is the working
 * copy: a TextWatcher re-splits it into the shared array on every change, and checkInputFormat,
 * sortData and addPrefix rewrite the box from that array, which triggers the watcher again.
 * formatArray applies the filter rules saved in SysConfig and fills listClear and listRepeat as it
 * goes. saveData returns up to 300 numbers directly in the result intent; larger lists go to a
 * local database and an exported spreadsheet, after a storage permission check.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.data.DatabaseHelper;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.menu.OcrFromMenu;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Excel2007Utils;
import com.jalnevio.mvc.util.FirstRunUtil;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.TxtFileUtil;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.wechat.ThreadUtil;
import com.jalnevio.takephoto.compress.CompressConfig;
import com.jalnevio.takephoto.crop.CropOptions;
import com.jalnevio.takephoto.exception.TakeException;
import com.jalnevio.takephoto.manager.ITakePhotoResult;
import com.jalnevio.takephoto.manager.UTakePhoto;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.zl.tesseract.scanner.utils.Base64Util;
import com.zl.tesseract.scanner.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extras read at start say where the data comes from (TYPE) and which file to load (FILE_PATH);
 * the finishing intent carries RESULT_* keys with result code 205.
 */
public class ImportInputActivity extends AppCompatActivity {
    private static final String TAG = "ImportInputActivity";
    /**
     * Intent extra keys and values; TYPE_FILE is never compared directly, since any type other
     * than TYPE_INPUT or TYPE_OCR falls into the file branch of initView and saveData.
     */
    public static final String TYPE = "Type";
    public static final String TYPE_FILE = "TypeFile";
    public static final String TYPE_INPUT = "TypeInput";
    public static final String TYPE_OCR = "TypeOcr";
    public static final String FILE_PATH = "FilePath";
    public static final String RESULT_LIST = "PhoneNumberList";
    public static final String RESULT_NAME = "PhoneListName";
    public static final String RESULT_EXCEL_FILE = "ExcelFile";
    /**
     * Set from the launching intent in onCreate and may be null; initView and saveData call equals
     * on it.
     */
    private String type = "";
    /**
     * True only between initView in OCR mode and the first onStart, which clears it so the source
     * menu opens once per creation.
     */
    private boolean openOcr = false;
    private String filePath;
    /**
     * Base name of a loaded file with .csv/.txt removed; stays "" for typed or OCR input and is
     * returned under RESULT_NAME.
     */
    private String fileName;
    private EditText etContent;
    private TextView tvCount;
    private TextView tvFormat;
    private TextView tvFileName;
    private TextView tvClearList;
    private View lineTop;
    /**
     * One entry per line of the edit box, rebuilt by the TextWatcher on each change and replaced
     * by formatArray; every import path reads it.
     */
    private String[] array;
    /**
     * Scratch text used only by the TextWatcher while it normalises line breaks.
     */
    private String result;
    /**
     * Filter rules loaded by loadSet; formatArray keeps a line if any enabled rule accepts it.
     */
    private boolean formatMobile;
    private boolean formatTel;
    private boolean formatDigital;
    /**
     * Filled by formatArray: listClear holds numbers no enabled rule accepted, listRepeat holds
     * numbers already kept earlier; both are passed to the result viewer behind tvClearList.
     */
    private ArrayList<String> listClear = new ArrayList<>();
    private ArrayList<String> listRepeat = new ArrayList<>();
    /**
     * Shared by saveData, the permission flow, saveLocalNext and the OCR flow; initData uses its
     * own local dialog instead.
     */
    private LoadingDialog progressDialog;
    /**
     * Path of the last photo taken or picked, reset to "" before each new capture.
     */
    private String photoPath;



    /**
     * Reads the intent first because initView needs type, and runs initView before loadSet because
     * loadSet writes to tvFormat and initData fills views that initView looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_input);

        Intent intent = getIntent();
        filePath = intent.getStringExtra(FILE_PATH);
        type = intent.getStringExtra(TYPE);
        fileName = "";
        photoPath = "";

        initView();
        initEvent();
        loadSet();
        initData();
    }

    /**
     * Defaults apply until the settings screen stores a choice: mobile off, landline off, plain
     * digits on, so a first run keeps any line that passes isPhoneNumberValid.
     */
    private void loadSet() {
        SharedPreferences sp = getSharedPreferences("SysConfig", MODE_PRIVATE);
        formatMobile = sp.getBoolean("ImportMobile",false);
        formatTel = sp.getBoolean("ImportTele",false);
        formatDigital = sp.getBoolean("ImportDigital",true);

        // Labels are appended in a fixed order; with all three rules off the label part is empty.
        String strInfo = "";
        if (formatMobile) strInfo += "手机号";
        if (formatTel) strInfo += " 座机号";
        if (formatDigital) strInfo += "数字";

        tvFormat.setText("点击修改过滤规则(已限定" + strInfo + ")");
    }


    /**
     * With a file path, reads the file off the main thread and shows the extracted numbers; a path
     * to a missing file does nothing. Without a path, shows the import guide once, controlled by
     * the ImportInput first-run flag.
     */
    private void initData() {
        if (filePath != null) {
            final File file = new File(filePath);
            if (file.exists()) {
                LoadingDialog.Builder builder = new LoadingDialog.Builder(ImportInputActivity.this);
                builder.setTitle("正在解析文件...");
                final LoadingDialog progressDialog = builder.create();
                progressDialog.setCancelable(false);
                progressDialog.show();
                // File reading and number extraction run on a plain thread; all view updates are
                // posted back with runOnUiThread.
                new Thread(() -> {
                    String number = getPhones(TxtFileUtil.getFileContent(file).trim());
                    runOnUiThread(() -> {
                        tvFileName.setText("载入数据文件：" + file.getName());
                        tvFileName.setVisibility(View.VISIBLE);
                        // Only the two listed extensions are stripped; "list.xlsx" stays
                        // "list.xlsx".
                        fileName = file.getName().replace(".csv", "").replace(".txt", "");
                        lineTop.setVisibility(View.VISIBLE);
                        // setText fires the TextWatcher, which fills array from the new text;
                        // checkInputFormat then filters that array with the saved rules and writes
                        // the survivors back.
                        etContent.setText(number);
                        checkInputFormat();
                        // No number found leaves the box empty.
                        if (number.isEmpty()) {
                            Common.ShowMessage(ImportInputActivity.this, "没有识别到有效的电话号码\n\n如果文件中是有号码的，请将文件保存为UTF-8编码，再行导入");
                        } else {
                            Toasty.info(ImportInputActivity.this, "文件以加载完毕，确认后导入即可！", Toast.LENGTH_SHORT, true).show();
                        }
                        progressDialog.dismiss();
                    });
                }).start();
            }
        } else {
            //显示导入引导
            if (FirstRunUtil.getValue(this, "ImportInput")) {
                // The guide activity gets the image resource, and only when help display is
                // enabled, an extra telling it to offer a web video page.
                Intent intent = new Intent();
                intent.setClass(ImportInputActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId", R.mipmap.tip_import_input);
                if (UserData.getShowHelp(ImportInputActivity.this)) {
                    intent.putExtra("Event", "EventWeb");
                    intent.putExtra("WebTitle", "观看拍照取号视频");
                    intent.putExtra("WebUrl", "https://m.help.example/h-nd-73.html");
                }
                this.startActivity(intent);
                FirstRunUtil.setValue(this, "ImportInput", false);
            }
        }
    }

    /**
     * Extracts runs of digits of length 17, 12, 11 or 10, keeps those that Common accepts as
     * mobile or landline after TrimPhoneNumber, and returns them one per line ending in \r\n; no
     * match gives "".
     */
    private String getPhones(String text) {
        String doNumber;
        // Removing hyphens joins split numbers, so "138-0000-0000" becomes the single 11-digit run
        // "13800000000".
        text = text.replaceAll("-", "");
        // Alternatives are tried longest first at each position; a run of 13 digits yields its
        // first 12 digits as one match and leaves the last digit unmatched.
        String regex = "[\\d]{17}|[\\d]{12}|[\\d]{11}|[\\d]{10}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer(64);
        while (m.find()) {
            sb.append(m.group()).append(",");
        }

        StringBuffer sbResult = new StringBuffer();
        int len = sb.length();
        if (len > 0) {
            // Drops the trailing comma so split does not see an extra separator.
            sb.deleteCharAt(len - 1);
            String[] array = sb.toString().split(",");
            for (String element : array) {
                doNumber = Common.TrimPhoneNumber(element);
                boolean result = Common.isMobileNumber(doNumber);
                if (!result) result = Common.isTeleNumber(doNumber);
                //保存较标准的号码
                if (result) {
                    sbResult.append(doNumber);
                    sbResult.append("\r\n");
                }
            }
        }
        return sbResult.toString();
    }

    /**
     * Looks up the views, hides the file name, filter summary and divider until data arrives, and
     * sets the title and input mode from type.
     */
    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        etContent = findViewById(R.id.etContent);
        tvCount = findViewById(R.id.tvCount);
        tvFormat = findViewById(R.id.tvFormat);
        tvFileName = findViewById(R.id.tvFileName);
        tvClearList = findViewById(R.id.tvClearList);
        tvFileName.setVisibility(View.GONE);
        tvClearList.setVisibility(View.GONE);
        lineTop = findViewById(R.id.lineTop);
        lineTop.setVisibility(View.GONE);

        //判断类型  从哪里过来的
        try {
            // A null type throws here and is swallowed by the catch, leaving the layout's default
            // title and openOcr false.
            if (type.equals(TYPE_INPUT)) {
                tvTitle.setText(R.string.task_data_input);
                openOcr = false;
                etContent.requestFocus();
                Common.showInputMethod(this);
            } else if (type.equals(TYPE_OCR)) {
                tvTitle.setText(R.string.task_data_ocr);
                etContent.setHint(R.string.import_input_ocr_hint);
                //直接显示拍照菜单
                openOcr = true;
            } else {
                tvTitle.setText(R.string.task_data_file);
                openOcr = false;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * In OCR mode the source menu opens about 300 ms after the first start, going through
     * ThreadUtil.sleepRun and then handleOpen so that showMenu runs on the main thread.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (openOcr) {
            openOcr = false;
            ThreadUtil.sleepRun(new Runnable() {
                public void run() {
                    handleOpen.sendEmptyMessage(0);
                }
            },300);
        }
    }

    /**
     * Created in a field initialiser, so its no-argument constructor binds it to the main thread's
     * looper; any message simply opens the source menu.
     */
    Handler handleOpen = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showMenu();
        }
    };

    /**
     * Wires every button; each handler except close is gated by isNotFastDoubleClick so a quick
     * double tap does not launch a screen or save twice.
     */
    private void initEvent() {

        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.fabPrefix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(ImportInputActivity.this, ImportPrefixActivity.class);
                    intent.putExtra("Mode", "ModeImport");
                    // Request 802 comes back to onActivityResult, which applies the chosen prefix
                    // through addPrefix.
                    startActivityForResult(intent, 802);
                }
            }
        });

        findViewById(R.id.fabCheck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    checkInputFormat();
                }
            }
        });

        findViewById(R.id.fabSort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    sortData();
                }
            }
        });
        findViewById(R.id.layOCR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    showMenu();
                }
            }
        });
        findViewById(R.id.tvFormat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent=new Intent(ImportInputActivity.this,ImportInputSetActivity.class);
                    // Request 508 reloads the filter rules when the settings screen returns; the
                    // box is not refiltered until the next check or save.
                    startActivityForResult(intent,508);
                }
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    saveData();
                }
            }
        });
        // Opens the viewer with the rejected and duplicate lists left by the last formatArray
        // call.
        tvClearList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(ImportInputActivity.this, ImportInputResultActivity.class);
                    intent.putStringArrayListExtra("ResultPhoneCheckList", listClear);
                    intent.putStringArrayListExtra("ResultPhoneRepeatList", listRepeat);
                    startActivity(intent);
                }
            }
        });
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every break style is reduced to \r before splitting: "a\r\nb\nc" becomes
                // "a\rb\rc" and splits into three lines.
                result=etContent.getText().toString();
                result=result.replaceAll("\r\n","\r");
                result=result.replaceAll("\n\r","\r");
                result=result.replaceAll("\n","\r");
                // split drops trailing empty strings, so text ending in a newline does not add an
                // empty last line, and text made only of line breaks gives an empty array.
                array=result.split("\r");
                if (array.length > 0) {
                    tvCount.setText("共输入 " + array.length + " 行");
                } else {
                    tvCount.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    //无权限提示
    private void noPermissionExit(String msg) {
        // Only closes the dialog; the activity stays open despite the method name.
        MessageDialog.Builder builder = new MessageDialog.Builder(ImportInputActivity.this);
        builder.setMessage(msg);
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
     * The menu is anchored to tvFormat and reports the chosen source back through menuFileHandler.
     */
    private void showMenu() {
        OcrFromMenu menuFile = new OcrFromMenu(tvFormat, menuFileHandler);
        menuFile.showLikeQuickAction();
    }

    /**
     * Message what 1 means camera and 2 means album; other values are ignored.
     */
    public Handler menuFileHandler = new Handler() {
        @Override
        public void handleMessage(Message handlerMsg) {
            switch (handlerMsg.what) {
                case 1:
                    if (Common.isNotFastDoubleClick()) checkCamera();
                    break;
                case 2:
                    if (Common.isNotFastDoubleClick()) checkPhoto();
                    break;
            }
        }
    };

    /**
     * Reverses line order and then refilters, so the reversed list is written back to the box.
     */
    private void sortData() {
        //倒序
        if (array != null && array.length > 0) {
            // Arrays.asList is backed by array, so reverse changes array itself; toArray then
            // copies it into a new String array.
            List list = Arrays.asList(array);
            Collections.reverse(list);
            array = (String[]) list.toArray(new String[]{});
        }
        checkInputFormat();
    }

    /**
     * Filters array and writes it back one number per line; an empty result clears the box and the
     * line count. A null or empty array leaves the box as it is.
     */
    private void checkInputFormat() {
        if (array != null && array.length > 0) {
            array = formatArray(array);
            if (array.length > 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < array.length; i++) {
                    sb.append(array[i]);
                    sb.append("\r\n");
                }
                // Setting the text fires the TextWatcher, which rebuilds array from these lines,
                // so array and the box stay in step.
                etContent.setText(sb.toString());
            } else {
                etContent.setText("");
                tvCount.setText("");
            }
        }
    }

    /**
     * Removes every non-digit: "Tel: 138 0000 0000" becomes "13800000000".
     */
    private String getNumber(String message) {
        String regex = "[^0-9]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(message);
        return m.replaceAll("");

    }

    /**
     * Each line is reduced to digits, trimmed by Common.TrimPhoneNumber and checked against each
     * enabled rule; a line is kept if any rule accepts it and it has not been kept already. Order
     * of first appearance is preserved, and the filter lists are rebuilt on every call.
     */
    private String[] formatArray(String[] array) {
        String doNumber;
        boolean result;
        List<String> list = new ArrayList<>();
        // Cleared so the lists describe only this run; saveData and the viewer read them
        // afterwards.
        listClear.clear();
        listRepeat.clear();

        for (int i = 0; i < array.length; i++) {
            doNumber = getNumber(array[i]);
            doNumber = doNumber.replaceAll("\\s", "");
            doNumber = Common.TrimPhoneNumber(doNumber);
            result = false;
            // Rules are checked independently, so one repeated number may be added to listRepeat
            // more than once when several rules accept it.
            if (formatDigital && Common.isPhoneNumberValid(doNumber)) {
                if (!list.contains(doNumber)) {
                    result = true;
                } else {
                    listRepeat.add(doNumber);
                }
            }
            // With mobile filtering on, a number with a leading 0 is kept if the rest passes the
            // mobile check and neither form is already kept.
            if (formatMobile) {
                if (Common.isMobileNumber(doNumber)) {
                    if (!list.contains(doNumber)) {
                        result = true;
                    } else {
                        listRepeat.add(doNumber);
                    }
                }
                //去掉带0的，按外地号码保存
                if (doNumber.startsWith("0")) {
                    // For a leading 0, the rest is checked as a mobile number. The duplicate test
                    // checks both forms; the value added to list is still doNumber with
                    // its zero.
                    String doNum = doNumber.substring(1, doNumber.length());
                    if (Common.isMobileNumber(doNum)) {
                        if (!list.contains(doNum) && !list.contains(doNumber)) {
                            result = true;
                        } else {
                            listRepeat.add(doNumber);
                        }
                    }
                }
            }
            // Landline rule uses the same duplicate test against the kept list.
            if (formatTel && Common.isTeleNumber(doNumber)) {
                if (!list.contains(doNumber)) {
                    result = true;
                } else {
                    listRepeat.add(doNumber);
                }
            }
            // A number kept by no rule goes to listClear unless it was already recorded as a
            // repeat, so a repeat is never also counted as invalid.
            if (result) {
                list.add(doNumber);
            } else {
                if (!listRepeat.contains(doNumber)) listClear.add(doNumber);
            }
        }
        String[] arrayResult = {};
        // The sized array only sets the element type; toArray returns a new array of the list's
        // size.
        if (list.size() > 0) arrayResult = list.toArray(new String[1]);

        // The link to the filtered list appears only when something was dropped, with the sum of
        // both lists as its count.
        if (listClear.size() > 0 || listRepeat.size() > 0 ) {
            tvClearList.setVisibility(View.VISIBLE);
            tvClearList.setText("无效过滤号码，共 " + (listClear.size() + listRepeat.size()) + " 条，点击查看详情 ");
        } else {
            tvClearList.setVisibility(View.GONE);
        }
        return arrayResult;
    }

    /**
     * Refilters, then either warns on an empty result, asks for confirmation when lines were
     * dropped, or returns the numbers. Results above 300 numbers go through saveLocal instead of
     * the intent.
     */
    private void saveData() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(ImportInputActivity.this);
        builder.setTitle("正在导入号码...");
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();
        // With no lines at all the loading dialog is simply dismissed.
        if (array != null && array.length > 0) {
            array = formatArray(array);
            if (array.length == 0) {
                etContent.setText("");
                tvCount.setText("");
                Toasty.warning(this, "请输入电话号码！", Toast.LENGTH_SHORT, true).show();
                progressDialog.dismiss();
                return;
            }

            // The prompt text depends on type and shows the combined count of invalid and repeated
            // lines; the negative button opens the filtered list instead of importing.
            if (listClear.size() > 0 || listRepeat.size() > 0) {
                progressDialog.dismiss();
                MessageDialog.Builder messageBuilder = new MessageDialog.Builder(ImportInputActivity.this);
                if (type.equals(TYPE_INPUT)) {
                    messageBuilder.setMessage("您输入的号码中，有 " + (listClear.size() + listRepeat.size()) + " 条不符合过滤规则，将不会导入，是否继续？");
                } else if (type.equals(TYPE_OCR)) {
                    messageBuilder.setMessage("本次拍照识别的结果中，有 " + (listClear.size() + listRepeat.size()) + " 条不符合过滤规则，将不会导入，是否继续？");
                } else {
                    messageBuilder.setMessage("本次加载的数据文件里，有 " + (listClear.size() + listRepeat.size()) + " 条不符合过滤规则，将不会导入，是否继续？");
                }

                messageBuilder.setShowClose(true);
                messageBuilder.setPositiveButton("继续导入", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming re-shows the dialog dismissed above; at most 300 numbers
                        // travel as a string array in the result intent, more go through the
                        // database path.
                        progressDialog.show();
                        if (array.length > 300) {
                            saveLocal();
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putStringArray(RESULT_LIST, array);
                            bundle.putString(RESULT_NAME, fileName);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            setResult(205, intent);

                            finish();
                        }
                    }
                });
                messageBuilder.setNegativeButton("查看被过滤号码", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tvClearList.performClick();
                    }
                });
                messageBuilder.create().show();
            } else {
                // Nothing was dropped, so the import proceeds with no prompt using the same
                // 300-number split.
                if (array.length > 300) {
                    saveLocal();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putStringArray(RESULT_LIST, array);
                    bundle.putString(RESULT_NAME, fileName);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(205, intent);

                    finish();
                }
            }
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Storage access must be granted before the large-list export runs; otherwise the user is
     * asked first.
     */
    private void saveLocal() {
        if (XXPermissions.isGranted(ImportInputActivity.this, Permission.MANAGE_EXTERNAL_STORAGE)) {
            //有权限
            saveLocalNext();
        } else {
            //没权限 跳转申请
            perCheckGrant();
        }
    }

    /**
     * Explains why storage is needed; refusing finishes the activity without setting a result.
     */
    private void perCheckGrant() {
        MessageDialog.Builder builder = new MessageDialog.Builder(ImportInputActivity.this);
        builder.setMessage("请开启手机存储访问授权，以便我们可以导入您提交的号码清单。");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A stored "Never" means the system prompt will not reappear, so the user is sent
                // to MyPermission with request 702 instead of asking again.
                String bPermiss = PermissionCheck.getValue(ImportInputActivity.this, "Storage");
                if (bPermiss.equals("Never")) {
                    progressDialog.dismiss();
                    Intent intent = new Intent(ImportInputActivity.this, MyPermission.class);
                    intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以导入您提交的号码清单！");
                    startActivityForResult(intent, 702);
                } else {
                    getStoragePermission();
                }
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
     * Requests storage access; on denial records "Never" or "False" under Storage so later dialogs
     * can skip the system prompt, then shows a notice.
     */
    private void getStoragePermission() {
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        // Export continues only when every requested permission was granted.
                        if (allGranted) {
                            saveLocalNext();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        if(doNotAskAgain){
                            PermissionCheck.setValue(ImportInputActivity.this, "Storage", "Never");
                        } else {
                            PermissionCheck.setValue(ImportInputActivity.this, "Storage", "False");
                        }

                        progressDialog.dismiss();
                        noPermissionExit("您已经拒绝了：\n访问存储权限\n如果您以后需要，可以在“个人中心\\授权管理”中重新开启授权");
                    }
                });
    }

    /**
     * On a background thread, inserts one track_list row and one track_phones row per number in a
     * single transaction, reads the rows back, exports them to a spreadsheet, and returns its name
     * under RESULT_EXCEL_FILE.
     */
    private void saveLocalNext() {
        new Thread(() -> {
            DatabaseHelper databaseHelper = new DatabaseHelper(ImportInputActivity.this);
            SQLiteDatabase database = databaseHelper.openDatabase();
            try {
                database.beginTransaction();
                String trackId = UUID.randomUUID().toString();
                // Typed or OCR input has no file name, so such tracks are saved as "app_special".
                String trackName = fileName.replace(".csv", "").replace(".txt", "");
                if (trackName.isEmpty()) {
                    trackName = "app_special";
                }
                String trackDate = Common.getSysNowTime();
                // trackId links the header row to every number row inserted below.
                database.execSQL("insert into track_list(track_id,track_name ,create_date) values(?,?,?)",
                        new Object[]{trackId, trackName, trackDate});

                String phoneId;
                String phoneDate;
                for (int i = 0; i < array.length; i++) {
                    phoneId = UUID.randomUUID().toString();
                    // Each number row gets its own id and the time at its insert.
                    phoneDate = Common.getSysNowTime();
                    String phone = array[i];
                    database.execSQL("insert into track_phones(phone_id,track_id ,create_date,phone_number,c_name,company) values(?,?,?,?,?,?)",
                            new Object[]{phoneId, trackId, phoneDate, phone, "", ""});
                }
                // Marks the transaction to commit; the commit happens at endTransaction in the
                // finally block.
                database.setTransactionSuccessful();

                // An effectively final copy is needed because trackName is reassigned above and
                // the lambda captures it.
                String finalTrackName = trackName;
                runOnUiThread(() -> {
                    List<Map<String, Object>> data = new ArrayList<>();
                    queryPhonesList(databaseHelper, data, trackId);
                    // The rows are read back through queryPhonesList, which opens its own database
                    // handle, and passed to the exporter with an empty second list; this local
                    // fileName shadows the field.
                    String fileName = Excel2007Utils.exportCallData(ImportInputActivity.this, finalTrackName, data, new ArrayList());
                    // An empty export name or an unread list shows a message and stops without
                    // setting a result.
                    if (fileName.isEmpty() || data.isEmpty()) {
                        Common.ShowMessage(ImportInputActivity.this, "导入时发生异常，请重试");
                        progressDialog.dismiss();
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString(RESULT_EXCEL_FILE, fileName);
                    // Inside a lambda, this is still the activity, so this.fileName is the field
                    // holding the loaded file's base name.
                    bundle.putString(RESULT_NAME, this.fileName);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(205, intent);

                    finish();
                });
            } catch (Exception e) {
                // Any failure during the inserts is reported with the exception message on the
                // main thread.
                runOnUiThread(() -> Common.ShowMessage(ImportInputActivity.this, "导入时发生异常，异常消息：" + e.getMessage()));
            } finally {
                // endTransaction commits if setTransactionSuccessful was reached and rolls back
                // otherwise; the handle is then closed.
                if (database != null) {
                    database.endTransaction();
                    database.close();
                }
            }
        }).start();
    }

    //查出绑定号码清单数据
    public void queryPhonesList(DatabaseHelper databaseHelper, List<Map<String, Object>> data, String trackId) {
        // Refills data in place with one map per number. The keys c_name and company are always
        // "". Any exception stops the read and leaves data empty; database is
        // closed either way.
        data.clear();
        Cursor cursor;
        SQLiteDatabase database = databaseHelper.readDatabase();
        try {
            // Newest rows come first because of the descending rowid order.
            String sql = "select a.phone_id,a.phone_number from track_phones a  where a.track_id = ?  order by a.rowid desc";
            cursor = database.rawQuery(sql, new String[]{trackId});
            Map<String, Object> map;
            while (cursor.moveToNext()) {
                map = new HashMap<String, Object>();
                map.put("phone_id", cursor.getString(0));
                map.put("phone_number", cursor.getString(1));
                map.put("c_name", "");
                map.put("company", "");
                data.add(map);
            }
            cursor.close();
        } catch (Exception ignored) {
            data.clear();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Adds prefix to lines of at most 11 characters: "TypeAll" covers every line, any other type
     * only every other line starting with the first. With prefix "0" and lines [a, b, c] the
     * result is [0a, b, 0c].
     */
    private void addPrefix(String prefix, String type){
        if (array != null && array.length > 0) {
            boolean isValid=true;
            for (int i = 0; i < array.length; i++) {
                // A null type throws here; the prefix screen supplies it alongside Number.
                if (type.equals("TypeAll")) {
                    if (array[i].length() <= 11) {
                        array[i] = prefix + array[i];
                    }
                } else {
                    if (isValid) {
                        if (array[i].length() <= 11) {
                            array[i] = prefix + array[i];
                        }
                        isValid = false;
                    } else {
                        isValid = true;
                    }
                }
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; i++) {
                sb.append(array[i]);
                sb.append("\r\n");
            }
            // Writing the box fires the TextWatcher, which rebuilds array from the prefixed lines.
            etContent.setText(sb.toString());
        } else {
            Toasty.warning(this, "请先输入电话号码！", Toast.LENGTH_SHORT, true).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 802 is the prefix screen, 803 a screen that returns number lists, 508 the filter
        // settings; requests 702 and others fall through.
        if (requestCode == 802) {
            Bundle bundle = Common.getIntentExtras(data);
            if (bundle != null && bundle.containsKey("Number")) {
                String number = bundle.getString("Number");
                String type = bundle.getString("Type");
                addPrefix(number, type);
            }
        } else if (requestCode == 803) {
            // Presence is checked for ResultNumber but the numbers are read from ResultList; a
            // missing list throws and the catch ignores it.
            Bundle bundle = Common.getIntentExtras(data);
            if (bundle != null && bundle.containsKey("ResultNumber")) {
                try {
                    String[] array = bundle.getStringArray("ResultList");
                    if (array.length > 0) {
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < array.length; i++) {
                            sb.append(array[i]);
                            sb.append("\r\n");
                        }
                        // Appends rather than replaces, so returned numbers follow what is already
                        // in the box.
                        etContent.append(sb.toString());
                    }
                } catch (Exception e) {
                }
            }
        } else if (requestCode == 508) {
            loadSet();
        }

    }

    /**
     * Receives the OCR response: what 600 carries the response JSON under "result", parsed into
     * ResultBean. Code 10000 hands the lineText array to the parser; any other code dismisses the
     * dialog and shows the server message.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (msg.what == 600) {
                ResultBean rs = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if (rs.getCode() == 10000) {
                    JSONArray txtResult = (JSONArray) rs.getResult().get("lineText");//取出文本
                    formatRecognizeDataByVloc(txtResult);

                } else {
                    progressDialog.dismiss();
                    Toasty.error(ImportInputActivity.this, rs.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }
        }
    };

    //解析图片识别结果
    private void formatRecognizeDataByVloc(JSONArray txtResult) {
        // Reduces each recognised line to digits and appends them to the box one per line. A line
        // of 22 or more digits is split into up to four 11-digit mobile numbers taken from its
        // front, with any unmatched remainder added as its own line.
        try {
            StringBuffer sb = new StringBuffer();
            // An empty or missing result ends the OCR run with a notice and leaves the box
            // unchanged.
            if (txtResult == null || txtResult.size() < 1) {
                progressDialog.dismiss();
                Toasty.info(ImportInputActivity.this, "未能识别到有效内容，请重试", Toast.LENGTH_LONG).show();
                return;
            }

            for (int i = 0; i < txtResult.size(); i++) {
                // Non-digits are removed first, so lines with no digits become "" and are skipped.
                String word = txtResult.getString(i).replaceAll("[^0-9]", "");
                word = word.trim();
                if (word.length() > 0) {
                    //如果内容不少于22位
                    if (word.length() >= 22) {
                        //第1个号码
                        String noOne;
                        String temp;
                        //第2个号码
                        String noTwo;
                        String tempTwo;
                        //第3个号码
                        String noThree;
                        String tempThree;
                        //第4个号码
                        String noFour;

                        // Each step takes the first 11 characters of what is left; if they pass
                        // the mobile check they are emitted and removed, otherwise the rest of the
                        // line is emitted as one line.
                        noOne = getPhoneFromStr(word);
                        if (noOne.length() > 0) {
                            sb.append(noOne);
                            sb.append("\r\n");
                            //再处理另一个号码
                            temp = word.replace(noOne, "");
                            noTwo = getPhoneFromStr(temp);
                            if (noTwo.length() > 0) {
                                sb.append(noTwo);
                                sb.append("\r\n");
                                // String.replace removes every occurrence, so a number repeated
                                // within one line is stripped everywhere after its first
                                // extraction.
                                tempTwo = temp.replace(noTwo, "");

                                noThree = getPhoneFromStr(tempTwo);
                                if (noThree.length() > 0) {
                                    sb.append(noThree);
                                    sb.append("\r\n");
                                    tempThree = tempTwo.replace(noThree, "");

                                    noFour = getPhoneFromStr(tempThree);
                                    if (noFour.length() > 0) {
                                        sb.append(noFour);
                                        sb.append("\r\n");
                                    } else {
                                        sb.append(tempThree);
                                        sb.append("\r\n");
                                    }
                                } else {
                                    sb.append(tempTwo);
                                    sb.append("\r\n");
                                }
                            } else {
                                sb.append(temp);
                                sb.append("\r\n");
                            }

                        } else {
                            sb.append(word);
                            sb.append("\r\n");
                        }
                    } else {
                        sb.append(word);
                        sb.append("\r\n");
                    }
                }
            }

            // Appends to existing text, so several photos build up one list; the TextWatcher
            // refreshes array and the count.
            etContent.append(sb.toString());
            progressDialog.dismiss();
            if (sb.toString().trim().isEmpty()) {
                Toasty.info(ImportInputActivity.this, "未能识别到有效号码，请重试", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            progressDialog.dismiss();
            try {
                Toasty.info(ImportInputActivity.this, "识别失败，，请重试", Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }
        }
    }


    //从字符串获取号码
    private String getPhoneFromStr(String str) {
        // Only an exact mobile match of the first 11 characters counts; anything else returns ""
        // and ends the splitting.
        String noOne = Common.substring(str, 0, 11);
        if (Common.isMobileNumber(noOne)) {
            return noOne;
        } else {
            return "";
        }
    }

    /**
     * Dismisses any open loading dialog so it does not outlive the activity window.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    //开始选择拍照方式
    private void checkPhoto() {
        // Album picking needs only storage access.
        if(XXPermissions.isGranted(ImportInputActivity.this, Permission.MANAGE_EXTERNAL_STORAGE)) {
            //有权限
            getPhoto();
        } else {
            //没权限 跳转申请
            perCheckPhotoGrant();
        }
    }

    private void checkCamera() {
        // Camera capture needs both camera and storage access; a missing camera permission is
        // requested first, and only storage missing goes straight to the storage prompt.
        if((ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                XXPermissions.isGranted(ImportInputActivity.this, Permission.MANAGE_EXTERNAL_STORAGE)) {
            //两权限都有
            getCamera();
        } else if(!(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)){
            //没相机权限 跳转申请
            perCheckCameraGrant1();
        } else {
            //没权限 跳转申请
            perCheckCameraGrant2();
        }
    }

    /**
     * Explains the storage need for album picking; with a stored "Never" shows a manual-settings
     * notice instead of requesting.
     */
    private void perCheckPhotoGrant() {
        MessageDialog.Builder builder = new MessageDialog.Builder(ImportInputActivity.this);
        builder.setMessage("相册选取图片，需要您开启：\n访问存储权限\n以便我们可以读取照片并识别！");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String bPermiss = PermissionCheck.getValue(ImportInputActivity.this, "Storage");
                if (bPermiss.equals("Never")) {
                    //已经不再询问，提示手动开启
                    noPermissionExit("您早先已经拒绝了：\n访问存储权限\n按照个人信息保护法的规定，如果您现在需要，可以在“个人中心\\授权管理”中手动开启授权");
                } else {
                    getPhotoPermission();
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
     * The camera line is added only when that permission is still missing; a stored "Never" for
     * Camera skips the system prompt.
     */
    private void perCheckCameraGrant1() {
        StringBuilder sb = new StringBuilder();
        sb.append("拍摄号码照片，需要您开启：");
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            sb.append("\n使用相机权限");
        }
        sb.append("\n以便我们可以拍摄照片！");
        MessageDialog.Builder builder = new MessageDialog.Builder(ImportInputActivity.this);
        builder.setMessage(sb.toString());
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String bPermiss = PermissionCheck.getValue(ImportInputActivity.this, "Camera");
                if (bPermiss.equals("Never")) {
                    //已经不再询问，提示手动开启
                    noPermissionExit("您早先已经拒绝了：\n使用相机权限\n按照个人信息保护法的规定，如果您现在需要，可以在“个人中心\\授权管理”中手动开启授权");
                } else {
                    getCameraPermission1();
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
     * Second step of the camera flow, reached when only storage access is missing.
     */
    private void perCheckCameraGrant2() {
        MessageDialog.Builder builder = new MessageDialog.Builder(ImportInputActivity.this);
        builder.setMessage("拍摄号码照片，还需要您开启：\n访问存储权限\n以便我们可以将保存照片并识别照片上的内容！");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String bPermiss = PermissionCheck.getValue(ImportInputActivity.this, "Storage");
                if (bPermiss.equals("Never")) {
                    //已经不再询问，提示手动开启
                    noPermissionExit("您早先已经拒绝了：\n访问存储权限\n按照个人信息保护法的规定，如果您现在需要，可以在“个人中心\\授权管理”中手动开启授权");
                } else {
                    getCameraPermission2();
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
     * On grant opens the album; on denial records the Storage state and shows a notice.
     */
    private void getPhotoPermission() {
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (allGranted) {
                            getPhoto();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        if(doNotAskAgain){
                            PermissionCheck.setValue(ImportInputActivity.this, "Storage", "Never");
                        } else {
                            PermissionCheck.setValue(ImportInputActivity.this, "Storage", "False");
                        }

                        noPermissionExit("您已经拒绝了：\n访问存储权限\n如果您以后需要，可以在“个人中心\\授权管理”中重新开启授权");
                    }
                });
    }

    /**
     * After camera access is granted, storage is checked again, so capture starts only when both
     * are held and otherwise the storage prompt follows.
     */
    private void getCameraPermission1() {
        XXPermissions.with(this)
                .permission(Permission.CAMERA)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (allGranted) {
                            if(XXPermissions.isGranted(ImportInputActivity.this, Permission.MANAGE_EXTERNAL_STORAGE)) {
                                getCamera();
                            } else {
                                perCheckCameraGrant2();
                            }

                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        if(doNotAskAgain){
                            PermissionCheck.setValue(ImportInputActivity.this, "Camera", "Never");
                        } else {
                            PermissionCheck.setValue(ImportInputActivity.this, "Camera", "False");
                        }

                        noPermissionExit("您已经拒绝了：\n使用相机权限\n如果需要，可以在“个人中心\\授权管理”中重新开启授权");
                    }
                });
    }

    /**
     * Final storage request of the camera flow; on grant opens the camera, on denial records the
     * Storage state.
     */
    private void getCameraPermission2() {
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (allGranted) {
                            getCamera();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        if(doNotAskAgain){
                            PermissionCheck.setValue(ImportInputActivity.this, "Storage", "Never");
                        } else {
                            PermissionCheck.setValue(ImportInputActivity.this, "Storage", "False");
                        }

                        noPermissionExit("您已经拒绝了：\n访问存储权限\n如果需要，可以在“个人中心\\授权管理”中重新开启授权");
                    }
                });
    }

    /**
     * Opens the camera through UTakePhoto with a 1:1 crop and compression; success sends the first
     * returned file's path to ocrPhoto, failure shows a notice, and cancel does nothing.
     */
    private void getCamera() {
        photoPath = "";
        CropOptions cropOptions = new CropOptions.Builder().setAspectX(1).setAspectY(1).setOutputX(1).setOutputY(1).setWithOwnCrop(true).create();
        //压缩配置
        CompressConfig compressConfig = new CompressConfig.Builder()
                .setFocusAlpha(false)
                .setLeastCompressSize(100)
                .create();
        UTakePhoto.with(ImportInputActivity.this).openCamera().setCrop(cropOptions).setCameraPhotoRotate(false).setCompressConfig(compressConfig).build(new ITakePhotoResult() {
            @Override
            public void takeSuccess(List<Uri> result) {
                // Only the first result is used; the path comes from Uri.getPath.
                photoPath = result.get(0).getPath();
                ocrPhoto(photoPath);
            }

            @Override
            public void takeFailure(TakeException ex) {
                Toasty.info(ImportInputActivity.this, "照片拍摄失败！", Toast.LENGTH_SHORT, true).show();
            }

            @Override
            public void takeCancel() {
            }
        });
    }

    /**
     * Same crop, compression and callbacks as getCamera, but picks from the album.
     */
    private void getPhoto() {
        photoPath = "";
        CropOptions cropOptions = new CropOptions.Builder().setAspectX(1).setAspectY(1).setOutputX(1).setOutputY(1).setWithOwnCrop(true).create();
        //压缩配置
        CompressConfig compressConfig = new CompressConfig.Builder()
                .setFocusAlpha(false)
                .setLeastCompressSize(100)
                .create();
        UTakePhoto.with(ImportInputActivity.this).openAlbum().setCrop(cropOptions).setCameraPhotoRotate(false).setCompressConfig(compressConfig).build(new ITakePhotoResult() {
            @Override
            public void takeSuccess(List<Uri> result) {
                photoPath = result.get(0).getPath();
                ocrPhoto(photoPath);
            }

            @Override
            public void takeFailure(TakeException ex) {
                Toasty.info(ImportInputActivity.this, "相册照片选择失败！", Toast.LENGTH_SHORT, true).show();
            }

            @Override
            public void takeCancel() {
            }
        });
    }

    /**
     * Reads the photo on a background thread, Base64-encodes it into an imageBase64 JSON field and
     * sends it with handler through Api.handleOCR; the photo's folder is then cleared. The dialog
     * created here is dismissed by the handler path or on failure.
     */
    private void ocrPhoto(String photoPath) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(ImportInputActivity.this);
        builder.setTitle("正在识别图片...");
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread() {
            public void run() {
                try {
                    // The parameter shadows the photoPath field; both hold the same path when
                    // called from the capture callbacks.
                    byte[] dataOrign = FileUtil.readFileByBytes(photoPath);
                    String image = Base64Util.encode(dataOrign);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("imageBase64", image);
                    Api.getInstance().handleOCR(jsonObject.toJSONString(), handler, ImportInputActivity.this);
                    // Called right after handleOCR returns, and removes every file next to the
                    // photo, not only the photo itself.
                    deleteDirectory(photoPath);
                } catch (Exception e) {
                    progressDialog.dismiss();
                }
            }
        }.start();
    }

    //删除同一文件夹下的所有文件
    private void deleteDirectory(String filePath) {
        // Deletes each regular file in the parent folder of filePath, leaving subfolders; does
        // nothing if the file itself no longer exists.
        File dirFile = new File(filePath);
        //文件不存在则退出
        if (!dirFile.exists()) {
            return;
        }
        //删除子文件
        File[] files = dirFile.getParentFile().listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                deleteFiles(files[i].getAbsolutePath());
            }
        }
    }

    //删除文件
    private boolean deleteFiles(String filePath) {
        // Returns whether the delete succeeded, or false for a missing path or a directory;
        // deleteDirectory ignores the result.
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        } else {
            return false;
        }
    }

}
