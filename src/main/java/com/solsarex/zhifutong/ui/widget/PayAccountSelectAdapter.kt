/*
 * Lists pay accounts with a single-choice marker: a row shows the selected image when its layout
 * position equals selectPosition, and the unselected image otherwise.
 */
package com.solsarex.zhifutong.ui.widget

import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Account

class PayAccountSelectAdapter(data: MutableList<Account>) : BaseQuickAdapter<Account, BaseViewHolder>(R.layout.item_pay_account_select, data) {
    /**
     * Defaults to 0, so the first row starts selected; changing it does not redraw rows by itself,
     * and only rows bound afterwards reflect it.
     */
    var selectPosition = 0
    override fun convert(holder: BaseViewHolder, item: Account) {

        // The recommend tag appears only on the first row, and its description is always hidden.
        holder.setGone(R.id.tv_recommend,!(holder.layoutPosition==0))
            .setGone(R.id.tv_recommend_desc, true)

        val img_select = holder.getView<ImageView>(R.id.img_select)
        if (holder.layoutPosition == selectPosition) {
            img_select.setImageResource(R.mipmap.button_select_02)
        } else {
            img_select.setImageResource(R.mipmap.button_select_01)
        }
        holder.setText(R.id.tv_name,item.name)
        holder.setImageResource(R.id.img_icon,item.icon)
    }

}
