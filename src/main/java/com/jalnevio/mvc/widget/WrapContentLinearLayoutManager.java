/*
 * A LinearLayoutManager whose layout pass catches IndexOutOfBoundsException and only logs it, so a
 * stale adapter position met during layout does not crash the app. The orientation and reverse
 * flag pass straight to the base class.
 */
package com.jalnevio.mvc.widget;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表数据在子线程中变化后刷新时，RecyclerView可能抛出
 * "Inconsistency detected. Invalid view holder adapter position"，这里捕获该异常避免崩溃
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    private static final String TAG = "WrapContentLinearLayoutManager";

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // An exception here ends this layout pass early; it is logged under TAG and not
            // rethrown.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "onLayoutChildren: " + e.getMessage());
        }
    }
}
