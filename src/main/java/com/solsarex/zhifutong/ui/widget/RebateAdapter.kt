/*
 * Binds rebate records into the wallet-record row layout that IncomeAdapter also uses, for a
 * load-more list.
 */
package com.solsarex.zhifutong.ui.widget

import cn.solsarex.android.common.util.NumberUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.RebateEntity

class RebateAdapter(data: MutableList<RebateEntity>) : BaseQuickAdapter<RebateEntity, BaseViewHolder>(R.layout.item_wallet_record,data), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: RebateEntity) {
        // Unlike the income list, the amount is formatted with toStringDecimal and the time comes
        // from successAt.
        holder.setText(R.id.tv_amount,"￥"+ NumberUtils.toStringDecimal(item.rebate))
        holder.setText(R.id.tv_label,item.title)
        holder.setText(R.id.tv_desc,item.remark)
        holder.setText(R.id.tv_time,item.successAt)
    }
}
