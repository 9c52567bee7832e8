/*
 * Arranges tags as wrapping rows of rounded TextViews. addTag builds one TextView per Tag and
 * appends it both to the tags list and to the child views, so list index and child index match as
 * long as only addTag and removeAllTags change them. onMeasure and onLayout walk the children with
 * the same rule: a new line starts when the next child plus the 6dp spacing would pass the inner
 * width. Because the rule is shared, the measured height fits the laid-out lines. A tap reports
 * the tag's current list index to the listener.
 */
package com.jalnevio.mvc.widget.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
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
 * 关键词标签流式布局
 * Lays the added tags out left to right, wrapping onto new lines. A tap on a tag tells the
 * OnTagClickListener its position and the Tag.
 */
public class TagView extends ViewGroup {

    private final List<Tag> tags = new ArrayList<>();
    private OnTagClickListener onTagClickListener;
    /**
     * Gap in pixels between tags on a line and between lines, fixed at 6dp when the view is built.
     */
    private final int spacing;

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = dp(6);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.onTagClickListener = listener;
    }

    public void addTag(final Tag tag) {
        tags.add(tag);
        TextView tv = new TextView(getContext());
        tv.setText(tag.text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
        tv.setTextColor(getResources().getColor(R.color.label_text));
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setPadding(dp(8), dp(3), dp(8), dp(3));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setColor(0x00000000);
        // A zero border size draws no stroke. Any positive size draws at least 1px, because dp()
        // truncates small values: 0.3dp at density 1 gives 0, which is raised to 1.
        if (tag.layoutBorderSize > 0) {
            bg.setStroke(Math.max(1, dp(tag.layoutBorderSize)), getResources().getColor(R.color.label_border));
        }
        tv.setBackground(bg);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTagClickListener != null) {
                    // Tag does not override equals, so indexOf finds this exact object; the
                    // position is looked up at tap time rather than captured when the tag was
                    // added.
                    onTagClickListener.onTagClick(tags.indexOf(tag), tag);
                }
            }
        });
        addView(tv);
    }

    public void removeAllTags() {
        tags.clear();
        removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // In UNSPECIFIED mode every tag fits on one line; otherwise a line may use the given width
        // minus the horizontal padding.
        int maxLine = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0, lineHeight = 0, usedWidth = 0, totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // With AT_MOST, a single tag longer than a line is measured no wider than the line.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxLine),
                    widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            // The lineWidth > 0 check keeps the first tag of a line even if it alone exceeds
            // maxLine. Example: maxLine 200, spacing 12, tags 100 and 90: 100 + 12 + 90 = 202 >
            // 200, so the 90px tag starts a second line.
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
        // The loop only closes a line when it wraps, so the last line is added here.
        usedWidth = Math.max(usedWidth, lineWidth);
        totalHeight += lineHeight;
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            // Same wrap test as onMeasure. After the previous tag, x already includes its trailing
            // spacing, so x + cw > maxRight equals lineWidth + spacing + cw > maxLine when the
            // laid-out width is the width that was measured against.
            if (x > getPaddingLeft() && x + cw > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + cw, y + ch);
            x += cw + spacing;
            lineHeight = Math.max(lineHeight, ch);
        }
    }
}
