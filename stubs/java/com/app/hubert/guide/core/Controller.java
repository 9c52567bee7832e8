/*
 * Stand-in for NewbieGuide (com.app.hubert.guide.core.Controller), not served by any registry
 * here: shows a Builder's pages one by one as a full-screen overlay on the activity's decor view,
 * remembering in SharedPreferences "NewbieGuide" how often each label was shown.
 */
package com.app.hubert.guide.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;

import java.util.List;

/**
 * Shows a Builder's guide pages one at a time as a full-screen overlay added to the activity's
 * decor view, keeping a per-label show count in SharedPreferences. show() stops once that count
 * reaches showCounts, unless alwaysShow is set, and raises it only after the posted first page
 * appears. A tap on a page moves to the next page; after the last page it calls remove(), which
 * tells the listener only if a guide was showing. GuideLayout dims its area and clears each
 * highlight as a rectangle, circle or oval.
 */
public class Controller {

    private final Activity activity;
    private final String label;
    private final boolean alwaysShow;
    private final int showCounts;
    private final OnGuideChangedListener onGuideChangedListener;
    private final List<GuidePage> guidePages;
    private final SharedPreferences sp;

    private FrameLayout parentView;
    private GuideLayout currentLayout;
    private int current = -1;
    private boolean isShowing;

    Controller(Builder builder) {
        activity = builder.activity;
        label = builder.label;
        alwaysShow = builder.alwaysShow;
        showCounts = builder.showCounts;
        onGuideChangedListener = builder.onGuideChangedListener;
        guidePages = builder.guidePages;
        sp = activity.getSharedPreferences(NewbieGuide.TAG, Context.MODE_PRIVATE);
    }

    /** Shows the first page, unless this label was already shown showCounts times. */
    public void show() {
        final int showed = sp.getInt(label, 0);
        if (!alwaysShow && showed >= showCounts) return;
        if (isShowing || guidePages.isEmpty() || activity.isFinishing()) return;
        isShowing = true;
        parentView = (FrameLayout) activity.getWindow().getDecorView();
        // Posted so that the highlighted views are laid out before their place is measured.
        parentView.post(() -> {
            if (!isShowing) return;
            showPage(0);
            if (onGuideChangedListener != null) onGuideChangedListener.onShowed(Controller.this);
            sp.edit().putInt(label, showed + 1).apply();
        });
    }

    /** Shows the page at this position in place of the current one. */
    public void showPage(int position) {
        if (position < 0 || position >= guidePages.size()) {
            throw new IndexOutOfBoundsException("The Guide page position is out of range. current:"
                    + position + ", range: [ 0, " + guidePages.size() + " )");
        }
        if (parentView == null) parentView = (FrameLayout) activity.getWindow().getDecorView();
        isShowing = true;
        if (currentLayout != null) parentView.removeView(currentLayout);
        current = position;
        GuidePage page = guidePages.get(position);
        GuideLayout layout = new GuideLayout(activity, page);
        if (page.getLayoutResId() != 0) {
            LayoutInflater.from(activity).inflate(page.getLayoutResId(), layout, true);
        }
        if (page.isEverywhereCancelable()) {
            layout.setOnClickListener(v -> showNextOrRemove());
        } else {
            layout.setClickable(true);
        }
        currentLayout = layout;
        parentView.addView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Removes the guide and tells the listener. */
    public void remove() {
        if (currentLayout != null && currentLayout.getParent() != null) {
            ((ViewGroup) currentLayout.getParent()).removeView(currentLayout);
        }
        currentLayout = null;
        boolean wasShowing = isShowing;
        isShowing = false;
        if (wasShowing && onGuideChangedListener != null) onGuideChangedListener.onRemoved(this);
    }

    private void showNextOrRemove() {
        if (current < guidePages.size() - 1) {
            showPage(current + 1);
        } else {
            remove();
        }
    }

    /** Dims the screen except for the page's highlighted views; holds the page's layout. */
    static class GuideLayout extends FrameLayout {

        private final GuidePage page;
        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        GuideLayout(Context context, GuidePage page) {
            super(context);
            this.page = page;
            setWillNotDraw(false);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(page.getBackgroundColor());
            for (HighLight highLight : page.getHighLights()) {
                RectF r = highLight.getRectF(this);
                if (r == null) continue;
                switch (highLight.getShape()) {
                    case CIRCLE:
                        canvas.drawCircle(r.centerX(), r.centerY(),
                                Math.max(r.width(), r.height()) / 2, clearPaint);
                        break;
                    case OVAL:
                        canvas.drawOval(r, clearPaint);
                        break;
                    default:
                        canvas.drawRect(r, clearPaint);
                        break;
                }
            }
            canvas.restoreToCount(save);
            super.onDraw(canvas);
        }
    }
}
