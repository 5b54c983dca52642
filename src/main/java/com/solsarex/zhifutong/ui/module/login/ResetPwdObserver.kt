/*
 * Shows a success toast and closes the reset screen once forgetPwd succeeds; failures are not
 * handled here.
 */
package com.solsarex.zhifutong.ui.module.login

import cn.solsarex.android.common.util.ToastUtils

import com.solsarex.zhifutong.utils.HttpObserver

class ResetPwdObserver(private val clickListener: ConfirmClickListener) : HttpObserver<Any>() {
    override fun onSucceed(t: Any?) {
        ToastUtils.show("密码设置成功")
        clickListener.activity.finish()
    }
}
