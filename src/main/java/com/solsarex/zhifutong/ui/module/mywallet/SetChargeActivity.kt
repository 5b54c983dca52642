/*
 * Shows a screen whose commit button opens a custom dialog with an amount and an account number.
 * The dialog lets the user close it or copy the account number to the clipboard. It is sized to
 * full width over a transparent background.
 */
package com.solsarex.zhifutong.ui.module.mywallet

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.CommonUtils
import cn.solsarex.android.common.util.NumberUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Account
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView

class SetChargeActivity: ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_set_charge)

        setToolbarTitle("转入资金到余额")

        findViewById<RoundTextView>(R.id.tv_commit).setOnClickListener(object: View.OnClickListener {

            override fun onClick(v: View?) {
                val acct = Account()
                acct.acctNo = "111111111111111111111"
                showDialog(acct, "200")
            }
        })
    }

    /**
     * A null account returns without showing anything. Each call inflates a new dialog view and
     * wires its close and copy buttons.
     */
    private fun showDialog(acct: Account?, money: String) {
        if (acct == null) return
        val dialog = AlertDialog.Builder(this).create()
        val view = layoutInflater.inflate(R.layout.dialog_charge, null)
        view.findViewById<View>(R.id.view_close).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        // The amount string is formatted by NumberUtils.toString with 2 passed as the digit count.
        view.findViewById<TextView>(R.id.tv_money).text = NumberUtils.toString(money, 2)
        view.findViewById<TextView>(R.id.tv_no).text = acct.acctNo
        view.findViewById<View>(R.id.tv_copy).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                CommonUtils.copyToBoard(this@SetChargeActivity, acct.acctNo)
                ToastUtils.show("复制成功")
            }

        })

        // The content view is set after show() because an AlertDialog installs its own layout
        // while it is first being shown, which would replace a view set earlier.
        dialog.show()
        dialog.setContentView(view)

        //  设置宽度
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        //   设置背景透明
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Clearing this flag lets the soft keyboard appear for focusable views in the custom
        // layout, which AlertDialog otherwise blocks.
        dialog.window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
    }
}
