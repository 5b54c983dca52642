/*
 * Robolectric test of ListActivity's paging, seen from a minimal subclass. The subclass records
 * the isLoadMore flag of each onLoad call and answers with pages through onLoadSuccess. The test
 * checks that a first page replaces the rows and that later pages append. It also checks that an
 * empty page sets load-more to End, and that refresh plus a first page starts over.
 */
package cn.solsarex.android.common.ui.activity.toolbar

import android.os.Bundle
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.ListData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class ListActivityTest {

    /**
     * Implementing LoadMoreModule is what gives this BaseQuickAdapter the loadMoreModule the test
     * drives.
     */
    class RowAdapter(data: MutableList<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(android.R.layout.simple_list_item_1, data), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: String) {
            holder.setText(android.R.id.text1, item)
        }
    }

    /** A list screen as the app's are written: it only asks for pages and hands them on. */
    class RowsActivity : ListActivity<RowAdapter, String>() {
        /**
         * One entry per onLoad call, in order: false is a first-page load and true is a load-more.
         */
        val loads = mutableListOf<Boolean>()

        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate so it is in place when the base class builds
            // its views.
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }

        override fun onCreateAdapter() = RowAdapter(list)
        override fun onInit(savedInstanceState: Bundle?) {}
        override fun onLoad(isLoadMore: Boolean) {
            loads += isLoadMore
        }

        /**
         * Wraps the rows and the page's start offset in a ListData, the shape a loaded page is
         * handed over in.
         */
        fun answer(start: Int, vararg rows: String) =
            onLoadSuccess(ListData<String>().apply { list.addAll(rows); this.start = start })
    }

    /**
     * For example, rows("a", 3) gives a0, a1, a2.
     */
    private fun rows(prefix: String, n: Int) = Array(n) { "$prefix$it" }

    /** The first page replaces the rows, the next pages are appended, an empty page ends loading more. */
    @Test
    fun pagesReplaceAppendAndEnd() {
        val activity = Robolectric.buildActivity(RowsActivity::class.java).setup().get()
        val loadMore = activity.adapter.loadMoreModule
        assertEquals(listOf(false), activity.loads)

        activity.answer(activity.listData.getPageStart(false), *rows("a", 20))
        // The posted load-more callback runs only when the main looper is idled, and shows up as
        // onLoad(true).
        loadMore.loadMoreToLoading()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, true), activity.loads)
        assertEquals(20, activity.listData.getPageStart(true))

        activity.answer(20, *rows("b", 5))
        assertEquals(25, activity.list.size)
        assertEquals(LoadMoreStatus.Complete, loadMore.loadMoreStatus)
        // After the page at 20 brought 5 rows, the next start is 40. It moves by 20 from the
        // page's start, not by the rows received.
        assertEquals(40, activity.listData.getPageStart(true))

        // An empty page adds nothing and ends loading more.
        activity.answer(40)
        assertEquals(25, activity.list.size)
        assertEquals(LoadMoreStatus.End, loadMore.loadMoreStatus)

        activity.refresh()
        // The first page after refresh replaces all 25 rows, and load-more is back to Complete.
        activity.answer(activity.listData.getPageStart(false), "c0", "c1")
        assertEquals(listOf("c0", "c1"), activity.list)
        assertEquals(LoadMoreStatus.Complete, loadMore.loadMoreStatus)
    }
}
