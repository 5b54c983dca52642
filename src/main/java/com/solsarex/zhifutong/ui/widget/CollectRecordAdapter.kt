/*
 * Binds each income record into the shared income/expense row layout as a collection entry that
 * always shows as positive. convert runs for every bound row, so each view it touches is set on
 * every call and a recycled row keeps nothing from its previous item. LoadMoreModule lets the
 * hosting list append further pages to the same data list.
 */
package com.solsarex.zhifutong.ui.widget

import android.graphics.Color
import android.widget.TextView

import cn.solsarex.android.common.util.NumberUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.IncomeExpandRecord
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView

class CollectRecordAdapter(data: MutableList<IncomeExpandRecord>) :
    BaseQuickAdapter<IncomeExpandRecord, BaseViewHolder>(
        R.layout.item_income_expand_record,
        data
    ),
    LoadMoreModule {
    override fun convert(helper: BaseViewHolder, item: IncomeExpandRecord) {
        val tvMoney = helper.getView<TextView>(R.id.tv_amount)
        tvMoney.setTextColor(Color.parseColor("#ef2505"))
        // The amount always uses the red color and a "+" prefix, formatted by NumberUtils.toString
        // with 2 as the digit argument.
        tvMoney.text = "+" + NumberUtils.toString(item.receivedMoney, 2)
        // setGone hides the view when its flag is true, so the pending badge appears only when
        // isPending is true.
        helper.setGone(R.id.tv_is_pending, !item.isPending)
        val tvPending = helper.getView<RoundTextView>(R.id.tv_is_pending)
        // With no trade user name the label is bizName alone; otherwise "-来自" and the name are
        // appended.
        if (item.tradeUserName.isNullOrEmpty()) {
            helper.setText(R.id.tv_type, item.bizName.toString())
        } else {
            helper.setText(R.id.tv_type, item.bizName + "-来自" + item.tradeUserName)
        }

        helper.setText(R.id.tv_date, item.createTime)
        helper.getView<TextView>(R.id.tv_remark).text = item.tradeUserRemark

        // The state text is hidden for every row of this adapter.
        helper.setGone(R.id.tv_state, true)
    }
}
