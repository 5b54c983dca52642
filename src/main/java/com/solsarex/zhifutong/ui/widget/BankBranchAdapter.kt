/*
 * Uses the same radio-list binding and the same item layout as the area list, keyed on
 * ylBankBranchCode. It also mixes in LoadMoreModule, so the list can use the library's load-more
 * support.
 */
package com.solsarex.zhifutong.ui.widget

import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.BankBranch

class BankBranchAdapter(data: MutableList<BankBranch>) : BaseQuickAdapter<BankBranch, BaseViewHolder>(R.layout.item_area_select, data) ,LoadMoreModule{

    /**
     * Branch code of the chosen row. It is compared by value, so leaving it null also selects
     * items whose code is null.
     */
    var mselectId: String? = null;

    override fun convert(holder: BaseViewHolder, item: BankBranch) {
        holder.getView<TextView>(R.id.txt_name).text = item.ylBankBranchName
        val img = holder.getView<ImageView>(R.id.img_select)
        if (item.ylBankBranchCode == mselectId) {
            img.setImageResource(R.mipmap.button_select_02)
        } else {
            img.setImageResource(R.mipmap.button_select_01)
        }
    }
}
