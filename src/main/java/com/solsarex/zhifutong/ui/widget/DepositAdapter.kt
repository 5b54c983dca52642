/*
 * Shows each account as a selectable deposit row. The bank name, holder name and account number
 * are copied straight from the Account fields into the three text views, with no formatting or
 * masking.
 */
package com.solsarex.zhifutong.ui.widget

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Account

class DepositAdapter(data: MutableList<Account>) :
    BaseQuickAdapter<Account, BaseViewHolder>(
        R.layout.item_deposit_select, data
    ),
    LoadMoreModule {
    override fun convert(helper: BaseViewHolder, item: Account) {
        helper.setText(R.id.tv_bank, item.bankName)
        helper.setText(R.id.tv_name, item.acctName)
        helper.setText(R.id.tv_no, item.acctNo)
    }
}
