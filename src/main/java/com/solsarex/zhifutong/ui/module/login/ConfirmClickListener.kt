/*
 * Handles taps on the confirm button of the password-reset screen: if the activity reports its
 * inputs valid, it reads the mobile, code and both password fields and sends them via
 * UserService.forgetPwd, bound to the activity's lifetime, with ResetPwdObserver handling the
 * result.
 */
package com.solsarex.zhifutong.ui.module.login

import android.view.View

import cn.solsarex.android.common.http.flowable.ResponseTransformer

import com.solsarex.zhifutong.service.UserService

import kotlinx.android.synthetic.main.activity_forget_pwd.*

class ConfirmClickListener(val activity: ForgetPwdActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // mConfirmEnabled comes from checkConfirm; taps while the button is dimmed do nothing.
        if (!activity.mConfirmEnabled) {
            return
        }
        // Values are read at tap time, so the request carries whatever the fields hold now.
        val mobile = activity.etv_mobile.text.toString()
        val code = activity.etv_code.text.toString()
        val pwd = activity.etv_pwd.text.toString()
        val pwd2 = activity.etv_pwd2.text.toString()
        UserService.forgetPwd(mobile, code, pwd, pwd2)
                .compose(ResponseTransformer.transform())
                .compose(activity.bindUntilDestroy())
                .subscribe(ResetPwdObserver(this))
    }
}
