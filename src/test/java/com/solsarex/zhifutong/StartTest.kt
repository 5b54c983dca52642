package com.solsarex.zhifutong

import android.view.View
import com.solsarex.zhifutong.ui.module.SplashActivity
import com.solsarex.zhifutong.ui.module.authentication.AuthenticationSelectActivity
import com.solsarex.zhifutong.ui.module.login.LoginByPwdActivity
import com.solsarex.zhifutong.ui.module.login.RegistActivity
import com.solsarex.zhifutong.ui.view.dialog.PrivacyDialog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTestBase() {

    /** Launcher, privacy accepted, an account registered on the register screen logs in. */
    @Test
    fun fromTheLauncherARegisteredAccountLogsInToTheVerificationChoice() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val privacy = splash.supportFragmentManager.fragments.filterIsInstance<PrivacyDialog>().single()
        privacy.requireView().findViewById<View>(R.id.tv_confirm).performClick()

        val login = nextIs<LoginByPwdActivity>(splash)
        login.click(R.id.tv_register)
        val register = nextIs<RegistActivity>(login)
        register.type(R.id.etv_mobile, "13800000001")
        register.click(R.id.tv_send_msg)
        waitUntil("the SMS code") { server.lastSmsCode("13800000001") != null }
        register.type(R.id.etv_code, server.lastSmsCode("13800000001"))
        register.type(R.id.etv_pwd, "abc12345")
        register.type(R.id.etv_pwd2, "abc12345")
        register.type(R.id.etv_invite_code, server.invitationCode())
        register.click(R.id.view_select)
        register.click(R.id.tv_register)
        waitToast("注册成功")
        assertTrue(register.isFinishing)

        login.type(R.id.etv_account, "13800000001")
        login.type(R.id.etv_pwd, "abc12345")
        login.click(R.id.view_select)
        login.click(R.id.tv_login)
        nextIs<AuthenticationSelectActivity>(login)
    }
}
