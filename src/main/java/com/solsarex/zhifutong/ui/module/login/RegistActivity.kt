/*
 * Drives a registration screen where the user enters a phone number, requests an SMS code, types
 * the password twice plus an invite code, and ticks the agreement toggle before submitting.
 * initEvent wires every listener. On success, the send-code handler starts a per-second
 * Observable.interval, stored in mTimer, that relabels tv_send_msg until it re-enables itself, and
 * onDestroy disposes that timer. checkConfirm, driven by both password fields, keeps
 * mConfirmEnabled and the register button color in sync, while the register handler validates
 * every field before calling UserService.regist. initProtocol turns the agreement sentence into
 * two tappable links that open CommonWebActivity.
 */
package com.solsarex.zhifutong.ui.module.login

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

import cn.solsarex.android.common.ui.activity.BaseActivity
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.util.ToastUtils

import com.jakewharton.rxbinding2.widget.RxTextView
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.module.CommonWebActivity
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.HttpObserver

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_regist.*

class RegistActivity : BaseActivity() {

    // Agreement toggle state, flipped by view_select; registration is refused while it is false.
    private var mSelect = false
    // True only while both password lengths are within 8..16, as last computed by checkConfirm.
    private var mConfirmEnabled = false
    // Countdown length in seconds before another code can be requested.
    private val mTime = 60
    // Guards the send-code button; true from the code request until the countdown ends or the
    // request fails.
    private var mIsCountDown = false
    // Countdown subscription; it is not composed with bindUntilDestroy, so onDestroy disposes it
    // explicitly.
    private var mTimer: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StatusBarUtils.translucentStatusBar(this, true)
        StatusBarUtils.setStatusBarTextColor(this, true)

        // The layout must be set before initProtocol and initEvent, since both reach views through
        // the synthetic accessors.
        setContentView(R.layout.activity_regist)

        initProtocol()
        initEvent()

    }

    private fun initEvent(){
        // Both password fields re-evaluate the register button on every edit, keeping
        // mConfirmEnabled in step with the current text.
        RxTextView.afterTextChangeEvents(etv_pwd).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // afterTextChangeEvents also emits the current text on subscribe, so the
                    // button color is set once at startup.
                    checkConfirm()
                }
        RxTextView.afterTextChangeEvents(etv_pwd2).observeOn(AndroidSchedulers.mainThread())
                .subscribe{
                    checkConfirm()
                }
        view_back.setOnClickListener { finish() }
        tv_send_msg.setOnClickListener {
            var phone = etv_mobile.text.toString()
            if (phone.isEmpty()){
                ToastUtils.show("请输入手机号")
                return@setOnClickListener
            }
            // Only emptiness and a length of exactly 11 characters are checked before the request
            // is sent.
            if (phone.length != 11){
                ToastUtils.show("手机号格式不对")
                return@setOnClickListener
            }
            if (mIsCountDown){
                return@setOnClickListener
            }
            // Set before the network call rather than in onSucceed, so a second tap while the
            // request is pending cannot send a duplicate.
            mIsCountDown = true
            UserService.sendValidateCodeToRegister(phone)
                    .compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
                    .subscribe(object : HttpObserver<Any>() {
                        override fun onSucceed(t: Any?) {
                            tv_send_msg.setTextColor(Color.parseColor("#999999"))
                            // count down once per second until the code can be requested again
                            mTimer = Observable.interval(1, 1, TimeUnit.SECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe {
                                        // The tick value counts from 0, starting one second after
                                        // success, so the label reads 60, 59, ... 1. The tick with
                                        // value 60, about 61 seconds in, resets the button.
                                        val time = mTime - it
                                        if (time > 0) {
                                            tv_send_msg.text = "$time" + "秒后重新获取"
                                        } else {
                                            mIsCountDown = false
                                            // Disposing inside the tick stops further emissions;
                                            // mTimer is not nulled here, so onDestroy finds it
                                            // disposed and skips it.
                                            mTimer?.dispose()
                                            tv_send_msg.setTextColor(Color.parseColor("#F03314"))
                                            tv_send_msg.text = "获取验证码"
                                        }
                                    }
                        }

                        override fun onFailed(e: Throwable?, errMsg: String?) {
                            // Releases the guard so the user can retry; the label and color have
                            // not changed yet at this point.
                            mIsCountDown = false
                        }
                    })
        }
        tv_register.setOnClickListener {
            if (!mSelect){
                ToastUtils.show("请先同意用户协议和隐私声明")
                return@setOnClickListener
            }
            var phone = etv_mobile.text.toString()
            var msg = etv_code.text.toString()
            var pwd = etv_pwd.text.toString()
            var pwd2 = etv_pwd2.text.toString()
            var invite = etv_invite_code.text.toString()
            if (phone.isEmpty()){
                ToastUtils.show("请输入手机号")
                return@setOnClickListener
            }
            if (msg.isEmpty()){
                ToastUtils.show("请输入短信验证码")
                return@setOnClickListener
            }
            // Lengths 8 and 16 are accepted; 7 or 17 characters show the length toast.
            if (pwd.isEmpty() || pwd.length < 8 || pwd.length > 16){
                ToastUtils.show("密码为8-16位")
                return@setOnClickListener
            }
            if (pwd2.isEmpty() || pwd2.length < 8 || pwd2.length > 16){
                ToastUtils.show("密码为8-16位")
                return@setOnClickListener
            }
            if (invite.isEmpty()){
                ToastUtils.show("请填写邀请码")
                return@setOnClickListener
            }
            // mConfirmEnabled is only updated by checkConfirm on password text changes; this returns
            // without a message, so the length toasts above are what the user actually sees.
            if (!mConfirmEnabled ){
                return@setOnClickListener
            }
            // Both password entries are sent as typed; they are not compared with each other here.
            UserService.regist(phone, msg, pwd, pwd2, invite)
                    .compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
                    .subscribe(object : HttpObserver<Any>(){
                        override fun onSucceed(t: Any?) {
                            ToastUtils.show("注册成功")
                            // The screen closes only on success; otherwise it stays open with the
                            // fields intact.
                            finish()
                        }
                    })
        }
        view_select.setOnClickListener {
            // Each tap flips the state, and the image swaps between the two select icons to match.
            mSelect = !mSelect
            if (mSelect){
                img_select.setImageResource(R.mipmap.button_select_02)
            }else{
                img_select.setImageResource(R.mipmap.button_select_01)
            }
        }
        tv_no_invite.setOnClickListener {
            CommonConfirmDialog.newInstance("提示", "请联系您所在区域的客户经理,或拨打400-000-0000获取邀请码", false, "立即拨打")
                    .apply {
                        setOnClickListener(object : CommonConfirmDialog.OnClickListener {
                            override fun onConfirm() {
                                // ACTION_DIAL only opens the dialer with the number filled in, so
                                // no call permission is needed.
                                var intent = Intent(Intent.ACTION_DIAL)
                                intent.data = Uri.parse("tel:400-000-0000")
                                startActivity(intent)
                            }
                        })
                        show(supportFragmentManager, "common")
                    }
        }
    }

    // Example: lengths 10 and 7 fail the second-field check, giving mConfirmEnabled false and the
    // alpha-prefixed variant of the red; lengths 10 and 8 enable the button.
    private fun checkConfirm() {
        var pwd = etv_pwd.text.toString()
        var pwd2 = etv_pwd2.text.toString()
        if (8 <= pwd.length && 16 >= pwd.length && 8 <= pwd2.length && 16 >= pwd2.length){
            mConfirmEnabled = true
            tv_register.setRvBackgroundColor(Color.parseColor("#ef2505"))
        }else{
            mConfirmEnabled = false
            tv_register.setRvBackgroundColor(Color.parseColor("#4def2505"))
        }
    }

    override fun onDestroy() {
        // Checked because the timer may never have started, or may have disposed itself at the end
        // of the countdown.
        if (null != mTimer && !mTimer!!.isDisposed){
            mTimer?.dispose()
            mTimer = null
        }
        super.onDestroy()
    }

    private fun initProtocol(){
        var protocol = "登录注册代表同意《用户协议》及《隐私声明》"
        var builder = SpannableString(protocol)
        // The ignoreCase flag is false, so matching is exact.
        var index1 = protocol.indexOf("《用户协议》", 0 , false)
        var indx2 = protocol.indexOf("《隐私声明》", 0 , false)
        // Each bracketed title is 6 characters including both brackets, so index + 6 ends the span
        // right after the closing bracket.
        builder.setSpan(ForegroundColorSpan(Color.parseColor("#FABDB3")), index1, index1 + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(ForegroundColorSpan(Color.parseColor("#FABDB3")), indx2, indx2 + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(object : ClickableSpan(){
            override fun onClick(widget: View) {
                CommonWebActivity.start(this@RegistActivity, Constant.SERVICE_AGREEMENT_URL, false)
            }
            // Not calling super stops ClickableSpan from applying its default link color and
            // underline, so the ForegroundColorSpan color stays and only the underline is turned
            // off.
            override fun updateDrawState(ds: TextPaint?) {
                ds?.isUnderlineText = false
            }
        }, index1, index1 + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(object : ClickableSpan(){
            override fun onClick(widget: View) {
                CommonWebActivity.start(this@RegistActivity, Constant.PRIVACY_POLICY_URL, false)
            }
            override fun updateDrawState(ds: TextPaint?) {
                ds?.isUnderlineText = false
            }
        }, indx2, indx2 + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        tv_protocol.text = builder
        // LinkMovementMethod routes taps to the ClickableSpans; without it onClick never fires.
        tv_protocol.movementMethod = LinkMovementMethod.getInstance()
        // Hides the highlight drawn behind a tapped link.
        tv_protocol.highlightColor = Color.TRANSPARENT
    }

}
