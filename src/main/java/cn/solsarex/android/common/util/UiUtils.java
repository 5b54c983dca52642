package cn.solsarex.android.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class UiUtils {

    /** dp to pixels on the context's screen. */
    public static int dp2px(Context context, float dp) {
        return toPx(context.getResources().getDisplayMetrics(), dp);
    }

    /** dp to pixels on the device's screen. */
    public static int dp2px(float dp) {
        return toPx(Resources.getSystem().getDisplayMetrics(), dp);
    }

    private static int toPx(DisplayMetrics metrics, float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dp at density
        // 2.75 gives 27.5 + 0.5, so 28.
        return (int) (dp * metrics.density + 0.5f);
    }
}
