package cn.solsarex.android.common.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solsarex.zhifutong.R;

/**
 * A small modal spinner with an optional title ("正在登录..."), shown over an activity while a
 * request runs: {@code initDialog}, then {@code setTitle} and {@code show}, later {@code close}.
 */
public class LoadingDialog {

    private Activity activity;
    private Dialog dialog;
    private TextView titleView;

    /**
     * Must run before setTitle or show. close alone checks for a missing dialog.
     */
    public void initDialog(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        // requestWindowFeature must come before setContentView, or the dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.common_dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // A transparent window background, so only the layout's own box shows, without the
            // dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        titleView = dialog.findViewById(R.id.common_loading_title);
    }

    public void setTitle(String text) {
        titleView.setText(text);
        // An empty or null title hides the text line, leaving the spinner alone.
        titleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void show() {
        // A finishing or destroyed activity has no window left to show on. The isShowing check
        // keeps a second show a no-op.
        if (!activity.isFinishing() && !activity.isDestroyed() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /** Dismisses the dialog if it shows (and its activity still has its window). */
    public void close() {
        if (dialog != null && dialog.isShowing() && !activity.isDestroyed()) {
            dialog.dismiss();
        }
    }
}
