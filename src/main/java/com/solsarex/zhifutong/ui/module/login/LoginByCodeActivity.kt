/*
 * Runs a phone-plus-SMS-code login screen and an optional one-key carrier login, then sends the
 * user to a next screen chosen from the login result. Text-change events on the phone and code
 * fields call checkConfirm, which sets mConfirmEnabled and the login button colour. The login
 * click checks that flag and the agreement toggle mSelect before it posts the phone, the code and
 * the push registration id. Requesting a code starts a one-second countdown kept in mTimer and
 * guarded by mIsCountDown. The one-key path runs verifyCheck, then onKeyLogin, then repeats the
 * code login's save-and-route steps.
 */
package com.solsarex.zhifutong.ui.module.login

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import cn.jiguang.verifysdk.api.AuthPageEventListener
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyUIConfig
import cn.jiguang.verifysdk.api.LoginSettings
import cn.jpush.android.api.JPushInterface
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.BaseActivity
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils
import cn.solsarex.android.common.util.UiUtils

import com.blankj.utilcode.util.LogUtils
import com.jakewharton.rxbinding2.widget.RxTextView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.LoginResult
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.module.CommonWebActivity
import com.solsarex.zhifutong.ui.module.authentication.AuthenticationSelectActivity
import com.solsarex.zhifutong.ui.module.authentication.ResultActivity
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.HttpObserver

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class LoginByCodeActivity : BaseActivity() {

    /**
     * True only when the last checkConfirm run saw an 11-character phone and a non-empty code. It
     * stays false until the first edit, because both text streams skip their initial value.
     */
    private var mConfirmEnabled = false
    /**
     * Length of the resend countdown, in seconds. It is counted down by the interval ticks started
     * after a code is sent.
     */
    private val mTime = 60
    /**
     * Set before the send-code request goes out, so repeated taps during the request or the
     * countdown are ignored. It is cleared when the request fails or the countdown reaches zero.
     */
    private var mIsCountDown = false
    /**
     * Subscription for the countdown ticks. It is not bound to the activity lifecycle the way the
     * HTTP calls are, so the tick handler and onDestroy dispose it by hand.
     */
    private var mTimer: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_login_by_code)

        initProtocol()

        // skipInitialValue stops the empty starting text from calling checkConfirm. Until the user
        // types, the button keeps the look set by its layout.
        RxTextView.afterTextChangeEvents(findViewById(R.id.etv_account)).skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { checkConfirm() }

        RxTextView.afterTextChangeEvents(findViewById(R.id.etv_code)).skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { checkConfirm() }

        // Switching to password login finishes this screen, so back does not return here.
        findViewById<TextView>(R.id.tv_pwd_login).setOnClickListener {
            startActivity(Intent(this, LoginByPwdActivity::class.java))
            finish()
        }

        // Registration is opened on top of this screen without finishing it, so back comes back to
        // code login.
        findViewById<TextView>(R.id.tv_register).setOnClickListener {
            startActivity(Intent(this, RegistActivity::class.java))
        }

        findViewById<TextView>(R.id.tv_get_code).setOnClickListener {
            val phone = findViewById<EditText>(R.id.etv_account).text.toString()
            if (phone.isEmpty()) {
                ToastUtils.show("请输入手机号")
                return@setOnClickListener
            }

            // Only the length is checked here, not the characters. The server decides whether the
            // number is valid.
            if (phone.length != 11) {
                ToastUtils.show("手机号格式不对")
                return@setOnClickListener
            }

            // The flag is tested after validation and set before the request. A rejected phone
            // therefore never locks the button, while a valid tap blocks every later tap until the
            // countdown ends or the request fails.
            if (mIsCountDown) return@setOnClickListener
            mIsCountDown = true

            UserService.sendValidateCodeToLogin(phone)
                    .compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
                    .subscribe(object : HttpObserver<Any>() {
                        override fun onSucceed(t: Any?) {
                            // Greys the label while the countdown runs. The red colour and the
                            // original text are restored when it reaches zero.
                            findViewById<TextView>(R.id.tv_get_code).setTextColor(Color.parseColor("#999999"))
                            // The first tick comes one second after success with l = 0, so the
                            // label reads 60. At l = 59 it reads 1, and at l = 60 show is 0, which
                            // resets the flag and label about 61 seconds after the code was sent.
                            mTimer = Observable.interval(1, 1, TimeUnit.SECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe { l ->
                                        val show = mTime - l
                                        if (show > 0) {
                                            findViewById<TextView>(R.id.tv_get_code).text = "$show" + "秒后重新获取"
                                        } else {
                                            mIsCountDown = false
                                            mTimer?.dispose()
                                            findViewById<TextView>(R.id.tv_get_code).setTextColor(Color.parseColor("#F03314"))
                                            findViewById<TextView>(R.id.tv_get_code).text = "获取验证码"
                                        }
                                    }
                        }

                        override fun onFailed(e: Throwable?, errMsg: String?) {
                            // Clearing the flag lets the user ask for a code again straight away
                            // after a failed send.
                            mIsCountDown = false
                        }
                    })

        }

        findViewById<RoundTextView>(R.id.tv_login).setOnClickListener {
            // mConfirmEnabled mirrors the enabled look of the login button. It is recomputed by
            // checkConfirm on every text change in either field.
            if (!mConfirmEnabled) return@setOnClickListener
            if (!mSelect) {
                ToastUtils.show("请先同意用户协议和隐私声明")
                return@setOnClickListener
            }
            // Values are read again at click time rather than cached from the text events, so the
            // latest field contents are sent.
            val phone = findViewById<EditText>(R.id.etv_account).text.toString()
            val code = findViewById<EditText>(R.id.etv_code).text.toString()

            // The push registration id is sent with the login so the server can link this device
            // to the account.
            val regId = JPushInterface.getRegistrationID(this)

            UserService.loginByCode(phone, code, regId)
                    .compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
                    .subscribe(object : HttpObserver<LoginResult>() {
                        override fun onSucceed(t: LoginResult?) {
                            // The auth value and the whole result are stored before routing, so
                            // the next screen can read them from SpUtils.
                            SpUtils.put("sp_auth", t?.auth)
                            SpUtils.put("sp_login_result", t)

                            // Only applyStatus "succeeded" marks the user as authed and opens the
                            // main screen. Any other value, null included, goes to the
                            // verification flow.
                            if (t?.applyStatus == "succeeded") {
                                SpUtils.put("sp_authed", true)
                                startActivity(Intent(this@LoginByCodeActivity, MainActivity::class.java))
                                finish()
                            } else {
                                // A null, empty or "0" incomingType opens the verification type
                                // selection. Otherwise "1" opens ResultActivity with 1, and any
                                // other value, for example "3", opens it with 2.
                                if ("0" == t?.incomingType || t?.incomingType.isNullOrEmpty()) {
                                    startActivity(Intent(this@LoginByCodeActivity, AuthenticationSelectActivity::class.java))
                                } else {
                                    ResultActivity.start(this@LoginByCodeActivity, if ("1" == t?.incomingType) 1 else 2)
                                }
                                finish()
                            }
                        }

                        override fun onApiException(context: Context?, code: Int?, errMsg: String?, t: LoginResult?) {
                            // The base handling runs first. Code 20020 then also shows a dialog
                            // saying the account has been cancelled, with a button to call
                            // support.
                            super.onApiException(context, code, errMsg, t)
                            if (code == 20020) {
                                val dialog = CommonConfirmDialog.newInstance("提示", "该账号已注销，如需继续使用请联系客服(400-000-0000)申请恢复", false, "立即拨打")
                                dialog.show(supportFragmentManager, "cancel")
                                dialog.setOnClickListener(object : CommonConfirmDialog.OnClickListener {
                                    override fun onConfirm() {
                                        // ACTION_DIAL only fills in the dialer with the number, so
                                        // the user still has to place the call and no call
                                        // permission is needed.
                                        val intent = Intent(Intent.ACTION_DIAL).apply {
                                            data = Uri.parse("tel:400-000-0000")
                                        }
                                        startActivity(intent)
                                    }
                                })
                            }
                        }
                    })

        }

        findViewById<LinearLayout>(R.id.view_one_key_login).setOnClickListener { verifyCheck() }

        findViewById<RelativeLayout>(R.id.view_select).setOnClickListener {
            mSelect = !mSelect

            if (mSelect) {
                findViewById<ImageView>(R.id.img_select).setImageResource(R.mipmap.button_select_02)
            } else {
                findViewById<ImageView>(R.id.img_select).setImageResource(R.mipmap.button_select_01)
            }
        }

    }

    /**
     * Recomputes the enabled state from both fields on every edit. The button keeps the same red
     * either way, opaque when enabled and with a 0x4d alpha prefix when disabled.
     */
    private fun checkConfirm() {
        val phone = findViewById<EditText>(R.id.etv_account).text.toString()
        val code = findViewById<EditText>(R.id.etv_code).text.toString()

        if (phone.isNotEmpty() && phone.length == 11 && code.isNotEmpty()) {
            mConfirmEnabled = true
            findViewById<RoundTextView>(R.id.tv_login).setRvBackgroundColor(Color.parseColor("#ef2505"))
        } else {
            mConfirmEnabled = false
            findViewById<RoundTextView>(R.id.tv_login).setRvBackgroundColor(Color.parseColor("#4def2505"))
        }
    }

    private fun initProtocol() {
        // The link ranges are found by searching the sentence for each bracketed title. The
        // sentence and the searched titles must stay in step, or indexOf returns -1 and setSpan
        // fails.
        val spannableString = SpannableString("登录注册代表同意《用户协议》及《隐私声明》")
        val serviceIndexStart = spannableString.indexOf("《用户协议》")
        val privacyIndexStart = spannableString.indexOf("《隐私声明》")

        // The end offset of start + 6 is the length of each bracketed title, brackets included, so
        // colour and click cover exactly that text.
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#FABDB3")), serviceIndexStart, serviceIndexStart + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#FABDB3")), privacyIndexStart, privacyIndexStart + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                CommonWebActivity.start(this@LoginByCodeActivity, Constant.SERVICE_AGREEMENT_URL, false)
            }

            // Overriding this without calling super turns off the underline. The colour still
            // comes from the ForegroundColorSpan above.
            override fun updateDrawState(ds: TextPaint?) {
                ds?.isUnderlineText = false
            }
        }, serviceIndexStart, serviceIndexStart + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                CommonWebActivity.start(this@LoginByCodeActivity, Constant.PRIVACY_POLICY_URL, false)
            }

            override fun updateDrawState(ds: TextPaint?) {
                ds?.isUnderlineText = false
            }
        }, privacyIndexStart, privacyIndexStart + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.tv_protocol).text = spannableString
        // A LinkMovementMethod is needed for the ClickableSpans to get taps. A transparent
        // highlight hides the selection tint shown on tap.
        findViewById<TextView>(R.id.tv_protocol).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.tv_protocol).highlightColor = Color.TRANSPARENT
    }

    override fun onDestroy() {
        if (mTimer != null && !mTimer!!.isDisposed) {
            mTimer?.dispose()
            mTimer = null
        }
        super.onDestroy()
    }

    /**
     * Agreement checkbox state, toggled by view_select. Code login refuses to proceed while it is
     * false.
     */
    private var mSelect = false

    private fun verifyCheck() {
        // One-key login is tried only when the SDK is initialised and reports that verification is
        // available. Otherwise the tap does nothing.
        if (JVerificationInterface.isInitSuccess() && JVerificationInterface.checkVerifyEnable(this)) {
            // The permission depends on API level: READ_PHONE_STATE below Android 11 (R),
            // READ_PHONE_NUMBERS from R on. If the user denies it, the subscriber gets false and
            // nothing happens.
            RxPermissions(this).request(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) Manifest.permission.READ_PHONE_STATE else Manifest.permission.READ_PHONE_NUMBERS)
                    .subscribe {
                        if (it) {
                            onKeyLogin()
                        }
                    }
        }
    }

    /**
     * Configures the SDK's authorisation page, adds a custom "use another phone number" button to
     * it, and then starts loginAuth. The callback result is posted to the server.
     */
    private fun onKeyLogin() {
        val builder = JVerifyUIConfig.Builder()
        builder.setSloganTextColor(-3092263)
        builder.setLogoOffsetY(80)
        builder.setNumFieldOffsetY(190)
        builder.setPrivacyState(true)
        builder.setLogoImgPath("login_logo")
        builder.setLogoHeight(157)
        builder.setLogoWidth(114)
        builder.setNavTransparent(true)
        builder.setNavReturnImgPath(null)

        builder.setCheckedImgPath(null)
        builder.setNumberColor(-14539992)
        builder.setLogBtnImgPath("shape_login_btn")
        builder.setLogBtnTextColor(Color.WHITE)
        builder.setLogBtnText("登录")
        builder.setLogBtnOffsetY(355)
        builder.setNumFieldOffsetY(280)
        builder.setSloganOffsetY(312)
        builder.setLogBtnWidth(300)
        builder.setLogBtnHeight(45)
        builder.setAppPrivacyColor(-4473659, -7759617)
        builder.setPrivacyCheckboxHidden(true)
        builder.setPrivacyTextCenterGravity(true)
        builder.setPrivacyTextSize(12)


        val height = UiUtils.dp2px(this, 45f)
        val width = UiUtils.dp2px(this, 300f)

        // A 300x45 dp button matching the SDK login button width and height, placed 430 dp from
        // the top and centred.
        val layoutParam = RelativeLayout.LayoutParams(width, height).also {
            it.setMargins(0, UiUtils.dp2px(this, 430f), 0, 0)
            it.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
            it.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        }


        // The button has no click listener of its own. It is handed to the SDK with addCustomView.
        val button = TextView(this).also {
            it.text = "使用其他手机号登录"
            it.setTextColor(Color.parseColor("#888888"))
            it.setBackgroundResource(R.drawable.shape_login_btn_other)
            it.layoutParams = layoutParam
            it.gravity = Gravity.CENTER
        }
        builder.addCustomView(button, true, null)

        JVerificationInterface.setCustomUIWithConfig(builder.build())

        val loginSettings = LoginSettings()
        // Timeout in milliseconds: 15 * 1000 gives 15 seconds.
        loginSettings.timeout = 15 * 1000
        loginSettings.isAutoFinish = true
        loginSettings.setAuthPageEventListener(object : AuthPageEventListener() {
            override fun onEvent(p0: Int, p1: String?) {

            }
        })

        // Only a callback code of 6000 leads to a server call, which sends the returned content as
        // the phone token. Every other code is only logged.
        JVerificationInterface.loginAuth(this, loginSettings) { code, content, operator ->
            LogUtils.d("code:${code} operator: $operator")
            if (code == 6000) {

                val registrationId = JPushInterface.getRegistrationID(this)
                UserService.loginByPhone(content, registrationId)
                        .compose(ResponseTransformer.transform())
                        .compose(bindUntilDestroy())
                        .subscribe(object : HttpObserver<LoginResult>() {
                            override fun onSucceed(t: LoginResult?) {

                                // Same save-and-route rules as the code login: an auth value and
                                // result are stored, "succeeded" opens the main screen, and other
                                // statuses are routed by incomingType.
                                SpUtils.put("sp_auth", t?.auth)
                                SpUtils.put("sp_login_result", t)

                                if (t?.applyStatus == "succeeded") {
                                    SpUtils.put("sp_authed", true)
                                    startActivity(Intent(this@LoginByCodeActivity, MainActivity::class.java))
                                    finish()
                                } else {
                                    if ("0" == t?.incomingType || t?.incomingType.isNullOrEmpty()) {
                                        startActivity(Intent(this@LoginByCodeActivity, AuthenticationSelectActivity::class.java))
                                    } else {
                                        ResultActivity.start(this@LoginByCodeActivity, if ("1" == t?.incomingType) 1 else 2)
                                    }
                                    finish()
                                }

                            }
                        })
            }
        }
    }

}
