/*
 * Debounces taps by keeping the time and id of the last accepted click in static fields that every
 * caller shares, so all buttons compete for one slot. The no-argument variants all pass id -1 and
 * differ only in window length. isTouchPointInView separately tests a point against a view's
 * on-screen bounds.
 */
package com.solsarex.zhifutong.utils;

import android.view.View;

public class ClickUtils {
    /**
     * Zero means no click has been recorded yet, which the lastClickTime > 0 test relies on.
     */
    private static long lastClickTime;
    private static int lastButtonId = -1;
    private static long DIFF = 2300;
    private static long DIFF_SHORT = 1000;
    private static long DIFF_LONG = 3000;

    /**
     * 判断两次点击的时间间隔（默认为3000毫秒）
     */
    public static boolean isFastLongClick() {
        return isFastDoubleClick(-1, DIFF_LONG);
    }

    /**
     * 判断两次点击的时间间隔（默认为1000毫秒）
     */
    public static boolean isFastDoubleSHORTClick() {
        return isFastDoubleClick(-1, DIFF_SHORT);
    }

    /**
     * 判断两次点击的时间间隔（默认为2300毫秒）
     */
    public static boolean isFastDoubleClick() {
        return isFastDoubleClick(-1, DIFF);
    }

    /**
     * 判断同一按钮两次点击的间隔，如果小于2300毫秒，则认为是多次无效点击
     */
    public static boolean isFastDoubleClick(int buttonId) {
        return isFastDoubleClick(buttonId, DIFF);
    }

    /**
     * 判断两次点击的间隔，如果小于diff，则认为是多次无效点击
     */
    public static boolean isFastDoubleClick(int buttonId, long diff) {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A blocked click leaves the stored time alone, so the window runs from the last accepted
        // click. With 2300 ms, taps at 1000, 2000 and 3400 give false, true, false. A different id
        // always passes and takes over the slot.
        if (lastButtonId == buttonId && lastClickTime > 0 && timeD < diff) {
            return true;
        }
        lastClickTime = time;
        lastButtonId = buttonId;
        return false;
    }

    public static boolean isTouchPointInView(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        // x and y must be screen coordinates to match getLocationOnScreen, and points on the edges
        // count as inside.
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        return y >= top && y <= bottom && x >= left
                && x <= right;
    }
}
