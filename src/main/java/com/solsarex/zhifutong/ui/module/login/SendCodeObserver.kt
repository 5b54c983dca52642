/*
 * On a sent code, greys the code button and runs a once-per-second countdown on the main thread,
 * storing it in the activity's mTimer; at zero it restores the button and clears mIsCountDown. A
 * failed request just clears mIsCountDown so the user can retry.
 */
package com.solsarex.zhifutong.ui.module.login

import android.graphics.Color

import com.solsarex.zhifutong.utils.HttpObserver

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_forget_pwd.*

class SendCodeObserver(private val clickListener: SendCodeClickListener) : HttpObserver<Any>() {
    override fun onSucceed(t: Any?) {
        clickListener.activity.tv_get_code.setTextColor(Color.parseColor("#999999"))
        // Count down once per second, then restore the button
        clickListener.activity.mTimer = Observable.interval(1, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // interval emits 0, 1, 2… from one second after subscribing, so with mTime 60
                    // the label starts at 60 and tick 60 resets the button after 61 seconds.
                    val time = clickListener.activity.mTime - it
                    if (time > 0) {
                        clickListener.activity.tv_get_code.text = "${time}秒后重新获取"
                    } else {
                        clickListener.activity.mIsCountDown = false
                        clickListener.activity.mTimer?.dispose()
                        clickListener.activity.tv_get_code.setTextColor(Color.parseColor("#F03314"))
                        clickListener.activity.tv_get_code.text = "获取验证码"

                    }
                }
    }

    override fun onFailed(e: Throwable?, errMsg: String?) {
        clickListener.activity.mIsCountDown = false
    }
}
