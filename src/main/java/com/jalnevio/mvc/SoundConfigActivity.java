/*
 * Walks the user through enabling call-recording upload in two steps: step 1 checks that the
 * phone's own automatic call recording is on, and step 2 finds and saves the folder where those
 * recordings are written. The folder can come from the newest recording found by a scan, from the
 * phone model's default folder, or from a file the user picks. Each route ends in setSoundPath or
 * initSet, which store the real path in the "CallConfig" preferences and show it with the storage
 * root swapped for a short label. The confirm button only saves "soundOpen" once canOpen has been
 * set by one of these routes or by a path saved earlier.
 */
package com.jalnevio.mvc;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.filepicker.FilePicker;
import com.jalnevio.filepicker.utils.Constant;
import com.jalnevio.filepicker.utils.StorageUtil;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.DeviceInfoModel;
import com.jalnevio.mvc.util.FileSizeUtil;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.SoundFile;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.wechat.ThreadUtil;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.util.List;

/**
 * Storage-folder setup screen. soundStorage holds the real path, and the tvSoundStorage text holds
 * the same path with the root shown as a label.
 */
public class SoundConfigActivity extends AppCompatActivity {
    private static final String TAG="SoundConfigActivity";
    private View tvNext;
    private View tvCancel1;
    private View tvCancel2;        // 第2步上层的取消按钮
    private View tvOk;
    private View layStep1;
    private View layStep2;
    private TextView tvPhoneBrand;
    private TextView tvPhoneModel;
    private TextView tvSoundStorage;
    private TextView tvSoundStorageSize;
    /**
     * Real folder path of the recordings; empty until one is loaded or set. getFolderSize and
     * getStorageFolder read it.
     */
    private String soundStorage;
    private View tvGetRecent;      // 搜索录音的按钮
    private View tvPathSet;
    private TextView tvMark2;
    /**
     * Internal storage root, used to swap a real path prefix for the StorageUtil.SD_INNER label.
     */
    private String tempInner;
    private String tempOuter;        // 临时储存SD路径
    private SharedPreferences preferences;
    /**
     * Gates the confirm button; set by initData when a saved path exists, by setSoundPath, and by
     * showInitSuccess.
     */
    private boolean canOpen;
    /**
     * Set once step 2 has been opened from the next button, so onResume keeps step 2 visible even
     * if the recording check says it is off.
     */
    private boolean showNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the views must be looked up before initEvent attaches listeners to
        // them, and initData writes into those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_config);
        canOpen=false;
        showNext=false;
        initView();
        initEvent();
        getPermissions();
        initData();
    }

    private void initView(){
        tvNext=findViewById(R.id.tvNext);
        tvCancel1=findViewById(R.id.tvCancel1);
        tvCancel2=findViewById(R.id.tvCancel2);
        tvOk=findViewById(R.id.tvOk);
        layStep1=findViewById(R.id.layStep1);
        layStep2=findViewById(R.id.layStep2);
        tvPhoneBrand=findViewById(R.id.tvPhoneBrand);
        tvPhoneModel=findViewById(R.id.tvPhoneModel);
        tvSoundStorage=findViewById(R.id.tvSoundStorage);
        tvSoundStorageSize=findViewById(R.id.tvSoundStorageSize);
        tvMark2=findViewById(R.id.tvMark2);
        tvGetRecent=findViewById(R.id.tvGetRecent);
        tvPathSet=findViewById(R.id.tvPathSet);
        tvPathSet.setVisibility(View.GONE);

        //自动显示手机型号
        tvPhoneModel.setText(DeviceInfoModel.getPhoneModel());
        // Picks the brand icon and label by comparing the lowercased Build.BRAND with fixed names.
        // Redmi shares Xiaomi's entry, and any other brand falls to the "other" icon.
        Drawable drawable;
        String brand = android.os.Build.BRAND;
        brand = brand.toLowerCase();        // 全部小写匹配
        if (brand.equals("huawei")){
            drawable =getResources().getDrawable(R.mipmap.phone_huawei);
            tvPhoneBrand.setText("华为");
        }else if (brand.equals("honor")){
            drawable =getResources().getDrawable(R.mipmap.phone_honor);
            tvPhoneBrand.setText("荣耀");
        }else if (brand.equals("xiaomi")||brand.equals("redmi")){
            drawable =getResources().getDrawable(R.mipmap.phone_mi);
            tvPhoneBrand.setText("小米");
        }else if (brand.equals("oppo")){
            drawable =getResources().getDrawable(R.mipmap.phone_oppo);
            tvPhoneBrand.setText("Oppo");
        }else if (brand.equals("vivo")){
            drawable =getResources().getDrawable(R.mipmap.phone_vivo);
            tvPhoneBrand.setText("Vivo");
        }else if (brand.equals("meizu")){
            drawable =getResources().getDrawable(R.mipmap.phone_meizu);
            tvPhoneBrand.setText("魅族");
        }else if (brand.equals("samsung")){
            drawable =getResources().getDrawable(R.mipmap.phone_samsung);
            tvPhoneBrand.setText("三星");
        }else if (brand.equals("realme")){
            drawable =getResources().getDrawable(R.mipmap.phone_realme);
            tvPhoneBrand.setText("真我");
        }else if (brand.equals("oneplus")){
            drawable =getResources().getDrawable(R.mipmap.phone_oneplus);
            tvPhoneBrand.setText("一加");
        }else {
            drawable =getResources().getDrawable(R.mipmap.phone_other);
            tvPhoneBrand.setText("其他");
        }
        // setCompoundDrawables draws with the drawable's current bounds, so the bounds must be set
        // to its minimum size or the icon would not show.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tvPhoneBrand.setCompoundDrawables(drawable, null, null, null);
    }

    private void initEvent(){
        // The help screen gets the tip image and two event tags as extras.
        findViewById(R.id.tvHelp1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //短时间内按钮不允许连点
                if (Common.isNotFastDoubleClick()){
                    Intent intent=new Intent();
                    intent.setClass(SoundConfigActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_sound_upload);
                    intent.putExtra("Event", "EventSound");
                    intent.putExtra("Event2", "Event2SoundHelp");
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.tvOpenSystemSound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //短时间内按钮不允许连点
                if (Common.isNotFastDoubleClick()){
                    SoundFile.goToRecordConfig(SoundConfigActivity.this);       //直接跳转
                }
            }
        });
        // Moves to step 2 only when SoundFile.checkRecordOpen does not return 0. It then hides the
        // search button and starts the default check with mode 0.
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //短时间内按钮不允许连点
                if (Common.isNotFastDoubleClick()){
                    if (SoundFile.checkRecordOpen(SoundConfigActivity.this)==0){
                        // 没开启
                        Toasty.warning(SoundConfigActivity.this,"您尚未开启手机系统的自动通话录音！",Toast.LENGTH_SHORT,true).show();
                    }else{
                        layStep1.setVisibility(View.GONE);
                        layStep2.setVisibility(View.VISIBLE);
                        tvGetRecent.setVisibility(View.GONE);
                        showNext=true;
                        Toasty.info(SoundConfigActivity.this, "正在自动检测您的手机通话录音...",Toast.LENGTH_LONG,true).show();
                        checkSoundFilePath(0);
                    }
                }
            }
        });
        // Mode 1 means an empty scan leads to the notFound dialog instead of the model default
        // folder.
        tvGetRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //短时间内按钮不允许连点
                if (Common.isNotFastDoubleClick()){
                    // 找不到默认目录的录音时，进入搜索
                    Toasty.info(SoundConfigActivity.this, "正在自动检测，请稍候...",Toast.LENGTH_SHORT,true).show();
                    checkSoundFilePath(1);
                }
            }
        });
        tvPathSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //短时间内按钮不允许连点
                if (Common.isNotFastDoubleClick()){
                    getStorageFolder();
                }
            }
        });
        tvCancel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //短时间内按钮不允许连点
                if (Common.isNotFastDoubleClick()){
                    finish();
                }
            }
        });
        tvCancel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //短时间内按钮不允许连点
                if (Common.isNotFastDoubleClick()){
                    finish();
                }
            }
        });
        // Saves soundOpen only when a storage folder is known; otherwise it shows a message that
        // the folder is not set yet.
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //短时间内按钮不允许连点
                if (Common.isNotFastDoubleClick()){
                    if (canOpen){
                        SharedPreferences preferences = getSharedPreferences("CallConfig",MODE_PRIVATE);
                        SharedPreferences.Editor editor=preferences.edit();
                        editor.putBoolean("soundOpen",true);
                        editor.apply();
                        Toasty.success(SoundConfigActivity.this,"通话录音开启成功！",Toast.LENGTH_SHORT,true).show();
                        finish();
                    }else{
                        Common.ShowMessage(SoundConfigActivity.this,"录音存储目录尚未设置\n无法开启通话录音");
                    }
                }
            }
        });
    }

    /**
     * Restores the saved folder. A non-empty value is shown with its root replaced, allows
     * confirming at once and triggers the size lookup. If the path starts with neither root, the
     * text is left unchanged.
     */
    private void initData(){
        preferences= getSharedPreferences("CallConfig",MODE_PRIVATE);
        soundStorage = preferences.getString("soundStorage","");
        tempInner=Environment.getExternalStorageDirectory().getAbsolutePath();
        //SD卡路径
        tempOuter= StorageUtil.getSDCard();
        if (!soundStorage.isEmpty()) {
            // 替换目录为显示的目录
            if (soundStorage.contains(tempInner)){
                tvSoundStorage.setText(soundStorage.replace(tempInner, StorageUtil.SD_INNER));
            }else if (!tempOuter.isEmpty() && soundStorage.contains(tempOuter)){
                tvSoundStorage.setText(soundStorage.replace(tempOuter, StorageUtil.SD_OUTER));
            }
            canOpen=true;
            tvMark2.setText("录音存储目录已设置，可以开启录音\n");
            getFolderSize();
        }else{
            tvSoundStorage.setText("尚未设置");
            tvSoundStorageSize.setText("空");
        }
    }

    /**
     * Computes the folder size off the main thread and posts the text back through runOnUiThread,
     * because views may only be changed on the UI thread. The try block only covers creating and
     * starting the thread, not the work inside it.
     */
    private void getFolderSize(){
        try {
            new Thread(()->{
                double size = FileSizeUtil.getFolderOrFileSize(soundStorage, 3);
                runOnUiThread(()->{
                    // A size of zero or less shows the "empty" text instead of "0.0 MB".
                    if (size>0.0){
                        tvSoundStorageSize.setText(size + " MB");
                    }else{
                        tvSoundStorageSize.setText("空");
                    }
                });
            }).start();
        }catch (Exception e){}
    }

    /**
     * Asks for full storage access on entry. Granting does nothing more here; denial is handled in
     * onDenied.
     */
    private void getPermissions(){
        XXPermissions.with(this).permission("android.permission.MANAGE_EXTERNAL_STORAGE").request(new OnPermissionCallback() {

            @Override
            public void onGranted(List<String> permissions, boolean all) {}

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                if (never){
                    PermissionCheck.setValue(SoundConfigActivity.this,"Record","Never");
                }else{
                    PermissionCheck.setValue(SoundConfigActivity.this,"Record","False");
                }
                StringBuilder strMustPermission = new StringBuilder("您未同意：");
                if (permissions.contains("android.permission.MANAGE_EXTERNAL_STORAGE")){strMustPermission.append("存储访问权限 ");}
                strMustPermission.append("。\n您可以在 个人中心\\授权管理 中重新开启授权");
                noPermissionExit(strMustPermission.toString());
            }
        });
    }

    /**
     * Shows a dialog that cannot be cancelled. Its only button dismisses it and finishes the
     * activity, so the screen cannot be used without the permission.
     */
    private void noPermissionExit(String error){
        MessageDialog.Builder builder=new MessageDialog.Builder(SoundConfigActivity.this);
        builder.setMessage(error);
        builder.setCancelAble(false);
        // 设置 Positive 按钮资源
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //关闭对话框
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Created with no Looper argument while the activity is being built, so it handles messages on
     * the main thread. The message's what field carries the search mode.
     */
    Handler handleCheckFile =  new Handler(){
        @Override
        public void handleMessage(Message msg) {
            checkSoundFilePathNext(msg.what);
        }
    };
    /**
     * Hands a runnable to ThreadUtil.sleepRun with 200. The runnable posts the mode back to the
     * main-thread handler, so the permission request and dialogs in checkSoundFilePathNext run on
     * the UI thread.
     */
    private void checkSoundFilePath(int mode){
        ThreadUtil.sleepRun(new Runnable() {
            @Override
            public void run() {
                handleCheckFile.sendEmptyMessage(mode);
            }
        },200);
    }
    /**
     * Mode 0 (next button) falls back to the model default folder when no recording is found. Mode
     * 1 (search button) opens the notFound dialog instead. Either way, a found file goes to
     * getSoundFilePath with the same mode.
     */
    private void checkSoundFilePathNext(int mode){
        XXPermissions.with(SoundConfigActivity.this).permission("android.permission.MANAGE_EXTERNAL_STORAGE").request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                if (all){
                    // 获取存储目录是否有自带通话录音的文件名
                    String nameFind=SoundFile.getLastAudioFile();       //获取比较新的录音名称
                    if (!nameFind.isEmpty()){
                        getSoundFilePath(nameFind,mode);    //弹窗确认
                    }else{
                        if (mode==1){{notFound();}         // 没找到录音文件，询问是否继续搜索
                        }else{initSet();}       // 按默认目录设置
                    }
                }else{
                    Toasty.warning(SoundConfigActivity.this,"文件目录读取授权出错",Toast.LENGTH_SHORT,true).show();
                }
            }
            @Override
            public void onDenied(List<String> permissions, boolean never) {
                // When the user chose "never ask again", the system permission settings page is
                // opened so access can still be granted there.
                Toasty.warning(SoundConfigActivity.this,"请授予手机存储访问权限，以便读取录音文件！",Toast.LENGTH_LONG,true).show();
                if (never){
                    XXPermissions.startPermissionActivity(SoundConfigActivity.this);
                }
            }
        });
    }

    /**
     * Uses the model's default recording folder without a sample file. The real path is saved with
     * soundEnd "*" as a placeholder, to be overwritten once a real file's extension is known.
     */
    private void initSet(){
        // 自动设置录音存储目录
        String storage=SoundFile.getSoundRecordStorage();
        String locate=storage;
        // A default folder outside both roots is shown as an empty string. The background check
        // then treats it like any other path.
        if (locate.contains(tempInner)){
            locate=locate.replace(tempInner, StorageUtil.SD_INNER);
        }else if (!tempOuter.isEmpty() && locate.contains(tempOuter)){
            locate=locate.replace(tempOuter, StorageUtil.SD_OUTER);
        }else{
            locate="";
        }
        tvSoundStorage.setText(locate);
        soundStorage=storage;        //真实路径
        getFolderSize();
        SharedPreferences preferences = getSharedPreferences("CallConfig",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("soundStorage",storage);     //真实路径
        editor.putString("soundEnd","*");     //先存一个无效的，后面有正确记录再改正
        editor.apply();

        //如果默认目录中没有录音文件，那么就无法判断该录音目录是否正确
        new Thread(()->{
            // Checks the folder contents only when a path exists and the shown text is not exactly
            // a bare root label. If so, a non-zero size proves recordings are there and shows the
            // success dialog; zero shows the fail dialog. In the other case, the manual pick and
            // search buttons are revealed right away.
            if (!soundStorage.isEmpty() && !tvSoundStorage.getText().equals(StorageUtil.SD_INNER) && !tvSoundStorage.getText().equals(StorageUtil.SD_OUTER)){
                double size = FileSizeUtil.getFolderOrFileSize(soundStorage, 3);
                //不能在子线程弹窗
                runOnUiThread(()->{
                    if (size>0.0){showInitSuccess();}
                    else{showInitFail();}
                });
            }else{
                runOnUiThread(()->{
                    tvPathSet.setVisibility(View.VISIBLE);
                    tvGetRecent.setVisibility(View.VISIBLE);
                });
            }
        }).start();
    }

    /**
     * Offers a full-storage scan. The scan runs on a worker thread because it can take a while,
     * and its result is handled on the UI thread. Declining falls back to initSet with the default
     * folder.
     */
    private void notFound(){
        //没有找到录音文件，询问是否搜索全部目录
        tvGetRecent.setVisibility(View.GONE);
        MessageDialog.Builder builder=new MessageDialog.Builder(SoundConfigActivity.this);
        builder.setMessage("您可以先打一通电话产生录音，这样APP就能自动完成设置。\n如果您已经有录音了，那么接下来可以自动搜索下最近的通话录音，搜索需要点时间，请耐心等待\n\n是否继续搜索？");
        builder.setCancelAble(false);
        builder.setPositiveButton("继续搜索", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //所有目录查找一个
                new Thread(()->{
                    String nameFind=SoundFile.getLastAudioFileByAll();
                    runOnUiThread(()->{
                        if (!nameFind.isEmpty()){
                            // Mode 1 is passed on, so even a file inside the known recording area
                            // still needs the user to confirm it.
                            getSoundFilePath(nameFind,1);
                        } else{
                            notSearch();
                        }
                    });
                }).start();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("暂不搜索", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //以一般目录来定
                initSet();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Turns a found or picked file into a display path and decides if it needs confirming. In mode
     * 0, a file whose path contains the non-empty SoundFile.getSoundRecordStorageMin result is
     * saved at once; every other case asks the user first. Mode 2, from the file picker, only
     * changes the question text. Declining just closes the dialog and saves nothing.
     */
    private void getSoundFilePath(String str,int allLoop){
        // Stays empty for paths outside both roots, so the dialog then shows no path.
        String locate="";
        // 替换目录为显示的目录
        if (str.contains(tempInner)){
            locate=str.replace(tempInner, StorageUtil.SD_INNER);
        }else if (!tempOuter.isEmpty() && str.contains(tempOuter)){
            locate=str.replace(tempOuter,StorageUtil.SD_OUTER);
        }

        // 判断选择的目录是否已经包含在min的大范围中
        String locateMin = SoundFile.getSoundRecordStorageMin();
        if (allLoop==0 && locateMin.length()>0 && str.contains(locateMin)){
            setSoundPath(str);
        }else{
            String info="请问这是您最近一通电话的通话录音吗？\r\n\n"+locate;
            if (allLoop==2){
                info="确认这是正确的手机通话录音吗？\r\n\n"+locate;
            }
            MessageDialog.Builder builder=new MessageDialog.Builder(SoundConfigActivity.this);
            builder.setMessage(info);
            // 设置 Positive 按钮资源
            builder.setPositiveButton("没错", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setSoundPath(str);
                }
            });
            builder.setNegativeButton("不是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Saves the folder that holds the chosen file, plus that file's extension, so other code can
     * match later recordings. For example, "/storage/emulated/0/Sounds/CallRecord/a.m4a" stores
     * the folder "/storage/emulated/0/Sounds/CallRecord" and the extension "m4a". If that folder
     * is under the internal root, it is shown as the SD_INNER label followed by
     * "/Sounds/CallRecord".
     */
    private void setSoundPath(String str){
        //保存
        String locate;
        //提取目录
        File f=new File(str);
        locate=f.getParent();
        if (locate.contains(tempInner)){
            locate=locate.replace(tempInner,StorageUtil.SD_INNER);
        }else if(!tempOuter.isEmpty() && locate.contains(tempOuter)){
            locate=locate.replace(tempOuter,StorageUtil.SD_OUTER);
        }else{
            locate="";
        }
        // With no dot in the path, lastIndexOf returns -1, so the whole path is stored as the
        // extension.
        String end=str.substring(str.lastIndexOf(".")+1);
        tvSoundStorage.setText(locate);
        soundStorage=f.getParent();

        // Unlike initSet, a path confirmed from a real file lets the user enable recording at
        // once.
        canOpen=true;
        tvMark2.setText("录音存储目录已设置，可以开启录音");
        getFolderSize();
        SharedPreferences preferences = getSharedPreferences("CallConfig",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("soundStorage",f.getParent());
        editor.putString("soundEnd",end);
        editor.apply();
    }

    /**
     * Shown when the full scan finds nothing. It reveals manual selection as the remaining route
     * and suggests making a call to create a recording.
     */
    private void notSearch(){
        tvPathSet.setVisibility(View.VISIBLE);
        //提示不搜索
        MessageDialog.Builder builder=new MessageDialog.Builder(SoundConfigActivity.this);
        builder.setMessage("建议您给认识的人打一通电话，产生通话录音后，再操作试试。");
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //关闭对话框
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Runs only after initSet's background check finds files in the default folder, so the folder
     * counts as confirmed and confirming is allowed.
     */
    private void showInitSuccess(){
        canOpen=true;
        tvMark2.setText("已按手机型号设置了录音存储目录，可以开启录音\n");
        //弹窗提示
        MessageDialog.Builder builder=new MessageDialog.Builder(SoundConfigActivity.this);
        builder.setMessage("已按手机型号，自动设置录音存储目录\n您可以拨打电话试试");
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //关闭对话框
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The default folder was saved but is empty, so canOpen stays unchanged and the manual pick
     * and search buttons are offered instead.
     */
    private void showInitFail(){
        tvPathSet.setVisibility(View.VISIBLE);
        tvGetRecent.setVisibility(View.VISIBLE);
        //弹窗提示
        MessageDialog.Builder builder=new MessageDialog.Builder(SoundConfigActivity.this);
        builder.setMessage("在该品牌手机默认的通话录音存储目录中，没有发现录音文件。\n因此无法确定此存储目录是否正确，建议您不用APP先打一通电话，产出通话录音后，再到APP重新开启一次试试。");
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //关闭对话框
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called each time the screen returns, including after the system recording settings
        // opened by tvOpenSystemSound. Step 2 shows when recording reports 1 or the user already
        // moved on; otherwise step 1 shows.
        if (SoundFile.checkRecordOpen(SoundConfigActivity.this)==1 || showNext){
            layStep1.setVisibility(View.GONE);
            layStep2.setVisibility(View.VISIBLE);
        }else {
            layStep1.setVisibility(View.VISIBLE);
            layStep2.setVisibility(View.GONE);
        }
    }

    // 手动选择录音文件
    private void getStorageFolder() {
        // Opens the picker at the current folder, or at the model default folder if none is set
        // yet. The value is copied into a final local because the callback below captures it.
        String str = soundStorage;
        if (str.isEmpty()) {
            str = SoundFile.getSoundRecordStorage();
        }
        String finalPath = str;
        XXPermissions.with(SoundConfigActivity.this).permission("android.permission.MANAGE_EXTERNAL_STORAGE").request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                if (all) {
                    // Single-file picker limited to common audio extensions. Its result comes back
                    // to onActivityResult under request code 501.
                    new FilePicker()
                            .withActivity(SoundConfigActivity.this)
                            .withRequestCode(501)
                            .withTitle("选择最近的通话录音文件")
                            .withIconStyle(3)
                            .withMutilyMode(false)                  // 单选
                            .withStartPath(finalPath)
                            .withNotFoundBooks("至少选择一个文件")
                            .withIsGreater(true)
                            .withFileSize(1L)
                            .withChooseMode(true)
                            .showTool(false)
                            .withFileFilter(new String[] {"m4a","mp3","amr","aac","3gp","wav","raw","ogg","awb"})
                            .start();
                } else {
                    Toasty.warning(SoundConfigActivity.this, "文件目录读取授权出错", Toast.LENGTH_SHORT, true).show();
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                // Handles denial the same way as getPermissions: it records the state and closes
                // the screen.
                if (never) {
                    PermissionCheck.setValue(SoundConfigActivity.this, "Record", "Never");
                } else {
                    PermissionCheck.setValue(SoundConfigActivity.this, "Record", "False");
                }
                StringBuilder strMustPermission = new StringBuilder("您未同意：");
                if (permissions.contains("android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    strMustPermission.append("存储访问权限 ");
                }
                strMustPermission.append("。\n您可以在 个人中心\\授权管理 中重新开启授权");
                noPermissionExit(strMustPermission.toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the picker's request code with a successful result. The first returned path
        // is confirmed in mode 2, so the user is always asked before it is saved.
        if (requestCode==501 && resultCode==RESULT_OK){
            // 返回选择的文件路径
            List<String> dirList = data.getStringArrayListExtra(Constant.RESULT_INFO);
            if (dirList.size()>0){
                // 只取第一个
                getSoundFilePath(dirList.get(0),2);    //弹窗确认
            }
        }

    }
}
