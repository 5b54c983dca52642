/*
 * Adapts a paged list to BaseListData, reporting the start offset and whether a next page exists.
 */
package com.solsarex.zhifutong.entity

import cn.solsarex.android.common.entity.BaseListData

import java.io.Serializable

open class ListData<T> : BaseListData<T>(), Serializable {

    private var start: Int = 0

    var list =  ArrayList<T>()

    override fun getPageStart(): Int? {
        return start
    }

    // 列表不为空即认为还有下一页
    override fun isPageNext(): Boolean? {
        // An empty page stops paging, but any non-empty page, even a short last one, still reports
        // a next page.
        return list.isNotEmpty()
    }

    fun setStart(start: Int) {
        this.start = start
    }

    val listItems: List<T>
        get() = list
}
