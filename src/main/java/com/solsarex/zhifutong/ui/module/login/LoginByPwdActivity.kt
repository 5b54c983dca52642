/*
 * Drives the password login screen and a one-tap phone-number login through
 * JVerificationInterface. onCreate wires the views: two text watchers feed checkConfirm, which
 * sets mConfirmEnabled, and the login button sends UserService.loginByPwd only when that flag and
 * the consent flag mSelect are both set. Both login paths store the LoginResult under the same
 * SpUtils keys, then route by applyStatus and incomingType to MainActivity,
 * AuthenticationSelectActivity or ResultActivity and finish this screen. startForInvalid clears
 * the stored auth and relaunches this screen in a fresh task, where initAction shows the passed
 * message. A debug-only button switches MyApplication.BASE_URL.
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
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import cn.jiguang.verifysdk.api.AuthPageEventListener
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyUIConfig
import cn.jiguang.verifysdk.api.LoginSettings
import cn.jiguang.verifysdk.api.PrivacyBean
import cn.jiguang.verifysdk.api.VerifyListener
import cn.jpush.android.api.JPushInterface
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.BaseActivity
import cn.solsarex.android.common.ui.view.LoadingDialog
import cn.solsarex.android.common.util.AppUtils
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils
import cn.solsarex.android.common.util.UiUtils

import com.afollestad.materialdialogs.MaterialDialog
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.jakewharton.rxbinding2.widget.RxTextView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.MyApplication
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

/**
 * 密码登录
 */
class LoginByPwdActivity : BaseActivity() {

    /**
     * Mirrors the login button's look as set by checkConfirm. It stays false until both fields
     * pass, because the text watchers skip their initial value.
     */
    private var mConfirmEnabled = false
    /**
     * Created in the password login observer's onBefore and closed in onFinish. It is null until
     * the first password attempt, and the one-tap path never uses it.
     */
    private var mLoadingDialog: LoadingDialog? = null

    /**
     * 是否同意隐私政策
     */
    private var mSelect = false

    /**
     * initProtocol looks up tv_protocol, so it must run after setContentView. initAction only
     * reads the launching intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_by_pwd)
        StatusBarUtils.setStatusBarTextColor(this, true)
        initProtocol()

        initAction()

        // Switching to code login finishes this screen. Register and forgot-password below are
        // pushed on top instead, so Back returns here.
        findViewById<TextView>(R.id.tv_code_login).setOnClickListener {
            val intent = Intent(this, LoginByCodeActivity::class.java)
            startActivity(intent)
            finish()
        }

        findViewById<TextView>(R.id.tv_register).setOnClickListener {
            val intent = Intent(this, RegistActivity::class.java)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tv_forget_pwd).setOnClickListener {
            startActivity(Intent(this, ForgetPwdActivity::class.java))
        }
        // Starts the one-tap path. verifyCheck gates on the SDK state and a phone permission
        // before onKeyLogin builds the authorization page.
        findViewById<LinearLayout>(R.id.view_one_key_login).setOnClickListener {
            verifyCheck()
        }
        // Only the checkbox image tracks this toggle, and the login click reads mSelect. It starts
        // false on every creation, so consent is not kept across launches.
        findViewById<RelativeLayout>(R.id.view_select).setOnClickListener {
            mSelect = !mSelect
            if (mSelect) {
                findViewById<ImageView>(R.id.img_select)
                    .setImageResource(R.mipmap.button_select_02)
            } else {
                findViewById<ImageView>(R.id.img_select)
                    .setImageResource(R.mipmap.button_select_01)
            }
        }
        // Server switching is offered only when AppUtils.isDebug() is true. Otherwise the button
        // is GONE and its listener cannot be reached.
        val btnSwitchAddress = findViewById<RoundTextView>(R.id.btn_switch_address)
        btnSwitchAddress.setVisibility(if (AppUtils.isDebug()) View.VISIBLE else View.GONE)
        findViewById<RoundTextView>(R.id.btn_switch_address).setOnClickListener {
            showSingleChoiceDialog()
        }

        // skipInitialValue keeps the watchers from firing on subscription, so checkConfirm first
        // runs on the first edit of either field.
        RxTextView.afterTextChangeEvents(findViewById(R.id.etv_account)).skipInitialValue()
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                checkConfirm()
            }
        RxTextView.afterTextChangeEvents(findViewById(R.id.etv_pwd)).skipInitialValue()
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                checkConfirm()
            }
        // Checks run in order. An invalid form ignores the tap silently, missing consent shows a
        // toast, and only then are the fields read and the request sent.
        findViewById<RoundTextView>(R.id.tv_login).setOnClickListener {
            if (!mConfirmEnabled) {
                return@setOnClickListener
            }
            if (!mSelect) {
                ToastUtils.show("请先同意用户协议和隐私声明")
                return@setOnClickListener
            }
            val phone = findViewById<EditText>(R.id.etv_account).text.toString()
            val pwd = findViewById<EditText>(R.id.etv_pwd).text.toString()

            val registrationID = JPushInterface.getRegistrationID(this)
            // 调用登录接口并且跳转main界面
            UserService.loginByPwd(phone, pwd, registrationID)
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<LoginResult>() {
                    override fun onBefore() {
                        // A new dialog is built on every attempt and kept in mLoadingDialog so
                        // onFinish can close it.
                        mLoadingDialog = LoadingDialog().apply {
                            initDialog(this@LoginByPwdActivity)
                            setTitle("正在登录...")
                            show()
                        }
                    }

                    override fun onSucceed(t: LoginResult?) {
                        // The auth token and the whole result are stored before routing, even when
                        // the account still needs authentication. startForInvalid later resets
                        // sp_auth and sp_authed but leaves sp_login_result in place.
                        SpUtils.put("sp_auth", t?.auth)
                        SpUtils.put("sp_login_result", t)
                        // Only applyStatus "succeeded" sets sp_authed and opens MainActivity. Any
                        // other value, including a null result, falls to the when below.
                        if (t?.applyStatus == "succeeded") {
                            SpUtils.put("sp_authed", true)
                            startActivity(
                                Intent(this@LoginByPwdActivity, MainActivity::class.java)
                            )
                            finish()
                        } else {
                            when {
                                // A null, empty or "0" incomingType leads to choosing an
                                // authentication type. Any other value reaches the second branch,
                                // so one of the two always runs and the screen always finishes.
                                t?.incomingType == "0" || t?.incomingType.isNullOrEmpty() -> {
                                    startActivity(
                                        Intent(
                                            this@LoginByPwdActivity,
                                            AuthenticationSelectActivity::class.java
                                        )
                                    )
                                    finish()
                                }
                                t?.incomingType != "0" -> {
                                    // ResultActivity receives 1 when incomingType is "1" and 2 for
                                    // anything else; for example, "2" and "5" both give 2.
                                    ResultActivity.start(
                                        this@LoginByPwdActivity,
                                        if (t?.incomingType != "1") 2 else 1
                                    )
                                    finish()
                                }
                            }
                        }
                    }

                    override fun onFinish() {
                        // With ?. this does nothing if onBefore never created the dialog.
                        mLoadingDialog?.close()
                    }

                    override fun onApiException(
                        context: Context?,
                        code: Int?,
                        errMsg: String?,
                        t: LoginResult?
                    ) {
                        // The base handling runs first for every API error; the extra dialog
                        // appears only for code 20020.
                        super.onApiException(context, code, errMsg, t)
                        if (code != null && code == 20020) {
                            // 账号已被注销
                            val dialog = CommonConfirmDialog.newInstance(
                                "提示",
                                "该账号已注销，如需继续使用请联系客服(400-000-0000)申请恢复",
                                false, "立即拨打"
                            )
                            dialog.show(supportFragmentManager, "cancel")
                            dialog.setOnClickListener(object : CommonConfirmDialog.OnClickListener {
                                override fun onConfirm() {
                                    // ACTION_DIAL opens the dialer with the number filled in and
                                    // needs no call permission; the user still has to place the
                                    // call.
                                    val intent = Intent(Intent.ACTION_DIAL)
                                    val data = Uri.parse("tel:" + "400-000-0000")
                                    intent.data = data
                                    startActivity(intent)
                                }

                            })
                        }
                    }
                })
        }
    }

    /**
     *  从登陆失效跳转过来
     */
    companion object {
        /**
         * Clears the stored auth token and the authed flag before launching, so later reads see
         * the user as logged out. The message reaches initAction through the msg extra.
         */
        fun startForInvalid(context: Context, msg: String?) {
            SpUtils.put("sp_auth", "")
            SpUtils.put("sp_authed", false)
            val intent = Intent(context, LoginByPwdActivity::class.java)
            intent.putExtra("intent_action", Constant.INTENT_ACTION_LOGIN_INVALID)
            intent.putExtra("msg", msg)
            // CLEAR_TASK together with NEW_TASK removes every existing activity of the task, so
            // this screen becomes the only one. NEW_TASK also lets a non-Activity context start
            // it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK.or(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * 极光一键登陆
     */
    private fun verifyCheck() {
        // Does nothing, and shows nothing, unless the SDK reports a successful init and
        // verification is usable on this device.
        if (JVerificationInterface.isInitSuccess() && JVerificationInterface
                .checkVerifyEnable(this)
        ) {
            // android 11 及以上申请 READ_PHONE_NUMBERS 权限
            val rxPermission = RxPermissions(this)
            // Below API level R the request is for READ_PHONE_STATE, otherwise for
            // READ_PHONE_NUMBERS. onKeyLogin runs only when that single permission is granted; a
            // denial ends the flow without a message.
            rxPermission.request(
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) Manifest.permission.READ_PHONE_STATE
                else Manifest.permission.READ_PHONE_NUMBERS
            ).subscribe { aBoolean: Boolean ->
                if (aBoolean) {
                    onKeyLogin()
                }
            }
        }
    }

    /**
     * 一键登录
     */
    private fun onKeyLogin() {
        LogUtils.d("onKeyLogin")

        // Builds the authorization page's look. The result is passed to setCustomUIWithConfig
        // before loginAuth is called further down.
        val uiConfig = JVerifyUIConfig.Builder()
        // Literals such as 0xffd0d0d9 are Long in Kotlin because they exceed Int.MAX_VALUE.
        // toInt() keeps the ARGB bits as a negative Int.
        uiConfig.setSloganTextColor(0xffd0d0d9.toInt())
        uiConfig.setLogoOffsetY(80)
        uiConfig.setNumFieldOffsetY(190)
        uiConfig.setPrivacyState(false)

        uiConfig.setLogoImgPath("login_logo")
        uiConfig.setLogoHeight(157)
        uiConfig.setLogoWidth(114)
        uiConfig.setNavTransparent(true)
        uiConfig.setNavReturnImgPath(null)
        uiConfig.setCheckedImgPath(null)
        uiConfig.setNumberColor(0xff222328.toInt())
        uiConfig.setLogBtnImgPath("shape_login_btn")
        uiConfig.setLogBtnTextColor(Color.WHITE)
        uiConfig.setLogBtnText("登录")
        uiConfig.setLogBtnOffsetY(355)
        uiConfig.setNumFieldOffsetY(280)
        uiConfig.setSloganOffsetY(312)

        uiConfig.setLogBtnWidth(300)
        uiConfig.setLogBtnHeight(45)
        uiConfig.setAppPrivacyColor(0xffbbbcc5.toInt(), 0xff8998ff.toInt())
        uiConfig.setPrivacyCheckboxHidden(true)
        uiConfig.setPrivacyTextCenterGravity(true)
        uiConfig.setPrivacyTextSize(12)
        uiConfig.setPrivacyNavColor(Color.WHITE)
        uiConfig.setPrivacyNavTitleTextColor(0xff2F2F2F.toInt())

        // An 18dp square for the back icon. Its centering rule and margin are added further down,
        // before the icon is handed to setPrivacyNavReturnBtn.
        val navBackIconParams = RelativeLayout.LayoutParams(
            ConvertUtils.dp2px(18f),
            ConvertUtils.dp2px(18f)
        )

        uiConfig.setPrivacyWithBookTitleMark(true)

        // 应用隐私协议 设置前后缀
        uiConfig.setPrivacyText("登录即同意", "并使用本机号码登录")
        // The two agreements use the same URLs as the tappable titles built in initProtocol.
        val privacyBeans: MutableList<PrivacyBean> = ArrayList()
        privacyBeans.add(
            PrivacyBean(
                "《用户协议》",
                Constant.SERVICE_AGREEMENT_URL,
                ","
            )
        )
        privacyBeans.add(PrivacyBean("《隐私声明》", Constant.PRIVACY_POLICY_URL, "及"))
        uiConfig.setPrivacyNameAndUrlBeanList(privacyBeans)
        uiConfig.setAppPrivacyColor(Color.parseColor("#888888"), Color.parseColor("#c4867c"))
        uiConfig.setCheckedImgPath("button_select_02")
        uiConfig.setUncheckedImgPath("button_select_01")
        uiConfig.setPrivacyOffsetX(15)
        uiConfig.setPrivacyCheckboxHidden(false)
        uiConfig.setPrivacyCheckboxSize(18)
        uiConfig.enableHintToast(
            true,
            Toast.makeText(this, "请阅读并同意协议", Toast.LENGTH_SHORT)
        )

        // 自定义控件
        navBackIconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        // A 15dp left margin plus vertical centering puts the arrow at the start of the bar it is
        // placed in.
        navBackIconParams.setMargins(ConvertUtils.dp2px(15f), 0, 0, 0)
        val navBackIcon = ImageView(this)
        navBackIcon.setImageResource(R.mipmap.icon_arrow_back01)
        navBackIcon.layoutParams = navBackIconParams
        uiConfig.setPrivacyNavReturnBtn(navBackIcon)

        // 自定义 使用其他手机号登录
        val lp = RelativeLayout.LayoutParams(
            UiUtils.dp2px(this, 300f),
            UiUtils.dp2px(this, 45f)
        )
        // The custom button is placed 430dp from the top and centered horizontally. Its 300x45dp
        // size matches the login button set by setLogBtnWidth and setLogBtnHeight.
        lp.setMargins(0, UiUtils.dp2px(this, 430f), 0, 0)
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        val loginByOtherPhone = TextView(this)
        loginByOtherPhone.text = "使用其他手机号登录"
        loginByOtherPhone.setTextColor(Color.parseColor("#888888"))
        loginByOtherPhone.setBackgroundResource(R.drawable.shape_login_btn_other)
        loginByOtherPhone.layoutParams = lp
        loginByOtherPhone.gravity = Gravity.CENTER
        uiConfig.addCustomView(loginByOtherPhone, true, null)

        JVerificationInterface.setCustomUIWithConfig(uiConfig.build())

        val settings = LoginSettings()
        settings.timeout = 15 * 1000 // 单位ms
        settings.isAutoFinish = true // 登录后自动关闭授权页
        settings.authPageEventListener = object : AuthPageEventListener() {
            override fun onEvent(code: Int, msg: String?) {
            }
        }
        // loginAuth reports through onResult, and the server login starts only from inside that
        // callback.
        JVerificationInterface.loginAuth(this, settings,
            object : VerifyListener {
                override fun onResult(code: Int, content: String?, operator: String?) {
                    LogUtils.d("code:$code operator: $operator")
                    // Only result code 6000 continues; any other code is only logged above.
                    // content is passed unchanged to loginByPhone.
                    if (code == 6000) {
                        val registrationID = JPushInterface.getRegistrationID(this@LoginByPwdActivity)

                        // Storage and routing match the password path, but no loading dialog is
                        // shown around this request.
                        UserService.loginByPhone(content, registrationID)
                            .compose(ResponseTransformer.transform())
                            .compose(this@LoginByPwdActivity.bindUntilDestroy())
                            .subscribe(object : HttpObserver<LoginResult>() {
                                override fun onSucceed(t: LoginResult?) {
                                    SpUtils.put("sp_auth", t?.auth)
                                    SpUtils.put("sp_login_result", t)
                                    if (t?.applyStatus == "succeeded") {
                                        SpUtils.put("sp_authed", true)
                                        startActivity(
                                            Intent(
                                                this@LoginByPwdActivity,
                                                MainActivity::class.java
                                            )
                                        )
                                        finish()
                                    } else {
                                        when {
                                            // Same routing as the password path: a null, empty or
                                            // "0" incomingType goes to authentication selection,
                                            // anything else to ResultActivity.
                                            t?.incomingType == "0" || t?.incomingType.isNullOrEmpty() -> {
                                                startActivity(
                                                    Intent(
                                                        this@LoginByPwdActivity,
                                                        AuthenticationSelectActivity::class.java
                                                    )
                                                )
                                                finish()
                                            }
                                            t?.incomingType != "0" -> {
                                                ResultActivity.start(
                                                    this@LoginByPwdActivity,
                                                    if (t?.incomingType != "1") 2 else 1
                                                )
                                                finish()
                                            }
                                        }
                                    }
                                }

                                override fun onApiException(
                                    context: Context?,
                                    code: Int?,
                                    errMsg: String?,
                                    t: LoginResult?
                                ) {
                                    super.onApiException(context, code, errMsg, t)
                                    // Code 20020 shows the same dial dialog as the password path.
                                    if (code != null && code == 20020) {
                                        // 账号已被注销
                                        val dialog = CommonConfirmDialog.newInstance(
                                            "提示",
                                            "该账号已注销，如需继续使用请联系客服(400-000-0000)申请恢复",
                                            false, "立即拨打"
                                        )
                                        dialog.show(supportFragmentManager, "cancel")
                                        dialog.setOnClickListener(object :
                                            CommonConfirmDialog.OnClickListener {
                                            override fun onConfirm() {
                                                val intent = Intent(Intent.ACTION_DIAL)
                                                val data = Uri.parse("tel:" + "400-000-0000")
                                                intent.data = data
                                                startActivity(intent)
                                            }

                                        })
                                    }
                                }
                            })
                    }
                }
            })
    }

    private fun initAction() {
        // Only launches carrying INTENT_ACTION_LOGIN_INVALID, as set by startForInvalid, show
        // anything; a normal launch returns with no UI.
        val intentAction = intent.getStringExtra("intent_action")
        if (Constant.INTENT_ACTION_LOGIN_INVALID == intentAction) {
            val msg = intent.getStringExtra("msg")
            // A null or empty msg shows no dialog, so startForInvalid with a null msg just lands
            // on the login form.
            if (msg.isNullOrEmpty()) {
                return
            }
            MaterialDialog.Builder(this)
                .title("提醒")
                .content(msg)
                .positiveText("确定")
                .show()
        }
    }

    /**
     * The login button stays enabled only for an 11-character account and a non-empty password.
     * mConfirmEnabled mirrors this so the click handler can ignore taps while the button looks
     * disabled.
     */
    private fun checkConfirm() {
        val phone = findViewById<EditText>(R.id.etv_account).text.toString()
        val pwd = findViewById<EditText>(R.id.etv_pwd).text.toString()
        // The length counts characters, not digits. For example, an 11-character account with
        // password "a" turns the button on, while 12 characters or an empty password turns it off.
        if (phone.isNotEmpty() && phone.length == 11 && pwd.isNotEmpty()) {
            mConfirmEnabled = true
            // "#4def2505" below is the same red at alpha 0x4d, about 30%, which gives the disabled
            // look.
            findViewById<RoundTextView>(R.id.tv_login).setRvBackgroundColor(Color.parseColor("#ef2505"))
        } else {
            mConfirmEnabled = false
            findViewById<RoundTextView>(R.id.tv_login).setRvBackgroundColor(Color.parseColor("#4def2505"))
        }
    }

    private fun initProtocol() {
        // indexOf finds service at 8 and privacy at 15 in this 21-character string. Each title is
        // 6 characters long, so the spans cover 8–14 and 15–21. Changing either title means
        // changing its +6 to match.
        val text = "登录注册代表同意《用户协议》及《隐私声明》"
        val span = SpannableString(text)
        val service = text.indexOf("《用户协议》", 0, false)
        val privacy = text.indexOf("《隐私声明》", 0, false)
        span.setSpan(
            ForegroundColorSpan(Color.parseColor("#FABDB3")),
            service,
            service + 6,
            SpannableString.SPAN_EXCLUSIVE_INCLUSIVE
        )
        span.setSpan(
            ForegroundColorSpan(Color.parseColor("#FABDB3")),
            privacy,
            privacy + 6,
            SpannableString.SPAN_EXCLUSIVE_INCLUSIVE
        )
        // A ClickableSpan receives taps only through the LinkMovementMethod set below. This
        // updateDrawState drops the underline without applying the default link color, so the
        // ForegroundColorSpan color stays visible.
        span.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                CommonWebActivity.start(this@LoginByPwdActivity, Constant.SERVICE_AGREEMENT_URL, false)
            }

            override fun updateDrawState(ds: TextPaint?) {
                ds?.isUnderlineText = false
            }
        }, service, service + 6, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE)
        span.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                CommonWebActivity.start(this@LoginByPwdActivity, Constant.PRIVACY_POLICY_URL, false)
            }

            override fun updateDrawState(ds: TextPaint?) {
                ds?.isUnderlineText = false
            }
        }, privacy, privacy + 6, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE)
        findViewById<TextView>(R.id.tv_protocol).text = span
        findViewById<TextView>(R.id.tv_protocol).movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight hides the background LinkMovementMethod paints behind a tapped
        // link.
        findViewById<TextView>(R.id.tv_protocol).highlightColor = Color.TRANSPARENT
    }

    private fun showSingleChoiceDialog() {
        val singleChoiceItems = arrayOf(
            "http://203.0.113.10:8127",
            "http://203.0.113.10:9107"
        )
        val singleChoiceDialog = AlertDialog.Builder(
            this
        )
        singleChoiceDialog.setTitle("域名")
        // i stays 0 when BASE_URL matches neither entry, so the first address is preselected.
        var i = 0
        singleChoiceItems.forEachIndexed { index, s ->
            if (s == MyApplication.BASE_URL) {
                i = index
            }
        }
        // Pressing 确定 without a tap keeps the preselected address.
        var yourChoice = i
        singleChoiceDialog.setSingleChoiceItems(
            singleChoiceItems, i
        ) { dialog, which -> // which是被选中的位置
            yourChoice = which
        }
        // Only the positive button saves the choice, writing both sp_base_url and the in-memory
        // MyApplication.BASE_URL. Dismissing the dialog changes neither.
        singleChoiceDialog.setPositiveButton(
            "确定"
        ) { dialog, which ->
            //保存记录
            SpUtils.put("sp_base_url", singleChoiceItems[yourChoice])
            MyApplication.BASE_URL = singleChoiceItems[yourChoice]
        }
        singleChoiceDialog.show()
    }
}
