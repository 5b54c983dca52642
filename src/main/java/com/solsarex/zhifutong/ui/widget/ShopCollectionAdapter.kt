/*
 * Shows each collection code with its store, creation date, count and decimal-formatted total, and
 * styles the row by isEnable. Only isEnable == 1 counts as active, and any other value gets the
 * stopped styling.
 */
package com.solsarex.zhifutong.ui.widget

import android.graphics.Color

import cn.solsarex.android.common.util.NumberUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.ShopCollection
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView

class ShopCollectionAdapter(data: MutableList<ShopCollection>) : BaseQuickAdapter<ShopCollection, BaseViewHolder>(R.layout.item_shop_collection,data),LoadMoreModule{
    override fun convert(holder: BaseViewHolder, item: ShopCollection) {
        holder.setText(R.id.tv_name,item.collectionCodeName)
        holder.setText(R.id.tv_create_date,item.storeName+" "+item.createDate+"创建")
        holder.setText(R.id.tv_count,item.count.toString())
        holder.setText(R.id.tv_all_amount,NumberUtils.toStringDecimal(item.allAmount))
        val tv_state = holder.getView<RoundTextView>(R.id.tv_state)
        // Both branches set the same views (badge colours and text, the code and share buttons,
        // and the toggle text), so a recycled row never keeps the other state. The toggle text
        // names the opposite action; for example, an active row offers to stop.
        if(item.isEnable==1){
            tv_state.setRvBackgroundColor(Color.parseColor("#fff3f3"))
            tv_state.setTextColor(context.resources.getColor(R.color.color_ef2505))
            tv_state.setText("收款中")
            holder.setVisible(R.id.tv_code,true)
            holder.setVisible(R.id.tv_share,true)
            holder.setText(R.id.tv_change_state,"停止收款")
        }else{
            tv_state.setRvBackgroundColor(Color.parseColor("#efefef"))
            tv_state.setTextColor(Color.parseColor("#a2a2a2"))
            tv_state.setText("停止收款")
            // setVisible(false) hides the buttons but keeps their space in the row, unlike
            // setGone.
            holder.setVisible(R.id.tv_code,false)
            holder.setVisible(R.id.tv_share,false)
            holder.setText(R.id.tv_change_state,"重启收款")
        }
    }
}
