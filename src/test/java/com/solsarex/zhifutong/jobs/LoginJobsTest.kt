package com.solsarex.zhifutong.jobs

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.telephony.TelephonyManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.solsarex.android.common.util.SpUtils
import com.iflytek.cloud.SpeechSynthesizer
import com.solsarex.zhifutong.AppTestBase
import com.solsarex.zhifutong.Backend
import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.LoginResult
import com.solsarex.zhifutong.ui.module.CommonWebActivity
import com.solsarex.zhifutong.ui.module.SplashActivity
import com.solsarex.zhifutong.ui.module.authentication.AuthenticationSelectActivity
import com.solsarex.zhifutong.ui.module.authentication.ResultActivity
import com.solsarex.zhifutong.ui.module.login.LoginByCodeActivity
import com.solsarex.zhifutong.ui.module.login.LoginByPwdActivity
import com.solsarex.zhifutong.ui.module.message.MsgSettingActivity
import com.solsarex.zhifutong.ui.module.my.SuccessActivity
import com.solsarex.zhifutong.ui.module.my.UserInfoActivity
import com.solsarex.zhifutong.ui.module.mywallet.WalletActivity
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import com.solsarex.zhifutong.ui.view.dialog.PrivacyDialog
import com.solsarex.zhifutong.utils.Constant
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Jobs A: the first run, resuming on launch, the three logins, the server switch, forced re-login, the web screen. */
class LoginJobsTest : AppTestBase() {

    /**
     * Kept so leaveSplash can take the last launched splash through pause, stop and destroy.
     */
    private var splashController: ActivityController<SplashActivity>? = null

    private fun launch(): SplashActivity {
        // The package's launcher intent, so the splash is built as a home-screen tap builds it;
        // the !! fails if the manifest declares no launcher entry.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().also { splashController = it }.get()
    }

    /**
     * single() fails if the privacy dialog is absent or was added twice.
     */
    private fun privacyDialog(splash: SplashActivity) =
        splash.supportFragmentManager.fragments.filterIsInstance<PrivacyDialog>().single()

    /** The screen the splash hands on to; the splash, finished, goes away with its dialog. */
    private inline fun <reified T : android.app.Activity> leaveSplash(splash: SplashActivity): T =
        nextIs<T>(splash).also { splashController!!.pause().stop().destroy() }

    /**
     * The cast fails when the text carries no spans at all. Callers rely on the spans' order: the
     * service agreement first, the privacy policy second.
     */
    private fun links(text: TextView) = (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java)

    /**
     * The number alone is not enough; without both phone permissions the app cannot read it.
     */
    private fun simNumber(mobile: String) {
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setLine1Number(mobile)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
    }

    /**
     * Fails unless the latest dialog is a framework AlertDialog that is still showing.
     */
    private fun shownAlert(): AlertDialog = (latestDialog() as AlertDialog).also { assertTrue(it.isShowing) }

    /**
     * Order matters: the login gives the calls a session, and the cancel SMS must be sent before
     * lastSmsCode can return it (else the !! fails). The captcha answer is read back from the test
     * server by its uuid.
     */
    private fun cancelledAccount(mobile: String) {
        val b = Backend(server)
        b.register(mobile, "abc12345")
        b.login(mobile, "abc12345")
        b.call("/sys/sms/cancelAccountCode")
        val uuid = b.call("/sys/captcha")["uuid"].asString
        b.call("/sys/user/cancelAccount", form = mapOf("uuid" to uuid, "picCode" to server.captchaCode(uuid),
            "smsCode" to server.lastSmsCode(mobile)!!))
    }

    private fun assertCancelledDialog(screen: FragmentActivity) {
        val dialog = waitDialog(screen, "cancel")
        val view = dialog.requireView()
        assertEquals("该账号已注销，如需继续使用请联系客服(400-000-0000)申请恢复",
            view.findViewById<TextView>(R.id.tv_message).text.toString())
        view.findViewById<View>(R.id.tv_confirm).performClick()
        // nextStartedActivity takes the intent off the queue, so a later check starts from an
        // empty queue.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:400-000-0000", dial.dataString)
    }

    /**
     * The dialog only appears once the server has answered, so the lookup polls before the cast.
     */
    private fun waitDialog(screen: FragmentActivity, tag: String): CommonConfirmDialog {
        waitUntil("dialog $tag") { screen.supportFragmentManager.findFragmentByTag(tag) != null }
        return screen.supportFragmentManager.findFragmentByTag(tag) as CommonConfirmDialog
    }

    // ---- J01 ----

    /** First run: the terms' links open the web screen, Back does not close the dialog, 不同意 closes the app. */
    @Test
    fun j01DecliningThePrivacyTermsClosesTheApp() {
        val splash = launch()
        val privacy = privacyDialog(splash)
        screenshot(splash, "j01_privacy")
        val content = privacy.requireView().findViewById<TextView>(R.id.tv_content)
        // The destructuring assumes exactly this order: service agreement, then privacy policy.
        val (service, policy) = links(content)
        service.onClick(content)
        assertEquals(Constant.SERVICE_AGREEMENT_URL, shadowOf(nextIs<CommonWebActivity>(splash).web).lastLoadedUrl)
        policy.onClick(content)
        assertEquals(Constant.PRIVACY_POLICY_URL, shadowOf(nextIs<CommonWebActivity>(splash).web).lastLoadedUrl)

        // Back must leave the dialog up; only the two buttons close it.
        privacy.requireDialog().onBackPressed()
        assertTrue(privacy.requireDialog().isShowing)
        privacy.requireView().findViewById<View>(R.id.tv_cancel).performClick()
        assertTrue(splash.isFinishing)
        // Declining finishes the splash and starts nothing in its place.
        assertNull(shadowOf(app).nextStartedActivity)
        // The flag is still true, or was never written, so the next launch counts as a first run
        // again.
        assertTrue(SpUtils.getBoolean("sp_is_first", true))
        assertFalse(JVerificationInterface.isInitSuccess())
    }

    /** 同意 starts push, one-click sign-in and speech; without a SIM number it goes on to password login. */
    @Test
    fun j01AcceptingStartsTheSdksAndFallsBackToPasswordLogin() {
        val splash = launch()
        // Before consent the speech engine is not set up, so no synthesizer can be created.
        assertNull(SpeechSynthesizer.createSynthesizer(app, null))
        privacyDialog(splash).requireView().findViewById<View>(R.id.tv_confirm).performClick()

        val login = leaveSplash<LoginByPwdActivity>(splash)
        screenshot(login, "j01_accepted_login")
        assertFalse(SpUtils.getBoolean("sp_is_first", true))
        assertTrue(JVerificationInterface.isInitSuccess())
        assertTrue(SpeechSynthesizer.createSynthesizer(app, null) != null)
    }

    // ---- J02 ----

    /** A stored session of a verified merchant opens the main screen on launch, with its data. */
    @Test
    fun j02ASavedVerifiedSessionOpensTheMainScreen() {
        // merchant() leaves a stored session; sp_is_first false skips the privacy dialog.
        Backend(server).merchant()
        SpUtils.put("sp_is_first", false)
        val main = leaveSplash<MainActivity>(launch())
        // The view may not be inflated yet, hence the ?. calls. "0.00" is a new merchant's total
        // for today.
        waitUntil("today's summary") { main.findViewById<TextView>(R.id.tv_today_trade_amount)?.text?.toString() == "0.00" }
        screenshot(main, "j02_main")
    }

    /**
     * With no network a saved session still opens the main screen, the wallet, the message settings
     * and personal info: the failed requests reach no crash handler, and the rows that need their
     * answers do nothing.
     */
    @Test
    fun j02WithNoNetworkTheScreensStayUp() {
        Backend(server).merchant()
        // Port 0 picks a free port, and use{} closes it at once, so every request is refused
        // quickly instead of waiting for a timeout.
        useBackend(java.net.ServerSocket(0).use { it.localPort })
        val crashes = mutableListOf<Throwable>()
        // Errors that no subscriber handles go to this global handler; collecting them here turns
        // a would-be crash into the assertion below.
        io.reactivex.rxjava3.plugins.RxJavaPlugins.setErrorHandler { crashes += it }
        val main = start(MainActivity::class.java)
        val wallet = start(WalletActivity::class.java)
        val msgSetting = start(MsgSettingActivity::class.java)
        val info = start(UserInfoActivity::class.java)
        // Lets the refused requests fail before the rows are tapped.
        settle(1500)
        msgSetting.click(R.id.view_push_setting)
        info.click(R.id.rl_nick)
        assertEquals(listOf<Throwable>(), crashes)
        assertNull(shadowOf(msgSetting).nextStartedActivity)
        assertNull(shadowOf(info).nextStartedActivity)
        assertFalse(main.isFinishing || wallet.isFinishing)
    }

    /** Unverified sessions route by incomingType: none / "0" choose a verification, "1" personal result, else company. */
    @Test
    fun j02RoutingByTheStoredLoginResult() {
        // A token with sp_authed false makes the splash route by the stored login result.
        SpUtils.put("sp_is_first", false)
        SpUtils.put("sp_auth", "token")
        SpUtils.put("sp_authed", false)
        val select = AuthenticationSelectActivity::class.java.simpleName
        val result = ResultActivity::class.java.simpleName
        // null and "" go to the same screen as "0". For result screens the expected string also
        // carries the "type" extra.
        for ((type, expected) in listOf(null to select, "" to select, "0" to select, "1" to "$result 1", "2" to "$result 2")) {
            SpUtils.put("sp_login_result", LoginResult().apply { incomingType = type; applyStatus = "auditing" })
            val splash = launch()
            assertTrue(splash.isFinishing)
            val intent = shadowOf(app).nextStartedActivity
            // shortClassName may be relative (leading dot), so only the part after the last dot is
            // compared.
            val screen = intent.component!!.shortClassName.substringAfterLast('.')
            assertEquals("type $type", expected, if (intent.hasExtra("type")) "$screen ${intent.getIntExtra("type", 0)}" else screen)
        }
        // Once sp_authed is true the stored incomingType no longer matters.
        SpUtils.put("sp_authed", true)
        launch()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    // ---- J03 ----

    /** First run on a phone whose SIM number has an account: one-click login, the number read back by the server. */
    @Test
    fun j03OneClickLoginWithTheSimNumber() {
        Backend(server).register("13800000003", "abc12345")
        // Set before launch, so the number is readable when one-click login starts after consent.
        simNumber("13800000003")
        val splash = launch()
        privacyDialog(splash).requireView().findViewById<View>(R.id.tv_confirm).performClick()

        // A newly registered, unverified account goes to the choice of verification.
        val choice = leaveSplash<AuthenticationSelectActivity>(splash)
        screenshot(choice, "j03_one_click")
        val result = SpUtils.get("sp_login_result", LoginResult::class.java)!!
        assertEquals(result.auth, SpUtils.getString("sp_auth"))
        // The stored session is the token from the login result; 32 is the length this server's
        // tokens have.
        assertEquals(32, result.auth!!.length)
        // Logging in does not mark the account verified.
        assertFalse(SpUtils.getBoolean("sp_authed", false))
    }

    /** The password screen's one-click row: an unusable SIM does nothing; a cancelled account's number gets the 20020 dialog. */
    @Test
    fun j03OneClickFromThePasswordScreen() {
        cancelledAccount("13800000013")
        val splash = launch()
        privacyDialog(splash).requireView().findViewById<View>(R.id.tv_confirm).performClick()
        val login = leaveSplash<LoginByPwdActivity>(splash)
        // No SIM number yet. The settle gives any late screen start time to appear before checking
        // that none did.
        login.click(R.id.view_one_key_login)
        settle(300)
        assertNull(shadowOf(app).nextStartedActivity)

        simNumber("13800000013")
        login.click(R.id.view_one_key_login)
        assertCancelledDialog(login)
        assertEquals("该账号已注销", lastToast())
        // sp_auth may be null or empty; both mean no session was stored.
        assertEquals("", SpUtils.getString("sp_auth") ?: "")
    }

    // ---- J04 ----

    /**
     * A verified merchant (its password stored by the server as md5(md5(password))) logs in on the
     * password screen after its checks: 10 digits is ignored, the agreement must be ticked, a wrong
     * password is refused.
     */
    @Test
    fun j04PasswordLoginOfAVerifiedMerchant() {
        Backend(server).merchant("13900000004", "abc12345")
        // merchant() stores a session; clearing it leaves the login screen with nothing to
        // restore.
        SpUtils.put("sp_auth", "")
        SpUtils.put("sp_authed", false)
        val login = start(LoginByPwdActivity::class.java)
        login.type(R.id.etv_account, "1390000000")
        login.type(R.id.etv_pwd, "abc12345")
        login.click(R.id.tv_login)
        // A 10-digit account is dropped without even a toast.
        assertNull(lastToast())
        login.type(R.id.etv_account, "13900000004")
        login.click(R.id.tv_login)
        // The agreement check comes only after the account has 11 digits.
        assertEquals("请先同意用户协议和隐私声明", lastToast())
        login.click(R.id.view_select)
        // One character short of the real password.
        login.type(R.id.etv_pwd, "abc1234")
        login.click(R.id.tv_login)
        waitToast("账号或密码错误")
        screenshot(login, "j04_wrong_password")

        login.type(R.id.etv_pwd, "abc12345")
        login.click(R.id.tv_login)
        // A verified merchant goes straight to Main, marked as verified, and the login screen
        // finishes.
        val main = nextIs<MainActivity>(login)
        assertTrue(SpUtils.getBoolean("sp_authed", false))
        assertTrue(login.isFinishing)
        // Lets Main's requests finish before the screenshot.
        settle()
        screenshot(main, "j04_main")
    }

    @Test
    fun j04ACancelledAccountGetsTheSupportDialog() {
        cancelledAccount("13800000014")
        val login = start(LoginByPwdActivity::class.java)
        login.type(R.id.etv_account, "13800000014")
        login.type(R.id.etv_pwd, "abc12345")
        // The agreement must be ticked, or the request is never sent.
        login.click(R.id.view_select)
        login.click(R.id.tv_login)
        // The screenshot is taken while the dialog is still up; assertCancelledDialog then closes
        // it.
        waitDialog(login, "cancel")
        screenshot(login, "j04_cancelled")
        assertCancelledDialog(login)
    }

    // ---- J05 ----

    /** From the password screen to SMS-code login: the phone checks, the countdown, a wrong code, then in. */
    @Test
    fun j05SmsCodeLogin() {
        Backend(server).register("13800000005", "abc12345")
        val pwd = start(LoginByPwdActivity::class.java)
        pwd.click(R.id.tv_code_login)
        val code = nextIs<LoginByCodeActivity>(pwd)
        code.click(R.id.tv_get_code)
        assertEquals("请输入手机号", lastToast())
        // Unlike the password screen, here a 10-digit number is refused with a message.
        code.type(R.id.etv_account, "1380000000")
        code.click(R.id.tv_get_code)
        assertEquals("手机号格式不对", lastToast())
        code.type(R.id.etv_account, "13800000005")
        code.click(R.id.tv_get_code)
        // The countdown starts only after the code request succeeds.
        waitUntil("the countdown") { code.findViewById<TextView>(R.id.tv_get_code).text.endsWith("秒后重新获取") }
        val sent = server.lastSmsCode("13800000005")
        // A tap during the countdown requests no new code, so the server's last code is unchanged.
        code.click(R.id.tv_get_code)
        settle(300)
        assertEquals(sent, server.lastSmsCode("13800000005"))
        screenshot(code, "j05_countdown")

        // A code that cannot equal the one sent.
        code.type(R.id.etv_code, if (sent == "000000") "111111" else "000000")
        code.click(R.id.view_select)
        code.click(R.id.tv_login)
        waitToast("验证码错误")
        assertNull(shadowOf(app).nextStartedActivity)
        code.type(R.id.etv_code, sent)
        code.click(R.id.tv_login)
        // The account is registered but not verified, so it lands on the verification choice.
        screenshot(nextIs<AuthenticationSelectActivity>(code), "j05_logged_in")
        assertTrue(SpUtils.getString("sp_auth")!!.isNotEmpty())
    }

    // ---- J06 ----

    /** Only a debug build shows the switch; the chosen address is kept for later requests (none are made here). */
    @Test
    fun j06ServerSwitchInADebugBuild() {
        // The test app is not debuggable, so the switch is hidden.
        assertEquals(View.GONE, start(LoginByPwdActivity::class.java).findViewById<View>(R.id.btn_switch_address).visibility)
        // Set at runtime; only a screen created after this sees the flag.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val login = start(LoginByPwdActivity::class.java)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.btn_switch_address).visibility)
        login.click(R.id.btn_switch_address)
        val dialog = latestDialog() as androidx.appcompat.app.AlertDialog
        screenshot(login, "j06_switch")
        // Position 1 picks the second address in the list.
        dialog.listView.performItemClick(null, 1, 1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the choice kept") { SpUtils.getString("sp_base_url") == "http://203.0.113.10:9107" }
        // The in-memory base address changes along with the stored one.
        assertEquals("http://203.0.113.10:9107", MyApplication.BASE_URL)
        login.click(R.id.btn_switch_address)  // 确定 without a tap keeps the checked address
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("http://203.0.113.10:9107", SpUtils.getString("sp_base_url"))
    }

    // ---- J07 ----

    /** The session ends on the server; on the next launch the first request's 401 sends the user to login with a notice. */
    @Test
    fun j07AnExpiredSessionReturnsToLoginWithANotice() {
        Backend(server).merchant("13900000007")
        SpUtils.put("sp_is_first", false)
        // Ends the session on the server only; the phone still holds a token and the verified
        // flag.
        server.admin("/admin/expireSessions?mobile=13900000007")
        // Local state still says verified, so the splash opens Main. The first request there then
        // gets the 401.
        val main = leaveSplash<MainActivity>(launch())
        val login = nextIs<LoginByPwdActivity>(main)
        val notice = shownAlert()
        screenshot(login, "j07_expired")
        assertEquals("提醒", shadowOf(notice).title)
        assertEquals("登录已失效，请重新登录", shadowOf(notice).message)
        // Both the token and the verified flag are cleared.
        assertEquals("", SpUtils.getString("sp_auth"))
        assertFalse(SpUtils.getBoolean("sp_authed", true))
    }

    /** After a password change the login screen tells why; a logout from the profile shows no notice. */
    @Test
    fun j07PasswordChangeAndLogout() {
        Backend(server).merchant("13900000017")
        // Built by hand so its controller can be destroyed below.
        val success = Robolectric.buildActivity(SuccessActivity::class.java).setup()
        success.get().click(R.id.tv_login)
        val intent = shadowOf(app).nextStartedActivity
        success.pause().stop().destroy() // the new task replaces it; its countdown ends with it
        // Exactly these two flags: the login screen replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        // Started with that intent, so its extras carry the reason for the notice.
        start(LoginByPwdActivity::class.java, intent)
        assertEquals("修改密码重新登录", shadowOf(shownAlert()).message)
        assertEquals("", SpUtils.getString("sp_auth"))

        // A fresh login and stored session, so the profile screen has one to log out of.
        Backend(server).storeSession(Backend(server).login("13900000017", "abc12345"))
        val profile = start(UserInfoActivity::class.java)
        profile.click(R.id.btn_logout)
        waitDialog(profile, "common").requireView().findViewById<View>(R.id.tv_confirm).performClick()
        nextIs<LoginByPwdActivity>(profile)
        // Logout brings up no notice: whichever dialog came last is no longer showing.
        assertFalse(latestDialog()!!.isShowing)
        assertEquals("", SpUtils.getString("sp_auth"))
        assertFalse(SpUtils.getBoolean("sp_authed", true))
    }

    // ---- J08 ----

    /** The code-login screen's agreement link: the web screen loads the page this machine serves and shows its title. */
    @Test
    fun j08TheWebScreenShowsTheAgreementPage() {
        val code = start(LoginByCodeActivity::class.java)
        val protocol = code.findViewById<TextView>(R.id.tv_protocol)
        // On this screen the first link is the service agreement.
        links(protocol)[0].onClick(protocol)
        val web = nextIs<CommonWebActivity>(code)
        val url = shadowOf(web.web).lastLoadedUrl
        assertEquals(Constant.SERVICE_AGREEMENT_URL, url)
        // The WebView's part, which Robolectric does not play: load the page and report its title.
        val page = OkHttpClient().newCall(Request.Builder()
            .url(url.replace("127.0.0.1:8127", "127.0.0.1:${server.port}")).build()).execute().body()!!.string()
        // With no <title> in the page, substringAfter would return the whole page and the title
        // check would fail.
        shadowOf(web.web).webChromeClient!!.onReceivedTitle(web.web, page.substringAfter("<title>").substringBefore("</title>"))
        assertEquals("支付通用户服务协议", web.tvTitle.text.toString())
        // Without the "share" extra the share button stays hidden.
        assertEquals(View.GONE, web.findViewById<View>(R.id.iv_share).visibility)
        screenshot(web, "j08_agreement")
    }

    /** A message link opens with the share button, which shares to WeChat; payment-app links go to the other app, others load in place. */
    @Test
    fun j08MessageLinks() {
        // The "share" extra is what shows the share button.
        val web = start(CommonWebActivity::class.java, Intent(app, CommonWebActivity::class.java)
            .putExtra("url", "http://127.0.0.1:${server.port}/pages/aging-rule.html").putExtra("share", true))
        assertEquals(View.VISIBLE, web.findViewById<View>(R.id.iv_share).visibility)
        val client = shadowOf(web.web).webViewClient!!
        // true means the WebView does not load it; the link goes to another app through
        // ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web.web, "weixin://dl/business/?t=abc"))
        val handedOn = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, handedOn.action)
        assertEquals("weixin://dl/business/?t=abc", handedOn.dataString)
        // An http link also returns true, but it is loaded in the same WebView and hands nothing
        // on.
        assertTrue(client.shouldOverrideUrlLoading(web.web, "http://127.0.0.1:${server.port}/pages/privacy-policy.html"))
        assertEquals("http://127.0.0.1:${server.port}/pages/privacy-policy.html", shadowOf(web.web).lastLoadedUrl)
        assertNull(shadowOf(app).nextStartedActivity)
        web.click(R.id.iv_share)
        // No WeChat client is installed here, so sharing stops with this toast.
        waitToast("您还未安装微信客户端")
    }

    /**
     * The WebView of this screen, read fresh at each call.
     */
    private val CommonWebActivity.web: WebView get() = findViewById(R.id.web)
}
