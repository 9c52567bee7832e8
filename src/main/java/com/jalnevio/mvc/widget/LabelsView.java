/*
 * Lays out data items as pill-shaped TextViews that flow left to right and wrap onto new lines,
 * and tracks which of them are selected. labelDatas and the children share positions, so the data
 * of label i is labelDatas.get(i), and selectPositions holds child indexes. setLabels rebuilds all
 * three together through removeAllViews. Every tap goes through one shared click handler that
 * updates the selection for the mode and then reports to the listener. onMeasure and onLayout wrap
 * the children by the same width rule.
 */
package com.jalnevio.mvc.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnevio.mvc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签流式布局
 * Shows one rounded label per data item, wrapping onto new lines. Each label TextView keeps its
 * data and position. With app:selectType="SINGLE" or "MULTI" a tap toggles the label's selection;
 * with the default NONE labels are display only. The click listener, when set, is told of every
 * tap. Labels are clickable only when they can be selected or a click listener is set, so a label
 * row inside a list item leaves taps to the item.
 */
public class LabelsView extends ViewGroup {

    public static final int SELECT_NONE = 0;
    public static final int SELECT_SINGLE = 1;
    public static final int SELECT_MULTI = 2;

    /**
     * Gives the text shown for one data item.
     */
    public interface LabelTextProvider<T> {
        CharSequence getLabelText(TextView label, int position, T data);
    }

    public interface OnLabelClickListener {
        void onLabelClick(TextView label, Object data, int position);
    }

    /**
     * Read once in the constructor from the selectType attribute; no setter changes it later.
     */
    private final int selectType;
    /**
     * Pixel sizes from dp(), fixed at construction; spacing is the gap both between labels and
     * between lines.
     */
    private final int spacing;
    private final int paddingH;
    private final int paddingV;

    private final List<Object> labelDatas = new ArrayList<>();
    /** Selected positions in the order they were selected. */
    private final List<Integer> selectPositions = new ArrayList<>();
    private OnLabelClickListener onLabelClickListener;

    private final View.OnClickListener labelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView label = (TextView) v;
            // The child index is the data position; a view that is no longer a child gives -1 and
            // is ignored.
            int position = indexOfChild(label);
            if (position < 0) {
                return;
            }
            if (selectType == SELECT_SINGLE) {
                // In single mode a tap on the selected label clears it, and a tap on another label
                // replaces the selection, so at most one stays selected.
                if (selectPositions.contains(position)) {
                    setSelected(position, false);
                } else {
                    clearSelect();
                    setSelected(position, true);
                }
            } else if (selectType == SELECT_MULTI) {
                setSelected(position, !selectPositions.contains(position));
            }
            // The listener runs after the selection change, so getSelectLabelDatas called there
            // already reflects this tap.
            if (onLabelClickListener != null) {
                onLabelClickListener.onLabelClick(label, labelDatas.get(position), position);
            }
        }
    };

    public LabelsView(Context context) {
        this(context, null);
    }

    public LabelsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int type = SELECT_NONE;
        if (attrs != null) {
            // The TypedArray is recycled right after reading; an absent attribute gives
            // SELECT_NONE.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabelsView);
            type = a.getInt(R.styleable.LabelsView_selectType, SELECT_NONE);
            a.recycle();
        }
        selectType = type;
        spacing = dp(6);
        paddingH = dp(8);
        paddingV = dp(3);
    }

    /**
     * Converts dp to pixels by truncation, e.g. 6 dp at density 2.75 is 16.5 px and becomes 16.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Shows the strings as labels; each label's data is its string.
     */
    public void setLabels(List<String> labels) {
        setLabels(labels, new LabelTextProvider<String>() {
            @Override
            public CharSequence getLabelText(TextView label, int position, String data) {
                return data;
            }
        });
    }

    /**
     * Replaces all labels with one per item, its text given by the provider. The selection is
     * cleared.
     */
    public <T> void setLabels(List<T> labels, LabelTextProvider<T> provider) {
        // Clears the children, the data and the selection before adding; a null list leaves the
        // view empty.
        removeAllViews();
        if (labels == null) {
            return;
        }
        for (int i = 0; i < labels.size(); i++) {
            T data = labels.get(i);
            TextView label = createLabel();
            // The provider gets the new label before it is added, so it can style the label as
            // well as give its text.
            label.setText(provider.getLabelText(label, i, data));
            // Data is added in the same order as the children, which keeps the two lists aligned
            // by index.
            labelDatas.add(data);
            addView(label);
        }
        // New labels have no listener yet, so the click state is applied after they are all added.
        updateClickable();
    }

    private TextView createLabel() {
        TextView label = new TextView(getContext());
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setPadding(paddingH, paddingV, paddingH, paddingV);

        int textColor = getResources().getColor(R.color.label_text);
        int selectedText = getResources().getColor(R.color.label_text_selected);
        // The selected state comes first, because a ColorStateList uses the first entry that
        // matches and the empty set matches any state.
        int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}};
        label.setTextColor(new ColorStateList(states,
                new int[]{selectedText, textColor}));

        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(dp(10));
        // The border is at least 1 pixel, because half a dp truncates to 0 on low-density screens,
        // e.g. 0.75 px at density 1.5.
        normal.setStroke(Math.max(1, dp(0.5f)), getResources().getColor(R.color.label_border));
        normal.setColor(0x00000000);
        GradientDrawable selected = new GradientDrawable();
        selected.setCornerRadius(dp(10));
        selected.setColor(getResources().getColor(R.color.label_bg_selected));
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_selected}, selected);
        bg.addState(new int[]{}, normal);
        label.setBackground(bg);
        return label;
    }

    /**
     * Labels take taps only when they can be selected or someone listens for clicks.
     */
    private void updateClickable() {
        boolean clickable = selectType != SELECT_NONE || onLabelClickListener != null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (clickable) {
                // setOnClickListener also makes the view clickable.
                child.setOnClickListener(labelClick);
            } else {
                child.setOnClickListener(null);
                // Clearing the listener leaves the view clickable, so clickable is switched off
                // explicitly and taps reach the parent.
                child.setClickable(false);
            }
        }
    }

    public void setOnLabelClickListener(OnLabelClickListener listener) {
        this.onLabelClickListener = listener;
        // Reapplied because setting or clearing a listener can turn display-only labels clickable
        // or back.
        updateClickable();
    }

    /**
     * Selects the labels at these positions (positions in this view, not data ids), replacing the
     * current selection. Out-of-range positions are skipped; in single mode only the first counts.
     */
    public void setSelects(List<Integer> positions) {
        // Clears first, so a null list or one with only invalid entries ends with nothing
        // selected.
        clearSelect();
        if (positions == null) {
            return;
        }
        for (Integer position : positions) {
            // Positions refer to children: null, negative or too large entries are skipped, e.g.
            // [5, 1] on three labels selects only 1.
            if (position == null || position < 0 || position >= getChildCount()) {
                continue;
            }
            setSelected(position, true);
            if (selectType == SELECT_SINGLE) {
                break;
            }
        }
    }

    /**
     * The data of the selected labels, in the order they were selected.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getSelectLabelDatas() {
        List<T> list = new ArrayList<>();
        for (Integer position : selectPositions) {
            // T must be the type of the data passed to setLabels, since the elements are cast
            // without a check.
            list.add((T) labelDatas.get(position));
        }
        return list;
    }

    private void setSelected(int position, boolean selected) {
        getChildAt(position).setSelected(selected);
        if (selected) {
            // Skipping duplicates keeps each position once, at the place it was first selected.
            if (!selectPositions.contains(position)) {
                selectPositions.add(position);
            }
        } else {
            // Integer.valueOf makes this remove that value, not the element at that index.
            selectPositions.remove(Integer.valueOf(position));
        }
    }

    private void clearSelect() {
        for (Integer position : selectPositions) {
            getChildAt(position).setSelected(false);
        }
        selectPositions.clear();
    }

    @Override
    public void removeAllViews() {
        // Also clears the data and the selection so positions never point at removed labels;
        // setLabels relies on this.
        super.removeAllViews();
        labelDatas.clear();
        selectPositions.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Usable line width inside the padding; unbounded when the parent sets no width limit.
        int maxLine = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each label may be at most one line wide, so a longer one is measured to fit the
            // line; its height is unconstrained.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxLine),
                    widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            // Wraps only when the line already holds a label, so a label as wide as the line still
            // gets a line of its own; e.g. with maxLine 200 and spacing 10, labels of 120 and 70
            // fill 200 exactly and a third of 50 wraps.
            if (lineWidth > 0 && lineWidth + spacing + cw > maxLine) {
                usedWidth = Math.max(usedWidth, lineWidth);
                totalHeight += lineHeight + spacing;
                lineWidth = cw;
                lineHeight = ch;
            } else {
                lineWidth += (lineWidth > 0 ? spacing : 0) + cw;
                lineHeight = Math.max(lineHeight, ch);
            }
        }
        // The last line is never closed inside the loop, so its width and height are added here.
        usedWidth = Math.max(usedWidth, lineWidth);
        totalHeight += lineHeight;

        // resolveSize reconciles the content size with the parent's spec: AT_MOST caps it and
        // EXACTLY replaces it.
        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right limit in this view's own coordinates, since children are laid out relative to it.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            // Mirrors the wrap check in onMeasure: wrap when the label would pass the right
            // padding, but never before the first label of a line.
            if (x > getPaddingLeft() && x + cw > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + cw, y + ch);
            // The gap is added after every label, so x already includes it when the next label is
            // tested.
            x += cw + spacing;
            lineHeight = Math.max(lineHeight, ch);
        }
    }
}
