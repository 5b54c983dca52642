/*
 * Checks the phone number, then requests an SMS code. It marks the activity as counting down, so
 * SmsCodeObserver can run the timer.
 */
package com.solsarex.zhifutong.ui.module.authentication

import android.view.View
import android.widget.EditText
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.util.ToastUtils
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.service.AuthenticationService

class SmsCodeClickListener(val activity: AuthenticationActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val phone = activity.findViewById<EditText>(R.id.etv_phone)
        if (phone.text.toString().isEmpty()) {
            ToastUtils.show("请输入手机号")
            return
        }
        // Only the length is checked: any input of exactly 11 characters passes, whatever they
        // are.
        if (phone.text.toString().length != 11) {
            ToastUtils.show("手机号格式不对")
            return
        }
        if (activity.mIsCountDown) {
            return
        }
        // The flag is set before the request goes out, so taps while the call is pending are also
        // ignored; SmsCodeObserver clears it on failure or when the countdown ends.
        activity.mIsCountDown = true //开启倒计时

        AuthenticationService.getSmsCode(
            phone.text.toString()
        )
            .compose(ResponseTransformer.transform())
            .compose(activity.bindUntilDestroy())
            .subscribe(SmsCodeObserver(this))
    }
}
