/*
 * Requests a reset verification code for the typed mobile after checking it is non-empty and 11
 * characters long and that no countdown is running, handing the result to SendCodeObserver.
 */
package com.solsarex.zhifutong.ui.module.login

import android.view.View

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.util.ToastUtils

import com.solsarex.zhifutong.service.UserService

import kotlinx.android.synthetic.main.activity_forget_pwd.*

class SendCodeClickListener(val activity: ForgetPwdActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val mobile = activity.etv_mobile.text.toString()
        if (mobile.isEmpty()) {
            ToastUtils.show("请输入手机号")
            return
        }
        if (mobile.length != 11) {
            ToastUtils.show("手机号格式不对")
            return
        }
        if (activity.mIsCountDown) {
            return
        }
        // Set before the request so taps during the call are ignored too.
        activity.mIsCountDown = true
        UserService.sendValidateCodeToForgetPwd(mobile)
                .compose(ResponseTransformer.transform())
                .compose(activity.bindUntilDestroy())
                .subscribe(SendCodeObserver(this))
    }
}
