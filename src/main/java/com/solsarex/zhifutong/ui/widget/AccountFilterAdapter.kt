/*
 * Binds each Account into a filter chip whose background, text color and check icon all follow its
 * select flag, and gives the chip horizontal margins based on its place in a row of three.
 * BaseQuickAdapter calls convert for each row it binds, so a changed select flag appears only once
 * that row is bound again.
 */
package com.solsarex.zhifutong.ui.widget

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.solsarex.android.common.util.UiUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Account

class AccountFilterAdapter(data: MutableList<Account>) : BaseQuickAdapter<Account, BaseViewHolder>(R.layout.item_account_filter, data) {

    override fun convert(holder: BaseViewHolder, item: Account) {
        val vCotent = holder.getView<View>(R.id.view_content)
        val tvName = holder.getView<TextView>(R.id.tv_name)
        holder.setText(R.id.tv_name, item.name)
        // Both branches set the background, the text color and the check icon, so a recycled
        // holder keeps nothing from the item it showed before.
        if (item.select) {
            vCotent.setBackgroundResource(R.drawable.shape_ec_corner_sel)
            tvName.setTextColor(Color.parseColor("#ef2505"))
            holder.setVisible(R.id.iv_is_check, true)
        } else {
            vCotent.setBackgroundResource(R.drawable.shape_ec_corner)
            tvName.setTextColor(Color.parseColor("#000000"))
            holder.setVisible(R.id.iv_is_check, false)
        }
        // The cast holds only while view_content is the item's root view, the one RecyclerView
        // lays out directly.
        val itemLp = vCotent.layoutParams as RecyclerView.LayoutParams
        // Every chip gets 15dp on the left; with the check below, position 5 (5 % 3 == 2) gets
        // 15dp on both sides, while positions 3 and 4 get it only on the left.
        itemLp.leftMargin = UiUtils.dp2px(context, 15f)
        // the last item of each row of three also gets a right margin
        if (holder.layoutPosition % 3 == 2) {
            itemLp.rightMargin = UiUtils.dp2px(context, 15f)
        } else {
            itemLp.rightMargin = 0 // item间隔设置为0
        }
    }
}
