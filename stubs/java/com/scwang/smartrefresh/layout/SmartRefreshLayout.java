/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.SmartRefreshLayout), not
 * served by any registry here: only the members this app calls. A FrameLayout holding one content
 * child (a list): pulling down where the content is at its top refreshes, pulling up or scrolling
 * to the end of the content loads more (once a load-more listener is set), each calling its
 * listener until the app calls finishRefresh / finishLoadMore.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * A pull-to-refresh container. Touch handling picks a drag direction once the finger passes the
 * touch slop, and the content child then follows the finger at half its distance. On release, a
 * pull of at least the 60 dp trigger distance starts a refresh, and a pull up of half that starts
 * loading more. A refresh shows the header, which is a MaterialHeader with its wave when none was
 * set, and shifts the content down by the trigger distance. The refreshing and loading flags let
 * only one of the two run until finishRefresh or finishLoadMore clears them, and a scroll listener
 * starts loading more when the content reaches its end.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int DRAG_NONE = 0, DRAG_DOWN = 1, DRAG_UP = 2;

    private RefreshHeader refreshHeader;
    private ProgressBar footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private int[] primaryColors;

    private boolean enableLoadMore = false;
    private boolean enableHeaderTranslationContent = true;
    private boolean refreshing = false;
    private boolean loading = false;
    private boolean noMoreData = false;

    private final int touchSlop;
    private final int triggerDistance;
    private float downY;
    private int dragging = DRAG_NONE;

    private final ViewTreeObserver.OnScrollChangedListener scrollListener = this::checkAutoLoadMore;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = dp(60);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onDetachedFromWindow();
    }

    // ---- RefreshLayout ----

    @Override
    public RefreshLayout setRefreshHeader(RefreshHeader header) {
        if (refreshHeader != null) removeView(refreshHeader.getView());
        refreshHeader = header;
        if (primaryColors != null) header.setPrimaryColors(primaryColors);
        View view = header.getView();
        view.setVisibility(refreshing ? VISIBLE : GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, triggerDistance, Gravity.TOP));
        return this;
    }

    @Override
    public RefreshLayout setPrimaryColorsId(int... primaryColorId) {
        int[] colors = new int[primaryColorId.length];
        for (int i = 0; i < primaryColorId.length; i++) {
            colors[i] = ContextCompat.getColor(getContext(), primaryColorId[i]);
        }
        primaryColors = colors;
        if (refreshHeader != null) refreshHeader.setPrimaryColors(colors);
        return this;
    }

    @Override
    public RefreshLayout setEnableHeaderTranslationContent(boolean enabled) {
        enableHeaderTranslationContent = enabled;
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        enableLoadMore = listener != null;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        refreshing = false;
        if (refreshHeader != null) refreshHeader.getView().setVisibility(GONE);
        resetContent();
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        loading = false;
        if (footer != null) footer.setVisibility(GONE);
        resetContent();
        return this;
    }

    @Override
    public RefreshLayout finishLoadMoreWithNoMoreData() {
        finishLoadMore();
        noMoreData = true;
        return this;
    }

    @Override
    public RefreshLayout resetNoMoreData() {
        noMoreData = false;
        return this;
    }

    // ---- refresh / load more ----

    private void startRefresh() {
        if (refreshing || loading || refreshListener == null) return;
        refreshing = true;
        if (refreshHeader == null) {
            // Default header, coloured by setPrimaryColorsId when given.
            setRefreshHeader(new MaterialHeader(getContext()).setShowBezierWave(true));
        }
        View header = refreshHeader.getView();
        header.setVisibility(VISIBLE);
        header.bringToFront();
        View content = getContent();
        if (content != null) content.setTranslationY(enableHeaderTranslationContent ? triggerDistance : 0);
        refreshListener.onRefresh(this);
    }

    private boolean canLoadMore() {
        return enableLoadMore && loadMoreListener != null && !noMoreData && !loading && !refreshing;
    }

    private void startLoadMore() {
        if (!canLoadMore()) return;
        loading = true;
        if (footer == null) {
            footer = new ProgressBar(getContext());
            footer.setIndeterminate(true);
            addView(footer, new LayoutParams(dp(36), dp(36), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        footer.setVisibility(VISIBLE);
        footer.bringToFront();
        loadMoreListener.onLoadMore(this);
    }

    /** Scrolling the content to its end loads more, as long as the content did scroll. */
    private void checkAutoLoadMore() {
        View content = getContent();
        if (content == null || !canLoadMore()) return;
        if (content.canScrollVertically(-1) && !content.canScrollVertically(1)) {
            post(this::startLoadMore);
        }
    }

    private void resetContent() {
        View content = getContent();
        if (content != null && !refreshing) content.setTranslationY(0);
    }

    /** The content is the first child that is not the header or the footer. */
    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == footer) continue;
            if (refreshHeader != null && child == refreshHeader.getView()) continue;
            return child;
        }
        return null;
    }

    // ---- touch ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = DRAG_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = dragDirection(ev.getY() - downY);
                break;
            default:
                break;
        }
        return dragging != DRAG_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = DRAG_NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == DRAG_NONE) dragging = dragDirection(dy);
                View content = getContent();
                if (content != null && dragging == DRAG_DOWN && enableHeaderTranslationContent) {
                    // Only the content moves while pulling, and the header stays hidden until a
                    // refresh starts; in SmartRefreshLayout the header is revealed step by step as
                    // it is pulled down.
                    content.setTranslationY(Math.max(0, dy / 2));
                } else if (content != null && dragging == DRAG_UP) {
                    content.setTranslationY(Math.min(0, dy / 2));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging == DRAG_DOWN && dy / 2 >= triggerDistance) {
                    startRefresh();
                } else if (dragging == DRAG_UP && -dy / 2 >= triggerDistance / 2f) {
                    startLoadMore();
                }
                dragging = DRAG_NONE;
                resetContent();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = DRAG_NONE;
                resetContent();
                return true;
            default:
                return true;
        }
    }

    private int dragDirection(float dy) {
        View content = getContent();
        if (content == null) return DRAG_NONE;
        if (dy > touchSlop && refreshListener != null && !refreshing && !loading
                && !content.canScrollVertically(-1)) {
            return DRAG_DOWN;
        }
        if (dy < -touchSlop && canLoadMore() && !content.canScrollVertically(1)) {
            return DRAG_UP;
        }
        return DRAG_NONE;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
