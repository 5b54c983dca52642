package cn.solsarex.android.common.util;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class CommonUtils {

    /**
     * Null until init runs. context() hands it to SpUtils and ToastUtils, so init must come before
     * either is used.
     */
    private static Application application;

    /** Keeps the application, which the other utilities of this package work with. */
    public static void init(Application app) {
        application = app;
    }

    static Context context() {
        return application;
    }

    /** Puts the text on the clipboard. */
    public static void copyToBoard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has no label, and a null text is copied as an empty string.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text == null ? "" : text));
    }

    /**
     * Masks the middle of a phone or account number, keeping the first 3 and the last 4
     * characters: 13812345678 becomes 138****5678. Shorter values are returned as they are, and
     * null as "".
     */
    public static String desensitizeDelectronicsAccountNo(String no) {
        if (no == null) {
            return "";
        }
        // With seven characters or fewer, the kept first 3 and last 4 would overlap or leave
        // nothing to mask.
        if (no.length() <= 7) {
            return no;
        }
        return no.substring(0, 3) + "****" + no.substring(no.length() - 4);
    }
}
