/*
 * Renders a sectioned list of bank branches. Header entries show their header text in the
 * character-title layout. Item entries show the branch name with a selection icon: the row whose
 * ylBankBranchCode equals mselectId gets the selected image and every other row gets the
 * unselected one. A changed mselectId takes effect only when rows are rebound.
 */
package com.solsarex.zhifutong.entity

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R

class BankBranchSelectAdapter (data: MutableList<BankBranchSectionEntity>): BaseSectionQuickAdapter<BankBranchSectionEntity,BaseViewHolder>(R.layout.item_char_header,R.layout.item_area_select,data) {
    var mselectId:String?=null


    override fun convert(holder: BaseViewHolder, item: BankBranchSectionEntity) {
        val bankInfo = item.bankInfo
        val tvName = holder.getView<TextView>(R.id.item_area_name)
        tvName.text = bankInfo?.ylBankBranchName
        val img = holder.getView<ImageView>(R.id.item_img)
        // With a null bankInfo the left side is null, so such a row shows as selected when
        // mselectId is also null.
        if(bankInfo?.ylBankBranchCode == mselectId){
            img.setImageResource(R.mipmap.button_select_02)
        }else{
            img.setImageResource(R.mipmap.button_select_01)
        }
    }

    /**
     * Called for entries whose isHeader is true, which fill only the title text.
     */
    override fun convertHeader(helper: BaseViewHolder, item: BankBranchSectionEntity) {
        val view = helper.getView<TextView>(R.id.char_title)
        view.text = item.header
    }
}
