/*
 * Robolectric tests that drive the registration, forgotten-password, change-login-password and
 * change-payment-password screens against the local test `server` from `AppTestBase`. Each test
 * follows the same path: it starts a screen, types into its views and clicks, waits for the SMS
 * code the server records for a mobile, then asserts the toast, the next activity and the session
 * kept under `sp_auth` in `SpUtils`. Some checks are refusals made on the screen itself, read at
 * once with `lastToast`. Others come from the server and arrive later, so they are awaited with
 * `waitToast`. `answer` skips the UI and posts raw forms to the same server. Tests that watch a
 * countdown route RxJava's computation scheduler to a `TestScheduler` before any screen starts, so
 * time moves only when the test advances it.
 */
package com.solsarex.zhifutong.jobs

import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cn.solsarex.android.common.util.SpUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.solsarex.zhifutong.AppTestBase
import com.solsarex.zhifutong.Backend
import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.module.authentication.AuthenticationSelectActivity
import com.solsarex.zhifutong.ui.module.login.ForgetPwdActivity
import com.solsarex.zhifutong.ui.module.login.LoginByPwdActivity
import com.solsarex.zhifutong.ui.module.login.RegistActivity
import com.solsarex.zhifutong.ui.module.my.ResetFragment
import com.solsarex.zhifutong.ui.module.my.ResetPwdActivity
import com.solsarex.zhifutong.ui.module.my.SettingActivity
import com.solsarex.zhifutong.ui.module.my.SuccessActivity
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Jobs B: registration and passwords (J09–J12), and the rules they rest on. */
class PasswordJobsTest : AppTestBase() {

    /**
     * Types both fields and taps login, but does not touch `view_select`; every caller here taps
     * it first.
     */
    private fun LoginByPwdActivity.logIn(mobile: String, password: String) {
        type(R.id.etv_account, mobile)
        type(R.id.etv_pwd, password)
        click(R.id.tv_login)
    }

    /**
     * Reads the view's current text; a missing view or one that is not a `TextView` fails the test
     * instead of returning an empty string.
     */
    private fun text(screen: android.app.Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** The whole answer of a backend call (code, msg, data), made with the session [token]. */
    private fun answer(path: String, token: String?, form: Map<String, String> = emptyMap()): JsonObject {
        // Pairs are added in the map's iteration order; an empty map still yields a POST, only
        // with an empty form.
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        // The request always goes to loopback on the test server's port, and the token header is
        // added only when `token` is non-null, so passing null makes the call without a session.
        val request = Request.Builder().url("http://127.0.0.1:${server.port}$path").post(body)
            .apply { token?.let { header("X-Auth-Token", it) } }.build()
        // The call blocks the test thread, and the body is parsed whole whatever the HTTP status,
        // so callers pick `code`, `msg` or `data` themselves; a response without a body fails on
        // `!!`.
        return Gson().fromJson(OkHttpClient().newCall(request).execute().body()!!.string(), JsonObject::class.java)
    }

    /** J09: a too-short password is refused on the screen; mended, the account registers and logs in. */
    @Test
    fun j09RegisterAfterAMistakeThenTheNewAccountLogsIn() {
        // Registration is reached from the login screen, which stays underneath and is used again
        // after the register screen finishes.
        val login = start(LoginByPwdActivity::class.java)
        login.click(R.id.tv_register)
        val register = nextIs<RegistActivity>(login)
        register.type(R.id.etv_mobile, "13800000002")
        register.click(R.id.tv_send_msg)
        // The code is sent asynchronously, so this polls until the server has recorded one for the
        // mobile.
        waitUntil("the SMS code") { server.lastSmsCode("13800000002") != null }
        // Taps the agreement toggle; the step list in the register-screen test shows that leaving
        // it off makes the agreement toast come first.
        register.click(R.id.view_select)
        register.type(R.id.etv_code, server.lastSmsCode("13800000002"))
        register.type(R.id.etv_pwd, "pass1234")
        // "pass123" is 7 characters, one short of the 8–16 range, so the screen refuses it with
        // the length toast and no server call is made.
        register.type(R.id.etv_pwd2, "pass123")
        register.type(R.id.etv_invite_code, server.invitationCode())
        register.click(R.id.tv_register)
        // Read synchronously: the refusal is made on the screen before anything is sent.
        assertEquals("密码为8-16位", lastToast())
        screenshot(register, "j09_register")

        // Only the confirmation is retyped; the other fields keep what was typed above.
        register.type(R.id.etv_pwd2, "pass1234")
        register.click(R.id.tv_register)
        waitToast("注册成功")
        assertTrue(register.isFinishing)
        // Registering does not log in: no session is stored. `orEmpty` covers a missing key.
        assertEquals("", SpUtils.getString("sp_auth").orEmpty())

        // Back on the login screen left underneath, its own toggle must be tapped before logging
        // in.
        login.click(R.id.view_select)
        login.logIn("13800000002", "pass1234")
        nextIs<AuthenticationSelectActivity>(login)
        // The login stores a session. Unlike the verified merchant of J11, which reaches
        // `MainActivity`, this new account is sent to the authentication choice.
        assertTrue(SpUtils.getString("sp_auth").isNotEmpty())
    }

    /** J10: a forgotten password is reset with an SMS code; the old one stops working, the new one logs in. */
    @Test
    fun j10ResetAForgottenPasswordWithAnSmsCode() {
        // The account is created straight on the server, so only the reset flow goes through the
        // UI.
        Backend(server).register("13800000003", "oldpass123")
        val login = start(LoginByPwdActivity::class.java)
        login.click(R.id.tv_forget_pwd)
        val forget = nextIs<ForgetPwdActivity>(login)
        // Ten digits fails the format check, so no code is requested.
        forget.type(R.id.etv_mobile, "1380000000")
        forget.click(R.id.tv_get_code)
        assertEquals("手机号格式不对", lastToast())
        forget.type(R.id.etv_mobile, "13800000003")
        forget.click(R.id.tv_get_code)
        // The button label switching to the "seconds until resend" countdown shows the send went
        // through; only then is the code read from the server.
        waitUntil("the SMS code") { text(forget, R.id.tv_get_code).endsWith("秒后重新获取") }
        forget.type(R.id.etv_code, server.lastSmsCode("13800000003"))
        forget.type(R.id.etv_pwd, "newpass123")
        forget.type(R.id.etv_pwd2, "newpass123")
        screenshot(forget, "j10_forget")
        forget.click(R.id.tv_confirm)
        waitToast("密码设置成功")
        assertTrue(forget.isFinishing)

        login.click(R.id.view_select)
        login.logIn("13800000003", "oldpass123")
        // The server refuses the old password and the test stays on the login screen, so the same
        // screen is used for the next attempt.
        waitToast("账号或密码错误")
        login.logIn("13800000003", "newpass123")
        nextIs<AuthenticationSelectActivity>(login)
    }

    /**
     * J11: from Me → settings the login password changes; the old session ends, the success screen
     * counts down (Back blocked) to the login screen, where the new password logs in.
     */
    @Test
    fun j11ChangeTheLoginPasswordThenLogInAgain() {
        // Must be installed before any screen starts, so the success screen's countdown runs on
        // this clock and moves only through `advanceTimeBy`.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val backend = Backend(server)
        // Creates a verified merchant and its session, so `MainActivity` opens already logged in.
        backend.merchant("13900000001", "abc12345")
        val main = start(MainActivity::class.java)
        main.click(R.id.view_me)
        main.click(R.id.tv_setting)
        val setting = nextIs<SettingActivity>(main)
        setting.click(R.id.tv_login_pwd)
        val reset = nextIs<ResetPwdActivity>(setting)
        // The masked mobile keeps the first three and last four digits, with four asterisks
        // between them.
        assertEquals("139****0001", text(reset, R.id.tv_phone))
        // A code for this mobile may already exist, so the wait below compares against it to
        // detect the newly sent one.
        val loginCode = server.lastSmsCode("13900000001")
        reset.click(R.id.tv_get_code)
        waitUntil("the SMS code") { server.lastSmsCode("13900000001") != loginCode }
        reset.type(R.id.edit_code, server.lastSmsCode("13900000001"))
        reset.type(R.id.edit_pwd, "new1234")
        // The commit button stays disabled while the repeat field is empty.
        assertFalse(reset.findViewById<TextView>(R.id.btn_commit).isEnabled)
        reset.type(R.id.edit_pwd_re, "new1234")
        reset.click(R.id.btn_commit)
        // Once both fields are filled the button is enabled, and the length rule is checked on
        // click: "new1234" has 7 characters and is refused.
        assertEquals("至少需要8位", lastToast())
        reset.type(R.id.edit_pwd, "new12345")
        reset.type(R.id.edit_pwd_re, "new12345")
        reset.click(R.id.btn_commit)
        waitToast("修改成功")
        val success = nextIs<SuccessActivity>(reset)
        // The old session is over: a call made with the token still held by `backend` now throws.
        assertTrue(runCatching { backend.call("/sys/user/cusInfo") }.isFailure)

        // Four seconds in, the label reads 7, so the countdown began at 11; the seven further
        // seconds advanced below bring it to 0 and open login. `settle(100)` lets the label update
        // run before it is read.
        clock.advanceTimeBy(4, TimeUnit.SECONDS)
        settle(100)
        assertEquals("7秒后重新登录", text(success, R.id.tv_time))
        screenshot(success, "j11_success")
        // A Back key-down does not finish the success screen while it counts down.
        success.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(success.isFinishing)
        clock.advanceTimeBy(7, TimeUnit.SECONDS)
        val login = nextIs<LoginByPwdActivity>(success)
        assertEquals("", SpUtils.getString("sp_auth"))
        screenshot(login, "j11_login")
        // The dialog on top of the new login screen is dismissed so the clicks below reach the
        // screen.
        latestDialog()!!.dismiss()
        login.click(R.id.view_select)
        login.logIn("13900000001", "new12345")
        // A verified account lands on `MainActivity`, not on the authentication choice.
        nextIs<MainActivity>(login)
    }

    /**
     * J12: the code goes to the mobile the verification gave, not the account's; the new payment
     * password travels RSA-encrypted and the backend then checks payments against it.
     */
    @Test
    fun j12ChangeThePaymentPasswordWithTheAppliedMobilesCode() {
        val backend = Backend(server)
        // The session is built on the server first: register, log in, apply for personal
        // verification with a different mobile, have the admin approve it, then save the token of
        // a login made after approval so the screens open logged in.
        backend.register("13900000001", "abc12345")
        backend.login("13900000001", "abc12345")
        backend.applyPersonal("13700000009", "张三", "123456")
        backend.admin("/admin/approve?mobile=13900000001")
        backend.storeSession(backend.login("13900000001", "abc12345"))
        val setting = start(SettingActivity::class.java)
        setting.click(R.id.tv_pay_pwd)
        val reset = nextIs<ResetPwdActivity>(setting)
        // The phone label is filled from a server reply, hence the wait; it shows the applied
        // mobile, not the account's.
        waitUntil("the applied mobile") { text(reset, R.id.tv_phone) == "137****0009" }
        // A code for the applied mobile may already exist, so the wait below needs a new one.
        val applyCode = server.lastSmsCode("13700000009")
        reset.click(R.id.tv_get_code)
        waitUntil("the SMS code") { server.lastSmsCode("13700000009") != applyCode }
        reset.type(R.id.edit_code, server.lastSmsCode("13700000009"))
        reset.type(R.id.edit_pwd, "654321")
        // The last two digits are swapped, so the screen refuses the pair itself with the mismatch
        // toast.
        reset.type(R.id.edit_pwd_re, "654312")
        reset.click(R.id.btn_commit)
        assertEquals("两次输入密码不一致", lastToast())
        reset.type(R.id.edit_pwd_re, "654321")
        screenshot(reset, "j12_pay_pwd")
        reset.click(R.id.btn_commit)
        waitToast("修改成功")
        assertTrue(reset.isFinishing)

        // Takes the `settleAcctId` of the first settlement account listed for the user; the test
        // fails if the list is empty.
        val card = answer("/sys/yl/bankListByUserId", backend.token)["data"].asJsonArray[0]
            .asJsonObject["settleAcctId"].asString
        // Each call posts a real delete, with the password encrypted by `backend.encrypt`.
        val delete = { pwd: String ->
            answer("/sys/yl/settleAcctsDel", backend.token, mapOf("settleAcctId" to card, "pwd" to backend.encrypt(pwd)))
        }
        // The password from before the change is refused, so the account still exists for the next
        // call.
        assertEquals("支付密码错误", delete("123456")["msg"].asString)
        // The new payment password is accepted; `code` is compared as the string "200".
        assertEquals("200", delete("654321")["code"].asString)
    }

    /** The register screen checks its fields in order; without an invitation code it offers to dial. */
    /** The password form's page, recreated by the system (as after the process ended), keeps its login-password type. */
    @Test
    fun theResetFormKeepsItsTypeWhenRecreated() {
        // A plain `FragmentActivity` hosts the fragment, so no app screen logic runs around it.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // `commitNow` attaches the fragment and builds its view synchronously, before the activity
        // is recreated.
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, ResetFragment("1"), "reset").commitNow()
        // Destroys and rebuilds the activity. The fragment manager restores the fragment through
        // its factory, not through the constructor call above, so the value "1" must reach the new
        // instance by other means.
        host.recreate()
        // The restored fragment is found by the tag given at creation.
        val form = host.get().supportFragmentManager.findFragmentByTag("reset") as ResetFragment
        assertEquals("请输入新的登录密码(8-16位字符)", form.requireView().findViewById<TextView>(R.id.edit_pwd).hint.toString())
    }

    @Test
    fun registerScreenChecksItsFieldsInOrderAndDialsForAnInvitationCode() {
        val register = start(RegistActivity::class.java)
        // With the mobile field empty, the send button asks for the mobile first.
        register.click(R.id.tv_send_msg)
        assertEquals("请输入手机号", lastToast())
        register.type(R.id.etv_mobile, "1380000000")
        register.click(R.id.tv_send_msg)
        assertEquals("手机号格式不对", lastToast())

        // Each pair is an input and the toast the next register tap must show. The order proves
        // the order of the checks: agreement, mobile, SMS code, password length, confirmation
        // length, invitation code. Each step fixes only the previous failure; for example, the
        // second step turns the agreement on but empties the mobile, so the mobile check is the
        // next to fail.
        val steps = listOf<Pair<() -> Unit, String>>(
            {} to "请先同意用户协议和隐私声明",
            { register.click(R.id.view_select); register.type(R.id.etv_mobile, "") } to "请输入手机号",
            { register.type(R.id.etv_mobile, "13800000002") } to "请输入短信验证码",
            { register.type(R.id.etv_code, "123456"); register.type(R.id.etv_pwd, "pass123") } to "密码为8-16位",
            { register.type(R.id.etv_pwd, "pass1234"); register.type(R.id.etv_pwd2, "pass123") } to "密码为8-16位",
            { register.type(R.id.etv_pwd2, "pass1234") } to "请填写邀请码")
        for ((input, toast) in steps) {
            input()
            // Without this reset a toast left over from the previous step could satisfy the
            // assertion even if this tap showed none.
            ShadowToast.reset()
            register.click(R.id.tv_register)
            assertEquals(toast, lastToast())
        }

        // The no-invitation link opens a confirm dialog tagged "common"; confirming it starts a
        // dial intent carrying the `tel:` URI checked below.
        register.click(R.id.tv_no_invite)
        val dialog = register.supportFragmentManager.findFragmentByTag("common") as CommonConfirmDialog
        screenshot(register, "j09_no_invite")
        dialog.requireView().findViewById<TextView>(R.id.tv_confirm).performClick()
        // Robolectric records started activities without launching them, so the dial intent is
        // read back from the shadow.
        val dial = shadowOf(register).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:400-000-0000", dial.dataString)
    }

    /**
     * The screens leave matching passwords to the server, which refuses a pair that differs; it
     * refuses a wrong code, and a code older than five minutes, which it then drops. The password
     * stays as it was.
     */
    @Test
    fun serverRefusesDifferingPasswordsAndWrongOrExpiredCodes() {
        // Server-side refusals on the forgot-password screen. Each comes back asynchronously, so
        // it is awaited with `waitToast`.
        val backend = Backend(server)
        backend.register("13800000003", "oldpass123")
        val forget = start(ForgetPwdActivity::class.java)
        forget.type(R.id.etv_mobile, "13800000003")
        forget.click(R.id.tv_get_code)
        waitUntil("the SMS code") { text(forget, R.id.tv_get_code).endsWith("秒后重新获取") }
        val code = server.lastSmsCode("13800000003")
        forget.type(R.id.etv_code, code)
        forget.type(R.id.etv_pwd, "newpass123")
        // The two passwords differ, yet the screen sends them; the server refuses the pair.
        forget.type(R.id.etv_pwd2, "newpass124")
        forget.click(R.id.tv_confirm)
        waitToast("两次输入的密码不一致")

        forget.type(R.id.etv_pwd2, "newpass123")
        // Types a code that cannot match: if the real code is "000000" it types "000001",
        // otherwise "000000".
        forget.type(R.id.etv_code, if (code == "000000") "000001" else "000000")
        forget.click(R.id.tv_confirm)
        waitToast("验证码错误")

        forget.type(R.id.etv_code, code)
        // The server clock moves six minutes, past the five-minute life of the code.
        backend.admin("/admin/advanceClock?minutes=6")
        forget.click(R.id.tv_confirm)
        waitToast("验证码已过期，请重新获取")
        // The expired code was dropped on that refusal, so confirming again with the same code
        // asks for a new code.
        forget.click(R.id.tv_confirm)
        waitToast("请先获取验证码")
        assertFalse(forget.isFinishing)
        // The old password still logs in, showing that none of the refused attempts changed it.
        backend.login("13800000003", "oldpass123")
    }
}
