package cn.solsarex.android.common.ui.activity.toolbar;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.solsarex.zhifutong.R;

import java.util.ArrayList;
import java.util.List;

import cn.solsarex.android.common.entity.BaseListData;
import cn.solsarex.android.common.ui.ListPager;

/**
 * A toolbar screen showing a list: the RecyclerView {@code recycler_view} of its content layout
 * (by default common_list) shows {@link #getList()} through the adapter of
 * {@link #onCreateAdapter()}. onCreate builds the adapter, binds the view, calls onInit and then
 * the first {@code onLoad(false)}; the load-more footer calls {@code onLoad(true)}. The answers go
 * to {@code onLoadSuccess}.
 */
public abstract class ListActivity<A extends BaseQuickAdapter<T, BaseViewHolder>, T> extends ProgressActivity {

    private final List<T> list = new ArrayList<>();
    private A adapter;
    private ListPager<T> listData;

    /**
     * Runs from ProgressActivity.onCreate before onInit. Adapter and listData are therefore set by
     * onInit, so onCreateAdapter cannot rely on anything onInit prepares.
     */
    @Override
    void onContentCreated() {
        adapter = onCreateAdapter();
        listData = new ListPager<>(adapter, this::showListEmpty);
        listData.bind(findViewById(R.id.recycler_view), this::onItemClick, this::onItemChildClick, () -> onLoad(true));
    }

    /** The adapter, built on {@link #getList()}. */
    protected abstract A onCreateAdapter();

    /** Loads the first page (false) or the next one (true). */
    protected abstract void onLoad(boolean isLoadMore);

    @Override
    protected void onLoad() {
        onLoad(false);
    }

    @Override
    protected int onCreateContentResId() {
        return R.layout.common_list;
    }

    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
    }

    public void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
    }

    /** The list ended up empty: by default the adapter shows layout common_list_empty. */
    protected void showListEmpty() {
        // The empty view shows only while the adapter has no rows. Footers stay under it because
        // bind enables that.
        adapter.setEmptyView(R.layout.common_list_empty);
    }

    /** A page: see {@link ListPager#onLoadSuccess(BaseListData)}. */
    public void onLoadSuccess(BaseListData<T> data) {
        listData.onLoadSuccess(data);
    }

    /** A whole list: see {@link ListPager#onLoadSuccess(List)}. */
    public void onLoadSuccess(List<T> items) {
        listData.onLoadSuccess(items);
    }

    /** Loads the first page again. */
    public void refresh() {
        // Asks for offset 0, so the answer replaces the rows instead of appending.
        onLoad(false);
    }

    /** The rows; the adapter shows this very list. */
    public List<T> getList() {
        return list;
    }

    public A getAdapter() {
        return adapter;
    }

    public ListPager<T> getListData() {
        return listData;
    }

    /** A load-more shows its own footer instead. */
    @Override
    public void showLoading() {
        if (!listData.isLoadingMore()) {
            super.showLoading();
        }
    }

    /** A failed load-more lets its footer retry; rows already shown stay, without the error. */
    @Override
    public void showError(String errMsg) {
        // Checked first, because a failing load-more still has its footer loading. The page error
        // would cover the rows already shown.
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
