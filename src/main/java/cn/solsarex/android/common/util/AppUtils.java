package cn.solsarex.android.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppUtils {

    /** The application's name: its package name (it names the preferences file). */
    public static String getName() {
        return CommonUtils.context().getPackageName();
    }

    /** The version name of the installed package, "" when it has none. */
    public static String getVersionName() {
        Context context = CommonUtils.context();
        try {
            // Flags 0, since only versionName is read. It may be null when the manifest sets none.
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Whether the application is built debuggable. */
    public static boolean isDebug() {
        // Read from the installed application's flags, so it holds for the app as built, whichever
        // module calls it.
        return (CommonUtils.context().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
