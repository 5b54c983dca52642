/*
 * Resets a login password from a mobile number, a verification code and a new password typed
 * twice. Edits to any of the four fields rerun checkConfirm, which sets mConfirmEnabled and the
 * button colour that ConfirmClickListener checks. The code button goes to SendCodeClickListener,
 * whose observer drives mIsCountDown and mTimer, and onDestroy stops that timer.
 */
package com.solsarex.zhifutong.ui.module.login

import android.graphics.Color
import android.os.Bundle

import cn.solsarex.android.common.ui.activity.ToolbarActivity

import com.jakewharton.rxbinding2.widget.RxTextView
import com.solsarex.zhifutong.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_forget_pwd.*

/**
 * 忘记密码
 */

class ForgetPwdActivity : ToolbarActivity() {

    // Set before a code request and cleared on failure or when the countdown ends; while true,
    // further code taps are ignored.
    var mIsCountDown: Boolean = false
    // Countdown subscription created by SendCodeObserver, kept here so onDestroy can dispose it.
    var mTimer: Disposable? = null
    // Countdown length in seconds; ticks elapsed are subtracted from it.
    val mTime: Int = 60
    // true when every input passes validation and the confirm button is active
    var mConfirmEnabled: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd)
        setToolbarTitle("设置登录密码")
        initEvent()
    }

    private fun initEvent() {
        // skipInitialValue drops the event emitted on subscribe, so checkConfirm runs only after
        // real edits and the button starts disabled.
        RxTextView.afterTextChangeEvents(etv_mobile)
                .skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { checkConfirm() }
        RxTextView.afterTextChangeEvents(etv_code)
                .skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { checkConfirm() }
        tv_get_code.setOnClickListener(SendCodeClickListener(this))
        RxTextView.afterTextChangeEvents(etv_pwd)
                .skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { checkConfirm() }
        RxTextView.afterTextChangeEvents(etv_pwd2)
                .skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { checkConfirm() }
        tv_confirm.setOnClickListener(ConfirmClickListener(this))
    }

    // Only recolours the button and sets mConfirmEnabled; it does not check that pwd and pwd2 match,
    // which is left to the server.
    private fun checkConfirm() {
        val mobile = etv_mobile.text.toString()
        val code = etv_code.text.toString()
        val pwd = etv_pwd.text.toString()
        val pwd2 = etv_pwd2.text.toString()
        // Only lengths are checked: an 11-character mobile, any code and two passwords of 8 to 16
        // characters enable the button.
        if (mobile.isNotEmpty() && mobile.length == 11 &&
                code.isNotEmpty() &&
                pwd.length in 8..16 && pwd2.length in 8..16) {
            mConfirmEnabled = true
            tv_confirm.setRvBackgroundColor(Color.parseColor("#ef2505"))
        } else {
            mConfirmEnabled = false
            // The leading 4d is the alpha byte of the ARGB string, so this draws the same red
            // translucent.
            tv_confirm.setRvBackgroundColor(Color.parseColor("#4def2505"))
        }
    }

    override fun onDestroy() {
        if (mTimer != null && !mTimer!!.isDisposed) {
            mTimer?.dispose()
            mTimer = null
        }
        super.onDestroy()
    }
}
