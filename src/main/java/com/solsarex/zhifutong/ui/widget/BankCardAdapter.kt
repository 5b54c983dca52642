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
        context.let { Glide.with(it).load(item.bankLogo).circleCrop().into(imgIcon) }
        holder.setText(R.id.txt_bank_name, item.bankName)
        if (!item.bankAcctNo.isNullOrEmpty()) {
            // Shows only the last four digits; an account number shorter than four characters
            // would make the start index negative and throw.
            val shortNo = item.bankAcctNo!!.substring(item.bankAcctNo!!.length - 4)
            holder.setText(R.id.tv_card_no, shortNo)
        }
        val card = holder.getView<RoundRelativeLayout>(R.id.c_card)
        // Only a non-empty color is applied, so a recycled card keeps the previous item's
        // background when this one has none; parseColor throws on a malformed string.
        if (!item.bankColor.isNullOrEmpty()) {
            card.setRvBackgroundColor(Color.parseColor(item.bankColor));
        }
        // Only isDefault equal to 1 counts as default; any other value hides the label.
        holder.setVisible(R.id.tv_default, item.isDefault == 1)
    }
}
