// Stand-in for JVerification (cn.jiguang.verifysdk), the carrier one-click sign-in service, which is
// not rebuilt here. The device's own line number stands for what the carrier would vouch for:
// - init answers 8000 (success) through its callback at once; isInitSuccess is then true.
// - checkVerifyEnable is true when the device has a line number (TelephonyManager.getLine1Number
//   not empty; reading it needs READ_PHONE_STATE / READ_PHONE_NUMBERS, without which it is false).
// - loginAuth shows no sign-in page: it answers, on the main thread, 6000 with the token
//   "JV" + Base64(URL_SAFE | NO_WRAP | NO_PADDING) of the line number's UTF-8 bytes, which the
//   backend replacement turns back into the number, and the SIM's operator code (MCC+MNC) as
//   operator; or the SDK's failure codes: 2002 when not initialised, 2010 without the phone
//   permission, 2016 when the device has no line number (verification not available).
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class JVerificationInterface {

    private static boolean initSuccess;
    private static JVerifyUIConfig uiConfig;

    private JVerificationInterface() {
    }

    /**
     * The argument is ignored here; in the SDK this switches its debug logging on or off.
     */
    public static void setDebugMode(boolean enable) {
    }

    public static void init(Context context, RequestCallback<String> callback) {
        initSuccess = true;
        if (callback != null) {
            callback.onResult(8000, "init success");
        }
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static boolean checkVerifyEnable(Context context) {
        try {
            return !TextUtils.isEmpty(lineNumber(context));
        } catch (SecurityException e) {
            return false;
        }
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig config) {
        uiConfig = config;
    }

    public static void loginAuth(Context context, LoginSettings settings, VerifyListener listener) {
        int code;
        String content;
        String operator = null;
        if (!initSuccess) {
            code = 2002;
            content = "sdk not initialized";
        } else {
            String number = null;
            boolean permitted = true;
            try {
                number = lineNumber(context);
            } catch (SecurityException e) {
                permitted = false;
            }
            if (!permitted) {
                code = 2010;
                content = "don't have READ_PHONE_STATE permission";
            } else if (TextUtils.isEmpty(number)) {
                code = 2016;
                content = "network type not supported";
            } else {
                code = 6000;
                content = "JV" + Base64.encodeToString(number.getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                operator = telephony(context).getSimOperator();
            }
        }
        final int resultCode = code;
        final String resultContent = content;
        final String resultOperator = operator;
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(resultCode, resultContent, resultOperator));
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @SuppressWarnings("MissingPermission")
    private static String lineNumber(Context context) {
        return telephony(context).getLine1Number();
    }
}
