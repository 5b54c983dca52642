package cn.solsarex.android.common.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.chad.library.adapter.base.module.BaseLoadMoreModule;
import com.chad.library.adapter.base.module.LoadMoreModule;

import java.util.List;

import cn.solsarex.android.common.entity.BaseListData;

/**
 * The rows of a list screen (ListActivity, ListFragment) and where its paging stands: it puts
 * each loaded page into the adapter and drives the adapter's load-more footer (BRVAH's
 * LoadMoreModule).
 */
public class ListPager<T> {

    /** The rows of a page that the screens ask for (the app's Constant.PAGE_NUM). */
    public static final int PAGE_SIZE = 20;

    private final BaseQuickAdapter<T, ?> adapter;
    private final Runnable showListEmpty;
    /** The offset of the last page shown. */
    private int pageStart;

    public ListPager(BaseQuickAdapter<T, ?> adapter, Runnable showListEmpty) {
        this.adapter = adapter;
        this.showListEmpty = showListEmpty;
    }

    /**
     * Shows the adapter in the view, one row under the other, with its clicks and its load-more
     * footer. Load-more stays off while the rows do not fill the view, so a short list does not
     * keep asking for pages. Footers a screen adds stay under the empty view, so an action they
     * offer (BankCardListActivity's "add a card") is there when the list is empty.
     */
    public void bind(RecyclerView view, OnItemClickListener onItemClick, OnItemChildClickListener onItemChildClick,
                     OnLoadMoreListener onLoadMore) {
        view.setLayoutManager(new LinearLayoutManager(view.getContext()));
        view.setAdapter(adapter);
        adapter.setOnItemClickListener(onItemClick);
        adapter.setOnItemChildClickListener(onItemChildClick);
        adapter.setFooterWithEmptyEnable(true);
        // Only adapters that implement LoadMoreModule get the footer. Every footer call below
        // checks the same.
        if (adapter instanceof LoadMoreModule) {
            BaseLoadMoreModule loadMore = adapter.getLoadMoreModule();
            loadMore.setEnableLoadMoreIfNotFullPage(false);
            loadMore.setOnLoadMoreListener(onLoadMore);
        }
    }

    /**
     * The offset of the page to ask for: 0 for a fresh load, else the offset of the page after
     * the last one shown. The screens ask for pages of PAGE_SIZE rows and turn the offset into
     * the page number offset / PAGE_SIZE + 1, so the next offset is a whole page on even
     * after a short page: the page shown is not asked for again.
     */
    public int getPageStart(boolean isLoadMore) {
        // E.g. a short page of 7 rows at offset 40 still gives 60 next, which is page 60 / 20 + 1
        // = 4.
        return isLoadMore ? pageStart + PAGE_SIZE : 0;
    }

    /**
     * Shows a page: one at offset 0 replaces the rows, a later one is appended. Loading more goes
     * on while the page says another may follow and ends otherwise (an empty page ends it). No
     * page at all (null) ends a load-more, and empties the list on a fresh load.
     */
    public void onLoadSuccess(BaseListData<T> data) {
        if (data == null) {
            if (isLoadingMore()) {
                end(false);
            } else {
                show(0, null, false, false);
            }
            return;
        }
        // The caller's own start wins over the server's. A page with neither counts as the first
        // and replaces the rows.
        Integer start = data.start != null ? data.start : data.getPageStart();
        // Only an explicit TRUE keeps paging; a null from isPageNext ends it.
        show(start == null ? 0 : start, itemsOf(data), Boolean.TRUE.equals(data.isPageNext()), false);
    }

    /** Shows a whole list: it replaces the rows and there is nothing more to load. */
    public void onLoadSuccess(List<T> items) {
        show(0, items, false, true);
    }

    /** Whether the load-more footer is waiting for a page. */
    public boolean isLoadingMore() {
        return adapter instanceof LoadMoreModule && adapter.getLoadMoreModule().isLoading();
    }

    /** A load-more failed: the footer offers to try again. */
    public void loadMoreFail() {
        if (isLoadingMore()) {
            adapter.getLoadMoreModule().loadMoreFail();
        }
    }

    private void show(int start, List<T> items, boolean next, boolean whole) {
        // Offset 0 replaces the rows even with null items, which clears the list. A later null
        // page appends nothing but still moves pageStart.
        if (start == 0) {
            adapter.setList(items);
        } else if (items != null) {
            adapter.addData(items);
        }
        // This records the page shown, not the next one: getPageStart adds PAGE_SIZE when it is
        // asked for the next.
        pageStart = start;
        if (!next) {
            end(whole);
        } else if (adapter instanceof LoadMoreModule) {
            adapter.getLoadMoreModule().loadMoreComplete();
        }
        // The adapter's rows decide, not this page's. An empty later page after shown rows does
        // not bring up the empty view.
        if (adapter.getData().isEmpty()) {
            showListEmpty.run();
        }
    }

    /**
     * A paged list passes false and keeps the end footer in view. Only a whole list passes true to
     * hide it.
     */
    private void end(boolean hideFooter) {
        if (adapter instanceof LoadMoreModule) {
            adapter.getLoadMoreModule().loadMoreEnd(hideFooter);
        }
    }

    /** The page's rows: the subclass's {@code list}, which BaseListData cannot declare. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> itemsOf(BaseListData<T> data) {
        try {
            // This looks up the runtime class. getList must be public, or getMethod fails and the
            // page throws instead of showing.
            return (List<T>) data.getClass().getMethod("getList").invoke(data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(data.getClass().getName() + " has no getList()", e);
        }
    }
}
