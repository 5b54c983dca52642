/*
 * Shows a success screen that counts down and then sends the user to the password login screen
 * with a re-login message; tapping the login text does so at once. The countdown is an RxJava
 * interval whose subscription is kept in mTimer, so it can be disposed when it runs out or in
 * onDestroy. The back key is swallowed, so the screen can't be left that way.
 */
package com.solsarex.zhifutong.ui.module.my

import android.os.Bundle
import android.view.KeyEvent

import cn.solsarex.android.common.ui.activity.BaseActivity

import com.blankj.utilcode.util.LogUtils
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.module.login.LoginByPwdActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_success.*

import java.util.concurrent.TimeUnit

/**
 * Description: 成功
 */
class SuccessActivity : BaseActivity() {

    private val mTime = 10

    private var mTimer: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_success)
        initView()
        initEvent()
    }

    fun initView() {
        mTimer = Observable.interval(1, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // it is 0 on the first tick, one second in, so the label reads 10 down to 1.
                    // At it = 10, eleven seconds in, the else branch stops the timer and opens
                    // login.
                    val currentTime = mTime - it
                    if (currentTime > 0) {
                        tv_time.text = "${currentTime}秒后重新登录"
                    } else {
                        mTimer?.dispose()
                        toLogin()
                    }
                })
    }

    fun initEvent() {
        tv_login.setOnClickListener { toLogin() }
    }

    private fun toLogin() {
        LoginByPwdActivity.startForInvalid(this, "修改密码重新登录")
    }

    override fun onDestroy() {
        if (mTimer != null && !mTimer!!.isDisposed) {
            mTimer!!.dispose()
            mTimer = null
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        LogUtils.i("onBackPressed----")
        super.onBackPressed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        LogUtils.i("onKeyDown----code:$keyCode;;;${event?.action}")
        // Returning true for the back key's down event consumes it, so the default back handling
        // does not run for that press.
        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {// 拦截返回键
                LogUtils.i("onKeyDown----")
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
