/*
 * Shows the call-recording folder and counts the recordings named in Delete.txt that still exist
 * in it, and the clean button deletes them. onCreate wires the views and calls showData, which
 * loads soundStorage from the "CallConfig" preferences. showData must run before getUploadedFiles,
 * because that method reads the field. clean checks all-files access, deletes each listed file,
 * rewrites Delete.txt with the names whose delete failed, and refreshes the counts. Coming back
 * from the permission screen (request 702) also refreshes them.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.permissions.XXPermissions;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.TxtFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 录音管理：显示通话录音文件夹；录音上传后未能删除的文件名记在 DATA_LOCAL_PATH/Delete.txt 中，
 * 本页统计并清理这些已上传的录音文件。
 */
public class SoundManageActivity extends AppCompatActivity {

    /**
     * APP本地配置文件目录（以 / 结尾，与文件名直接拼接）
     */
    public static final String DATA_LOCAL_PATH = SplashActivity.APP_PATH + "/配置文件/";
    /**
     * Each line of this file holds one recording file name; the file lives in DATA_LOCAL_PATH.
     */
    private static final String DELETE_FILE = "Delete.txt";

    private TextView tvPath;
    private TextView tvCount;
    /**
     * Null until showData runs; empty when no folder has been set.
     */
    private String soundStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_manage);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("录音管理");
        tvPath = findViewById(R.id.tvPath);
        tvCount = findViewById(R.id.tvCount);

        findViewById(R.id.layLeft).setOnClickListener(v -> finish());
        findViewById(R.id.btnClean).setOnClickListener(v -> {
            if (Common.isNotFastDoubleClick()) {
                clean();
            }
        });
        // Loads soundStorage before any click can reach clean, which reads it through
        // getUploadedFiles.
        showData();
    }

    /**
     * 录音文件夹中仍存在的、已上传待删除的录音
     */
    private List<File> getUploadedFiles() {
        List<File> files = new ArrayList<>();
        // With no folder set, no names are looked up and the count shows 0.
        if (soundStorage.isEmpty()) {
            return files;
        }
        // Names are trimmed, blank lines are skipped, and only names that are regular files in the
        // folder are kept. For example, the content "a.mp3\n\nb.mp3 " gives one file when only
        // a.mp3 exists.
        String content = TxtFileUtil.getFileContent(new File(DATA_LOCAL_PATH + DELETE_FILE));
        for (String name : content.split("\n")) {
            File file = new File(soundStorage, name.trim());
            if (!name.trim().isEmpty() && file.isFile()) {
                files.add(file);
            }
        }
        return files;
    }

    private void showData() {
        // Read again on every refresh, so a folder changed in the call settings shows up after
        // returning here.
        soundStorage = getSharedPreferences("CallConfig", Context.MODE_PRIVATE).getString("soundStorage", "");
        tvPath.setText(soundStorage.isEmpty() ? "录音文件夹：未设置（请在“外呼设置”中开启通话录音并设置）" : "录音文件夹：" + soundStorage);
        tvCount.setText("已上传、可清理的录音：" + getUploadedFiles().size() + " 个");
    }

    private void clean() {
        // Without all-files access the permission screen opens instead, and its result comes back
        // to onActivityResult with 702.
        if (!XXPermissions.isGranted(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            Intent intent = new Intent(this, MyPermission.class);
            intent.putExtra("Message", "请开启手机存储访问授权，以便清理已上传的通话录音！");
            startActivityForResult(intent, 702);
            return;
        }
        List<File> files = getUploadedFiles();
        if (files.isEmpty()) {
            Toasty.info(this, "没有需要清理的录音！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        int count = 0;
        // Only names whose delete failed are collected. Entries whose files were already gone were
        // filtered out by getUploadedFiles, so they drop out of Delete.txt here and a later clean
        // retries just the failures.
        StringBuilder remain = new StringBuilder();
        for (File file : files) {
            if (file.delete()) {
                count++;
            } else {
                remain.append(file.getName()).append("\n");
            }
        }
        // 只保留仍未删除的文件名
        TxtFileUtil.writeTxtToFile(remain.toString().trim(), DATA_LOCAL_PATH, DELETE_FILE);
        Toasty.success(this, "已清理 " + count + " 个录音文件！", Toast.LENGTH_SHORT, true).show();
        // Recounts after the rewrite so the shown number matches the new list.
        showData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The 702 from clean; the page refreshes whether or not the permission was granted.
        if (requestCode == 702) {
            showData();
        }
    }
}
