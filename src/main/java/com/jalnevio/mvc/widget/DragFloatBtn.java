/*
 * Makes a floating action button draggable inside its parent view, then snaps it to the nearest
 * side when the finger lifts. ACTION_DOWN records the down point, the last point and the parent
 * width. ACTION_MOVE uses them to move the button by the finger's raw delta, kept within the
 * parent's bounds. ACTION_UP animates the button with a bounce to the left or right edge, inset by
 * 8 dp. A touch counts as a drag only once the finger leaves the touch slop, and only a drag
 * consumes the events and keeps them from the normal click handling.
 */
package com.jalnevio.mvc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewConfigurationCompat;

import com.jalnevio.mvc.util.DensityUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * 浮动按钮
 */
public class DragFloatBtn extends FloatingActionButton {
    /**
     * Last raw finger position; each move's step is measured from it, and on release it picks the
     * side to snap to.
     */
    private float mLastRawx;
    private float mLastRawy;
    /**
     * Raw position at ACTION_DOWN, used only for the slop test.
     */
    private float mDownRawx;
    private float mDownRawy;
    private int slop;
    private boolean isDrag;
    /**
     * Parent width, refreshed on down and move; if the parent is null it keeps its previous value.
     */
    private int mRootMeasuredWidth;
    /**
     * Gap in pixels between the snapped button and the parent edge.
     */
    private int padding;

    public DragFloatBtn(@NonNull Context context) {
        super(context);
        init();
    }

    public DragFloatBtn(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragFloatBtn(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        padding = DensityUtils.dp2px(getContext(), 8.0F);
        slop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));
    }

    /**
     * 是否拖动了
     */
    private boolean isDrag() {
        return isDrag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            ViewGroup parent = (ViewGroup) getParent();
            int[] location;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //处理touch事件
                    setPressed(true);
                    // Each gesture starts as a possible click.
                    isDrag = false;
                    mLastRawx = rawX;
                    mLastRawy = rawY;
                    mDownRawx = rawX;
                    mDownRawy = rawY;
                    if (parent != null) {
                        location = new int[2];
                        parent.getLocationInWindow(location);
                        mRootMeasuredWidth = parent.getMeasuredWidth();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (parent != null) {
                        location = new int[2];
                        parent.getLocationInWindow(location);
                        int rootHeight = parent.getMeasuredHeight();
                        int measuredWidth = parent.getMeasuredWidth();
                        mRootMeasuredWidth = measuredWidth;
                        int min = location[1];
                        int max = min + rootHeight;
                        // An out-of-bounds move leaves the last point unchanged, so the next valid
                        // move is measured from the last in-bounds position.
                        if (rawX < 0 || rawX > measuredWidth || rawY < min || rawY > max) {
                            //如果手指点到外面
                            break;
                        }
                        float stepX = rawX - mLastRawx;
                        float stepY = rawY - mLastRawy;
                        if (!isDrag) {
                            // A finger that stays within the touch slop of where it went down
                            // does not start a drag.
                            float dx = rawX - mDownRawx;
                            float dy = rawY - mDownRawy;
                            // Worked example: slop 16, dx 9, dy 12 gives a distance of 15, so this
                            // is not yet a drag.
                            isDrag = !((Math.sqrt(dx * dx + dy * dy)) < slop);
                        }
                        // The button follows the finger even inside the slop; only the drag flag
                        // waits for the threshold.
                        float x = getX();
                        float y = getY();
                        float sx = x + stepX;
                        float sy = y + stepY;
                        // Worked example: parent 1080 wide and button 168 wide give a maxSX of
                        // 912; a target x of -5 is held at 0.
                        float maxSX = mRootMeasuredWidth - getWidth();
                        float maxSY = rootHeight - getHeight();
                        if (sx < 0) {
                            sx = 0;
                        }else if (sx > maxSX) {
                            sx = maxSX;
                        }
                        if (sy < 0) {
                            sy = 0;
                        }else if (sy > maxSY) {
                            sy = maxSY;
                        }
                        setX(sx);
                        setY(sy);
                        mLastRawx = rawX;
                        mLastRawy = rawY;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap keeps its pressed state here, so that super can finish the press and
                    // click.
                    if (isDrag()) {
                        setPressed(false);
                    }
                    // Integer division: a parent width of 1081 gives 540.
                    float xx = mRootMeasuredWidth / 2;
                    if (mLastRawx <= xx) {
                        animate().setInterpolator(new BounceInterpolator()).setDuration(500)
                                .x(padding).start();
                    }else {
                        animate().setInterpolator(new BounceInterpolator()).setDuration(500)
                                .x(mRootMeasuredWidth - getWidth() - padding).start();
                    }
                    break;
            }
           
            // Returning true during a drag swallows the events so no click fires; a tap falls
            // through to the button's own handling.
            return isDrag() || super.onTouchEvent(event);
        }catch (Exception e){
            return false;
        }
    }
    
}
