/*
 * Lets the user pick one line from a plain-text list of frequently used phrases, or edit that
 * list, and hands the chosen line back to the calling screen. The Type extra chooses the file: the
 * call-summary file when it equals TYPE_CALL, the follow-up file for any other value. Startup
 * checks the all-files storage permission. Once it is granted, checkQuickChoiceFile seeds any
 * missing file from a raw resource and then calls loadData, which reads the file into the editor,
 * splits it into lines, removes blanks and repeats, and fills the list through setListData. Saving
 * rewrites the file from the editor and rebuilds the list; tapping a row finishes with result code
 * 300.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.adapter.CommonChoiceListViewAdapter;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.TxtFileUtil;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>功能说明：常用内容快速选择与编辑，包括电话小结、跟进记录的常用文本</p>
 */
public class ChoiceQuickActivity extends AppCompatActivity {

    /**
     * Key of the chosen line in the result Bundle that is built when a row is tapped.
     */
    public static final String RESULT_CHOICE = "ResultChoice";
    /**
     * Intent extra naming which list to show; it is compared against TYPE_CALL only, so every
     * other value selects the follow-up file.
     */
    public static final String TYPE = "Type";
    public static final String TYPE_CALL = "TypeCall";
    public static final String TYPE_CUSTOMER = "TypeCustomer";
    /**
     * Both path constants resolve to the same folder, so the two lists differ only by file name.
     */
    public static final String DATA_CALL_PATH = SplashActivity.APP_PATH + "/配置文件/";
    public static final String DATA_CUSTOMER_PATH = SplashActivity.APP_PATH + "/配置文件/";
    public static final String DATA_CALL_FILE = "电话小结常用文本.txt";
    public static final String DATA_CUSTOMER_FILE = "跟进记录常用文本.txt";
    private static final String TAG = "ChoiceQuickActivity";
    /**
     * Read from the intent in onCreate; loadData and saveData compare it against TYPE_CALL to pick
     * which file to read or write.
     */
    private String type = "";
    /**
     * Current lines after formatArray, shared by loadData, saveData and setListData; setListData
     * reads its length to choose between the empty state and the list.
     */
    private String[] array;
    private View layEdit, btnSave, layResult, layNoData;
    private ListView lvSelect;
    private TextView tvTitle;
    private EditText etContent;
    private RadioGroup rgMode;
    private RadioButton rdModeEdit, rdModeList;
    /**
     * Backing rows for the list adapter; setListData clears and rebuilds it on every call, so
     * saved edits replace the old rows instead of adding to them.
     */
    private List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_quick);
        type = getIntent().getStringExtra(TYPE);
        // initView must run first because initEvent attaches listeners to the views it looks up.
        initView();
        initEvent();

        // When the permission is already held, seeding and loading start at once; otherwise a
        // dialog explains the need before anything is requested.
        if (XXPermissions.isGranted(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            checkQuickChoiceFile();
        } else {
            perCheckGrant();//检查授权
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Clears the Type extra only when the activity is really closing, not on an ordinary
        // pause.
        if (isFinishing()) {
            //关闭时手动移除传入的参数
            getIntent().removeExtra(TYPE);
        }
        super.onPause();
    }


    /**
     * describe：确保默认配置文件存在，不存在时从资源复制
     */
    private void checkQuickChoiceFile() {
        // All file work runs inside onGranted, so nothing is created or read unless the request
        // succeeds.
        XXPermissions.with(this).permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                try {
                    //电话小结配置文件
                    String fileCallName = DATA_CALL_PATH + DATA_CALL_FILE;
                    File rootFileCall = new File(DATA_CALL_PATH);
                    // Creates the folder first, because opening a FileOutputStream in a folder
                    // that does not exist fails.
                    if (!rootFileCall.exists()) {
                        rootFileCall.mkdirs();
                    }
                    File fileCall = new File(fileCallName);
                    // Copies the default only when the file is absent, so a list the user has
                    // edited is kept on later launches.
                    if (!fileCall.exists()) {
                        //读取默认配置资源
                        try (InputStream fis = getResources().openRawResource(R.raw.quick_choice);
                             //输出到配置文件
                             FileOutputStream fos = new FileOutputStream(fileCallName)) {
                            int len = -1;
                            byte[] buffer = new byte[1024 * 8];
                            // read returns -1 at end of stream, which ends the loop; writing only
                            // len bytes keeps the last partial chunk exact, e.g. an 11192-byte
                            // resource is written as 8192 bytes and then 3000.
                            while ((len = fis.read(buffer)) > 0) {
                                //通过fos将buffer数组中指定大小（1024*8）的数据写入文件中
                                fos.write(buffer, 0, len);
                            }
                        }
                    }

                    //客户配置文件
                    String fileCustomerName = DATA_CUSTOMER_PATH + DATA_CUSTOMER_FILE;
                    File rootFileCustomer = new File(DATA_CUSTOMER_PATH);
                    if (!rootFileCustomer.exists()) {
                        rootFileCustomer.mkdirs();
                    }
                    File fileCustomer = new File(fileCustomerName);
                    if (!fileCustomer.exists()) {
                        //读取默认配置资源
                        try (InputStream fis = getResources().openRawResource(R.raw.customer_choice);
                             //输出到配置文件
                             FileOutputStream fos = new FileOutputStream(fileCustomerName)) {
                            int len = -1;
                            byte[] buffer = new byte[1024 * 8];
                            while ((len = fis.read(buffer)) > 0) {
                                //通过fos将buffer数组中指定大小（1024*8）的数据写入文件中
                                fos.write(buffer, 0, len);
                            }
                        }
                    }

                    // loadData repeats the permission request and then fills the editor and the
                    // list from whichever file the type selects.
                    loadData();
                } catch (Exception e) {
                    Toasty.warning(ChoiceQuickActivity.this, "默认配置文件创建失败", Toast.LENGTH_SHORT, true).show();
                    // Loading still runs after a failed copy, so an existing file, or an empty
                    // list, is shown.
                    loadData();
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                // The stored "Never" makes perCheckGrant later send the user to the MyPermission
                // page instead of requesting again.
                if (never) {
                    PermissionCheck.setValue(ChoiceQuickActivity.this, "Storage", "Never");
                } else {
                    PermissionCheck.setValue(ChoiceQuickActivity.this, "Storage", "False");
                }
                noPermissionExit();
            }
        });
    }


    /**
     * describe：没有授权的话，提示框并关闭
     */
    private void noPermissionExit() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("您未同意存储访问权限，无法加载配置文件。\n您可以在 个人中心\\授权管理 中重新开启授权");
        // The dialog cannot be cancelled, so its only exit is the button that finishes the
        // activity.
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ChoiceQuickActivity.this.finish();
            }
        });
        builder.create().show();
    }


    /**
     * describe：提示开启存储授权
     */
    private void perCheckGrant() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("常用内容快速填写，需要开启手机存储读写的授权。");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //如果是被拒绝的话 就跳转到设置权限
                if (PermissionCheck.getValue(ChoiceQuickActivity.this, "Storage").equals("Never")) {
                    Intent i = new Intent(ChoiceQuickActivity.this, MyPermission.class);
                    i.putExtra("Message", "请开启手机存储访问授权，以便我们可以加载配置文件！");
                    startActivityForResult(i, 702);
                } else {
                    checkQuickChoiceFile();
                }

            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining closes the screen without setting a result.
                dialog.dismiss();
                ChoiceQuickActivity.this.finish();
            }
        });
        builder.create().show();

    }


    /**
     * describe：view
     */
    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        etContent = (EditText) findViewById(R.id.etContent);
        rgMode = (RadioGroup) findViewById(R.id.rgMode);
        layEdit = findViewById(R.id.layEdit);
        btnSave = findViewById(R.id.btnSave);
        layResult = findViewById(R.id.layResult);
        layNoData = findViewById(R.id.layNoData);
        lvSelect = (ListView) findViewById(R.id.lvSelect);
        rdModeEdit = (RadioButton) findViewById(R.id.rdModeEdit);
        rdModeList = (RadioButton) findViewById(R.id.rdModeList);
        // The edit panel starts hidden, so the list mode is what the user sees first.
        layEdit.setVisibility(View.GONE);

    }

    /**
     * describe：事件
     */
    private void initEvent() {
        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rgMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int checkedId) {
                // Each mode shows one panel and hides the other, so this listener never leaves
                // both panels visible.
                switch (checkedId) {
                    case R.id.rdModeEdit:
                        layEdit.setVisibility(View.VISIBLE);
                        layResult.setVisibility(View.GONE);
                        break;
                    case R.id.rdModeList:
                        layEdit.setVisibility(View.GONE);
                        layResult.setVisibility(View.VISIBLE);
                        break;
                }

            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that Common.isNotFastDoubleClick judges to be a rapid repeat are ignored,
                // so one press saves once.
                if (Common.isNotFastDoubleClick()) {
                    saveData();
                }
            }
        });


    }

    /**
     * describe：读取常用内容文件并显示
     */
    private void loadData() {
        XXPermissions.with(this).permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE).request(new OnPermissionCallback() {

            @Override
            public void onGranted(List<String> permissions, boolean all) {
                // The file is read only when the library reports that every requested permission
                // was granted.
                if (all) {
                    if (type.equals(TYPE_CALL)) {
                        tvTitle.setText("常用内容快速选择");
                        File file = new File(DATA_CALL_PATH + DATA_CALL_FILE);
                        if (file.exists()) {
                            // The trimmed file text goes into the editor, and the editor then
                            // becomes the source for both the list below and later saves.
                            etContent.setText(TxtFileUtil.getFileContent(file).trim());
                        }
                    } else {
                        tvTitle.setText("常用内容快速选择");
                        File file = new File(DATA_CUSTOMER_PATH + DATA_CUSTOMER_FILE);
                        if (file.exists()) {
                            etContent.setText(TxtFileUtil.getFileContent(file).trim());
                        }

                    }
                    // Turns every line ending into a single \r before splitting: "\r\n" and "\n\r"
                    // first, then any lone "\n". For example, "A\r\nB\nC" becomes "A\rB\rC", which
                    // splits into A, B and C.
                    String content = etContent.getText().toString().replaceAll("\r\n", "\r").replaceAll("\n\r", "\r").replaceAll("\n", "\r");
                    array = content.split("\r");
                    array = formatArray(array);
                    setListData();
                } else {
                    Toasty.warning(ChoiceQuickActivity.this, "文件读取授权出错", Toast.LENGTH_SHORT, true).show();
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {


            }
        });

    }

    /**
     * describe：设置List
     */
    private void setListData() {
        // With no entries, the edit radio button is checked; its change listener then shows the
        // edit panel so the user can type entries.
        if (array.length == 0) {
            rdModeEdit.setChecked(true);
        }

        listItems.clear();

        if (array.length == 0) {
            layNoData.setVisibility(View.VISIBLE);
            lvSelect.setVisibility(View.GONE);
        } else {
            layNoData.setVisibility(View.GONE);
            lvSelect.setVisibility(View.VISIBLE);
            for (String member : array) {
                HashMap<String, Object> map = new HashMap<>();
                // The line text is used as both the title and the id of a row, and every row shows
                // the same icon.
                map.put("ListItemImage", R.mipmap.cross);
                map.put("ListItemTitle", member);
                map.put("ListItemId", member);
                listItems.add(map);
            }

            // A new adapter is built on each call over the just-rebuilt listItems.
            CommonChoiceListViewAdapter la = new CommonChoiceListViewAdapter(
                    this, listItems);

            lvSelect.setAdapter(la);
            lvSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The item at a position is the map built for that row above, so ListItemTitle
                    // holds the original line.
                    HashMap<String, Object> itemClick = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
                    String content = itemClick.get("ListItemTitle").toString();
                    Bundle b = new Bundle();
                    b.putString(RESULT_CHOICE, content);
                    Intent driverData = new Intent();
                    driverData.putExtras(b);
                    // The activity returns result code 300, not RESULT_OK, so the caller has to
                    // match that value.
                    setResult(300, driverData);
                    finish();
                }
            });

        }

    }

    /**
     * describe：格式化输出数组（去空、去重)
     */
    private String[] formatArray(String[] array) {
        for (String s : array) {
            System.out.print(s + " ");
        }
        // Trims each element, drops empty ones and keeps only the first copy of each repeat, in
        // its original order. For example, [" a", "b", "a", ""] becomes ["a", "b"].
        List<String> arrentList = new ArrayList<>();
        for (int i = 0; i < array.length; i++) {
            String temp = array[i].trim();
            if (temp.length() > 0) {
                if (!arrentList.contains(temp)) {
                    arrentList.add(temp);
                }
            }
        }
        String[] array1 = {};
        // The one-slot array handed to toArray is used only when the list has at least one
        // element, so the returned array is sized exactly to the list.
        if (arrentList.size() > 0) {
            array1 = arrentList.toArray(new String[1]);
        }
        return array1;
    }


    /**
     * describe：保存资料
     */
    private void saveData() {
        // Uses the same line-ending normalisation as loadData, so a saved file reads back into the
        // same lines.
        String content = etContent.getText().toString().replaceAll("\r\n", "\r").replaceAll("\n\r", "\r").replaceAll("\n", "\r");
        array = content.split("\r");
        // When the text splits into at least one element, the lines are cleaned and joined again.
        // Text made only of blank lines becomes an empty string, which clears the list.
        if (array != null && array.length > 0) {
            array = formatArray(array);
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < array.length; i++) {
                stringBuffer.append(array[i]);
                // The separator goes only between entries, so the file has no trailing \r.
                if (i < array.length - 1) {
                    stringBuffer.append("\r");
                }

            }
            content = stringBuffer.toString();
        }
        if (type.equals(TYPE_CALL)) {
            TxtFileUtil.writeTxtToFile(content, DATA_CALL_PATH, DATA_CALL_FILE);
        } else {
            TxtFileUtil.writeTxtToFile(content, DATA_CUSTOMER_PATH, DATA_CUSTOMER_FILE);
        }
        // Rebuilds the list from the array just saved, so the list matches the file without
        // reading it back.
        setListData();
        // After a non-empty save the screen switches to list mode so the user can pick an entry at
        // once.
        if (array.length > 0) {
            rdModeList.setChecked(true);
            Toasty.success(this, "常用内容保存成功，您可以选择您要的内容！", Toast.LENGTH_SHORT, true).show();
        } else {
            Toasty.success(this, "常用内容已清除！", Toast.LENGTH_SHORT, true).show();
        }

    }


    /**
     * describe：从授权页面返回后，已授权则加载数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //管理文件授权管理
        if (requestCode == 702) { //Android 11.0管理文件存储
            // On return from the permission page the grant is checked again; if it is still
            // missing, nothing is loaded.
            if (XXPermissions.isGranted(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                loadData();
            }
        }


    }


}
