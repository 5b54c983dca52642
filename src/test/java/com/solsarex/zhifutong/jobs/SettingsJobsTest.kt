/*
 * Robolectric tests for the Me tab, personal info, settings, settlement mode, version update and
 * account cancelling, run against the local test server. Most tests start with `me()`, which
 * creates a verified merchant on the server, opens the main screen on its Me tab, and stores the
 * `Backend` in the `backend` field; `config()` and later direct server checks read that field, so
 * it must be set first. Screens are driven by clicks and typing, and results are checked on the
 * screen, in the app's cached profile and config, and by reading the server back. Robolectric does
 * not deliver activity results by itself, so `returnResult` hands a finished screen's result back.
 * Countdown tests route RxJava's computation scheduler to a `TestScheduler` so time moves only
 * when the test advances it.
 */
package com.solsarex.zhifutong.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.CompoundButton
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import cn.solsarex.android.common.util.SpUtils
import com.solsarex.zhifutong.AppTestBase
import com.solsarex.zhifutong.Backend
import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.module.CommonWebActivity
import com.solsarex.zhifutong.ui.module.login.LoginByPwdActivity
import com.solsarex.zhifutong.ui.module.my.BindQRActivity
import com.solsarex.zhifutong.ui.module.my.BindVoiceDeviceActivity
import com.solsarex.zhifutong.ui.module.my.CancelActivity
import com.solsarex.zhifutong.ui.module.my.CancelSuccessActivity
import com.solsarex.zhifutong.ui.module.my.ChangeModeActivity
import com.solsarex.zhifutong.ui.module.my.ResetNickActivity
import com.solsarex.zhifutong.ui.module.my.RuleWebActivity
import com.solsarex.zhifutong.ui.module.my.SelectModeActivity
import com.solsarex.zhifutong.ui.module.my.SettingActivity
import com.solsarex.zhifutong.ui.module.my.UserInfoActivity
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import com.solsarex.zhifutong.utils.Constant
import com.tbruyelle.rxpermissions2.RxPermissionsFragment
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

/** Jobs J: the Me page, personal info, settings and the account (J64–J76), and the rules they rest on. */
class SettingsJobsTest : AppTestBase() {

    /**
     * Set by `me()`, or directly as in J65; `config()` and `backend.call` throw if they are used
     * before it is set.
     */
    private lateinit var backend: Backend

    /**
     * Reads the view's current text; a missing view fails the test.
     */
    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** A verified merchant on the Me tab of the main screen. */
    private fun me(): MainActivity {
        // A fresh `Backend` per call, so each test gets its own merchant session.
        backend = Backend(server)
        backend.merchant()
        val main = start(MainActivity::class.java)
        main.click(R.id.view_me)
        // The profile is loaded from the server asynchronously; an empty name means it has not
        // arrived yet.
        waitUntil("the profile") { text(main, R.id.tv_name).isNotEmpty() }
        return main
    }

    /** What [screen] finished with goes back to [from], as the system hands on a result. */
    private fun returnResult(from: Activity, screen: Activity) {
        // The screen must already have finished, otherwise its result code and intent are not
        // final.
        assertTrue(screen.isFinishing)
        // Delivers the finished screen's result to `from`'s result handler, using the intent that
        // started the screen so the request code matches.
        shadowOf(from).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /**
     * Only rows already laid out have a view holder; asking for an off-screen position fails on
     * `!!`.
     */
    private fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * The current user config as the server holds it, read fresh on each call.
     */
    private fun config() = backend.call("/sys/user/config")

    /** A picture in the app's cache, as the picker hands it back. */
    private fun picture(name: String, color: Int): File = File(app.cacheDir, name).apply {
        // A 96×96 bitmap filled with one colour. PNG is lossless, so the quality argument of 100
        // has no effect; a file with the same name is overwritten.
        val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** J64, J66: the Me page shows the profile and the verified badge; personal info masks the mobile. */
    @Test
    fun j64j66MePageAndPersonalInfo() {
        val main = me()
        assertEquals("用户0001", text(main, R.id.tv_name))
        assertEquals("张三", text(main, R.id.tv_real_name))
        assertEquals("已认证", text(main, R.id.tv_state))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_state).visibility)
        // The app's cached profile keeps the full mobile, while the personal-info screen masks it.
        assertEquals("13900000001", app.getCusInfoV().mobile)
        screenshot(main, "j64_me")

        main.click(R.id.tv_info)
        val info = nextIs<UserInfoActivity>(main)
        waitUntil("personal info") { text(info, R.id.tv_phone).isNotEmpty() }
        assertEquals("用户0001", text(info, R.id.tv_name))
        assertEquals("139****0001", text(info, R.id.tv_phone))
        screenshot(info, "j66_info")
    }

    /**
     * J65: a newer version published on the server shows its dialog when Main opens; updating
     * downloads that version's package and hands it to the installer through the FileProvider.
     */
    @Test
    fun j65ANewerVersionDownloadsAndGoesToTheInstaller() {
        backend = Backend(server)
        backend.merchant()
        // The newer version is published before Main starts, so the check made on opening finds
        // it.
        server.admin("/admin/version?version=1.2.0&updateText=修复已知问题")
        // Storage permission is granted up front, before the download is started.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = start(MainActivity::class.java)
        waitUntil("the update dialog") { main.findViewById<TextView>(R.id.tv_version_name) != null }
        assertEquals("V1.2.0", text(main, R.id.tv_version_name))
        assertEquals("修复已知问题", text(main, R.id.tv_message))
        // The cancel button is shown because this update is not forced.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_cancel).visibility)
        screenshot(main, "j65_update")

        main.click(R.id.tv_confirm)
        var installer: Intent? = null
        waitUntil("the installer") {
            // `nextStartedActivity` removes each intent it returns, so started activities that are
            // not `ACTION_VIEW` are skipped and lost while polling.
            installer = shadowOf(main).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }; installer != null
        }
        // The installer gets the package MIME type, a content URI from the app's FileProvider
        // authority, and read permission on that URI.
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        assertEquals("com.solsarex.zhifutong.fileProvider", installer!!.data!!.authority)
        assertTrue(installer!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The downloaded file in the app's external Downloads directory must be the 1.2.0 package;
        // the version text inside it shows which one was served.
        val apk = File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "zhifutong.apk")
        ZipFile(apk).use { zip ->
            assertEquals("zhifutong 1.2.0", zip.getInputStream(zip.getEntry("assets/version.txt")).reader().readText().trim())
        }
        // After a download that is not forced, the update dialog is gone.
        assertNull(main.findViewById<View>(R.id.tv_version_name))
    }

    /**
     * J67: the avatar picked (after the storage and camera permissions) is uploaded, set on the
     * profile and redrawn on the personal-info screen and the Me page.
     */
    @Test
    fun j67ChangeTheAvatar() {
        val main = me()
        main.click(R.id.tv_info)
        val info = nextIs<UserInfoActivity>(main)
        waitUntil("personal info") { text(info, R.id.tv_phone).isNotEmpty() }
        // With both permissions granted, tapping the avatar starts the content picker for a
        // result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        info.click(R.id.iv_avator)
        val pick = shadowOf(info).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Answers the picker with a file URI to a freshly written PNG, as a picker would.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture("face.png", Color.rgb(30, 144, 255)))))
        waitToast("修改成功")

        // The server now holds an uploaded file URL, and the app's cached profile carries the same
        // URL.
        val url = backend.call("/sys/user/cusInfo")["headImage"].asString
        assertTrue(url, url.contains("/files/"))
        assertEquals(url, app.getCusInfoV().headImage)
        // Both images load asynchronously, so the test waits until each has a drawable.
        waitUntil("the avatars") {
            info.findViewById<ImageView>(R.id.iv_avator).drawable != null && main.findViewById<ImageView>(R.id.iv_avator).drawable != null
        }
        screenshot(info, "j67_avatar")
        screenshot(main, "j67_me")
    }

    /** J68: an empty nickname is refused on the screen; a new one is saved trimmed and redrawn. */
    @Test
    fun j68ChangeTheNickname() {
        val main = me()
        main.click(R.id.tv_info)
        val info = nextIs<UserInfoActivity>(main)
        waitUntil("personal info") { text(info, R.id.tv_phone).isNotEmpty() }
        info.click(R.id.rl_nick)
        val nick = nextIs<ResetNickActivity>(info)
        // The edit field is pre-filled with the current nickname.
        assertEquals("用户0001", text(nick, R.id.edit_nick))
        nick.type(R.id.edit_nick, "")
        nick.click(R.id.tv_record)
        assertEquals("请输入昵称", lastToast())
        // Leading and trailing spaces are trimmed before saving.
        nick.type(R.id.edit_nick, "  小张水果店 ")
        screenshot(nick, "j68_nick")
        nick.click(R.id.tv_record)
        waitToast("修改成功")
        assertTrue(nick.isFinishing)
        assertEquals("小张水果店", backend.call("/sys/user/cusInfo")["nickName"].asString)
        // The open info screen and the Me page both show the new name without being reopened.
        assertEquals("小张水果店", text(info, R.id.tv_name))
        assertEquals("小张水果店", text(main, R.id.tv_name))
        screenshot(main, "j68_me")
    }

    /** J69: logging out after the confirm clears the session and the cached profile and opens login. */
    @Test
    fun j69LogOut() {
        val main = me()
        main.click(R.id.tv_info)
        val info = nextIs<UserInfoActivity>(main)
        info.click(R.id.btn_logout)
        // The logout confirm is the dialog fragment tagged "common".
        val confirm = info.supportFragmentManager.findFragmentByTag("common") as CommonConfirmDialog
        assertEquals("是否退出登录", confirm.requireView().findViewById<TextView>(R.id.tv_message).text.toString())
        screenshot(info, "j69_confirm")
        confirm.requireView().findViewById<View>(R.id.tv_confirm).performClick()
        val login = nextIs<LoginByPwdActivity>(info)
        // Logging out empties the stored session and the cached profile's mobile.
        assertEquals("", SpUtils.getString("sp_auth"))
        assertNull(app.getCusInfoV().mobile)
        screenshot(login, "j69_login")
    }

    /**
     * J70: the settlement-mode screen shows the current mode under its rules link and the switch
     * button of its footer; the change chosen in SelectMode is pending until the next day, and the
     * button stays disabled meanwhile.
     */
    @Test
    fun j70SwitchTheSettlementMode() {
        val main = me()
        main.click(R.id.rl_change)
        val mode = nextIs<ChangeModeActivity>(main)
        // Rows come from the server; an empty list means the reply has not arrived yet.
        waitUntil("the current mode") { mode.list.isNotEmpty() }
        val current = mode.findViewById<RecyclerView>(R.id.recycler_view).row(0)
        assertEquals("T+1到账", current.findViewById<TextView>(R.id.tv_mode_name).text.toString())
        assertEquals("当前到账模式", current.findViewById<TextView>(R.id.tv_label).text.toString())
        assertTrue(mode.btn.isShown && mode.btn.isEnabled)
        screenshot(mode, "j70_mode")
        mode.click(R.id.tv_record)
        // The rules link opens the common web screen with the rules URL constant as its `url`
        // extra.
        assertEquals(Constant.ACCOUNT_MODE_RULE_URL, nextIs<CommonWebActivity>(mode).intent.getStringExtra("url"))

        mode.btn.performClick()
        val select = nextIs<SelectModeActivity>(mode)
        // Select screen receives the current mode as `mAging`.
        assertEquals("T+1", select.mAging)
        waitUntil("the modes") { select.list.size == 3 }
        val rows = select.findViewById<RecyclerView>(R.id.recycler_view)
        // The info icon of the second row opens a dialog describing that mode, dismissed with its
        // OK button.
        rows.row(1).findViewById<View>(R.id.iv_info).performClick()
        assertEquals("交易次日到账，节假日照常到账", latestDialog()!!.findViewById<TextView>(R.id.tv_des2).text.toString())
        latestDialog()!!.findViewById<View>(R.id.tv_ok).performClick()
        // Tapping the row itself asks for confirmation, naming the chosen mode inside 【】.
        rows.row(1).performClick()
        val dialog = latestDialog()!!
        assertEquals("确认将到账模式变更为【D+1到账】？每天只能更换一次，更换后不可撤销，请谨慎操作！",
            dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        screenshot(select, "j70_select")
        dialog.findViewById<View>(R.id.tv_ok).performClick()
        waitToast("设置成功")
        assertTrue(select.isFinishing)
        dialog.dismiss() // the finished screen's window goes with it

        main.click(R.id.rl_change)
        val again = nextIs<ChangeModeActivity>(main)
        // Now two rows, the current mode and the pending change.
        waitUntil("the pending change") { again.list.size == 2 }
        val pending = again.findViewById<RecyclerView>(R.id.recycler_view).row(1)
        // The expected date is the JVM clock plus 24 hours, formatted in the default time zone.
        val tomorrow = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() + 86400000L))
        assertEquals("变更待生效", pending.findViewById<TextView>(R.id.tv_label).text.toString())
        assertEquals("D+1到账", pending.findViewById<TextView>(R.id.tv_mode_name).text.toString())
        assertEquals("预计生效时间：$tomorrow 00:00", pending.findViewById<TextView>(R.id.tv_time).text.toString())
        // While a change is pending, the switch button stays disabled.
        assertFalse(again.btn.isEnabled)
        screenshot(again, "j70_pending")
    }

    /**
     * J71, J72: settings show the unbound plate and the voice switch as the server has it (showing
     * it sends nothing); the switch turns the broadcast off on the server.
     */
    @Test
    fun j71j72SettingsAndTheVoiceSwitch() {
        val main = me()
        main.click(R.id.tv_setting)
        val setting = nextIs<SettingActivity>(main)
        // The config is loaded from the server; the plate label stays empty until it arrives.
        waitUntil("the config") { text(setting, R.id.tv_qr_no).isNotEmpty() }
        assertEquals("未绑定", text(setting, R.id.tv_qr_no))
        val voice = setting.findViewById<CompoundButton>(R.id.sv_voice)
        // Lets any work triggered by showing the switch run before both the switch and the server
        // are read; the server still holding 1 shows that displaying it sent nothing.
        settle()
        assertTrue(voice.isChecked)
        assertEquals(1, config()["isOpenVoice"].asInt)
        assertEquals(View.GONE, setting.findViewById<View>(R.id.tv_voice_device_id).visibility)
        screenshot(setting, "j71_settings")

        // The click toggles the switch, which sends the new value.
        setting.click(R.id.sv_voice)
        waitUntil("voice off on the server") { config()["isOpenVoice"].asInt == 0 }
        // A new settings screen reads the stored value back from the server.
        val reopened = start(SettingActivity::class.java)
        settle()
        assertFalse(reopened.findViewById<CompoundButton>(R.id.sv_voice).isChecked)
        assertEquals(0, config()["isOpenVoice"].asInt)
        screenshot(reopened, "j72_voice_off")
    }

    /** J73: an empty device id is refused on the screen; the bound device shows in settings. */
    @Test
    fun j73BindAVoiceDevice() {
        // Used only for the merchant setup; the settings screen is started directly.
        me()
        val setting = start(SettingActivity::class.java)
        setting.click(R.id.view_bind_voice_device)
        val bind = nextIs<BindVoiceDeviceActivity>(setting)
        bind.click(R.id.tv_confirm)
        assertEquals("请输入设备ID", lastToast())
        bind.type(R.id.etv_id, "VB-20230001")
        screenshot(bind, "j73_bind")
        bind.click(R.id.tv_confirm)
        waitToast("绑定成功")
        // The bind screen's result reaches settings, which then show the device ID.
        returnResult(setting, bind)
        waitUntil("the device id") { text(setting, R.id.tv_voice_device_id) == "VB-20230001" }
        assertEquals(View.VISIBLE, setting.findViewById<View>(R.id.tv_voice_device_id).visibility)
        screenshot(setting, "j73_settings")
    }

    /** J74: the plate row opens the binding screen; after binding, settings reload the plate. */
    @Test
    fun j74BindACollectionPlate() {
        me()
        val setting = start(SettingActivity::class.java)
        waitUntil("the unbound plate") { text(setting, R.id.tv_qr_no) == "未绑定" }
        setting.click(R.id.view_bind_qr)
        val bind = nextIs<BindQRActivity>(setting)
        assertEquals("收款码牌ID", text(bind, R.id.tv_title))
        bind.click(R.id.tv_confirm)
        assertEquals("请输入收款码牌ID", lastToast())
        bind.type(R.id.etv_id, "ZFT2023001")
        screenshot(bind, "j74_bind")
        bind.click(R.id.tv_confirm)
        waitToast("绑定成功")
        // The app's cached config already holds the plate before settings reload it.
        assertEquals("ZFT2023001", app.userConfig!!.qrcode)
        returnResult(setting, bind)
        waitUntil("the plate") { text(setting, R.id.tv_qr_no) == "ZFT2023001" }
        assertEquals("ZFT2023001", config()["qrcode"].asString)
        screenshot(setting, "j74_settings")
    }

    /**
     * J75: the account is cancelled with the SMS code and the captcha shown; the success screen
     * blocks Back and leads to login, where the account can no longer log in.
     */
    @Test
    fun j75CancelTheAccount() {
        // Installed before the screens start, so the resend countdown is driven by this clock.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val main = me()
        main.click(R.id.tv_setting)
        val setting = nextIs<SettingActivity>(main)
        setting.click(R.id.view_cancel)
        val cancel = nextIs<CancelActivity>(setting)
        assertEquals("139****0001", text(cancel, R.id.tv_phone))
        // The picture captcha arrives with a `uuid` and an image; both must be there before the
        // server can be asked for the expected answer.
        waitUntil("the captcha") { cancel.uuid != null && cancel.findViewById<ImageView>(R.id.img_pic).drawable != null }
        // A code for the mobile may already exist, so the assertion after the tap needs a new one.
        val smsBefore = server.lastSmsCode("13900000001")
        cancel.click(R.id.tv_get_code)
        // The countdown is detected by the button's grey text colour.
        waitUntil("the countdown") { cancel.findViewById<TextView>(R.id.tv_get_code).currentTextColor == Color.parseColor("#999999") }
        assertTrue(server.lastSmsCode("13900000001") != smsBefore)
        // One second advanced shows 60 on the label.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        settle(100)
        assertEquals("60秒后重新获取", text(cancel, R.id.tv_get_code))
        cancel.type(R.id.edit_code, server.lastSmsCode("13900000001"))
        // The commit button stays disabled until the picture code is also typed.
        assertFalse(cancel.findViewById<Button>(R.id.btn_commit).isEnabled)
        val captcha = server.captchaCode(cancel.uuid!!)
        // Types a captcha that cannot match: "1111" if the real answer is "0000", otherwise
        // "0000".
        cancel.type(R.id.edit_pic_code, if (captcha == "0000") "1111" else "0000")
        assertTrue(cancel.findViewById<Button>(R.id.btn_commit).isEnabled)
        // Taps commit, checks the confirm dialog tagged "cancel" and confirms it. The dialog is
        // looked up by tag, so one left over from an earlier attempt would be found instead of the
        // new one.
        fun commit() {
            cancel.click(R.id.btn_commit)
            val confirm = cancel.supportFragmentManager.findFragmentByTag("cancel") as CommonConfirmDialog
            assertEquals("确定注销此账号？", confirm.requireView().findViewById<TextView>(R.id.tv_title).text.toString())
            confirm.requireView().findViewById<View>(R.id.tv_confirm).performClick()
        }
        commit()
        waitToast("图片验证码错误")
        (cancel.supportFragmentManager.findFragmentByTag("cancel") as CommonConfirmDialog).dismiss()
        cancel.type(R.id.edit_pic_code, captcha)
        screenshot(cancel, "j75_cancel")
        commit()
        waitToast("账户成功")
        val success = nextIs<CancelSuccessActivity>(cancel)
        assertTrue(cancel.isFinishing)
        screenshot(success, "j75_success")
        // Both a key-down and a key-up for Back, and the success screen still does not finish.
        success.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        success.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(success.isFinishing)
        success.click(R.id.tv_confirm)
        val login = nextIs<LoginByPwdActivity>(success)
        assertNull(app.getCusInfoV().mobile)

        // Here the toggle is tapped after typing; the login below shows the order does not matter.
        login.type(R.id.etv_account, "13900000001")
        login.type(R.id.etv_pwd, "abc12345")
        login.click(R.id.view_select)
        login.click(R.id.tv_login)
        waitToast("该账号已注销")
        // Besides the toast, the login screen shows a dialog tagged "cancel" whose message starts
        // with the same text.
        val notice = login.supportFragmentManager.findFragmentByTag("cancel") as CommonConfirmDialog
        assertTrue(notice.requireView().findViewById<TextView>(R.id.tv_message).text.startsWith("该账号已注销"))
        screenshot(login, "j75_login")
    }

    /** J76: RuleWeb, which nothing starts, shows the built-in fee rules when started. */
    @Test
    fun j76TheBuiltInRulesPageWhenStarted() {
        me()
        // The mode screen serves only as the activity from which `RuleWebActivity.start` is
        // called.
        val mode = start(ChangeModeActivity::class.java)
        RuleWebActivity.start(mode, Constant.ACCOUNT_MODE_RULE_URL)
        val rules = nextIs<RuleWebActivity>(mode)
        // The page is not fetched from the URL; the built-in HTML is loaded as data, and the
        // shadow records that call with its MIME type and encoding.
        val loaded = shadowOf(rules.findViewById<WebView>(R.id.web)).lastLoadDataWithBaseURL
        assertEquals(listOf("text/html", "UTF-8"), listOf(loaded.mimeType, loaded.encoding))
        val page = loaded.data
        assertTrue(page.contains("标准费率：0.25%</span>"))
        assertTrue(page.contains("标准费率：0.25%+0.03%/天（周末节假日）"))
        assertTrue(page.contains("标准费率：0.28%+0.03%/天（周末节假日）"))
        // The view `pro` is hidden on this page.
        assertEquals(View.GONE, rules.findViewById<View>(R.id.pro).visibility)
        screenshot(rules, "j76_rules")
    }

    /**
     * The version check: a manual check with nothing new says so; a forced update has no cancel
     * and stays up after its download; a package gone from the server fails the download.
     */
    @Test
    fun versionCheckRules() {
        val main = me()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        main.click(R.id.rl_check_version)
        // The server has nothing newer yet, so the manual check reports that the app is up to
        // date.
        waitToast("已是最新版本")

        // A forced update of 1.1.0 shows its dialog without a cancel button.
        server.admin("/admin/version?version=1.1.0&updateText=安全更新&forceUpdate=1")
        main.click(R.id.rl_check_version)
        waitUntil("the update dialog") { main.findViewById<TextView>(R.id.tv_version_name) != null }
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_cancel).visibility)
        // Server switches to 1.2.0 while the 1.1.0 dialog is open, so that package is no longer
        // served and its download fails; the dialog then closes even though the update was forced.
        server.admin("/admin/version?version=1.2.0&updateText=新功能")
        main.click(R.id.tv_confirm)
        waitToast("下载失败")
        assertNull(main.findViewById<View>(R.id.tv_version_name))

        // A forced 1.2.0 update that downloads successfully: the installer is started and the
        // dialog stays up with its confirm button visible, cancel hidden and the percent label at
        // "0%".
        server.admin("/admin/version?version=1.2.0&updateText=新功能&forceUpdate=1")
        main.click(R.id.rl_check_version)
        waitUntil("the update dialog") { main.findViewById<TextView>(R.id.tv_version_name) != null }
        assertEquals("V1.2.0", text(main, R.id.tv_version_name))
        main.click(R.id.tv_confirm)
        waitUntil("the installer") { shadowOf(main).nextStartedActivity?.action == Intent.ACTION_VIEW }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_confirm).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_cancel).visibility)
        assertEquals("0%", text(main, R.id.tv_download_percent))
        screenshot(main, "j65_forced")
    }

    /**
     * The profile's error paths: storage refused opens no picker; a picked file that is gone is
     * not uploaded; a nickname of spaces is refused on the screen and nothing is sent.
     */
    @Test
    fun profileRules() {
        val main = me()
        main.click(R.id.tv_info)
        val info = nextIs<UserInfoActivity>(main)
        waitUntil("personal info") { text(info, R.id.tv_phone).isNotEmpty() }
        info.click(R.id.iv_avator)
        // The permission request is answered directly through the `RxPermissionsFragment` held by
        // the platform fragment manager, with storage granted and camera denied.
        val ask = info.fragmentManager.fragments.filterIsInstance<RxPermissionsFragment>().single()
        ask.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        settle(100)
        assertEquals("读取内存卡权限被拒绝", lastToast())
        // Drains every intent started for a result and checks that none of them is the content
        // picker.
        val started = generateSequence { shadowOf(info).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertFalse(Intent.ACTION_GET_CONTENT in started)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        info.click(R.id.iv_avator)
        // The file is written and then deleted, so the returned URI points to a file that is gone.
        val gone = picture("gone.png", Color.GRAY).apply { delete() }
        shadowOf(info).receiveResult(shadowOf(info).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gone)))
        // Refused at once on the screen, and the wait after it shows no upload reached the server:
        // `headImage` is still empty.
        assertEquals("文件不存在，请修改文件路径", lastToast())
        settle(200)
        assertEquals("", backend.call("/sys/user/cusInfo")["headImage"].asString)

        info.click(R.id.rl_nick)
        val nick = nextIs<ResetNickActivity>(info)
        // Spaces only, which is empty after trimming.
        nick.type(R.id.edit_nick, "   ")
        ShadowToast.reset()
        nick.click(R.id.tv_record)
        assertEquals("请输入昵称", lastToast())
        settle(200)
        assertFalse(nick.isFinishing)
        // Nothing was sent: the server keeps the original nickname.
        assertEquals("用户0001", backend.call("/sys/user/cusInfo")["nickName"].asString)
    }

    /**
     * Settlement modes: the current one is marked and choosing it again is refused; a change
     * takes effect the next day, when the next change (to T+0) can be made.
     */
    @Test
    fun settlementModeRules() {
        val main = me()
        // The switch to D+1 is made on the server directly, and moving the server clock 1440
        // minutes (one day) lets it take effect.
        backend.call("/sys/aging/update", form = mapOf("aging" to "D+1"))
        server.admin("/admin/advanceClock?minutes=1440")
        main.click(R.id.rl_change)
        val mode = nextIs<ChangeModeActivity>(main)
        waitUntil("the current mode") { mode.list.isNotEmpty() }
        settle(200)
        // A single row, the current mode, so no change is pending and the button is enabled.
        assertEquals(1, mode.list.size)
        assertEquals("D+1", mode.list[0].aging)
        assertTrue(mode.btn.isEnabled)

        mode.btn.performClick()
        val select = nextIs<SelectModeActivity>(mode)
        waitUntil("the modes") { select.list.size == 3 }
        // `isUse` marks only the second mode, D+1, as current.
        assertEquals(listOf(false, true, false), select.list.map { it.isUse })
        val rows = select.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(View.VISIBLE, rows.row(1).findViewById<View>(R.id.tv_state).visibility)
        assertEquals(View.GONE, rows.row(2).findViewById<View>(R.id.tv_state).visibility)
        // Choosing the current mode again is refused after the confirm, and the screen stays open.
        rows.row(1).performClick()
        latestDialog()!!.findViewById<View>(R.id.tv_ok).performClick()
        waitToast("已是当前到账模式")
        assertFalse(select.isFinishing)
        // Removes the confirm dialog left open, so the next `latestDialog` returns the new one.
        latestDialog()!!.dismiss()

        rows.row(2).performClick()
        latestDialog()!!.findViewById<View>(R.id.tv_ok).performClick()
        waitToast("设置成功")
        // The pending change is recorded on the server as `updateTo` = T+0.
        assertEquals("T+0", backend.call("/sys/aging")["updateTo"].asString)
    }
}
