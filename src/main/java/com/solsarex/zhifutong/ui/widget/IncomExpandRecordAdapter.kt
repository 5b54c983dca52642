/*
 * Renders income and expense records, deriving the amount style, two badges, the status text and
 * the type label from bizType and the string codes in bizStatus and tradeStatus. convert first
 * hides both badges and the status view. A sequence of when blocks may then turn them back on. The
 * block for bizType 3, 4 and 7 runs after the general block for 1 to 4 and 7 and overwrites what
 * it set, so the order of the blocks decides the final status. The date and the remark are copied
 * straight from createTime and content.
 */
package com.solsarex.zhifutong.ui.widget

import android.graphics.Color
import android.view.View
import android.widget.TextView

import cn.solsarex.android.common.util.NumberUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.IncomeExpandRecord

class IncomExpandRecordAdapter(data: MutableList<IncomeExpandRecord>) :
    BaseQuickAdapter<IncomeExpandRecord, BaseViewHolder>(
        R.layout.item_income_expand_record,
        data
    ),
    LoadMoreModule {
    override fun convert(helper: BaseViewHolder, item: IncomeExpandRecord) {
        val tvMoney = helper.getView<TextView>(R.id.tv_amount)
        if (NumberUtils.toDouble(item.amount) > 0) {
            tvMoney.setTextColor(Color.parseColor("#ef2505"))
            tvMoney.text = "+" + NumberUtils.toString(item.amount, 2)
        } else {
            tvMoney.setTextColor(Color.parseColor("#2f2f2f"))
            tvMoney.text = NumberUtils.toString(item.amount, 2)
        }
        val tvPending = helper.getView<View>(R.id.tv_is_pending)
        val tv_bad_flag = helper.getView<View>(R.id.tv_bad_flag)
        // Both badges start hidden so a recycled row never keeps a badge from its previous item;
        // only bizType 1 and 2 can turn them back on.
        tvPending.visibility = View.GONE
        tv_bad_flag.visibility = View.GONE

        when (item.bizType) {
            1 -> {
                // The pending badge needs all of tradeStatus "1", isRefund 0 and bizStatus "4";
                // the bad-flag badge shows whenever isRefund is 1.
                tvPending.visibility =
                    if (item.tradeStatus == "1" && item.isRefund == 0 && item.bizStatus == "4") View.VISIBLE else View.GONE
                tv_bad_flag.visibility = if (item.isRefund == 1) View.VISIBLE else View.GONE
            }
            // bizType 2 follows exactly the same badge rules as bizType 1.
            2,
            -> {
                tvPending.visibility =
                    if (item.tradeStatus == "1" && item.isRefund == 0 && item.bizStatus == "4") View.VISIBLE else View.GONE
                tv_bad_flag.visibility = if (item.isRefund == 1) View.VISIBLE else View.GONE
            }
        }

        val tvStatusAndType =
            helper.getView<TextView>(R.id.tv_state)
        tvStatusAndType.visibility = View.GONE
        when (item.bizType) {
            1,
            2,
            3,
            4,
            7,
            -> {
                // For types 1, 2, 3, 4 and 7 the status shows only for bizStatus "3", "4" or "-2".
                // "3" gives a pending text in orange, "4" a completed text in gray and "-2" a
                // closed text in gray. bizType 1 gets the receiving wording and the other types
                // get the paying wording.
                tvStatusAndType.visibility =
                    if (item.bizStatus == "3" || item.bizStatus == "4" || item.bizStatus == "-2")
                        View.VISIBLE
                    else
                        View.GONE
                if (item.bizStatus == "3") {
                    tvStatusAndType.text = if (item.bizType == 1) "待收款" else "待付款"
                    tvStatusAndType.setTextColor(Color.parseColor("#ff8800"))
                } else if (item.bizStatus == "4") {
                    tvStatusAndType.text = if (item.bizType == 1) "已收款" else "已付款"
                    tvStatusAndType.setTextColor(Color.parseColor("#888888"))
                } else if (item.bizStatus == "-2") {
                    tvStatusAndType.text = "交易关闭"
                    tvStatusAndType.setTextColor(Color.parseColor("#888888"))

                }
            }

        }


        // For types 3 and 4 this block always shows the status and replaces the earlier text and
        // color. "1" means processing in orange and "2" means success in gray. Any other value,
        // including "3", "4" and "-2", gives failure in red. For example, bizType 3 with bizStatus
        // "4" first gets "已付款" and ends as "转出失败".
        when (item.bizType) {
            3,
            4,
            -> {
                tvStatusAndType.visibility = View.VISIBLE
                if (item.bizStatus == "1") {
                    tvStatusAndType.text = "处理中"
                    tvStatusAndType.setTextColor(Color.parseColor("#ff8800"))
                } else if (item.bizStatus == "2") {
                    tvStatusAndType.text = if (item.bizType == 3) "转出成功" else "转入成功"
                    tvStatusAndType.setTextColor(Color.parseColor("#888888"))
                } else {
                    tvStatusAndType.text = if (item.bizType == 3) "转出失败" else "转入失败"
                    tvStatusAndType.setTextColor(Color.parseColor("#ef2505"))
                }
            }
            // Type 7 follows the same three-way pattern with refund wording.
            7 -> {

                tvStatusAndType.visibility = View.VISIBLE
                if (item.bizStatus == "1") {
                    tvStatusAndType.text = "处理中"
                    tvStatusAndType.setTextColor(Color.parseColor("#ff8800"))
                } else if (item.bizStatus == "2") {
                    tvStatusAndType.text = "退款成功"
                    tvStatusAndType.setTextColor(Color.parseColor("#888888"))
                } else {
                    tvStatusAndType.text = "退款失败"
                    tvStatusAndType.setTextColor(Color.parseColor("#ef2505"))
                }
            }
        }
        helper.getView<TextView>(R.id.tv_date).text = item.createTime


        val tvTypeText =
            helper.getView<TextView>(R.id.tv_type)
        // Type 1 appends "-来自" plus the trade user name and type 2 appends "-给" plus the name,
        // each only when the name is present. Any type other than 1, 2 and 7 shows bizName alone.
        when (item.bizType) {
            1,
            -> {
                tvTypeText.text =
                    item.bizName + if (!item.tradeUserName
                            .isNullOrEmpty()
                    ) "-来自" + item.tradeUserName else ""
            }

            2 -> {
                tvTypeText.text =
                    item.bizName + if (!item.tradeUserName
                            .isNullOrEmpty()
                    ) "-给" + item.tradeUserName else ""
            }

            7 -> {
                // Type 7 chooses the wording by the sign of the amount: a positive value reads as
                // incoming, while zero or a negative value reads as outgoing.
                if (NumberUtils.toDouble(item.amount) > 0)
                    tvTypeText.text =
                        item.bizName + if (!item.tradeUserName
                                .isNullOrEmpty()
                        ) "-来自" + item.tradeUserName else ""
                else
                    tvTypeText.text =
                        item.bizName + if (!item.tradeUserName
                                .isNullOrEmpty()
                        ) "-给" + item.tradeUserName else ""

            }
            else -> {
                tvTypeText.text = item.bizName
            }
        }

        helper.getView<TextView>(R.id.tv_remark).text = item.content
    }
}
