/*
 * Shows accounts as filter chips in a grid. Each Account's select flag drives the chip's
 * background drawable, its text color and its check icon. Horizontal margins are computed from the
 * row's layout position, so the third chip of each group of three also gets a right margin.
 */
package com.solsarex.zhifutong.ui.widget

import android.graphics.Color
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.solsarex.android.common.util.UiUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Account

class FundsFilterAdapter(data: MutableList<Account>) :
    BaseQuickAdapter<Account, BaseViewHolder>(R.layout.item_funds_filter, data) {

    var checkPosition: Int = -1

    fun setPosition(position: Int) {
        checkPosition = position
    }

    override fun convert(helper: BaseViewHolder, item: Account) {

        val view = helper.getView<RelativeLayout>(R.id.view_content)
        val tv = helper.getView<TextView>(R.id.tv_name)
        val position = helper.adapterPosition

        // A selected item gets the selected drawable, red text and a visible check icon; an
        // unselected one gets the plain drawable, black text and an invisible check that keeps its
        // space.
        if (item.select) {
            view.setBackgroundResource(R.drawable.shape_ec_corner_sel)
            tv.setTextColor(Color.parseColor("#ef2505"))
            helper.setVisible(R.id.iv_is_check, true)
        } else {
            view.setBackgroundResource(R.drawable.shape_ec_corner)
            tv.setTextColor(Color.parseColor("#000000"))
            helper.setVisible(R.id.iv_is_check, false)

        }
        helper.setText(R.id.tv_name, item.name)
        // The cast to RecyclerView.LayoutParams only holds when view_content is the item's root
        // view inside the RecyclerView.
        val params = view.layoutParams as RecyclerView.LayoutParams
        params.leftMargin = UiUtils.dp2px(context, 15F)

        // Every chip gets a 15dp left margin, and positions 2, 5, 8 and so on also get a 15dp
        // right margin; for example position 5 gives 5 % 3 = 2.
        if (helper.layoutPosition % 3 == 2) {
            params.rightMargin = UiUtils.dp2px(context, 15f)
        } else {
            params.rightMargin = 0
        }

    }
}
