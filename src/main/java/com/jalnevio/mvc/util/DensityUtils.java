/*
 * Converts dp to whole pixels using display density, rounding half up: 10dp at density 2.75 gives
 * 28.
 */
package com.jalnevio.mvc.util;

import android.content.Context;

/**
 * dp与px的换算
 */
public class DensityUtils {

    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
