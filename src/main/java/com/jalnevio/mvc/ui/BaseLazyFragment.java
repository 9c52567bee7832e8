/*
 * Visibility comes from onResume, onHiddenChanged and setUserVisibleHint. Each calls
 * dispatchVisible only when the other two conditions also hold, so whichever event completes
 * visibility triggers it. The root view is inflated once and kept when the view is recreated, so
 * initView runs once per fragment instance. A loading dialog is owned here and closed in
 * onDestroy.
 */
package com.jalnevio.mvc.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalnevio.mvc.dialog.LoadingDialog;

/**
 * 懒加载Fragment基类
 * 视图创建时调用initView；第一次对用户可见时才调用initData、initEvent；每次变为可见时调用onVisible。
 * 可见：已onResume，未被hide，且未被ViewPager标为不可见（BEHAVIOR_SET_USER_VISIBLE_HINT）。
 * 配合FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT时，只有当前页会走到onResume。
 */
public abstract class BaseLazyFragment extends Fragment {

    /** 根视图，Fragment视图重建时复用，避免已初始化的控件丢失 */
    private View mRootView;
    /** 是否已经加载过数据 */
    private boolean isLoaded = false;
    private LoadingDialog progressDialog;

    /**
     * 布局ID
     */
    protected abstract int getContentViewId();

    /**
     * 初始化控件，rootView为布局的根视图
     */
    protected void initView(View rootView) {
    }

    /**
     * 第一次可见时加载数据
     */
    protected void initData() {
    }

    /**
     * 第一次可见时设置事件监听
     */
    protected void initEvent() {
    }

    /**
     * 每次对用户可见时调用
     */
    protected void onVisible() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated and initialised only on the first call. On later calls the kept view may still
        // sit in its old container, so it is detached before being returned; a view can have only
        // one parent.
        if (mRootView == null) {
            mRootView = inflater.inflate(getContentViewId(), container, false);
            initView(mRootView);
        } else if (mRootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden() && getUserVisibleHint()) {
            dispatchVisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && isResumed() && getUserVisibleHint()) {
            dispatchVisible();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed() && !isHidden()) {
            dispatchVisible();
        }
    }

    private void dispatchVisible() {
        // The flag is set before initData, so a visibility event fired from inside initData or
        // initEvent does not run them again.
        if (!isLoaded) {
            isLoaded = true;
            initData();
            initEvent();
        }
        onVisible();
    }

    @Override
    public void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }

    /**
     * 显示加载框，已显示时只更新为新的提示
     */
    protected void showProgressDialog(String title) {
        // No dialog is shown when the fragment has no Activity or the Activity is finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Any open dialog is closed and replaced by a new one, so at most one is open.
        hideProgressDialog();
        LoadingDialog.Builder builder = new LoadingDialog.Builder(getActivity());
        builder.setTitle(title);
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * 关闭加载框
     */
    protected void hideProgressDialog() {
        if (progressDialog != null) {
            // Dismissing can throw when the Activity's window is already gone. The error is
            // ignored and the reference is still cleared.
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            progressDialog = null;
        }
    }
}
