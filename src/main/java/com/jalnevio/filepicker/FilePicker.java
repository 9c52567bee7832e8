/*
 * Collects picker options into a ParamEntity through chained setters and starts FilePickerActivity
 * with it under the Bundle key "param". When a fragment is set it takes precedence over an
 * activity, and the result returns to that host's onActivityResult with the chosen request code.
 * start() needs one of the two hosts and throws IllegalStateException otherwise.
 */
package com.jalnevio.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jalnevio.filepicker.model.ParamEntity;
import com.jalnevio.filepicker.ui.FilePickerActivity;

/**
 * 文件选择器的构建器。start()以startActivityForResult打开FilePickerActivity，
 * 结果在调用方的onActivityResult里按Constant.RESULT_INFO读取.
 */
public class FilePicker {
    private Activity mActivity;
    private Fragment mFragment;
    /**
     * Stays 0 unless withRequestCode is called; the caller's onActivityResult receives this value
     * back.
     */
    private int mRequestCode;
    /**
     * Filled by the with... calls and sent through putSerializable, so ParamEntity has to stay
     * Serializable.
     */
    private final ParamEntity mParamEntity = new ParamEntity();

    public FilePicker() {
        // The theme is set here, and none of the builder's methods change it later.
        mParamEntity.setTheme(R.style.AppTheme);
    }

    public FilePicker withActivity(Activity activity) {
        this.mActivity = activity;
        return this;
    }

    public FilePicker withFragment(Fragment fragment) {
        this.mFragment = fragment;
        return this;
    }

    public FilePicker withRequestCode(int requestCode) {
        this.mRequestCode = requestCode;
        return this;
    }

    public FilePicker withTitle(String title) {
        mParamEntity.setTitle(title);
        return this;
    }

    public FilePicker withIconStyle(int iconStyle) {
        mParamEntity.setIconStyle(iconStyle);
        return this;
    }

    /** true多选，false单选 */
    public FilePicker withMutilyMode(boolean mutilyMode) {
        mParamEntity.setMutilyMode(mutilyMode);
        return this;
    }

    /** 多选时最多可选的文件数，0表示不限 */
    public FilePicker withMaxNum(int maxNum) {
        mParamEntity.setMaxNum(maxNum);
        return this;
    }

    /** 打开时显示的目录 */
    public FilePicker withStartPath(String path) {
        mParamEntity.setPath(path);
        return this;
    }

    /** 没有选择文件就点确定时的提示 */
    public FilePicker withNotFoundBooks(String notFoundBooks) {
        mParamEntity.setNotFoundFiles(notFoundBooks);
        return this;
    }

    /** true只显示不小于fileSize的文件，false只显示不大于fileSize的文件 */
    public FilePicker withIsGreater(boolean isGreater) {
        mParamEntity.setGreater(isGreater);
        return this;
    }

    /** 文件大小界限，单位字节 */
    public FilePicker withFileSize(long fileSize) {
        mParamEntity.setFileSize(fileSize);
        return this;
    }

    /** true选择文件，false只浏览（按钮返回当前目录） */
    public FilePicker withChooseMode(boolean chooseMode) {
        mParamEntity.setChooseMode(chooseMode);
        return this;
    }

    /** 是否显示快捷目录栏和帮助 */
    public FilePicker showTool(boolean showTool) {
        mParamEntity.setShowTool(showTool);
        return this;
    }

    /** 只显示这些扩展名的文件，例如 {"txt","xlsx"} */
    public FilePicker withFileFilter(String[] fileTypes) {
        mParamEntity.setFileTypes(fileTypes);
        return this;
    }

    public FilePicker withRoleType(int roleType) {
        mParamEntity.setRoleType(roleType);
        return this;
    }

    public void start() {
        if (mActivity == null && mFragment == null) {
            // With neither host set, this fails before any Intent is built.
            throw new IllegalStateException("FilePicker需要先调用withActivity或withFragment");
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("param", mParamEntity);
        // The fragment is checked first, so when both hosts are set the activity is ignored;
        // requireContext throws if the fragment is not attached.
        if (mFragment != null) {
            Intent intent = new Intent(mFragment.requireContext(), FilePickerActivity.class);
            intent.putExtras(bundle);
            // Started through the fragment, so the result is delivered to the fragment's
            // onActivityResult.
            mFragment.startActivityForResult(intent, mRequestCode);
        } else {
            Intent intent = new Intent(mActivity, FilePickerActivity.class);
            intent.putExtras(bundle);
            mActivity.startActivityForResult(intent, mRequestCode);
        }
    }
}
