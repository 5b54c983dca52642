/*
 * Builds a sectioned bank list. BaseSectionQuickAdapter sends header entries to convertHeader with
 * item_char_header and all other entries to convert with item_bank. The bank whose bankCode equals
 * mSelectCode gets a different text color from the rest.
 */
package com.solsarex.zhifutong.ui.widget

import android.graphics.Color
import android.widget.TextView

import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.BankInfoMutiEntity

class BankSelectAdapter(data: MutableList<BankInfoMutiEntity>) :
        BaseSectionQuickAdapter<BankInfoMutiEntity, BaseViewHolder>(R.layout.item_char_header, R.layout.item_bank, data),LoadMoreModule {

    var mSelectCode: String? = null

    override fun convert(holder: BaseViewHolder, item: BankInfoMutiEntity) {
        val txt = holder.getView<TextView>(R.id.tv_bank)
        val entity = item.bankInfo
        // Non-header entries must carry bankInfo, because the !! throws NullPointerException when
        // it is null.
        txt.text = entity!!.bankName;
        // Each branch sets the color, so a recycled row never keeps the highlight from the row it
        // showed before.
        if (entity.bankCode == mSelectCode) {
            txt.setTextColor(Color.parseColor("#ef2505"));
        } else {
            txt.setTextColor(Color.parseColor("#2f2f2f"));
        }
    }

    /**
     * Only the header text is read here, so header entries need no bankInfo.
     */
    override fun convertHeader(helper: BaseViewHolder, item: BankInfoMutiEntity) {
        helper.getView<TextView>(R.id.tv_header_title).text = item.header
    }
}
