/*
 * Shows each Account's name and icon, and marks one row as chosen by comparing the row's layout
 * position with selectPos.
 */
package com.solsarex.zhifutong.ui.widget

import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Account

class AccountSelectAdapter(data: MutableList<Account>) : BaseQuickAdapter<Account, BaseViewHolder>(R.layout.item_pay_type_select, data) {

     /**
      * Position of the marked row, 0 by default so the first row starts marked; after changing it,
      * the old and new rows must be bound again for the mark to move.
      */
     var selectPos = 0
    override fun convert(holder: BaseViewHolder, item: Account) {
        holder.getView<TextView>(R.id.tv_type_name).text = item.name
        holder.getView<ImageView>(R.id.img_type).setImageResource(item.icon)
        holder.setVisible(R.id.img_select, selectPos == holder.layoutPosition)
    }
}
