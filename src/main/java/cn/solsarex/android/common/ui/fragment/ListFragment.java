package cn.solsarex.android.common.ui.fragment;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.solsarex.zhifutong.R;

import java.util.ArrayList;
import java.util.List;

import cn.solsarex.android.common.entity.BaseListData;
import cn.solsarex.android.common.mvp.IPageView;
import cn.solsarex.android.common.ui.ListPager;

/**
 * A fragment showing a list, as ListActivity does for activities: the RecyclerView
 * {@code recycler_view} of its content shows {@link #getList()} through the adapter of
 * {@link #onCreateAdapter()}; once the view exists it builds the adapter, binds the view, calls
 * onInit and then the first {@code onLoad(false)}; the load-more footer calls
 * {@code onLoad(true)}.
 */
public abstract class ListFragment<A extends BaseQuickAdapter<T, BaseViewHolder>, T> extends ProgressFragment {

    private final List<T> list = new ArrayList<>();
    private A adapter;
    private ListPager<T> listData;

    @Override
    void onContentCreated(View view) {
        adapter = onCreateAdapter();
        listData = new ListPager<>(adapter, this::showListEmpty);
        // view is the PageStateLayout from onCreateView, which holds the content layout's
        // recycler_view.
        listData.bind(view.findViewById(R.id.recycler_view), this::onItemClick, this::onItemChildClick, () -> onLoad(true));
    }

    /** The adapter, built on {@link #getList()}. */
    protected abstract A onCreateAdapter();

    /** Loads the first page (false) or the next one (true). */
    protected abstract void onLoad(boolean isLoadMore);

    @Override
    protected void onLoad() {
        onLoad(false);
    }

    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
    }

    public void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
    }

    /** The list ended up empty: by default the adapter shows layout common_list_empty. */
    protected void showListEmpty() {
        adapter.setEmptyView(R.layout.common_list_empty);
    }

    public void onLoadSuccess(BaseListData<T> data) {
        listData.onLoadSuccess(data);
    }

    public void onLoadSuccess(List<T> items) {
        listData.onLoadSuccess(items);
    }

    public void refresh() {
        // Asks for offset 0, so the answer replaces the rows.
        onLoad(false);
    }

    public List<T> getList() {
        return list;
    }

    public A getAdapter() {
        return adapter;
    }

    public ListPager<T> getListData() {
        return listData;
    }

    /** The page states of this list, for the requests that fill it. */
    public IPageView getPageView() {
        return this;
    }

    @Override
    public void showLoading() {
        // A load-more shows only its footer; the page spinner would cover the rows.
        if (!listData.isLoadingMore()) {
            super.showLoading();
        }
    }

    @Override
    public void showError(String errMsg) {
        // A failed load-more lets its footer retry, and rows already shown stay.
        if (listData.isLoadingMore()) {
            listData.loadMoreFail();
        } else if (list.isEmpty()) {
            super.showError(errMsg);
        } else {
            // Hides a spinner left by a refresh over rows, without covering them with the error.
            super.showContent();
        }
    }
}
