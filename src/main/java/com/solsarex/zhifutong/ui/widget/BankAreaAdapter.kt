/*
 * Lists BankArea items by itemName, with a radio image that shows the selected drawable only for
 * the item whose shortNo equals mselectId.
 */
package com.solsarex.zhifutong.ui.widget

import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.BankArea

class BankAreaAdapter(data: MutableList<BankArea>) : BaseQuickAdapter<BankArea, BaseViewHolder>(R.layout.item_area_select, data) {

    /**
     * Holds the chosen shortNo. Kotlin's == compares nullable strings by value, so a null here
     * also marks any item whose shortNo is null.
     */
    var mselectId: String? = null;

    override fun convert(holder: BaseViewHolder, item: BankArea) {
        holder.getView<TextView>(R.id.txt_name).text = item.itemName
        val img = holder.getView<ImageView>(R.id.img_select)
        if (item.shortNo == mselectId) {
            img.setImageResource(R.mipmap.button_select_02)
        } else {
            img.setImageResource(R.mipmap.button_select_01)
        }
    }
}
