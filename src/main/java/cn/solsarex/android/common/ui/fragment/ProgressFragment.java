package cn.solsarex.android.common.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.solsarex.zhifutong.R;

import cn.solsarex.android.common.http.flowable.RxHelper;
import cn.solsarex.android.common.mvp.IPageView;
import cn.solsarex.android.common.ui.view.PageStateLayout;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.processors.BehaviorProcessor;

/**
 * A fragment whose content ({@link #onCreateContentResId()}) sits in a frame that shows the
 * loading and error states of its requests. Once its view exists it calls
 * {@link #onInit(View, Bundle)} and then {@link #onLoad()}; the error state's retry calls onLoad
 * again.
 */
public abstract class ProgressFragment extends Fragment implements IPageView {

    /**
     * Keeps its last value, so a stream bound after onDestroy ends at once.
     */
    private final BehaviorProcessor<Boolean> destroyed = BehaviorProcessor.create();
    private PageStateLayout pageState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        pageState = (PageStateLayout) inflater.inflate(R.layout.common_progress, container, false);
        inflater.inflate(onCreateContentResId(), pageState.getContent(), true);
        pageState.setOnRetry(this::onLoad);
        return pageState;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: adapter and views first, then onInit, then the first request.
        onContentCreated(view);
        onInit(view, savedInstanceState);
        onLoad();
    }

    /** Runs between the view's creation and onInit. */
    void onContentCreated(View view) {
    }

    protected abstract int onCreateContentResId();

    protected abstract void onInit(View view, Bundle savedInstanceState);

    protected abstract void onLoad();

    /**
     * Ties a stream to this fragment: at onDestroy the request is cancelled and its subscriber
     * hears nothing more.
     */
    public <T> FlowableTransformer<T, T> bindUntilDestroy() {
        return RxHelper.bindUntil(destroyed);
    }

    @Override
    public void onDestroy() {
        // Signalled before super.onDestroy, so bound requests are cancelled while the fragment
        // still exists.
        destroyed.onNext(true);
        super.onDestroy();
    }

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
