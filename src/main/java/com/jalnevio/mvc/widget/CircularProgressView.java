/*
 * Draws a background circle with a progress arc over it and the rounded percentage in the center,
 * inside the view's padding. startAnim sets the stored progress directly, or through a
 * ValueAnimator whose updates set it and redraw. onDraw reads only that field. Detaching finishes
 * any running animation at its end value.
 */
package com.jalnevio.mvc.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.jalnevio.mvc.R;

/**
 * 圆环进度
 * A ring filled clockwise from the top by the progress (0 to 1), with the percentage in the
 * middle. Without a fixed size it takes 72dp square.
 */
public class CircularProgressView extends View {

    private static final int DEFAULT_SIZE_DP = 72;
    private static final long ANIM_DURATION = 1000;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    /**
     * Fraction from 0 to 1 that onDraw renders; only startAnim and its animator change it.
     */
    private float progress = 0f;
    private ValueAnimator animator;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        // Both strokes are 6 dp wide, e.g. 18 px at density 3; onDraw uses the ring's width to
        // inset the circle.
        ringPaint.setStrokeWidth(6 * density);
        ringPaint.setColor(getResources().getColor(R.color.progress_ring_bg));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(6 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(getResources().getColor(R.color.progress_ring));
        textPaint.setColor(getResources().getColor(R.color.progress_ring));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // scaledDensity makes the text follow the user's font size setting.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Shows the progress, a fraction from 0 to 1 (values outside are clamped). With anim the ring
     * fills from 0 to the value over one second.
     */
    public void startAnim(float progress, boolean anim) {
        // Clamped, e.g. 1.3 becomes 1 and -0.2 becomes 0.
        final float target = Math.max(0f, Math.min(1f, progress));
        // Cancelling stops an earlier animation where it was, and a new animation always starts
        // again from 0.
        if (animator != null) {
            animator.cancel();
        }
        if (!anim) {
            this.progress = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(0f, target);
        animator.setDuration(ANIM_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CircularProgressView.this.progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int def = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        int w = sizeFor(widthMeasureSpec, def);
        int h = sizeFor(heightMeasureSpec, def);
        setMeasuredDimension(w, h);
    }

    private static int sizeFor(int spec, int def) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        // EXACTLY uses the given size, AT_MOST caps the default at the limit, and anything else
        // takes the default; e.g. AT_MOST 150 with a default of 216 px gives 150.
        if (mode == MeasureSpec.EXACTLY) {
            return size;
        } else if (mode == MeasureSpec.AT_MOST) {
            return Math.min(def, size);
        }
        return def;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = ringPaint.getStrokeWidth();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The diameter is the smaller inner side minus one stroke width, so the stroke, which is
        // centered on the circle, stays inside: a 216x216 view with no padding and an 18 px stroke
        // gives 198.
        float d = Math.min(w, h) - stroke;
        if (d <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        oval.set(cx - d / 2f, cy - d / 2f, cx + d / 2f, cy + d / 2f);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        if (progress > 0) {
            // Starts at -90 degrees, the top, and sweeps clockwise; progress 0.25 sweeps 90
            // degrees to the right side.
            canvas.drawArc(oval, -90, 360 * progress, false, progressPaint);
        }
        // Rounds to whole percent, e.g. 0.456 shows 46%.
        String text = Math.round(progress * 100) + "%";
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Shifts the baseline by half of ascent plus descent so the text is centered vertically on
        // cy.
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2f, textPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Jumps to the final value so a view re-attached later shows the full progress.
        if (animator != null) {
            animator.end();
        }
        super.onDetachedFromWindow();
    }
}
