/*
 * Shows a browsable list of device storage folders and returns the file paths the user picks to
 * the calling activity. onCreate reads a serialized ParamEntity from the launching Intent and
 * applies its theme. setPath then lists mPath through FileUtils and LFileFilter into a fresh
 * PathAdapter and wires the click listeners. Entering a folder reloads on a worker thread through
 * chekInDirectory and handlerUpdate, while going up, the shortcut buttons and deletion reload
 * directly. Picked absolute paths collect in mListNumbers, and chooseDone returns them with the
 * shown directory; isInner and storageRoot let setShowPath and chooseDone swap the storage root
 * prefix for a short label.
 */
package com.jalnevio.filepicker.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.jalnevio.filepicker.R;
import com.jalnevio.filepicker.adapter.PathAdapter;
import com.jalnevio.filepicker.filter.LFileFilter;
import com.jalnevio.filepicker.model.ParamEntity;
import com.jalnevio.filepicker.utils.FileUtils;
import com.jalnevio.mvc.ShowTipActivity;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.util.FirstRunUtil;
import com.jalnevio.filepicker.utils.StorageUtil;
import com.jalnevio.filepicker.utils.StringUtils;
import com.jalnevio.filepicker.widget.EmptyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilePickerActivity extends Activity {
    private final String TAG = "FilePickerActivity";

    private ImageView ivRight;
    private EmptyRecyclerView mRecylerView;
    private View mViewQuick;
    private View mEmptyView;
    private List<File> mListFiles;
    private TextView mTvPath;
    private TextView mTvBack;
    private Button mBtnAddBook;
    private PathAdapter mPathAdapter;
    private String mPath;
    private LFileFilter mFilter;
    private View layLeft;
    private View layRight;
    private TextView tvTitle;
    private TextView tvRight;
    private View btnRoot;
    private TextView btnWechat1;
    private TextView btnWechat2;
    private View btnQQ;
    private View tvHelp;
    /**
     * Absolute paths of the picked files, in the order they were picked, returned as "paths". Only
     * going up a directory or deselect-all clears it. Entering a folder leaves it intact, so
     * multi-select can span folders.
     */
    private ArrayList<String> mListNumbers = new ArrayList<>();
    /**
     * Mirrors the tvRight toggle. It is reset to false whenever the listing changes through the
     * back button or an item click on a folder.
     */
    private boolean mIsAllSelected = false;
    private ParamEntity mParamEntity;
    private LoadingDialog progressDialog;
    /**
     * Created during field initialisation on the main thread, so handleMessage runs on the UI
     * thread even though chekInDirectory posts from a worker.
     */
    private Handler handlerUpdate = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Replacing mListFiles here matters because the item click listener indexes mListFiles
            // by adapter position.
            mListFiles = (List<File>) msg.obj;
            mPathAdapter.setmListData(mListFiles);
            progressDialog.dismiss();
            mPathAdapter.notifyDataSetChanged();
            mRecylerView.scrollToPosition(0);
        }
    };
    /**
     * Together with storageRoot, records which storage root the current path sits under. It starts
     * as inner and changes only when a path contains one of the two roots.
     */
    private boolean isInner;
    private String tempInner;
    /**
     * May be empty when there is no removable card, which is why every use of it checks isEmpty
     * first.
     */
    private String tempOuter;
    private String storageRoot;
    /**
     * Shared by every debounced button, so a tap on one button within 800 ms of an accepted tap on
     * another is ignored too.
     */
    private long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launching Intent must carry a Serializable ParamEntity under "param"; there is no
        // fallback when extras are absent.
        mParamEntity = (ParamEntity) getIntent().getExtras().getSerializable("param");
        // setTheme has to come before super.onCreate and setContentView, or the inflated views
        // would not pick up the theme.
        setTheme(mParamEntity.getTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lfile_picker);

        // initView must run first: updateAddButton needs mBtnAddBook, and setPath needs
        // mRecylerView and mEmptyView.
        initView();
        updateAddButton();

        mPath = mParamEntity.getPath();
        // The two roots are read before the first setPath so its contains checks have values to
        // compare against.
        tempInner = Environment.getExternalStorageDirectory().getAbsolutePath();
        tempOuter = StorageUtil.getSDCard();
        isInner = true;
        storageRoot = tempInner;
        // From API 30 on, reading other apps' Android/data folders is restricted. A default path
        // in the old download folder is therefore redirected to Download/Weixin, and an
        // Android/data path only gets a warning toast.
        if (Build.VERSION.SDK_INT >= 30) {
            btnWechat1.setVisibility(View.GONE);
            if (mPath.contains("/tencent/MicroMsg/Download")) {
                mPath = Environment.getExternalStorageDirectory() + "/Download/Weixin";
                setPath();
                tvTitle.setText("微信文件保存目录");
            } else {
                setPath();
                if (mPath.contains("/Android/data/")) {
                    Toast.makeText(this, "当前手机录音文件不允许APP读取", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            setPath();
            // The adapter built by setPath reports zero items when the first folder is empty or
            // unreadable. Only then is the Android/data location tried.
            if (mPathAdapter.getItemCount() == 0) {
                if (mPath.contains("/tencent/MicroMsg/Download")) {
                    mPath = Environment.getExternalStorageDirectory() + "/Android/data/com.tencent.mm/MicroMsg/Download";
                    setPath();
                    tvTitle.setText("微信文件接收目录");
                }
            }
            showHelp();
        }

        // Runs after updateAddButton, so browse mode, which that method forces to single select,
        // also hides the select-all text.
        tvRight.setVisibility(mParamEntity.isMutilyMode()?View.VISIBLE:View.GONE);

        if (mParamEntity.isShowTool()){
            mViewQuick.setVisibility(View.VISIBLE);
            findViewById(R.id.tvTip).setVisibility(View.VISIBLE);
            tvHelp.setVisibility(View.VISIBLE);
        }else{
            mViewQuick.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the right-hand header slot taking up space while
            // hiding it.
            layRight.setVisibility(View.INVISIBLE);
            findViewById(R.id.tvTip).setVisibility(View.GONE);
            tvHelp.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the general tip screen once, when the stored "FileHelp" flag reads true, then stores
     * false. It also runs again after the help screen returns through onActivityResult.
     */
    private void showHelp(){
        if (!mParamEntity.isShowTool()) {
            return;
        }
        if (FirstRunUtil.getValue(this, "FileHelp")){
            Intent intent = new Intent();
            intent.setClass(FilePickerActivity.this, ShowTipActivity.class);
            intent.putExtra("ImageSrcId",R.mipmap.tip_data_file);
            startActivity(intent);
            FirstRunUtil.setValue(this, "FileHelp", false);

        }
    }


    /**
     * Rebuilds the filter, the file list and a new adapter on every call. initListener must run
     * after the adapter exists, because it registers the item listener on mPathAdapter. An empty
     * path falls back to the external storage root. A path under neither root keeps the previous
     * isInner and storageRoot, which start as the inner root.
     */
    private void setPath() {

        if (StringUtils.isEmpty(mPath)) {
            mPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            // A substring test, not a prefix test. For example, "/storage/emulated/0/Download"
            // contains an inner root of "/storage/emulated/0" and is marked inner. The inner root
            // is tested first, so a path matching both roots counts as inner.
            if (mPath.contains(tempInner)) {
                isInner = true;
                storageRoot = tempInner;
            } else if (mPath.contains(tempOuter)) {
                // An empty tempOuter would match every path through contains(""). The check keeps
                // that from switching to the outer root.
                if (!tempOuter.isEmpty()) {
                    isInner = false;
                    storageRoot = tempOuter;
                }

            }
        }
        // Called after the root update so the displayed prefix uses the root just chosen.
        setShowPath(mPath);
        mFilter = new LFileFilter(mParamEntity.getFileTypes());
        // Lists synchronously on the UI thread, unlike chekInDirectory, which lists on a worker
        // behind a loading dialog.
        mListFiles = FileUtils.getFileList(mPath, mFilter, mParamEntity.isGreater(), mParamEntity.getFileSize());
        // A new adapter starts with no per-item selection flags, while mListNumbers is left as it
        // was.
        mPathAdapter = new PathAdapter(mListFiles, this, mFilter, mParamEntity.isMutilyMode(), mParamEntity.isGreater(), mParamEntity.getFileSize());
        mRecylerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mPathAdapter.setmIconStyle(mParamEntity.getIconStyle());
        mRecylerView.setAdapter(mPathAdapter);
        mRecylerView.setmEmptyView(mEmptyView);

        //设置监听
        initListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1212 is the request code the tvHelp listener uses, so closing the help screen can lead
        // into the first-run tip.
        if (requestCode==1212) {
            showHelp();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id 10 deletes the entry whose name and path the adapter reports through
        // getSelectName and getSelectPath. The menu is attached to mRecylerView in initView.
        switch (item.getItemId()) {
            case 10:
                final String fileName =  mPathAdapter.getSelectName();
                final String filePath =  mPathAdapter.getSelectPath();
                deleteItem(fileName,filePath);
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Asks for confirmation before deleting. File.delete returns false for non-empty folders and
     * for files the app cannot remove, and both cases show the failure toast.
     */
    private void deleteItem(String fileName, final String filePath) {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("请确认是否删除文件“" + fileName + "”？");
        builder.setPositiveButton("确认删除",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        boolean isDelete = new File(filePath).delete();

                        if (isDelete) {
                            Toast.makeText(FilePickerActivity.this, "文件删除成功！", Toast.LENGTH_SHORT).show();
                            // Reloads the current folder from mPath so the removed entry
                            // disappears from the list.
                            setPath();
                        } else {
                            Toast.makeText(FilePickerActivity.this, "APP没有删除文件的权限！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 设置全部按钮显示
     */
    private void updateAddButton() {
        // Browse mode, where isChooseMode is false, overrides the multi-select setting. It shows
        // the button as an OK button and switches the params to single select, which later checks
        // of isMutilyMode see.
        if (!mParamEntity.isMutilyMode()) {
            mBtnAddBook.setVisibility(View.GONE);
        }
        if (!mParamEntity.isChooseMode()) { //不是选择模式，则返回按钮显示'确定'
            mBtnAddBook.setVisibility(View.VISIBLE);
            mBtnAddBook.setText(getString(R.string.lfile_OK));
            mParamEntity.setMutilyMode(false);
        }
    }

    /**
     * Runs on every setPath. setOnClickListener replaces earlier listeners on the same views, and
     * the item listener goes onto the adapter just created.
     */
    private void initListener() {
        layLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(FilePickerActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId",R.mipmap.tip_data_file);
                startActivity(intent);
            }
        });

        // 返回上一目录
        mTvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Read before the checks; at "/" getParent is null, but that case returns first.
                String parent = new File(mPath).getParent(); // 获取上一级
                // Compares the displayed text, not mPath. At a storage root the display is
                // "/"+SD_INNER or "/"+SD_OUTER, so going up from there shows a list of the storage
                // roots under the path "/".
                if (mTvPath.getText().equals("/")) {
                    return; // 如果返回了根目录，点击不反应
                } else if (mTvPath.getText().equals("/" + StorageUtil.SD_INNER) || mTvPath.getText().equals("/" + StorageUtil.SD_OUTER)) {
                    mPath = "/";

                    mListFiles = new ArrayList<>();
                    // The inner root is listed first, and the outer root is added only when a card
                    // path was found.
                    mListFiles.add(new File(tempInner));
                    if (!tempOuter.isEmpty()) {
                        mListFiles.add(new File(tempOuter));
                    }

                } else {
                    mPath = parent;
                    // Lists synchronously on the UI thread with the current filter and size
                    // limits.
                    mListFiles = FileUtils.getFileList(mPath, mFilter, mParamEntity.isGreater(), mParamEntity.getFileSize());
                }

                mPathAdapter.setmListData(mListFiles);
                mPathAdapter.updateAllSelelcted(false);
                mIsAllSelected = false;
                updateMenuTitle();
                mBtnAddBook.setText(getString(R.string.lfile_Selected));
                mRecylerView.scrollToPosition(0);

                // "/" contains neither root, so the display becomes "/", and the next back press
                // does nothing.
                setShowPath(mPath);

                // Leaving a folder through this button discards every picked path, including picks
                // made in other folders.
                mListNumbers.clear();
                if (mParamEntity.getAddText()!=null) {
                    mBtnAddBook.setText(mParamEntity.getAddText());
                } else {
                    mBtnAddBook.setText(R.string.lfile_Selected);
                }

            }
        });

        // item的点击事件监听
        mPathAdapter.setOnItemClickListener(new PathAdapter.OnItemClickListener() {

            @Override
            public void click(int position) {

                // In multi-select, tapping a folder enters it and clears the adapter's flags and
                // the select-all state. Tapping a file toggles its absolute path in mListNumbers.
                if (mParamEntity.isMutilyMode()) { //多选模式
                    if (mListFiles.get(position).isDirectory()) { //如果是文件夹，点击进入该目录
                        chekInDirectory(position);
                        mPathAdapter.updateAllSelelcted(false);
                        mIsAllSelected = false;
                        updateMenuTitle();
                        mBtnAddBook.setText(getString(R.string.lfile_Selected));

                    } else { //多选模式，选中文件
                        // Toggles by absolute path, so a second tap on the same file removes it
                        // and the count shown on the button drops by one.
                        if (mListNumbers.contains(mListFiles.get(position).getAbsolutePath())) {
                            mListNumbers.remove(mListFiles.get(position).getAbsolutePath());
                        } else {
                            mListNumbers.add(mListFiles.get(position).getAbsolutePath());
                        }

                        if (mParamEntity.getAddText()!=null) {
                            mBtnAddBook.setText(mParamEntity.getAddText() + "( " + mListNumbers.size() + " )");
                        }else{
                            mBtnAddBook.setText(getString(R.string.lfile_Selected) + "( " + mListNumbers.size() + " )");
                        }

                        // A positive max only warns here and still keeps the extra pick. For
                        // example, with max 3 a fourth pick shows the toast, and chooseDone then
                        // refuses to finish until one is removed.
                        if (mParamEntity.getMaxNum() > 0) {
                            if (mListNumbers.size() > mParamEntity.getMaxNum()) {
                                Toast.makeText(FilePickerActivity.this, R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                } else { //单选完成

                    if (mListFiles.get(position).isDirectory()) { //如果是文件夹，点击进入该目录

                        chekInDirectory(position);

                    } else { //单选模式，点击文件

                        // Single select in choose mode finishes at once with that one path. Browse
                        // mode only shows a hint.
                        if (mParamEntity.isChooseMode()) { //选择模式，返回路径和文件名

                            mListNumbers.add(mListFiles.get(position).getAbsolutePath());

                            chooseDone();

                        } else { //浏览模式，只提示不选择
                            Toast.makeText(FilePickerActivity.this, R.string.lfile_ChooseTip, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // 底部选择完成按钮
        mBtnAddBook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isNotFastDoubleClick()) {
                    // In choose mode with nothing picked, the caller's notFoundFiles text is
                    // shown, or a default when it is empty. Browse mode skips this check and
                    // returns through chooseDone with an empty path list.
                    if (mParamEntity.isChooseMode() && mListNumbers.size() < 1) { //选择模式

                        String notFoundFiles = mParamEntity.getNotFoundFiles();

                        if (TextUtils.isEmpty(notFoundFiles)) {
                            Toast.makeText(FilePickerActivity.this, R.string.lfile_NotFoundBooks, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(FilePickerActivity.this, notFoundFiles, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        chooseDone();
                    }

                }
            }
        });

        // 全选
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNotFastDoubleClick()) {

                    // The adapter flags and mIsAllSelected flip together so the visible checks and
                    // the tvRight label stay in step.
                    mPathAdapter.updateAllSelelcted(!mIsAllSelected);
                    mIsAllSelected = !mIsAllSelected;
                    if (mIsAllSelected) {//相当于全选操作
                        // Adds only files, skipping folders and paths already present. The button
                        // text is rewritten inside the loop, so it ends with the final count; an
                        // empty listing leaves the text unchanged.
                        for(File fileItem : mListFiles){
                            if(!fileItem.isDirectory()){
                                if(!mListNumbers.contains(fileItem.getAbsolutePath())){
                                    mListNumbers.add(fileItem.getAbsolutePath());
                                }
                            }

                            if (mParamEntity.getAddText()!=null) {
                                mBtnAddBook.setText(mParamEntity.getAddText() + "( " + mListNumbers.size() + " )");
                            }else{
                                mBtnAddBook.setText(getString(R.string.lfile_Selected) + "( " + mListNumbers.size() + " )");
                            }
                        }

                    } else { //相当于全不选操作
                        // Deselect-all clears every picked path, not just those in the current
                        // folder.
                        mListNumbers.clear();
                        mBtnAddBook.setText(getString(R.string.lfile_Selected));
                    }
                    updateMenuTitle();

                }
            }
        });

        //根目录
        btnRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNotFastDoubleClick()) {
                    // Each shortcut sets the title before the path. The tvHelp listener later
                    // reads that title to choose which tip image to show.
                    tvTitle.setText("手机存储卡根目录");
                    mPath = Environment.getExternalStorageDirectory().getPath();
                    setPath();
                }
            }
        });
        //微信根目录
        btnWechat1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNotFastDoubleClick()) {
                    tvTitle.setText("微信文件接收目录");
                    mPath = Environment.getExternalStorageDirectory() + "/tencent/MicroMsg/Download";
                    setPath();
                    // Falls back to the Android/data location when the first folder lists nothing;
                    // the title stays as set above.
                    if (mPathAdapter.getItemCount() == 0) {
                        mPath = Environment.getExternalStorageDirectory() + "/Android/data/com.tencent.mm/MicroMsg/Download";
                        setPath();
                    }

                }
            }
        });

        //微信文件保存目录
        btnWechat2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNotFastDoubleClick()) {
                    tvTitle.setText("微信文件保存目录");
                    mPath = Environment.getExternalStorageDirectory() + "/Download/Weixin";
                    setPath();

                }
            }
        });

        //QQ根目录
        btnQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNotFastDoubleClick()) {
                    tvTitle.setText("QQ文件接收目录");
                    // A fixed folder under Android/data, which lists nothing if the platform
                    // blocks access to it.
                    mPath = Environment.getExternalStorageDirectory() + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv";
                    setPath();
                }
            }
        });

        //帮助
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNotFastDoubleClick()) {
                    // Chooses the tip image from the current title text. Both download titles map
                    // to the same image, and any other title, including a caller's custom one,
                    // gets the disk image.
                    String title = tvTitle.getText().toString();
                    Intent intent = new Intent();
                    intent.setClass(FilePickerActivity.this, ShowTipActivity.class);
                    if (title.equals("微信文件接收目录")){
                        intent.putExtra("ImageSrcId", R.mipmap.tip_data_weixin);
                    } else if (title.equals("微信文件保存目录")){
                        intent.putExtra("ImageSrcId",R.mipmap.tip_data_weixin);
                    }else if (title.equals("QQ文件接收目录")){
                        intent.putExtra("ImageSrcId", R.mipmap.tip_data_qq);
                    }else{
                        intent.putExtra("ImageSrcId",R.mipmap.tip_data_disk);
                    }
                    startActivityForResult(intent, 1212);
                }
            }
        });

    }

    /**
     * Accepts a tap only when more than 0 and less than 800 ms have not passed since the last
     * accepted tap. For example, with the last accepted tap at 10000, a tap at 10500 is rejected
     * without moving lastClickTime, and a tap at 10900 passes. A zero or negative gap also passes.
     */
    private boolean isNotFastDoubleClick() {
        long time = System.currentTimeMillis();
        //两次点击按钮之间的点击间隔不能少于800毫秒
        if (0 < (time - lastClickTime) && (time - lastClickTime) < 800) {
            return false;
        }
        lastClickTime = time;
        return true;

    }

    /**
     * The listing is read off the main thread while a non-cancelable dialog blocks input.
     * handlerUpdate then hands the listing to the adapter on the UI thread, dismisses the dialog and
     * refreshes the list, so that handler relies on progressDialog being set here first.
     */
    private void chekInDirectory(int position) {

        // The root and displayed path are updated before the dialog opens, so the header shows the
        // new folder while it loads.
        mPath = mListFiles.get(position).getAbsolutePath();
        if (mPath.contains(tempInner)) {
            isInner = true;
            storageRoot = tempInner;
        } else if (mPath.contains(tempOuter)) {
            if (!tempOuter.isEmpty()) {
                isInner = false;
                storageRoot = tempOuter;
            }
        }
        setShowPath(mPath);

        LoadingDialog.Builder builder = new LoadingDialog.Builder(FilePickerActivity.this);
        builder.setTitle("正在加载");
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The worker reads mPath, mFilter and mParamEntity when it runs; the dialog cannot be
        // cancelled, so the user cannot change them meanwhile.
        new Thread() {
            @Override
            public void run() {
                List<File> files = FileUtils.getFileList(mPath, mFilter, mParamEntity.isGreater(), mParamEntity.getFileSize());
                // Message what is 0 and obj is the listing; handlerUpdate ignores what.
                handlerUpdate.obtainMessage(0, files).sendToTarget();
            }

        }.start();
    }

    /**
     * The max-count limit blocks finishing only in choose mode; browse mode returns whatever is in
     * mListNumbers.
     */
    private void chooseDone() {
        if (mParamEntity.isChooseMode()) {//'选择'模式
            if (mParamEntity.getMaxNum() > 0) {
                if (mListNumbers.size() > mParamEntity.getMaxNum()) {
                    Toast.makeText(FilePickerActivity.this, R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        String path;
        if (isInner) {
            // The returned directory is built from the text shown in mTvPath, which setShowPath
            // has already labelled, rather than from mPath. Any remaining occurrence of
            // storageRoot is swapped for the bare label.
            path = mTvPath.getText().toString().trim().replace(storageRoot, StorageUtil.SD_INNER);
        } else {
            path = mTvPath.getText().toString().trim().replace(storageRoot, StorageUtil.SD_OUTER);
        }

        Intent intent = new Intent();
        // The caller reads the picked absolute paths under "paths" and the shown directory under
        // "path"; RESULT_OK is set even when the list is empty.
        intent.putStringArrayListExtra("paths", mListNumbers);
        intent.putExtra("path", path);
        setResult(RESULT_OK, intent);
        finish();
    }


    private void initView() {

        tvHelp = findViewById(R.id.tvHelp);

        mRecylerView = (EmptyRecyclerView) this.findViewById(R.id.recylerview);
        // Attaches the context menu whose item id 10 onContextItemSelected handles.
        registerForContextMenu(mRecylerView);
        mViewQuick = this.findViewById(R.id.layout_quick);
        mTvPath = (TextView) this.findViewById(R.id.tv_path);
        mTvBack = (TextView) this.findViewById(R.id.tv_back);
        mBtnAddBook = (Button) this.findViewById(R.id.btn_addbook);
        mEmptyView = this.findViewById(R.id.empty_view);
        layLeft = this.findViewById(R.id.layLeft);
        tvRight = (TextView) this.findViewById(R.id.tvRight);
        tvTitle = (TextView) this.findViewById(R.id.tvTitle);
        btnRoot = findViewById(R.id.btnRoot);
        btnWechat1 = (TextView) this.findViewById(R.id.btnWechat1);
        btnWechat2 = (TextView) this.findViewById(R.id.btnWechat2);
        btnQQ = findViewById(R.id.btnQQ);

        layRight = findViewById(R.id.layRight);
        layRight.setVisibility(View.VISIBLE);
        ivRight = (ImageView) findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        // The tip icon in the header keeps the rotate animation running while the screen is shown.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(animation);
        findViewById(R.id.tvOther).setVisibility(View.VISIBLE);

        // A caller's title or button text replaces the layout defaults. A null title also lets
        // onCreate and the shortcuts set their own text later.
        if (mParamEntity.getTitle()!=null) {
            tvTitle.setText(mParamEntity.getTitle());
        }
        if (mParamEntity.getAddText()!=null) {
            mBtnAddBook.setText(mParamEntity.getAddText());
        }


    }

    /**
     * Replaces every occurrence of storageRoot with a short label. For example, with storageRoot
     * "/storage/emulated/0" and isInner true, "/storage/emulated/0/Download" shows as
     * "/"+SD_INNER+"/Download". A path without the root, such as "/", is shown unchanged.
     */
    private void setShowPath(String path) {
        if (isInner) {
            mTvPath.setText(path.replace(storageRoot, "/" + StorageUtil.SD_INNER));
        } else {
            mTvPath.setText(path.replace(storageRoot, "/" + StorageUtil.SD_OUTER));
        }

    }

    /**
     * 更新全选状态
     */
    public void updateMenuTitle() {
        // The label offers the opposite action: cancel while everything is selected, select-all
        // otherwise.
        if (mIsAllSelected) {
            tvRight.setText(getString(R.string.lfile_Cancel));
        } else {
            tvRight.setText(getString(R.string.lfile_SelectAll));
        }
    }


}
