/*
 * Shows a fetched area list in a select dialog and stores the picked entry as the activity's
 * province. It reaches the activity's fields and views through the click listener that started the
 * request.
 */
package com.solsarex.zhifutong.ui.module.authentication

import com.solsarex.zhifutong.entity.BankArea
import com.solsarex.zhifutong.ui.view.dialog.CommonSelectDialog
import com.solsarex.zhifutong.ui.widget.BankAreaAdapter
import com.solsarex.zhifutong.utils.HttpObserver

class AreaListObserver(private val listener: AreaClickListener) :
    HttpObserver<Any>() {
    override fun onSucceed(o: Any?) {
        onSucceed(o as List<BankArea>)
    }

    protected fun onSucceed(t: List<BankArea>) {
        val selectDialog = CommonSelectDialog<BankArea>()
        val adapter = BankAreaAdapter(t.toMutableList())
        adapter.mselectId = listener.activity.mProvince?.shortNo
        selectDialog.adapter = adapter
        adapter.setOnItemClickListener { adapter1, _, position ->
            listener.activity.mProvince = adapter1.data[position] as BankArea
            // Clearing mCity and resetting its label keeps a city picked under an earlier province
            // from staying selected.
            listener.activity.mCity = null
            listener.activity.mTvProvince?.text = listener.activity.mProvince?.itemName
            listener.activity.mTvCity?.text = "请选择城市"
            selectDialog.dismiss()
        }
        selectDialog.show(listener.activity.supportFragmentManager, "bankarea")
    }
}
