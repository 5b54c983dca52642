package cn.solsarex.android.common.ui.activity.toolbar;

import android.os.Bundle;

import com.solsarex.zhifutong.R;

import cn.solsarex.android.common.mvp.IPageView;
import cn.solsarex.android.common.ui.activity.ToolbarActivity;
import cn.solsarex.android.common.ui.view.PageStateLayout;

/**
 * A toolbar screen whose content ({@link #onCreateContentResId()}) sits in a frame that shows the
 * loading and error states of its requests. onCreate inflates the content, then calls
 * {@link #onInit(Bundle)} and {@link #onLoad()}; the error state's retry calls onLoad again.
 */
public abstract class ProgressActivity extends ToolbarActivity implements IPageView {

    private PageStateLayout pageState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through ToolbarActivity.setContentView, so the frame sits below the toolbar.
        setContentView(R.layout.common_progress);
        pageState = findViewById(R.id.common_progress);
        // The screen's layout goes in the frame's content, beneath the spinner and error layers.
        getLayoutInflater().inflate(onCreateContentResId(), pageState.getContent(), true);
        pageState.setOnRetry(this::onLoad);
        onContentCreated();
        onInit(savedInstanceState);
        // onLoad runs last, so onInit has already set up whatever the first request needs.
        onLoad();
    }

    /** Runs between the content's inflation and onInit. */
    void onContentCreated() {
    }

    protected abstract int onCreateContentResId();

    protected abstract void onInit(Bundle savedInstanceState);

    protected abstract void onLoad();

    @Override
    public void showLoading() {
        pageState.showLoading();
    }

    @Override
    public void showContent() {
        pageState.showContent();
    }

    @Override
    public void showError(String errMsg) {
        pageState.showError(errMsg);
    }
}
