/*
 * Fills wallet record rows with fixed sample text. Only the row's layout position decides whether
 * a row reads as money in or money out, and no field of the bound item is read.
 */
package com.solsarex.zhifutong.ui.widget

import android.util.Log

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.FundsRecordEntity

class FundsRecordAdapter(data: MutableList<FundsRecordEntity>) :
    BaseQuickAdapter<FundsRecordEntity, BaseViewHolder>(
        R.layout.item_wallet_record,
        data
    ), LoadMoreModule {


    override fun convert(holder: BaseViewHolder, item: FundsRecordEntity) {
        // Logs every bound position under the tag "TAG".
        val position = holder.layoutPosition; Log.i("TAG", "convert: position--:$position")

        // Even positions become +22 with "转入" in color_ef2505; odd positions become -22 with "转出"
        // in color_2f. For example, position 3 is odd and shows "-22.00".
        val amount = if (position % 2 == 0) 22 else -22
        holder.setText(R.id.tv_money, if (amount > 0) "+22.00" else "-22.00")
        holder.setText(R.id.tv_label, if (amount > 0) "转入" else "转出")
        holder.setText(R.id.tv_remark, "商户优享权益")
        holder.setText(R.id.tv_time, "12-07 18:16")
        holder.setTextColor(
            R.id.tv_money,
            context.resources.getColor(if (amount > 0) R.color.color_ef2505 else R.color.color_2f)
        );


    }
}
