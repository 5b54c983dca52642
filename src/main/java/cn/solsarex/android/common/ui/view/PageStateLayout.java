/*
 * onFinishInflate looks up the content frame, the spinner and the error text by id, so the layout
 * must hold all three and the show methods need it to have run. The show methods only switch the
 * spinner and the error between visible and gone; the content frame itself is never hidden. A tap
 * on the error clears both overlays and then runs the retry callback, if one is set.
 */
package cn.solsarex.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solsarex.zhifutong.R;

import cn.solsarex.android.common.mvp.IPageView;

/**
 * The frame of a page's content (layout common_progress): over the content it shows a loading
 * spinner, or an error that retries when tapped.
 */
public class PageStateLayout extends FrameLayout implements IPageView {

    private FrameLayout content;
    private View loading;
    private TextView error;
    private Runnable onRetry;

    public PageStateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = findViewById(R.id.common_progress_content);
        loading = findViewById(R.id.common_progress_loading);
        error = findViewById(R.id.common_progress_error);
        error.setOnClickListener(v -> {
            // Cleared before the retry runs, so a showLoading that the retry calls is not undone
            // afterwards.
            showContent();
            if (onRetry != null) {
                onRetry.run();
            }
        });
    }

    /** The frame the page's own layout goes in. */
    public FrameLayout getContent() {
        return content;
    }

    public void setOnRetry(Runnable onRetry) {
        this.onRetry = onRetry;
    }

    @Override
    public void showLoading() {
        error.setVisibility(GONE);
        loading.setVisibility(VISIBLE);
    }

    @Override
    public void showContent() {
        error.setVisibility(GONE);
        loading.setVisibility(GONE);
    }

    @Override
    public void showError(String errMsg) {
        loading.setVisibility(GONE);
        // A null message is formatted into common_retry as an empty string.
        error.setText(getResources().getString(R.string.common_retry, errMsg == null ? "" : errMsg));
        error.setVisibility(VISIBLE);
    }
}
