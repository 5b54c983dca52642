package cn.solsarex.android.common.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Short toasts on the application context, from any thread; a new toast replaces the one still
 * showing.
 */
public class ToastUtils {

    /**
     * Touched only on the main thread, since calls from other threads repost themselves there.
     */
    private static Toast current;

    public static void show(String msg) {
        showShort(msg);
    }

    public static void showShort(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> showShort(msg));
            return;
        }
        if (current != null) {
            // Cancelling the earlier toast keeps quick calls from queueing up one after another.
            current.cancel();
        }
        current = Toast.makeText(CommonUtils.context(), msg, Toast.LENGTH_SHORT);
        current.show();
    }
}
