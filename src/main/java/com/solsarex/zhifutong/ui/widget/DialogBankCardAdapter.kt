/*
 * Lists bank cards in a dialog, each with a logo, a shortened account label, a selection tick and
 * an optional recommendation note. convert reads selectPosition on every bind. After changing it,
 * the caller has to refresh the affected rows before the tick moves.
 */
package com.solsarex.zhifutong.ui.widget

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.BankCardInfo

class DialogBankCardAdapter(data: MutableList<BankCardInfo>) :
    BaseQuickAdapter<BankCardInfo, BaseViewHolder>(R.layout.dialog_item_bank_card, data),
    LoadMoreModule {

    /**
     * Layout position of the row that shows the tick; it starts at 0, so the first card shows as
     * selected.
     */
    var selectPosition = 0

    override fun convert(helper: BaseViewHolder, item: BankCardInfo) {
        // Glide loads the logo from bankLogo, crops it to a circle and puts it into iv_logo, using
        // the adapter's context.
        Glide.with(context)
            .load(item.bankLogo)
            .circleCrop()
            .into(helper.getView<ImageView>(R.id.iv_logo))
        // only the last four digits of the account number are shown
        var info: String? = if (item.bankAcctNo.isNullOrEmpty())
            // With an account number the label keeps only its last four characters, e.g.
            // "1234567890" gives bankName + "(7890)"; without one it is the bank name alone.
            item.bankName
        else
            item.bankName.toString() + "(" + item.bankAcctNo?.substring(item.bankAcctNo!!.length - 4) + ")"
        helper.setText(R.id.tv_type, info)
        // setVisible switches between VISIBLE and INVISIBLE, so the tick keeps its space and
        // labels stay aligned across rows.
        if (helper.layoutPosition == selectPosition) {
            helper.setVisible(R.id.iv_select, true)
        } else {
            helper.setVisible(R.id.iv_select, false)
        }

        // Only isRecommend == 1 shows the recommend tag and a prompt filled from remark; any other
        // value hides both.
        if (item.isRecommend == 1) {
            helper.setGone(R.id.tv_recommend, false)
            helper.setGone(R.id.tv_prompt, false)
            helper.setText(R.id.tv_prompt, item.remark)
        } else {
            helper.setGone(R.id.tv_recommend, true)
            helper.setGone(R.id.tv_prompt, true)
        }
    }
}
