/*
 * Shows the cities of the chosen province in a select dialog. A pick stores the city, builds
 * mAreaName and shows it in tv_area.
 */
package com.solsarex.zhifutong.ui.module.authentication

import android.widget.TextView
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.BankArea
import com.solsarex.zhifutong.ui.view.dialog.CommonSelectDialog
import com.solsarex.zhifutong.ui.widget.BankAreaAdapter
import com.solsarex.zhifutong.utils.HttpObserver

class CityListObserver(private val listener: CityClickListener) : HttpObserver<Any>() {
    override fun onSucceed(o: Any?) {
        onSucceed(o as List<BankArea>)
    }

    protected fun onSucceed(t: List<BankArea>) {
        val selectDialog = CommonSelectDialog<BankArea>()
        val adapter = BankAreaAdapter(t.toMutableList())
        adapter.mselectId = listener.activity.mCity?.shortNo
        selectDialog.adapter = adapter
        adapter.setOnItemClickListener { adapter, _, position ->
            listener.activity.mCity = adapter.data[position] as BankArea
            // The name joins the province and city names with no separator; province "A" and city
            // "B" give "AB".
            listener.activity.mAreaName = listener.activity.mProvince?.itemName + listener.activity.mCity?.itemName
            listener.activity.findViewById<TextView>(R.id.tv_area)
                .setText(listener.activity.mAreaName)
            selectDialog.dismiss()
            // Closes the enclosing area dialog as well as the picker, so one city pick ends the
            // whole area choice.
            listener.dialog.dismiss()
        }
        selectDialog.show(listener.activity.supportFragmentManager, "bankarea")
    }
}
