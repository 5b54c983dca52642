// Stand-in for JPush's JPushInterface (cn.jpush.android), a push service that is not rebuilt here.
// init registers the device: it makes a registration id (19 hex digits) the first time and keeps it
// in the SharedPreferences file "jpush_stand_in" under "registration_id"; getRegistrationID gives
// that id, or "" before the first init, like the SDK before registration. Like the SDK, init also
// starts the app's own subclass of JCommonService, the service it declares for the action
// "cn.jiguang.user.service.action". Messages reach the app as broadcasts to its JPushMessageReceiver
// (format there).
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class JPushInterface {

    private static final String TAG = "JPushInterface";
    private static final String PREFS = "jpush_stand_in";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String ACTION_USER_SERVICE = "cn.jiguang.user.service.action";
    private static boolean debugMode;

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(KEY_REGISTRATION_ID)) {
            // The id is made on the device here; the SDK gets it from the push server when it
            // registers.
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
        if (debugMode) {
            Log.d(TAG, "registered as " + getRegistrationID(context));
        }
        startUserService(context);
    }

    private static void startUserService(Context context) {
        Intent intent = new Intent(ACTION_USER_SERVICE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return;
        }
        intent.setClassName(context, services.get(0).serviceInfo.name);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            // From API 26 an app in the background may not start a service: it stays unstarted.
            Log.w(TAG, "service not started: " + e.getMessage());
        }
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
