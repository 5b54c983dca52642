/*
 * Renders each BankCardInfo as a card with a circular logo loaded through Glide, the bank name,
 * the account number's last four characters and a background from bankColor. A default badge is
 * shown only when isDefault is 1. LoadMoreModule lets the list use the library's load-more
 * support.
 */
package com.solsarex.zhifutong.ui.widget

import android.graphics.Color
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.BankCardInfo
import com.solsarex.zhifutong.ui.view.roundview.RoundRelativeLayout

class BankCardAdapter(data: MutableList<BankCardInfo>) : BaseQuickAdapter<BankCardInfo, BaseViewHolder>(R.layout.item_bank_card, data), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: BankCardInfo) {
        val imgIcon = holder.getView<ImageView>(R.id.iv_bank_icon)
        // Glide replaces any earlier request on the same ImageView, so a recycled holder does not
        // end up with a stale logo.
        context.let { Glide.with(it).load(item.bankLogo).circleCrop().into(imgIcon) }
        holder.setText(R.id.txt_bank_name, item.bankName)
        if (!item.bankAcctNo.isNullOrEmpty()) {
            // Keeps the last four characters; for example, "6222021234" shows as "1234".
            val shortNo = item.bankAcctNo!!.substring(item.bankAcctNo!!.length - 4)
            holder.setText(R.id.tv_card_no, shortNo)
        } else {
            // Clearing the text keeps a recycled holder from showing another card's digits.
            holder.setText(R.id.tv_card_no, "")
        }
        val card = holder.getView<RoundRelativeLayout>(R.id.c_card)
        // A card without a color gets the layout's blue back, so a recycled card never keeps the
        // previous item's; parseColor throws on a malformed string.
        if (!item.bankColor.isNullOrEmpty()) {
            card.setRvBackgroundColor(Color.parseColor(item.bankColor));
        } else {
            card.setRvBackgroundColor(Color.parseColor("#156BFF"))
        }
        // Any isDefault value other than 1, including 0, hides the badge.
        holder.setVisible(R.id.tv_default, item.isDefault == 1)
    }
}
