/*
 * Draws the model on each onDraw pass and recomputes the layout from the current size. Titles
 * stack downward from the top padding, the pie fills the space that remains, and the values in
 * series[0] set each slice's share of 360 degrees. The model is held by reference, so changes to
 * it appear on the next redraw. Helpers turn loose strings into colors, fractions and numbers,
 * falling back to defaults instead of throwing.
 */
package com.jalnevio.mvc.AAChartCoreLib.AAChartConfiger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.jalnevio.mvc.AAChartCoreLib.AAOptionsModel.AAPie;

/**
 * 用Canvas绘制AAChartModel给出的饼图（环形图）：标题、副标题、各扇区和数据标签（"名称 数值"）.
 * 高度为wrap_content时取240dp.
 */
public class AAChartView extends View {
    /**
     * Palette cycled by slice index when colorsTheme is missing or one of its entries cannot be
     * parsed.
     */
    private static final int[] DEFAULT_COLORS = {
            0xFF7CB5EC, 0xFF434348, 0xFF90ED7D, 0xFFF7A35C, 0xFF8085E9,
            0xFFF15C80, 0xFFE4D354, 0xFF2B908F, 0xFFF45B5B, 0xFF91E8E1};

    private AAChartModel mModel;
    /**
     * The paints and the oval are reused across draws, so onDraw allocates no drawing objects.
     */
    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public AAChartView(Context context) {
        super(context);
        init();
    }

    public AAChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AAChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mSlicePaint.setStyle(Paint.Style.FILL);
        mLinePaint.setStyle(Paint.Style.STROKE);
        // Converted at construction, so the stroke is one dp wide at any density.
        mLinePaint.setStrokeWidth(dp(1));
        mTextPaint.setColor(0xFF333333);
    }

    /**
     * 按模型重绘图表.
     */
    public void aa_drawChartWithChartModel(AAChartModel model) {
        this.mModel = model;
        // Only schedules a redraw; the chart itself is built in onDraw.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int wanted = (int) dp(240);
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Example at density 3: wanted is 720px, so a 500px limit gives 500 and a 900px limit
            // gives 720.
            height = Math.min(wanted, MeasureSpec.getSize(heightMeasureSpec));
        } else {
            height = wanted;
        }
        // Otherwise the width is the full spec size, whether the mode is EXACTLY or AT_MOST.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) dp(320);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mModel == null) {
            return;
        }
        int background = parseColor(mModel.backgroundColor, Color.WHITE);
        canvas.drawColor(background);

        float top = getPaddingTop() + dp(4);
        float centerX = getWidth() / 2f;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        if (!TextUtils.isEmpty(mModel.title)) {
            mTextPaint.setTextSize(sp(16));
            mTextPaint.setFakeBoldText(true);
            // Adding the negated ascent moves top down to the baseline; the descent plus 2dp added
            // afterwards sets where the next line starts.
            top += -mTextPaint.ascent();
            canvas.drawText(mModel.title, centerX, top, mTextPaint);
            top += mTextPaint.descent() + dp(2);
        }
        if (!TextUtils.isEmpty(mModel.subtitle)) {
            mTextPaint.setTextSize(sp(12));
            mTextPaint.setFakeBoldText(false);
            top += -mTextPaint.ascent();
            canvas.drawText(mModel.subtitle, centerX, top, mTextPaint);
            top += mTextPaint.descent() + dp(2);
        }
        // Reset here because the title may have turned bold on even when no subtitle follows, and
        // the labels use this same paint.
        mTextPaint.setFakeBoldText(false);

        if (mModel.series == null || mModel.series.length == 0 || mModel.series[0] == null) {
            return;
        }
        AAPie pie = mModel.series[0];
        // Null data is treated as no rows, which gives a zero total and the grey placeholder disc.
        Object[][] data = pie.data == null ? new Object[0][] : pie.data;

        float labelSpace = mModel.dataLabelsEnabled ? dp(24) : dp(4);
        float areaHeight = getHeight() - getPaddingBottom() - top;
        float areaWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // 左右各留出标签文字的宽度
        float horizontalSpace = mModel.dataLabelsEnabled ? dp(70) : dp(4);
        // Example at density 3 with labels on, no padding and no titles, in a 1080 by 720px view:
        // top is 12, so radius is min(540 - 210, 354 - 72) = 282.
        float radius = Math.min(areaWidth / 2f - horizontalSpace, areaHeight / 2f - labelSpace);
        // In a view too small for the pie, only the titles are drawn.
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + areaWidth / 2f;
        float cy = top + areaHeight / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        double total = 0;
        double[] values = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            // A row needs a value at index 1; shorter or null rows count as zero, and only
            // positive values add to the total.
            values[i] = data[i] != null && data[i].length > 1 ? toNumber(data[i][1]) : 0;
            if (values[i] > 0) {
                total += values[i];
            }
        }

        if (total <= 0) {
            mSlicePaint.setColor(0xFFE0E0E0);
            canvas.drawOval(mOval, mSlicePaint);
        } else {
            // 从12点方向顺时针画
            float start = -90f;
            mTextPaint.setTextSize(sp(11));
            for (int i = 0; i < data.length; i++) {
                if (values[i] <= 0) {
                    continue;
                }
                // Example: values 1 and 3 give a total of 4, so the sweeps are 90 and 270 degrees,
                // and the first slice spans -90 to 0.
                float sweep = (float) (values[i] / total * 360.0);
                // Colors follow the row index, so skipped rows still use up a palette slot.
                int color = getSliceColor(i);
                mSlicePaint.setColor(color);
                canvas.drawArc(mOval, start, sweep, true, mSlicePaint);
                if (mModel.dataLabelsEnabled) {
                    drawLabel(canvas, cx, cy, radius, start + sweep / 2f, color,
                            String.valueOf(data[i][0]) + " " + formatNumber(values[i]));
                }
                start += sweep;
            }
        }

        // The hole is painted in the background color over the slices, including over the
        // placeholder disc; "50%" gives half the radius.
        float innerRadius = radius * parsePercent(pie.innerSize);
        if (innerRadius > 0) {
            mSlicePaint.setColor(background);
            canvas.drawCircle(cx, cy, innerRadius, mSlicePaint);
        }
    }

    private void drawLabel(Canvas canvas, float cx, float cy, float radius, float angle, int color, String text) {
        // Angles are in degrees, as drawArc uses them: 0 is at three o'clock and angles grow
        // clockwise because y points down.
        double rad = Math.toRadians(angle);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float x1 = cx + radius * cos;
        float y1 = cy + radius * sin;
        float x2 = cx + (radius + dp(10)) * cos;
        float y2 = cy + (radius + dp(10)) * sin;
        // Slices on the right half put their text to the right of the elbow, left-aligned; slices
        // on the left half mirror this.
        boolean right = cos >= 0;
        float x3 = x2 + (right ? dp(8) : -dp(8));
        mLinePaint.setColor(color);
        canvas.drawLine(x1, y1, x2, y2, mLinePaint);
        canvas.drawLine(x2, y2, x3, y2, mLinePaint);
        mTextPaint.setTextAlign(right ? Paint.Align.LEFT : Paint.Align.RIGHT);
        float textX = x3 + (right ? dp(2) : -dp(2));
        // Subtracting the mean of ascent and descent centres the text vertically on the elbow
        // line.
        canvas.drawText(text, textX, y2 - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
    }

    private int getSliceColor(int index) {
        if (mModel.colorsTheme != null && mModel.colorsTheme.length > 0) {
            // An entry that fails to parse takes the default color at the same index.
            String value = mModel.colorsTheme[index % mModel.colorsTheme.length];
            return parseColor(value, DEFAULT_COLORS[index % DEFAULT_COLORS.length]);
        }
        return DEFAULT_COLORS[index % DEFAULT_COLORS.length];
    }

    private static int parseColor(String value, int fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        try {
            // Color.parseColor throws IllegalArgumentException for an unknown name or format,
            // which is caught below.
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** "30%" → 0.3，空或无法解析为0 */
    private static float parsePercent(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0f;
        }
        try {
            float v = Float.parseFloat(value.replace("%", "").trim()) / 100f;
            // Clamped to 0..1, so "150%" gives 1 and "-20%" gives 0.
            return Math.max(0f, Math.min(v, 1f));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    private static double toNumber(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null) {
            return 0;
        }
        try {
            // Strings such as " 12.5 " are parsed; anything else counts as zero.
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String formatNumber(double value) {
        // Whole values print without a fraction: 3.0 gives "3", while 2.5 stays "2.5".
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        // Unlike dp, sp also follows the user's font scale setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
