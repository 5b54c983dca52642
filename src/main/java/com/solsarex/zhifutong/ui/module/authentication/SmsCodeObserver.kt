/*
 * After a code is sent, greys tv_get_code and runs a once-a-second countdown on the main thread.
 * The countdown is stored in mTimer and, when it ends, restores the label and colour and clears
 * mIsCountDown.
 */
package com.solsarex.zhifutong.ui.module.authentication

import android.graphics.Color
import android.widget.TextView
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.utils.HttpObserver
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.TimeUnit

class SmsCodeObserver(private val listener: SmsCodeClickListener) :
    HttpObserver<Any>() {
    override fun onSucceed(t: Any?) {
        listener.activity.findViewById<TextView>(R.id.tv_get_code)
            .setTextColor(Color.parseColor("#999999"))
        // The first tick comes after one second with value 0, and each later tick adds 1.
        listener.activity.mTimer = Observable.interval(
            1,
            1,
            TimeUnit.SECONDS
        ).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Long?> {
            override fun accept(aLong: Long?) {
                // With mTime 60, ticks 0 to 59 show 60 down to 1 seconds, and tick 60 gives 0,
                // which ends the countdown.
                val second: Long = listener.activity.mTime - aLong!!
                if (second > 0) {
                    listener.activity.findViewById<TextView>(R.id.tv_get_code)
                        .setText("${second}秒后重新获取")
                } else {
                    listener.activity.mIsCountDown = false
                    // Disposing the stored subscription stops further ticks, so the reset runs
                    // once.
                    listener.activity.mTimer?.dispose()
                    listener.activity.findViewById<TextView>(R.id.tv_get_code)
                        .setTextColor(Color.parseColor("#F03314"))
                    listener.activity.findViewById<TextView>(R.id.tv_get_code)
                        .setText("获取验证码")
                }
            }
        })
    }

    /**
     * Clearing the flag on failure lets the user ask again at once, since no countdown was
     * started.
     */
    override fun onFailed(e: Throwable?, errMsg: String?) {
        listener.activity.mIsCountDown = false
    }
}
