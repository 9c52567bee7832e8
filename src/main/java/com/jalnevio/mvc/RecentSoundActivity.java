/*
 * Lets the user pick the recording file for one call and returns its path to the caller as an
 * activity result. The launching intent supplies the call time, phone number and direction.
 * onStart waits 600 ms and then posts to a Handler, which either prompts for storage access
 * (perCheckGrant) or goes straight to loadLocalData. loadLocalData requests the permission and
 * reads the Delete.txt record into localDelSound. loadSoundData then scans the configured
 * recording folder, drops files by that record, by a time window around the call and by phone
 * number, and passes the rest to setupRecyclerView. Tapping a row ends the activity with result
 * code 409, tapping its play icon previews the file, and waitingForPermission stops onStart from
 * starting a second load after the MyPermission round trip.
 */
package com.jalnevio.mvc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevio.filepicker.filter.LFileFilter;
import com.jalnevio.filepicker.utils.FileUtils;
import com.jalnevio.mvc.data.service.MyCallsService;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.dialog.SoundPlayDialog;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.SoundFile;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.TxtFileUtil;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.wechat.ThreadUtil;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 选择某通电话对应的通话录音文件.
 */
public class RecentSoundActivity extends AppCompatActivity {

    /**
     * Folder for configuration files under SplashActivity.APP_PATH; loadLocalData creates it when
     * missing and reads the delete record from it.
     */
    public static final String DATA_LOCAL_PATH = SplashActivity.APP_PATH + "/配置文件/";
    /**
     * Delete record read by loadLocalData; loadSoundData matches each file name against it line by
     * line.
     */
    public static final String DATA_LOCAL_FILE_DEL = "Delete.txt";
    /**
     * Keys of the extras read in onCreate. The CALL_TIME value must be parseable by
     * Common.getTimeMillisFromString, because loadSoundData measures every file's modification
     * time against it.
     */
    public static final String CALL_TIME = "CallTime";
    public static final String PHONE_NUMBER = "PhoneNumber";
    public static final String IS_CALL_IN = "IsCallIn";
    public static final String ONLY_PATH = "OnlyPath";
    /**
     * Keys of the result extras; both a row click and the repair button in notFindSound set all
     * three.
     */
    public static final String RESULT_PATH = "ResultPath";
    public static final String RESULT_IS_CALL_IN = "ResultIsCallIn";
    public static final String RESULT_ONLY_PATH = "ResultOnlyPath";

    private static final String TAG = "RecentSoundActivity";
    /**
     * Rebuilt by each loadSoundData call; shown as is unless the phone-number narrowing finds
     * matches.
     */
    private List<File> canSelectFiles = new ArrayList<>();
    private boolean isCallIn = false;
    private boolean onlyPath = false;
    private String callTime;
    private String soundStorage;
    private String phoneNumber;
    /**
     * Holds the trimmed Delete.txt text. It stays empty until the file is read and is not cleared
     * when a later load finds no file.
     */
    private String localDelSound = "";
    /**
     * Row whose play icon was last tapped, or -1 for none; onBindViewHolder shows the pause icon
     * only on this row.
     */
    private int selectedItem;
    /**
     * Set just before MyPermission is started and cleared in onActivityResult, so the onStart that
     * runs on the way back does not start a second load.
     */
    private boolean waitingForPermission = false;
    private TextView tvRecordCount;
    private View layNoData;
    private View layLoading;
    private RefreshLayout mRefreshLayout;
    private RecyclerView recyclerView;
    private SoundPlayDialog soundPlayDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 调用父类方法.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_sound);

        // 接收从调用主控函数传来的通话参数.
        Intent intent = getIntent();
        // Missing boolean extras default to false, so the call counts as outgoing and a row click
        // returns a path.
        isCallIn = intent.getBooleanExtra(IS_CALL_IN, false);
        onlyPath = intent.getBooleanExtra(ONLY_PATH, false);
        callTime = intent.getStringExtra(CALL_TIME);
        phoneNumber = intent.getStringExtra(PHONE_NUMBER);

        recyclerView = (RecyclerView) findViewById(R.id.recent_item_list);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        ((TextView) findViewById(R.id.tvTitle)).setText(phoneNumber + "的最近通话录音");
        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);
        tvRecordCount = findViewById(R.id.tvRecordCount);
        mRefreshLayout = findViewById(R.id.refreshLayout);

        mRefreshLayout.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(false));

        // One dialog is created here and reused for every preview; the play click dismisses the
        // previous popup before building a new one.
        soundPlayDialog = new SoundPlayDialog(this, false);

        // Only the hint text depends on the call direction here; the direction also changes the
        // phone filter in loadSoundData.
        if (isCallIn) {
            Toasty.info(RecentSoundActivity.this, "请选择这通来电的通话录音！", Toast.LENGTH_LONG, true).show();
        } else {
            Toasty.info(RecentSoundActivity.this, "请选择这通外呼的通话录音！", Toast.LENGTH_LONG, true).show();
        }

        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A pull reruns the whole chain: permission request, delete record, folder scan.
        // setupRecyclerView ends the refresh animation.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                loadLocalData();
            }
        });

    }

    @Override
    protected void onStart() {

        super.onStart();
        // Returning from the permission screen is handled in onActivityResult.
        if (waitingForPermission) {
            return;
        }
        // 暂停一下主程序，给手机一个反应时间.
        ThreadUtil.sleepRun(new Runnable() {
            @Override
            public void run() {
                handleGetSound.sendEmptyMessage(0);
            }
        }, 600);
    }

    /**
     * 再次检测授权.
     */
    private void perCheckGrant() {
        // Shown when storage access is not granted. Its cancelability is turned off, so the user
        // must pick a button.
        final MessageDialog.Builder builder = new MessageDialog.Builder(RecentSoundActivity.this);
        builder.setMessage("请开启手机存储访问授权，以便我们可以加载录音文件。");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A stored Never, written by onDenied, sends the user to the MyPermission screen
                // with request code 702. Any other value asks again through loadLocalData.
                if (PermissionCheck.getValue(RecentSoundActivity.this,
                        "Storage").equals("Never")) {
                    Intent intent = new Intent(RecentSoundActivity.this, MyPermission.class);
                    intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以加载录音文件！");
                    // Must be set before startActivityForResult so that onStart on return sees it.
                    waitingForPermission = true;
                    startActivityForResult(intent, 702);
                } else {
                    loadLocalData();
                }
            }
        });

        // Declining closes the activity without setting a result.
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogc, int which) {
                dialogc.dismiss();
                finish();
            }
        });
        builder.create().show();

    }

    /**
     * 加载本地的录音的删除记录：Delete.txt，然后加载录音文件.
     */
    private void loadLocalData() {

        // Requests manage-external-storage access through XXPermissions; each later step runs in
        // its callbacks.
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // The config folder and the delete record are touched only when every
                        // requested permission is granted, but loadSoundData below runs in either
                        // case.
                        if (all) {
                            // 创建配置文件文件夹.
                            File dataDir = new File(DATA_LOCAL_PATH);
                            if (!dataDir.exists()) {
                                dataDir.mkdirs();
                            }

                            // 加载删除记录.
                            File localDel = new File(DATA_LOCAL_PATH + DATA_LOCAL_FILE_DEL);
                            if (localDel.exists()) {
                                // Trimmed so leading or trailing blank lines do not change the
                                // newline-wrapped matching in loadSoundData.
                                localDelSound = TxtFileUtil.getFileContent(localDel).trim();
                            }
                        }

                        loadSoundData();
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // The stored value decides, in perCheckGrant, whether the user is sent to
                        // MyPermission next time.
                        if (never) {
                            PermissionCheck.setValue(RecentSoundActivity.this,
                                    "Storage", "Never");
                        } else {
                            PermissionCheck.setValue(RecentSoundActivity.this,
                                    "Storage", "False");
                        }

                        noPermissionExit();
                    }
                });
    }

    /**
     * 加载录音文件.
     * 只保留修改时间在通话时间前1分钟到后60分钟之间的录音。
     */
    private void loadSoundData() {

        // Reset before rescanning so no stale selection or stale file survives a refresh.
        selectedItem = -1;
        canSelectFiles.clear();
        final List<String> names = new ArrayList<>();
        MyCallsService callsService = new MyCallsService(this);
        // Fills names with the recordings known to MyCallsService. Entries are compared with
        // File.getPath, so a listed file is never hidden by the delete record.
        callsService.queryAllSounds(names);

        // Folder to scan, from the CallConfig preferences; it is an empty string when never set.
        soundStorage = getSharedPreferences("CallConfig", Context.MODE_PRIVATE)
                .getString("soundStorage", "");

        // 指定下面的文件类型，将全部文档按照文件类型进行过滤.
        LFileFilter filter = new LFileFilter(new String[]{"m4a", "mp3", "amr",
                "aac", "3gp", "wav", "raw",
                "ogg", "awb"});
        // Candidate files under soundStorage with one of the listed audio extensions.
        List<File> tempFileList = FileUtils.getFileList(soundStorage,
                filter, true, 1L);
        // The delete record check wraps both sides in newlines, so only whole lines match. For
        // example, a record of "a.mp3\nb.mp3" becomes "\na.mp3\nb.mp3\n", which contains
        // "\nb.mp3\n" but not "\n.mp3\n". A matched name is skipped only when names does not hold
        // the file's path.
        for (Iterator<File> it = tempFileList.iterator(); it.hasNext(); ) {
            File temp = it.next();
            // Kept files satisfy T - 60000 <= lastModified < T + 3600000, where T is callTime in
            // milliseconds. With a call at 10:00:00, files at 09:59:00 and 10:59:59.999 are kept,
            // while files at 09:58:59.999 and 11:00:00 are skipped.
            if (temp.isFile()) {
                // 为了避免手工删除的文件在App的列表中显示.
                // 状态1：名称在删除记录中且不在通话录音记录中.
                // 状态2：录音时间比通话时间早1分钟以上.
                // 状态3：录音时间比通话时间晚60分钟及以上.
                if (("\n" + localDelSound + "\n").contains("\n" + temp.getName() + "\n") &&
                        !names.contains(temp.getPath())) {
                    // 该文件已被手工删除，跳过.
                } else if (Common.getTimeMillisFromString(callTime)
                        > temp.lastModified() + 60000) {
                    // 录音文件比通话早1分钟以上，跳过.
                } else if (Common.getTimeMillisFromString(callTime) + 3600000
                        <= temp.lastModified()) {
                    // 录音文件比通话晚60分钟及以上，跳过.
                } else {
                    // The phone filter applies to incoming calls and to call type 2; other
                    // outgoing calls keep every file in the time window.
                    if (UserData.getCallType(this) == 2 || isCallIn) {
                        // 按录音文件名中的手机号进行目标过滤，没有标示的录音也要在其中.
                        String fileName = temp.getName().replaceAll("\\s", "");
                        // Whitespace is removed first, so a number split by spaces in the file
                        // name can still be found.
                        String phones = SoundFile.getMobilePhones(fileName);
                        // If the extracted text passes Common.isMobileNumber, the file is kept
                        // only when it contains phoneNumber. If nothing usable is extracted, the
                        // file is kept anyway.
                        if (Common.isMobileNumber(phones)) {
                            // 那么只有在录音文件的手机号是目标人的时候才有效.
                            if (phones.contains(phoneNumber)) {
                                canSelectFiles.add(temp);
                            }
                        } else {
                            // 没有录音文件名可以标注的情况下，就放文件列表.
                            canSelectFiles.add(temp);
                        }
                    } else {
                        canSelectFiles.add(temp);
                    }
                }
            } else {
                // Removes non-regular entries from the temporary list only; canSelectFiles never
                // receives them.
                it.remove();
            }
        }

        // 如果包含目标电话的文件，那么录音只显示对应的文件.
        List<File> canSelectFiles2 = new ArrayList<>();
        // Narrowing applies only with three or more candidates. For example, three files of which
        // one name contains phoneNumber show just that one, while two files are always shown as
        // they are.
        if (canSelectFiles.size() > 2) {
            for (int i = 0; i < canSelectFiles.size(); i++) {
                String fileName = canSelectFiles.get(i).getName().replaceAll("\\s", "");
                if (fileName.contains(phoneNumber)) {
                    canSelectFiles2.add(canSelectFiles.get(i));
                }
            }
        }

        // Falls back to the full candidate list when narrowing found nothing or was skipped.
        if (canSelectFiles2.size() > 0) {
            setupRecyclerView(canSelectFiles2);
        } else {
            setupRecyclerView(canSelectFiles);
        }

    }

    /**
     * 没有权限将无法加载，故退出。
     */
    private void noPermissionExit() {
        // Final dialog after a denial. Its only button closes the activity, so no load is retried
        // from here.
        final MessageDialog.Builder builder = new MessageDialog.Builder(RecentSoundActivity.this);
        builder.setMessage("您未同意存储访问权限，无法加载本地录音。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();

    }

    /**
     * 本事件主要针对授权回来.
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param data        意图
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 702 is the request code used in perCheckGrant; the permission is checked again because
        // the returning screen's result code is not read.
        if (requestCode == 702) {
            waitingForPermission = false;
            if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
                loadLocalData();
            }
        }

    }

    /**
     * 统一面向用户显示结果.
     * @param items 要显示的录音文件
     */
    private void setupRecyclerView(List<File> items) {

        // Called on every path, so a pull-to-refresh spinner stops whether or not any files were
        // found.
        mRefreshLayout.finishRefresh();

        // Empty list: show the no-data view, hide the list and spinner, and offer the repair
        // dialog.
        if (items.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);

            // The template has one placeholder, so this reads as a count of 0.
            tvRecordCount.setText(MessageFormat.format("有{0}条录音", 0, 0, 0));

            notFindSound();
        } else {
            // A new adapter is built on each load, so its captured direction and onlyPath flags
            // stay current.
            recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(this,
                    items, isCallIn, onlyPath));
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);

            tvRecordCount.setText(MessageFormat.format("有{0}条录音", items.size()));
        }
    }

    /**
     * 没有找到可用的录音，询问用户.
     */
    private void notFindSound() {
        // In onlyPath mode an empty list just stays on screen with no dialog.
        if (onlyPath) {
            return;
        }
        final MessageDialog.Builder builder = new MessageDialog.Builder(RecentSoundActivity.this);
        builder.setMessage("没有发现这通电话的录音文件\n是否不找通话录音，先修复通话记录");
        builder.setCancelAble(false);
        builder.setPositiveButton("修复通话记录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Bundle bundle = new Bundle();
                // An empty path is how this result differs from a row click, which carries the
                // chosen file's path under the same key.
                bundle.putSerializable(RESULT_PATH, "");
                bundle.putBoolean(RESULT_IS_CALL_IN, isCallIn);
                bundle.putBoolean(RESULT_ONLY_PATH, onlyPath);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                // Same result code 409 as a row click.
                setResult(409, intent);
                finish();
            }
        });
        // Declining only closes the dialog; the empty list stays open and can be refreshed by
        // pulling.
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogc, int which) {
                dialogc.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * Created during activity construction, so handleMessage runs on the main thread whatever
     * thread sent the message, which lets it show dialogs.
     */
    Handler handleGetSound = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // 检查存储管理权限，未授权时先提示用户.
            if (!XXPermissions.isGranted(RecentSoundActivity.this, Permission.MANAGE_EXTERNAL_STORAGE)) {
                perCheckGrant();
            } else {
                loadLocalData();
            }
        }
    };

    /**
     * Lists the candidate files. A row click returns the file as the activity result; the play
     * icon previews it.
     */
    private class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final Activity mParent;
        private final List<File> mValues;
        private File selectFile;
        private boolean mIsCallIn;
        private boolean mOnlyPath;

        /**
         * Direction and onlyPath are copied at construction and echoed back in the result extras.
         */
        SimpleItemRecyclerViewAdapter(Activity parent,
                                      List<File> items,
                                      boolean isCallIn,
                                      boolean onlyPath) {
            mValues = items;
            mParent = parent;
            mIsCallIn = isCallIn;
            mOnlyPath = onlyPath;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sound_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // Icons follow the outer selectedItem, so notifyDataSetChanged after a play click
            // moves the pause icon to the new row.
            if (selectedItem != -1 && position == selectedItem) {
                holder.ivPlay.setImageResource(R.mipmap.sound_file_pause);
            } else {
                holder.ivPlay.setImageResource(R.mipmap.sound_file_play);
            }

            // 列表中都是可以选择的文件.
            File temp = mValues.get(position);
            // 如果过来的是音频文件，那么按音频文件处理
            holder.tvName.setText(temp.getName());
            // Files from loadSoundData passed isFile when scanned; this check runs again at bind
            // time.
            if (temp.isFile()) {
                holder.tvDetail.setText("大小：" + FileUtils.getReadableFileSize(temp.length())
                        + "   " + getDateStr(temp));
                // The row view is tagged with its File.
                holder.itemView.setTag(mValues.get(position));
                holder.ivUpload.setVisibility(View.GONE);
                holder.ivDelete.setVisibility(View.GONE);
                holder.tvFlag.setText("");

                // Preview only: the activity stays open and no result is set.
                holder.ivPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Common.isNotFastDoubleClick()) {
                            selectedItem = position;
                            selectFile = mValues.get(position);

                            // Closes any popup still open before building one for the newly chosen
                            // path, anchored at the record-count text.
                            soundPlayDialog.dismissPopup();
                            soundPlayDialog.build(selectFile.getPath());
                            soundPlayDialog.popOutShadow(tvRecordCount);

                            // Rebinds every row so the previous row's icon returns to play.
                            notifyDataSetChanged();
                        }
                    }
                });

                // Common.isNotFastDoubleClick guards the click, so a quick second tap does not
                // fire it again.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (Common.isNotFastDoubleClick()) {
                            selectedItem = position;
                            selectFile = mValues.get(position);

                            Bundle bundle = new Bundle();
                            // The file path under RESULT_PATH, read back by the caller with the
                            // two flags.
                            bundle.putSerializable(RESULT_PATH, selectFile.getPath());
                            bundle.putBoolean(RESULT_IS_CALL_IN, mIsCallIn);
                            bundle.putBoolean(RESULT_ONLY_PATH, mOnlyPath);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            mParent.setResult(409, intent);
                            mParent.finish();
                        }
                    }
                });
            } else {
                // An entry that is not a regular file at bind time gets a folder icon and the
                // count of audio files found beneath it.
                holder.ivDelete.setVisibility(View.GONE);
                holder.ivUpload.setVisibility(View.GONE);
                holder.ivPlay.setBackgroundResource(R.mipmap.special_folder);
                // 指定下面的文件类型过滤.
                LFileFilter filter = new LFileFilter(new String[] {"m4a", "mp3", "amr",
                        "aac", "3gp", "wav", "raw",
                        "ogg", "awb"});
                List<File> tempFileList = FileUtils.getFileList(temp.getAbsolutePath(),
                        filter, true, 1L);
                // A null list is shown as zero items.
                if (tempFileList == null) {
                    holder.tvDetail.setText("0 " + mParent.getString(R.string.lfile_LItem));
                } else {
                    holder.tvDetail.setText(tempFileList.size() +
                            " " + mParent.getString(R.string.lfile_LItem));
                }
            }
        }

        private String getDateStr(File file) {
            // A new formatter on each call, using the default locale and time zone, minutes
            // precision.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            return sdf.format(new Date(file.lastModified()));
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Caches the row's child views so binding does not look them up again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvName;
            final TextView tvDetail;
            final TextView tvFlag;
            final ImageView ivUpload;
            final ImageView ivDelete;
            final ImageView ivPlay;

            ViewHolder(View view) {
                super(view);
                tvName = (TextView) view.findViewById(R.id.tvName);
                tvDetail = (TextView) view.findViewById(R.id.tvDetail);
                tvFlag = (TextView) view.findViewById(R.id.tvFlag);
                ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
                ivUpload = (ImageView) view.findViewById(R.id.ivUpload);
                ivPlay = (ImageView) view.findViewById(R.id.ivPlay);
            }
        }
    }

}
