/*
 * Decides where the app goes at launch. On first run it shows a privacy dialog, and only after the
 * user confirms does it start the push, verification and speech SDKs. After that it routes by the
 * stored values "sp_auth", "sp_authed" and "sp_login_result" to the main screen, the
 * authentication selection, the result screen, or a login screen. With no stored auth value it
 * tries one-tap phone login through the verification SDK, and falls back to password login when
 * that path is unavailable, refused or unsuccessful. Each navigation in this file is followed by
 * finish().
 */
package com.solsarex.zhifutong.ui.module

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import cn.jiguang.verifysdk.api.AuthPageEventListener
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyUIConfig
import cn.jiguang.verifysdk.api.LoginSettings
import cn.jiguang.verifysdk.api.PrivacyBean
import cn.jiguang.verifysdk.api.RequestCallback
import cn.jpush.android.api.JPushInterface
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.BaseActivity
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.UiUtils

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.iflytek.cloud.SpeechUtility
import com.tbruyelle.rxpermissions2.RxPermissions
import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.LoginResult
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.module.authentication.AuthenticationSelectActivity
import com.solsarex.zhifutong.ui.module.authentication.ResultActivity
import com.solsarex.zhifutong.ui.module.login.LoginByPwdActivity
import com.solsarex.zhifutong.ui.view.dialog.PrivacyDialog
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.HttpObserver

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_splash)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Routing starts straight from onCreate; the activity has no wait of its own.
        checkFirst()
    }

    private fun checkFirst() {
        // The default of true makes a fresh install, which has no stored value yet, count as a
        // first run.
        val isFirst: Boolean = SpUtils.getBoolean("sp_is_first", true)
        if (isFirst) {
            val privacyDialog = PrivacyDialog()
            privacyDialog.show(supportFragmentManager, "")
            // Only onConfirm is handled here. The flag is cleared and startup goes on only on
            // confirm, so the dialog returns on the next launch until the user confirms.
            privacyDialog.setOnClickListener(object : PrivacyDialog.OnClickListener {
                override fun onConfirm() {
                    SpUtils.put("sp_is_first", false)
                    // init() runs before checkAuthentication() because verifyCheck() asks
                    // JVerificationInterface.isInitSuccess(). In this file init() is called only
                    // in the first-run branch.
                    init()
                    checkAuthentication()
                }
            })
        } else {
            checkAuthentication()
        }
    }

    /**
     * Starts the push and verification SDKs, turns off logging, and sets up the speech utility.
     * The verification init result is only logged.
     */
    private fun init() {
        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)
        JVerificationInterface.setDebugMode(false)
        JVerificationInterface.init(this, object : RequestCallback<String> {
            override fun onResult(code: Int, msg: String?) {
                LogUtils.d("code:$code  msg: $msg")
            }
        })
        // Once the switch is off, the RegistrationID log on the next line is not printed either.
        LogUtils.getConfig().setLogSwitch(false)
        LogUtils.i("jp-----RegistrationID:" + JPushInterface.getRegistrationID(this))

        // The speech parameters are built as comma-separated key=value pairs, giving a string such
        // as "appid=...,engine_mode=msc".
        val param = StringBuffer()
        param.append("appid=YOUR_SPEECH_APP_ID")
        param.append(",")
        param.append("engine_mode=msc");
        SpeechUtility.createUtility(this, param.toString())
    }

    private fun checkAuthentication() {
        val auth = SpUtils.getString("sp_auth")
        // A missing or empty auth value means no earlier login, so the one-tap or password login
        // flow starts.
        if (auth.isNullOrEmpty()) {
            verifyCheck()
        } else {
            val authed = SpUtils.getBoolean("sp_authed", false)
            if (!authed) {
                // A user is stored but not yet approved. incomingType chooses the next screen:
                // null result, null, empty or "0" opens AuthenticationSelectActivity, "1" opens
                // ResultActivity with 1, and any other value (for example "3") opens it with 2.
                val loginResult = SpUtils.get("sp_login_result", LoginResult::class.java)

                if (loginResult == null || loginResult.incomingType == "0" || loginResult.incomingType.isNullOrEmpty()) {
                    startActivity(Intent(this, AuthenticationSelectActivity::class.java))
                } else {
                    ResultActivity.start(
                        this,
                        if (loginResult.incomingType == "1") 1 else 2
                    )
                }
                finish()
            } else {
                // Reached only when "sp_authed" was set to true by a succeeded login.
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }

    private fun verifyCheck() {
        // Both checks must pass. Because of short-circuiting, checkVerifyEnable runs only after
        // the SDK reports a successful init.
        val verifyEnable = JVerificationInterface.isInitSuccess()
                && JVerificationInterface.checkVerifyEnable(this);
        if (verifyEnable) {
            val rxPermissions = RxPermissions(this);
            // Below API 30 (R) READ_PHONE_STATE is requested, otherwise READ_PHONE_NUMBERS. The
            // subscriber gets true only when the permission is granted, and a refusal falls back
            // to password login.
            rxPermissions
                .request(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) Manifest.permission.READ_PHONE_STATE else Manifest.permission.READ_PHONE_NUMBERS)
                .subscribe { it ->
                    if (it) {
                        onKeyLogin()
                    } else {
                        pwdLogin()
                    }
                }
        } else {
            pwdLogin();
        }
    }

    private fun onKeyLogin() {

        // Sets up the one-tap authorization page through a builder. Sizes and offsets are passed
        // as plain numbers, while the custom views below are measured in pixels converted from dp.
        val builder = JVerifyUIConfig.Builder()
        builder.setSloganTextColor(0xFFD0D0D9.toInt())
        builder.setLogoOffsetY(80);
        builder.setNumFieldOffsetY(190)
        builder.setPrivacyState(false)
        builder.setLogoImgPath("login_logo")
        builder.setLogoHeight(157)
        builder.setLogoWidth(114)

        builder.setNavTransparent(true)
        builder.setNavReturnImgPath(null)
        builder.setCheckedImgPath(null)

        builder.setNumberColor(0xFF222328.toInt())
        builder.setLogBtnImgPath("shape_login_btn")
        builder.setLogBtnTextColor(0xFFFFFFFF.toInt())
        builder.setLogBtnText("登录")
        builder.setLogBtnOffsetY(355)
        builder.setNumFieldOffsetY(280)
        builder.setSloganOffsetY(312)
        builder.setLogBtnWidth(300)
        builder.setLogBtnHeight(45)

        builder.setAppPrivacyColor(0xFFBBBCC5.toInt(), 0xFF8998FF.toInt())
        builder.setPrivacyCheckboxHidden(true)
        builder.setPrivacyTextCenterGravity(true)
        builder.setPrivacyTextSize(12)

        builder.setPrivacyNavColor(0xFFFFFFFF.toInt())
        builder.setPrivacyNavTitleTextColor(0xFF2F2F2F.toInt())


        // These 18×18 dp params are used further down for the return button on the privacy page's
        // navigation bar.
        val  relativeLayoutParams = RelativeLayout.LayoutParams(
            ConvertUtils.dp2px(18f),
            ConvertUtils.dp2px(18f));
        builder.setPrivacyWithBookTitleMark(true)
        builder.setPrivacyText("登录即同意", "并使用本机号码登录")

        // The privacy entries are added in the order they are shown: the user agreement, then the
        // privacy statement.
        val array=ArrayList<PrivacyBean>()
        array.add(PrivacyBean("《用户协议》",Constant.SERVICE_AGREEMENT_URL,","))
        array.add(PrivacyBean("《隐私声明》",Constant.PRIVACY_POLICY_URL,"及"))
        builder.setPrivacyNameAndUrlBeanList(array);
        builder.setAppPrivacyColor(Color.parseColor("#888888"),Color.parseColor("#c4867c"))

        builder.setCheckedImgPath("button_select_02");
        builder.setUncheckedImgPath("button_select_01");

        builder.setPrivacyOffsetX(15);
        builder.setPrivacyCheckboxHidden(false);
        builder.setPrivacyCheckboxSize(18);
        // The toast is created here and handed to the SDK to show, so it is bound to this
        // activity's context.
        builder.enableHintToast(true, Toast.makeText(this, "请阅读并同意协议", Toast.LENGTH_SHORT));

//返回按钮
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        relativeLayoutParams.setMargins(ConvertUtils.dp2px(15f), 0, 0,0)
        val returnBtn=ImageView(this)
        returnBtn.setImageResource(R.mipmap.icon_arrow_back01)
        returnBtn.setLayoutParams(relativeLayoutParams)
        builder.setPrivacyNavReturnBtn(returnBtn)



        // A 300×45 dp text button, placed 430 dp from the top and centered horizontally, that
        // offers login with a different number.
        val mobileBtnLayoutParams = RelativeLayout.LayoutParams(
            UiUtils.dp2px(this, 300f),
            UiUtils.dp2px(this, 45f)
        )
        mobileBtnLayoutParams.setMargins(0, UiUtils.dp2px(this, 430f), 0,0)

        mobileBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        mobileBtnLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        val  mobileBtn=TextView(this)
        mobileBtn.text="使用其他手机号登录"
        mobileBtn.setTextColor(Color.parseColor("#888888"));
        mobileBtn.setBackgroundResource(R.drawable.shape_login_btn_other);
        mobileBtn.setLayoutParams(mobileBtnLayoutParams);
        mobileBtn.gravity = Gravity.CENTER

        // Passing a null listener means this file adds no click action to the custom button.
        builder.addCustomView(mobileBtn, true,  null);
        JVerificationInterface.setCustomUIWithConfig(builder.build())


        val settings = LoginSettings()
        // 15 * 1000 = 15000 ms.
        settings.setTimeout(15 * 1000);//设置超时时间
        settings.isAutoFinish =true//设置登录完成后是否自动关闭授权页

        // Authorization page events are received but ignored.
        settings.authPageEventListener= object : AuthPageEventListener(){
            override fun onEvent(p0: Int, p1: String?) {
            }

        }

        // Only code 6000 goes on to the server login, using content and the push RegistrationID,
        // which may be null. Any other code falls back to password login.
        JVerificationInterface.loginAuth(this, settings) { code, content, operator ->
            run {
                LogUtils.d("code:$code content: $content operator: $operator")
                if (code == 6000) {
                    val registrationID: String? = JPushInterface.getRegistrationID(this)
                    UserService.loginByPhone(content, registrationID)
                        .compose(ResponseTransformer.transform())
                        .compose(bindUntilDestroy())
                        .subscribe(object : HttpObserver<LoginResult>() {
                            override fun onSucceed(t: LoginResult?) {
                                // The auth value and the full result are stored before routing, so
                                // checkAuthentication() on the next launch can route without
                                // logging in again.
                                SpUtils.put("sp_auth", t?.auth)
                                SpUtils.put("sp_login_result", t)
                                // "sp_authed" is set only for applyStatus "succeeded". Any other
                                // status leaves it unset, so later launches route by incomingType.
                                if (t?.applyStatus == "succeeded") {
                                    SpUtils.put("sp_authed", true)
                                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                                } else {
                                    // Uses the same incomingType mapping as checkAuthentication():
                                    // null, empty or "0" goes to selection, "1" to result 1,
                                    // anything else to result 2.
                                    if (t?.incomingType == "0" || t?.incomingType.isNullOrEmpty()) {
                                        startActivity(
                                            Intent(
                                                this@SplashActivity,
                                                AuthenticationSelectActivity::class.java
                                            )
                                        )
                                    } else {
                                        ResultActivity.start(
                                            this@SplashActivity,
                                            if (t?.incomingType == "1") 1 else 2
                                        )
                                    }
                                }
                                // Finishing here keeps the splash screen out of the back stack
                                // after any of the three destinations.
                                finish()
                            }
                        })
                } else {
                    pwdLogin()
                }
            }
        }
    }

    /**
     * The shared fallback for an unavailable verification SDK, a refused permission, and a one-tap
     * result other than 6000. finish() stops Back from returning to the splash screen.
     */
    fun pwdLogin() {
        startActivity(Intent(this, LoginByPwdActivity::class.java))
        finish()
    }
}
