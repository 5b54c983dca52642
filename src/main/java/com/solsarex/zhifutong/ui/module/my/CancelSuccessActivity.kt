/*
 * Shows the screen displayed after an account is cancelled. Its one button clears the
 * application's cached customer info and opens the password login through startForInvalid. Back is
 * swallowed, so that button is the only way off the screen.
 */
package com.solsarex.zhifutong.ui.module.my

import android.os.Bundle
import android.view.View

import cn.solsarex.android.common.ui.activity.BaseActivity

import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.module.login.LoginByPwdActivity
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView

/**
 * 注销账户成功的页面
 */
class CancelSuccessActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_success)

        findViewById<RoundTextView>(R.id.tv_confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val application: MyApplication = application as MyApplication
                // The cached info is cleared first, so the login screen starts with no customer
                // info held in the application.
                application.setCusInfoV(null)

                LoginByPwdActivity.startForInvalid(this@CancelSuccessActivity, null)
            }
        })
    }

    override fun onBackPressed() {
        //禁止点击back
    }
}
