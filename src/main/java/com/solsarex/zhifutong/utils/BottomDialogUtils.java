package com.solsarex.zhifutong.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AlertDialog;

import com.solsarex.zhifutong.R;

public class BottomDialogUtils {
    /**
     * Shows the layout in a full-width dialog at the bottom of the screen and returns it already
     * shown; the layout sits under android.R.id.content.
     */
    public static AlertDialog showDialog(Activity activity, @LayoutRes int layout) {
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.BottomDialog).create();
        dialog.show();
        // The content is set after show(), which builds the window, so it replaces the alert's own.
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        // The window settings come after show() and setContentView, once the window exists.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent window background lets the layout's own shape and corners show at its
        // edges.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
