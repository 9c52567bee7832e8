/*
 * Draws a list of values as a vertical wheel and turns touch into a scroll offset, measured in
 * pixels from the first row. A drag moves the offset directly. On release a Scroller flings or
 * snaps it, computeScroll copies the Scroller's position into the offset each frame, and settle
 * rounds the offset to a row and stores selectedPosition; for scrolls the user started, settle
 * also calls onUserSelected. Changes made from code clear scrollFromUser, so they settle without a
 * report. Protected setters let a subclass change the row count, text size, colours, fade and
 * divider.
 */
package com.jalnevio.datepicker.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.jalnevio.mvc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器
 * A vertical wheel of text rows; the row in the middle band is the selected one. Dragging or
 * flinging scrolls it and it always comes to rest on a row, then tells the OnItemSelectedListener
 * the row's data and position. A tap on a row above or below scrolls to that row. Positions set
 * from code (setSelectedItemPosition) do not call the listener.
 */
public class WheelPicker extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    /**
     * Holds a private copy of the caller's list, so later changes to that list do not reach the
     * wheel.
     */
    private List<Object> data = new ArrayList<>();
    private int selectedPosition = 0;
    /** Scroll offset in pixels; at rest it is selectedPosition * itemHeight. */
    private float scrollOffset = 0;
    /**
     * Number of rows shown on each side of the middle; the view is measured 2*half+1 rows tall,
     * e.g. 5 rows for the default of 2.
     */
    private int half = 2;
    /**
     * Row height in pixels, 2.4 times the text size: 16 sp at density 3 is 48 px text, which gives
     * 115 px rows.
     */
    private int itemHeight;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private int colorSelected;
    private int colorUnchecked;
    /**
     * 0 means no fade; any other colour is drawn as gradients over the rows above and below the
     * middle.
     */
    private int gradualColor = 0;

    private final Scroller scroller;
    /**
     * Obtained on the first touch event and recycled on up or cancel.
     */
    private VelocityTracker velocityTracker;
    /**
     * Distance in pixels a finger may move before the touch counts as a drag rather than a tap.
     */
    private final int touchSlop;
    private final int minFling;
    private final int maxFling;
    private float downY, lastY;
    private boolean dragging;
    /** True while the running scroll was started by the user, so its end is reported. */
    private boolean scrollFromUser;

    private OnItemSelectedListener onItemSelectedListener;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
        maxFling = vc.getScaledMaximumFlingVelocity();
        colorSelected = getResources().getColor(R.color.wheel_text_selected);
        colorUnchecked = getResources().getColor(R.color.wheel_text_unchecked);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(getResources().getColor(R.color.wheel_divider));
        linePaint.setStrokeWidth(dp(1));
        // The default 16 sp text size also sets itemHeight through setTextSizePx, so rows have a
        // height before the first layout.
        setTextSizePx(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
    }

    protected int dp(float value) {
        // Rounded down but never below 1 pixel; 0.5 dp at density 1 gives 1, not 0.
        return Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    /**
     * Replaces the rows. The selected position is kept, or moved to the last row when the new
     * list is shorter.
     */
    public void setData(List<?> list) {
        data = list == null ? new ArrayList<>() : new ArrayList<Object>(list);
        // Stops any running scroll without a report, so a data change in the middle of a fling
        // cannot call the listener with a row from the old list.
        scroller.forceFinished(true);
        scrollFromUser = false;
        selectedPosition = clamp(selectedPosition);
        scrollOffset = selectedPosition * itemHeight;
        // The width depends on the widest entry, so the view is measured again.
        requestLayout();
        invalidate();
    }

    /**
     * Moves to the position (clamped to the rows), with a short scroll when animated. The
     * listener is not called.
     */
    public void setSelectedItemPosition(int position, boolean animated) {
        position = clamp(position);
        scrollFromUser = false;
        scroller.forceFinished(true);
        if (animated) {
            // Scroller works in integers, so the offsets are rounded; settle later places the
            // offset exactly at position*itemHeight.
            scroller.startScroll(0, Math.round(scrollOffset), 0,
                    Math.round(position * itemHeight - scrollOffset), 300);
        } else {
            scrollOffset = position * itemHeight;
        }
        // Set at once, even while the animation runs; when the animation ends, settle rounds to
        // the same row and makes no report because scrollFromUser is false.
        selectedPosition = position;
        invalidate();
    }

    // ---- hooks for subclasses (SelectorView) ----

    protected void setHalfVisibleCount(int half) {
        // A negative count becomes 0, which leaves only the middle row.
        this.half = Math.max(0, half);
        requestLayout();
        invalidate();
    }

    protected void setTextSizePx(float px) {
        textPaint.setTextSize(px);
        itemHeight = (int) (px * 2.4f);
        // The offset is recomputed so the same row stays in the middle with the new row height.
        scrollOffset = selectedPosition * itemHeight;
        requestLayout();
        invalidate();
    }

    protected void setTextColors(int selected, int unchecked) {
        colorSelected = selected;
        colorUnchecked = unchecked;
        invalidate();
    }

    /** Fades the rows above and below the middle into this colour; 0 turns the fade off. */
    protected void setGradualColor(int color) {
        gradualColor = color;
        invalidate();
    }

    protected void setDividerWidth(float px) {
        linePaint.setStrokeWidth(px);
        invalidate();
    }

    protected Object getItem(int position) {
        return data.get(position);
    }

    /** Called after a user scroll came to rest on a row. */
    protected void onUserSelected(int position) {
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(this, data.get(position), position);
        }
    }

    /** Called when the user taps a row (before it scrolls there). */
    protected void onItemTapped(int position) {
    }

    // ---- internals ----

    private int clamp(int position) {
        // Empty data gives 0; the touch handler and settle check for an empty list before they use
        // a row.
        if (data.isEmpty()) {
            return 0;
        }
        return Math.max(0, Math.min(data.size() - 1, position));
    }

    private int maxOffset() {
        // The largest offset puts the last row in the middle; 10 rows of 115 px allow offsets from
        // 0 to 1035.
        return Math.max(0, (data.size() - 1) * itemHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float maxText = 0;
        for (Object o : data) {
            maxText = Math.max(maxText, textPaint.measureText(String.valueOf(o)));
        }
        // The width fits the widest entry plus 16 dp and the padding; resolveSize lets an exact or
        // at-most limit from the parent win.
        int w = (int) maxText + dp(16) + getPaddingLeft() + getPaddingRight();
        int h = itemHeight * (half * 2 + 1) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (itemHeight <= 0) {
            return;
        }
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // drawText places text by its baseline, so this shift puts the vertical middle of the
        // glyphs on the row's y.
        float baselineShift = -(fm.ascent + fm.descent) / 2f;
        int nearest = Math.round(scrollOffset / itemHeight);
        // One extra row is drawn beyond half on each side, so a row that is partly scrolled in
        // appears at the edge.
        for (int i = nearest - half - 1; i <= nearest + half + 1; i++) {
            if (i < 0 || i >= data.size()) {
                continue;
            }
            // Row i sits i*itemHeight below the first row, moved up by the offset; an offset of
            // 230 with 115 px rows puts row 2 exactly on the centre.
            float y = centerY + i * itemHeight - scrollOffset;
            float distance = Math.abs(y - centerY) / itemHeight;
            textPaint.setColor(distance < 0.5f ? colorSelected : colorUnchecked);
            // Alpha falls linearly with distance and never drops below 25%; with half at 2, a row
            // two rows away gets 255*(1-2/3.5), which is 109.
            int alpha = (int) (255 * Math.max(0.25f, 1f - distance / (half + 1.5f)));
            textPaint.setAlpha(alpha);
            canvas.drawText(String.valueOf(data.get(i)), centerX, y + baselineShift, textPaint);
        }
        textPaint.setAlpha(255);
        float top = centerY - itemHeight / 2f;
        float bottom = centerY + itemHeight / 2f;
        canvas.drawLine(getPaddingLeft(), top, getWidth() - getPaddingRight(), top, linePaint);
        canvas.drawLine(getPaddingLeft(), bottom, getWidth() - getPaddingRight(), bottom, linePaint);
        if (gradualColor != 0) {
            // The same colour with alpha cleared, so each shade runs from the full colour at the
            // outer edge to transparent at the divider.
            int clear = gradualColor & 0x00FFFFFF;
            shadePaint.setShader(new LinearGradient(0, 0, 0, top, gradualColor, clear, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, getWidth(), top, shadePaint);
            shadePaint.setShader(new LinearGradient(0, bottom, 0, getHeight(), clear, gradualColor, Shader.TileMode.CLAMP));
            canvas.drawRect(0, bottom, getWidth(), getHeight(), shadePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for a disabled or empty wheel lets the touch go to the parent.
        if (!isEnabled() || data.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops a running fling at its current position.
                scroller.forceFinished(true);
                downY = lastY = event.getY();
                dragging = false;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                // Smaller movements never start a drag, and on release they are treated as a tap.
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Moving the finger up increases the offset; the result is clamped to the
                    // range 0 to maxOffset, so there is no overscroll.
                    scrollOffset = Math.max(0, Math.min(maxOffset(), scrollOffset + (lastY - y)));
                    invalidate();
                }
                lastY = y;
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFling);
                    int vy = (int) velocityTracker.getYVelocity();
                    scrollFromUser = true;
                    if (Math.abs(vy) > minFling) {
                        // The velocity is negated because the offset grows while the finger moves
                        // up.
                        scroller.fling(0, Math.round(scrollOffset), 0, -vy, 0, 0, 0, maxOffset());
                        // The fling end is rounded to the nearest row so the wheel comes to rest
                        // on one; an end of 400 with 115 px rows becomes 3*115, which is 345.
                        int finalY = Math.round((float) scroller.getFinalY() / itemHeight) * itemHeight;
                        scroller.setFinalY(Math.max(0, Math.min(maxOffset(), finalY)));
                    } else {
                        snapToNearest();
                    }
                    invalidate();
                } else {
                    float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    // Maps the tap to the row under the finger; with the centre at 287 and an
                    // offset of 0, a tap at y 400 gives round(113/115), which is 1, the row below
                    // the middle.
                    int target = clamp(Math.round((scrollOffset + event.getY() - centerY) / itemHeight));
                    onItemTapped(target);
                    // A tap counts as a user selection, so the listener fires when the short
                    // scroll ends.
                    scrollFromUser = true;
                    scroller.startScroll(0, Math.round(scrollOffset), 0,
                            Math.round(target * itemHeight - scrollOffset), 250);
                    invalidate();
                    // performClick keeps the standard click and accessibility handling for the
                    // view.
                    performClick();
                }
                recycleTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag still snaps to a row and reports it, the same as a slow
                // release.
                if (dragging) {
                    scrollFromUser = true;
                    snapToNearest();
                    invalidate();
                }
                recycleTracker();
                return true;
            default:
                return true;
        }
    }

    /**
     * VelocityTracker objects come from a pool, so each one is returned and a new one is obtained
     * on the next touch.
     */
    private void recycleTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void snapToNearest() {
        int target = clamp(Math.round(scrollOffset / itemHeight));
        scroller.startScroll(0, Math.round(scrollOffset), 0, Math.round(target * itemHeight - scrollOffset), 200);
    }

    @Override
    public void computeScroll() {
        // Returns early when nothing is running, so settle is not repeated on every redraw.
        if (scroller.isFinished()) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrY();
            postInvalidateOnAnimation();
        }
        // settle runs on the frame in which the scroller finishes.
        if (scroller.isFinished()) {
            settle();
        }
    }

    private void settle() {
        // Snaps away any leftover pixels, so the resting offset is an exact multiple of
        // itemHeight.
        int position = clamp(Math.round(scrollOffset / itemHeight));
        scrollOffset = position * itemHeight;
        selectedPosition = position;
        invalidate();
        if (scrollFromUser) {
            // Cleared before the callback runs, so a scroll the listener starts is not reported as
            // the user's.
            scrollFromUser = false;
            if (!data.isEmpty()) {
                onUserSelected(position);
            }
        }
    }
}
