/*
 * Stand-in for SmartRefreshHeader 1.x (com.scwang.smartrefresh.header.MaterialHeader), not served
 * by any registry here: only the members this app calls. A spinning circle (ProgressBar) shown
 * above the content while refreshing.
 */
package com.scwang.smartrefresh.header;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

public class MaterialHeader extends FrameLayout implements RefreshHeader {

    private final ProgressBar progress;
    private boolean showBezierWave = false;
    private int[] primaryColors;

    public MaterialHeader(Context context) {
        this(context, null);
    }

    public MaterialHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        int size = (int) (36 * context.getResources().getDisplayMetrics().density);
        addView(progress, new LayoutParams(size, size, Gravity.CENTER));
    }

    /** Whether the wave in the primary colour is drawn behind the circle. */
    public MaterialHeader setShowBezierWave(boolean show) {
        showBezierWave = show;
        applyColors();
        return this;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setPrimaryColors(int... colors) {
        primaryColors = colors;
        applyColors();
    }

    private void applyColors() {
        if (primaryColors == null || primaryColors.length == 0) return;
        setBackgroundColor(showBezierWave ? primaryColors[0] : 0);
        int accent = primaryColors.length > 1 ? primaryColors[1] : primaryColors[0];
        progress.setIndeterminateTintList(ColorStateList.valueOf(accent));
    }
}
