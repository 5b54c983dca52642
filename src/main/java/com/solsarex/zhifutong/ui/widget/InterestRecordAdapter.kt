/*
 * Supplies rows for an interest-record list with load-more support, using the item_income layout.
 */
package com.solsarex.zhifutong.ui.widget

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.InterestEntity

class InterestRecordAdapter(data: MutableList<InterestEntity>) : BaseQuickAdapter<InterestEntity, BaseViewHolder>(R.layout.item_income,data), LoadMoreModule {
    override fun convert(holder: BaseViewHolder,item:InterestEntity) {
        // Every row gets the same fixed title, amount and two dated texts, and no field of the
        // item is read, so all rows look alike.
        holder.setText(R.id.tv_title,"02-13收益")
        holder.setText(R.id.tv_amount,"￥"+"4.25")
        holder.setText(R.id.tv_interest,"预计03-21到账￥"+"0.25")
        holder.setText(R.id.tv_date,"预计03-01到账￥"+"4.00")
    }
}
