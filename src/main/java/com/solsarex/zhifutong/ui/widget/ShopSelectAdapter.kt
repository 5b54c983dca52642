/*
 * Lists shops for single choice, showing the check image only on the row whose storeId equals
 * selectId.
 */
package com.solsarex.zhifutong.ui.widget

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Shop

class ShopSelectAdapter(data: MutableList<Shop>) : BaseQuickAdapter<Shop, BaseViewHolder>(R.layout.item_shop2,data),LoadMoreModule {
    /**
     * Null means no selection, except that a shop with a null storeId would also match, since null
     * == null is true in Kotlin.
     */
    var selectId:String?=null
    override fun convert(holder: BaseViewHolder, item: Shop) {
        holder.getView<TextView>(R.id.tv_name).setText(item.storeName)
        holder.setGone(R.id.img_select,!(item.storeId==selectId))
    }
}
