/*
 * Converts dp to whole pixels using the system-wide display density.
 */
package com.jalnevio.datepicker.utils;

import android.content.res.Resources;

/**
 * dp与px的换算（使用系统显示密度，无需Context）
 */
public class DensityUtils {

    public static int dip2px(int dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which gives 28.
        return (int) (dpValue * scale + 0.5f);
    }
}
