package com.jalnevio.mvc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.jalnevio.datepicker.wheel.WheelPicker;

import java.util.List;

/**
 * 滚轮选择控件
 * A wheel of strings built on WheelPicker, configured by the setters DateDialog1 and SelectorDialog
 * use. Positions given to setSeletion are zero-based; both listeners report a one-based index
 * (the first item is 1) together with the item text. OnMoveViewListener hears where a user scroll
 * came to rest, OnClickViewListener hears a tap on an item.
 */
public class SelectorView extends WheelPicker {

    public interface OnMoveViewListener {
        void onSelected(int index, String value);
    }

    public interface OnClickViewListener {
        void onClickView(int index, String value);
    }

    private OnMoveViewListener onMoveViewListener;
    private OnClickViewListener onClickViewListener;

    public SelectorView(Context context) {
        this(context, null);
    }

    public SelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHalfVisibleCount(1);
    }

    /** Number of items shown above and below the selected one. */
    public void setOffset(int offset) {
        setHalfVisibleCount(offset);
    }

    /** Text size in sp. */
    public void setTextSize(int textSize) {
        setTextSizePx(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                getResources().getDisplayMetrics()));
    }

    private int colorSelection = 0xFF333333;
    private int colorUnchecked = 0xFFAAAAAA;

    public void setTextcolor_selection(int color) {
        colorSelection = color;
        setTextColors(colorSelection, colorUnchecked);
    }

    public void setTextcolor_unchecked(int color) {
        colorUnchecked = color;
        setTextColors(colorSelection, colorUnchecked);
    }

    /** Colour the items above and below the middle fade into. */
    public void setGradual_color(int color) {
        setGradualColor(color);
    }

    /** Thin (1px) divider lines around the selected item instead of 1dp ones. */
    public void setFining(boolean fining) {
        setDividerWidth(fining ? 1 : dp(1));
    }

    public void setItems(List<String> items) {
        setData(items);
    }

    /** Zero-based position; the listeners are not called. */
    public void setSeletion(int position) {
        setSelectedItemPosition(position, false);
    }

    public void setOnMoveViewListener(OnMoveViewListener listener) {
        this.onMoveViewListener = listener;
    }

    public void setOnClickViewListener(OnClickViewListener listener) {
        this.onClickViewListener = listener;
    }

    @Override
    protected void onUserSelected(int position) {
        if (onMoveViewListener != null) {
            onMoveViewListener.onSelected(position + 1, String.valueOf(getItem(position)));
        }
    }

    @Override
    protected void onItemTapped(int position) {
        if (onClickViewListener != null) {
            onClickViewListener.onClickView(position + 1, String.valueOf(getItem(position)));
        }
    }
}
