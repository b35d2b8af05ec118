/*
 * Converts dp and sp to whole pixels using the display density and the font-scaled density,
 * rounding to nearest. For example, 16 dp at density 2 gives 32, and 0.6 dp at 1.5 gives 0.9,
 * which rounds to 1.
 */
package com.beltabex.sdk.util;

import android.content.Context;

public class ScreenUtils {
    public static int dp2px(Context context, float dpValue) {
        return Math.round(dpValue * context.getResources().getDisplayMetrics().density);
    }

    public static int sp2px(Context context, float spValue) {
        return Math.round(spValue * context.getResources().getDisplayMetrics().scaledDensity);
    }
}
