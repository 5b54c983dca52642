/*
 * Time-select listener whose callback ignores both the chosen date and the view.
 */
package com.solsarex.zhifutong.ui.module.authentication

import android.view.View
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Date

object EmptyTimeSelectListener : OnTimeSelectListener {
    override fun onTimeSelect(date: Date?, v: View?) {
    }
}
