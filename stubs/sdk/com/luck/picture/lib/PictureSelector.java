// Stand-in for PictureSelector (com.luck.picture.lib), over the platform's picker:
// create(activity or fragment).openGallery(..)....forResult(requestCode) starts
// Intent.ACTION_GET_CONTENT for "image/*" from that activity or fragment, so the pick comes back to
// its onActivityResult under requestCode. obtainMultipleResult(data) then turns the returned Uri into
// a LocalMedia whose path is a readable file: a file: Uri's own path, or for a content: Uri a copy
// made in PictureFileUtils' cache folder. No Uri (or a copy that fails) gives an empty list.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {

    private static final String TAG = "PictureSelector";
    /** Kept for obtainMultipleResult, which gets no context. */
    private static Context appContext;

    private final Activity activity;
    private final Fragment fragment;

    private PictureSelector(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        appContext = (activity != null ? activity : fragment.requireContext()).getApplicationContext();
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity, null);
    }

    public static PictureSelector create(Fragment fragment) {
        return new PictureSelector(null, fragment);
    }

    /** mimeType: PictureMimeType.ofImage(). */
    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(this, mimeType);
    }

    void startActivityForResult(Intent intent, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Gives at most one item, since the platform's picker returns a single Uri. The library
     * instead reads every picked media from the intent's extras.
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return result;
        }
        String path = ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : copyToCache(uri);
        if (path != null) {
            result.add(new LocalMedia(path));
        }
        return result;
    }

    private static String copyToCache(Uri uri) {
        if (appContext == null) {
            return null;
        }
        ContentResolver resolver = appContext.getContentResolver();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        File dir = PictureFileUtils.getCacheDir(appContext);
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + "." + (extension == null ? "jpg" : extension));
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "cannot copy " + uri, e);
            return null;
        }
    }
}
