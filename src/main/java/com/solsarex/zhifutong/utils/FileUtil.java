/*
 * Returns one fixed pic.jpg under the external storage root, so every call names the same file.
 */
package com.solsarex.zhifutong.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {
    /**
     * 获取保存的图片文件
     */
    public static File getSaveFile(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "pic.jpg");
    }
}
