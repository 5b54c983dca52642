// Stand-in for PictureSelector's PictureFileUtils (com.luck.picture.lib): the picker's cache, the
// folder "PictureSelector" under the app's cache dir where PictureSelector.obtainMultipleResult
// copies the pictures it is handed as content: Uris.
package com.luck.picture.lib.tools;

import android.content.Context;

import java.io.File;

public final class PictureFileUtils {

    private PictureFileUtils() {
    }

    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "PictureSelector");
    }

    /** Deletes the copies of earlier picks. */
    public static void deleteCacheDirFile(Context context) {
        File[] files = getCacheDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
