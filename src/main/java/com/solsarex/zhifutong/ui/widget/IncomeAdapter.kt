/*
 * Binds income records to the shared wallet-record row layout in a load-more list, putting amount,
 * title, remark and date into their own text views.
 */
package com.solsarex.zhifutong.ui.widget

import cn.solsarex.android.common.util.NumberUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.IncomeEntity

class IncomeAdapter(data: MutableList<IncomeEntity>) : BaseQuickAdapter<IncomeEntity, BaseViewHolder>(R.layout.item_wallet_record,data),LoadMoreModule{
    override fun convert(holder: BaseViewHolder, item: IncomeEntity) {
        // The amount goes through NumberUtils.toString with a yuan sign in front.
        holder.setText(R.id.tv_amount,"￥"+ NumberUtils.toString(item.amount))
        holder.setText(R.id.tv_label,item.title)
        holder.setText(R.id.tv_desc,item.remark)
        holder.setText(R.id.tv_time,item.date)
    }
}
