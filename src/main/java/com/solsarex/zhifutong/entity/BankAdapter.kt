/*
 * Binds each BankInfo to a row that shows its bank name. The row whose bankCode equals mSelectCode
 * is drawn in the highlight color and the others in the default color.
 */
package com.solsarex.zhifutong.entity

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R

class BankAdapter (data: MutableList<BankInfo>): BaseQuickAdapter<BankInfo, BaseViewHolder>(R.layout.item_bank,data) {

    var mSelectCode:String?=null

    override fun convert(holder: BaseViewHolder, item: BankInfo) {
        val view = holder.getView<TextView>(R.id.item_bank_name)
        view.text=item.bankName
        // A changed mSelectCode shows only when rows are rebound, and a null mSelectCode matches
        // items whose bankCode is null.
        if(item.bankCode==mSelectCode){
            view.setTextColor(Color.parseColor("#ef2505"))
        }else{
            view.setTextColor(Color.parseColor("#2f2f2f"))
        }
    }
}
