/*
 * Drives the verification screens under Robolectric against the local test server, from choosing a
 * personal or company form through photo recognition, the pickers, the payment password, SMS
 * codes, submission, review and resubmission. Each test first makes an account on the server and
 * stores its session, then starts a screen and walks it with the extension helpers below, which
 * chain the screens each one opens and hand their results back by hand. Document photos are
 * generated as QR codes whose JSON the recognition reads back into the form. Countdown timers
 * started by smsCode are collected in counting and disposed after every test so they cannot tick
 * into later tests.
 */
package com.solsarex.zhifutong.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import com.baidu.ocr.ui.camera.CameraActivity
import com.contrarywind.view.WheelView
import com.solsarex.zhifutong.AppTestBase
import com.solsarex.zhifutong.Backend
import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.module.CommonWebActivity
import com.solsarex.zhifutong.ui.module.SplashActivity
import com.solsarex.zhifutong.ui.module.authentication.AuthenticationActivity
import com.solsarex.zhifutong.ui.module.authentication.AuthenticationSelectActivity
import com.solsarex.zhifutong.ui.module.authentication.ResultActivity
import com.solsarex.zhifutong.ui.module.authentication.SetPayPwdActivity
import com.solsarex.zhifutong.ui.module.bank.BankBranchSelectActivity
import com.solsarex.zhifutong.ui.module.bank.BankSelectListActivity
import com.solsarex.zhifutong.ui.module.login.LoginByPwdActivity
import com.solsarex.zhifutong.ui.module.my.AuthenticationInfoActivity
import com.solsarex.zhifutong.ui.module.my.PicsActivity
import com.solsarex.zhifutong.ui.view.IndexBar
import com.solsarex.zhifutong.ui.view.dialog.SelectPicModeDialog
import com.solsarex.zhifutong.ui.view.keyboard_view.KeyBoardView_Base
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import cn.solsarex.android.common.util.SpUtils
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** Jobs C (J13–J23): verification (KYC) through AuthenticationActivity and the screens around it. */
class VerificationJobsTest : AppTestBase() {

    /**
     * One mobile number serves as the account login, the form's phone field and the SMS target; it
     * has eleven digits, which smsCodeNeedsAnElevenDigitPhone relies on.
     */
    private val mobile = "13800000002"
    /**
     * The ID front's fields: name fills etv_name and etv_card_username, num fills
     * etv_identity_card_no, as j14 asserts.
     */
    private val face = """{"name":"李四","num":"110101199003071234"}"""
    /**
     * The ID back's dates; the form shows them as "2020-01-01,长期" in tv_dead_date, the start
     * reformatted with dashes and the end kept as text.
     */
    private val back = """{"start_date":"20200101","end_date":"长期"}"""
    /**
     * The card number recognised from the card photo; the bank name is then looked up from it.
     */
    private val card = """{"card_num":"6222021234567890123"}"""
    /**
     * The licence's reg_num and name come back as etv_business_license_no and etv_company_name in
     * j15 and the company resubmission.
     */
    private val license = """{"reg_num":"91310000MA1FL0001X","name":"李四小吃店","address":"上海市黄浦区","establish_date":"20180101","valid_period":"29991231"}"""

    /**
     * Granted before every test so the photo and camera flows run without stopping at a permission
     * request.
     */
    @Before
    fun grantCameraAndStorage() =
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

    /** An account that has registered and logged in on this device, not yet verified. */
    private fun loggedIn(): Backend = Backend(server).apply {
        // Registration and login both go through the server; only the session returned by login is
        // stored, so the app starts as that account.
        register(mobile, "abc12345")
        storeSession(login(mobile, "abc12345"))
    }

    /**
     * A picture of a document whose QR code carries what the OCR stand-in recognises on it; a
     * [large] one (a camera's, over 300 KB) has a grainy band under the code.
     */
    private fun picture(json: String, large: Boolean = false): File {
        // Each call writes a fresh temporary file in the app's cache directory, so several
        // pictures can coexist within one test.
        val file = File.createTempFile("doc", ".png", app.cacheDir)
        // The QR code is 360 px square and holds the JSON verbatim.
        val code = QRCodeEncoder.syncEncodeQRCode(json, 360)
        // A large picture is a 720 by 720 white canvas with the code drawn at its top-left corner,
        // leaving its right half and lower part for noise.
        val photo = if (!large) code else Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            Canvas(this).drawBitmap(code, 0f, 0f, null)
            val grain = java.util.Random(7)
            // Fills rows 400 to 719, below the 360 px code so it stays readable, with 720 × 320 =
            // 230,400 random pixels; OR with Color.BLACK sets the alpha byte to full, and the
            // fixed seed gives the same bytes on every run. Random noise barely compresses, which
            // pushes the PNG past the size limit.
            setPixels(IntArray(720 * 320) { grain.nextInt() or Color.BLACK }, 0, 720, 0, 400, 720, 320)
        }
        // PNG is lossless, so the quality argument of 100 has no effect here.
        FileOutputStream(file).use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Guards that the band really made the file larger than 300 × 1024 = 307,200 bytes; if the
        // encoding ever compresses better, this fails here instead of later in the flow.
        if (large) assertTrue(file.length() > 300 * 1024)
        return file
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Hands the result a finished screen set back to the screen that started it for a result. */
    private fun Activity.resultTo(caller: Activity) {
        // Only a finished screen has a result to deliver; the assertion catches a screen that
        // stayed open, such as the password pad after a mismatch.
        assertTrue(isFinishing)
        // Passes this screen's own intent as the request, so Robolectric matches it to the request
        // the caller started, together with the result code and data this screen set.
        shadowOf(caller).receiveResult(intent, shadowOf(this).resultCode, shadowOf(this).resultIntent)
    }

    /** Taps [view], takes a photo (or the gallery) in the dialog and picks [file] in the OCR camera screen. */
    private fun AuthenticationActivity.photo(view: Int, file: File, mode: Int = R.id.tv_take_photo) {
        // Opening the photo row shows a SelectPicModeDialog; earlier dialogs stay in the
        // shown-dialog list, so the last one still showing is the current one.
        click(view)
        ShadowDialog.getShownDialogs().filterIsInstance<SelectPicModeDialog>().last { it.isShowing }
            .findViewById<View>(mode)!!.performClick()
        // Either choice in the dialog leads to the OCR camera screen, which here asks for a
        // picture through ACTION_GET_CONTENT; answering it with the file's URI picks that file.
        val camera = nextIs<CameraActivity>(this)
        val picker = shadowOf(camera).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The camera screen's result goes back to the form, which then uploads the picture and
        // asks for recognition.
        camera.resultTo(this)
        // The progress dialogs of the upload and the recognition close when both finish, so no
        // dialog showing marks the end.
        waitUntil("the upload and the recognition") { ShadowDialog.getShownDialogs().none { it.isShowing } }
    }

    /**
     * All events share one timestamp as both down time and event time, and settle(50) runs the
     * looper so the view handles them before the caller goes on.
     */
    private fun touch(view: View, x: Float, y: Float, vararg actions: Int) {
        val t = SystemClock.uptimeMillis()
        for (action in actions) view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        settle(50)
    }

    /**
     * Each digit taps the centre of the pad key whose label is that digit; first throws if the pad
     * has no such key.
     */
    private fun KeyBoardView_Base.type(digits: String) = digits.forEach { c ->
        val key = keyboard.keys.first { it.label == c.toString() }
        touch(this, key.x + key.width / 2f, key.y + key.height / 2f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
    }

    /** Sets the payment password on the pad of SetPayPwdActivity, typing [confirm] the second time. */
    private fun AuthenticationActivity.payPassword(pwd: String, confirm: String = pwd): SetPayPwdActivity {
        // The second field is entered by touching view_pwd2 with ACTION_DOWN only, at 10 px from
        // its corner; confirm is then typed there.
        click(R.id.view_pay_pwd)
        val screen = nextIs<SetPayPwdActivity>(this)
        val pad = screen.findViewById<KeyBoardView_Base>(R.id.keyboard_view)
        pad.type(pwd)
        touch(screen.findViewById(R.id.view_pwd2), 10f, 10f, MotionEvent.ACTION_DOWN)
        pad.type(confirm)
        screen.click(R.id.tv_confirm)
        // After a mismatch the pad stays open and has no result to hand back, so only a finished
        // pad is passed to the form; j16 relies on this.
        if (screen.isFinishing) screen.resultTo(this)
        return screen
    }

    /** Forms whose resend countdown runs (a minute, ticking on the main looper). */
    private val counting = mutableListOf<AuthenticationActivity>()

    /** The countdown would tick into the tests after this one, so it stops with the test. */
    @After
    fun stopCountdowns() = counting.forEach { it.mTimer?.dispose() }

    private fun AuthenticationActivity.smsCode(phone: String) {
        counting += this
        type(R.id.etv_phone, phone)
        // The last code is read before the request, so the wait notices a new code even when this
        // number already received one earlier in the test.
        val before = server.lastSmsCode(phone)
        click(R.id.tv_get_code)
        waitUntil("the SMS code") { server.lastSmsCode(phone) != before }
        // Types the code the server just sent, read from the server rather than from any device
        // message.
        type(R.id.etv_code, server.lastSmsCode(phone))
    }

    private fun AuthenticationActivity.submit(toast: String) {
        // Each submit expects exactly one toast; personalFormChecksEachFieldInTurn chains these to
        // pin the order of the checks.
        click(R.id.tv_confirm)
        waitToast(toast)
    }

    /**
     * The list dialog is the fragment tagged "bankarea"; its rows arrive asynchronously, so the
     * wait only succeeds once the RecyclerView has laid out at least one child, and the predicate
     * assigns list as it succeeds.
     */
    private fun selectDialog(activity: AuthenticationActivity): RecyclerView {
        lateinit var list: RecyclerView
        waitUntil("the choice list") {
            val f = activity.supportFragmentManager.findFragmentByTag("bankarea") as DialogFragment?
            f?.view?.findViewById<RecyclerView>(R.id.rv)?.takeIf { it.childCount > 0 }?.also { list = it } != null
        }
        return list
    }

    private fun RecyclerView.tap(label: String) {
        (0 until childCount).map { getChildAt(it) }.first { findTexts(it).contains(label) }.performClick()
        settle(100)
    }

    /**
     * Collects TextView texts depth-first in child order, so first() gives a row's first text,
     * which j21 reads as the letter header.
     */
    private fun findTexts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { findTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The province, then the city, in the area dialog. */
    private fun AuthenticationActivity.area(province: String, city: String) {
        // The area dialog stays open while its province and city lists open one after the other on
        // top of it.
        click(R.id.view_area)
        val dialog = latestDialog()!!
        dialog.findViewById<View>(R.id.tv_province)!!.performClick()
        selectDialog(this).tap(province)
        dialog.findViewById<View>(R.id.tv_city)!!.performClick()
        selectDialog(this).tap(city)
    }

    /** The first branch that the 开户支行 row lists for the chosen bank and city. */
    private fun AuthenticationActivity.branch() {
        // The branch row needs the bank and city already chosen, so branch runs after area in
        // every caller.
        click(R.id.view_subbranch)
        val branches = nextIs<BankBranchSelectActivity>(this)
        val list = branches.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("the branches") { list.adapter!!.itemCount > 0 }
        // Taking position 0 picks the first branch in the list.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        branches.resultTo(this)
    }

    /** The personal form filled from the photos, with the settlement card, area, branch, password and SMS code. */
    private fun personalForm(select: AuthenticationSelectActivity): AuthenticationActivity {
        // Photos are taken in the order the form fills itself: the ID front, large, through the
        // camera, the back through the gallery choice (tv_galley), then the card, large.
        select.click(R.id.view_type_person)
        val auth = nextIs<AuthenticationActivity>(select)
        auth.photo(R.id.view_identity_card_positive, picture(face, large = true))
        // Recognition fills the fields asynchronously after the upload, so each wait checks the
        // field the picture should have filled.
        waitUntil("the name read from the ID front") { auth.text(R.id.etv_name) == "李四" }
        auth.photo(R.id.view_identity_card_background, picture(back), R.id.tv_galley)
        waitUntil("the validity read from the ID back") { auth.text(R.id.tv_dead_date) == "2020-01-01,长期" }
        auth.photo(R.id.iv_get_pic, picture(card, large = true))
        waitUntil("the bank found by the card number") { auth.text(R.id.tv_bank_name) == "中国工商银行" }
        // Area before branch, since branch lists branches of the chosen bank in the chosen city;
        // password and SMS code come last.
        auth.area("上海市", "上海市")
        auth.branch()
        auth.payPassword("135790")
        auth.smsCode(mobile)
        return auth
    }

    @Test
    fun j13ChoosingPersonalOrCompanyOpensThatForm() {
        loggedIn()
        val select = start(AuthenticationSelectActivity::class.java)
        screenshot(select, "j13_select")
        select.click(R.id.view_type_person)
        val person = nextIs<AuthenticationActivity>(select)
        assertEquals("认证类型: 个人", person.text(R.id.tv_type))
        assertEquals(View.GONE, person.findViewById<View>(R.id.view_business_license).visibility)
        select.click(R.id.view_type_company)
        val company = nextIs<AuthenticationActivity>(select)
        assertEquals("认证类型: 个体工商户", company.text(R.id.tv_type))
        assertEquals("法人姓名*", company.text(R.id.tv_name_label))
        assertEquals(View.VISIBLE, company.findViewById<View>(R.id.view_business_license).visibility)
        // Going back from the selection screen opens the password login screen rather than just
        // closing it.
        select.onBackPressed()
        nextIs<LoginByPwdActivity>(select)
    }

    @Test
    fun j14PersonalApplicationFromIdPhotosToTheSubmittedScreen() {
        loggedIn()
        val select = start(AuthenticationSelectActivity::class.java)
        val auth = personalForm(select)
        screenshot(auth, "j14_filled")
        assertEquals("110101199003071234", auth.text(R.id.etv_identity_card_no))
        assertEquals("李四", auth.text(R.id.etv_card_username))
        assertEquals("6222021234567890123", auth.text(R.id.etv_card_no))
        assertEquals("上海市上海市", auth.text(R.id.tv_area))
        auth.submit("请先同意用户协议")
        auth.click(R.id.view_protocol)
        auth.click(R.id.tv_confirm)
        val result = nextIs<ResultActivity>(auth)
        // Delivering the form's result to the selection screen finishes the selection screen as
        // well, as the next line checks.
        auth.resultTo(select)
        assertTrue(select.isFinishing)
        waitUntil("the submitted state") { result.text(R.id.tv_submit_time).startsWith("提交时间：20") }
        screenshot(result, "j14_result")
        assertEquals(View.VISIBLE, result.findViewById<View>(R.id.view_state_checking).visibility)
        // The server stores the personal application with incomingType "1"; the company test
        // expects "2".
        assertTrue(server.admin("/admin/users").contains("\"incomingType\":\"1\""))
    }

    @Test
    fun j15CompanyApplicationWithTheBusinessLicence() {
        loggedIn()
        val select = start(AuthenticationSelectActivity::class.java)
        select.click(R.id.view_type_company)
        val auth = nextIs<AuthenticationActivity>(select)
        auth.click(R.id.view_protocol)
        auth.submit("请填写公司名称")
        auth.photo(R.id.view_upload_business_license, picture(license, large = true))
        waitUntil("the licence read") { auth.text(R.id.etv_company_name) == "李四小吃店" }
        assertEquals("91310000MA1FL0001X", auth.text(R.id.etv_business_license_no))
        auth.photo(R.id.view_identity_card_positive, picture(face))
        waitUntil("the legal person's name") { auth.text(R.id.etv_name) == "李四" }
        auth.photo(R.id.view_identity_card_background, picture(back))
        auth.photo(R.id.iv_get_pic, picture(card))
        waitUntil("the bank") { auth.text(R.id.tv_bank_name) == "中国工商银行" }
        auth.type(R.id.etv_email, "lisi@example.com")
        auth.payPassword("246810")
        auth.smsCode(mobile)
        screenshot(auth, "j15_filled")
        // The company form is submitted without a separate area or branch step.
        auth.click(R.id.tv_confirm)
        val result = nextIs<ResultActivity>(auth)
        waitUntil("the submitted state") { result.text(R.id.tv_submit_time).startsWith("提交时间：20") }
        screenshot(result, "j15_result")
        assertTrue(server.admin("/admin/users").contains("\"incomingType\":\"2\""))
    }

    @Test
    fun j16PayPasswordIsTypedTwiceOnThePad() {
        loggedIn()
        val auth = start(AuthenticationActivity::class.java)
        val mismatch = auth.payPassword("123456", "123465")
        waitToast("支付密码不一致")
        screenshot(mismatch, "j16_mismatch")
        // A mismatch keeps the pad open and leaves the form's label unchanged.
        assertFalse(mismatch.isFinishing)
        assertEquals("未设置", auth.text(R.id.tv_pay_pwd))
        auth.payPassword("123456")
        assertEquals("已设置", auth.text(R.id.tv_pay_pwd))
        // mPwd holds the digits as typed.
        assertEquals("123456", auth.mPwd)
        // Reopened, the pad shows the password set before.
        auth.click(R.id.view_pay_pwd)
        val again = nextIs<SetPayPwdActivity>(auth)
        assertEquals("123456", again.text(R.id.etv_pwd2))
    }

    @Test
    fun j17AgreementOpensInTheWebScreenOnceTheIdIsThere() {
        loggedIn()
        val auth = start(AuthenticationActivity::class.java)
        val link = auth.findViewById<TextView>(R.id.tv_protocol)
        val span = (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single()
        span.onClick(link)
        // The link first requires the ID information and then the phone number, each refused with
        // its own toast.
        waitToast("请先填写身份证信息")
        auth.photo(R.id.view_identity_card_positive, picture(face))
        waitUntil("the ID number") { auth.text(R.id.etv_identity_card_no).isNotEmpty() }
        auth.photo(R.id.view_identity_card_background, picture(back))
        waitToast("上传成功")
        // settle lets the form finish handling the back photo before the link is tapped again.
        settle()
        span.onClick(link)
        waitToast("请先填写手机号")
        auth.type(R.id.etv_phone, mobile)
        span.onClick(link)
        val web = nextIs<CommonWebActivity>(auth)
        val url = shadowOf(web.findViewById<WebView>(R.id.web)).lastLoadedUrl
        // The page is served by the local test server with an id query, so the fetch below reads
        // the same page the WebView loaded.
        assertTrue(url, url.startsWith("http://127.0.0.1:${server.port}/pages/xw-agreement.html?id="))
        val page = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.string()
        // The agreement text shows the ID number and phone masked, with only their leading and
        // trailing digits.
        assertTrue(page.contains("甲方：李四（身份证号 1101**********1234，手机号 138****0002）"))
        screenshot(web, "j17_agreement")
        // A second tap opens the page fetched before.
        span.onClick(link)
        assertEquals(url, nextIs<CommonWebActivity>(auth).intent.getStringExtra("url"))
    }

    /** Opens the app from the launcher, past the privacy dialog accepted before. */
    private fun launch(): Activity {
        // Clearing sp_is_first makes the splash screen skip the privacy dialog.
        SpUtils.put("sp_is_first", false)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The splash is built from the launcher intent, as a cold start from the home screen;
        // callers follow it with nextIs to the screen it routes to.
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    private fun Activity.title() = text(R.id.common_toolbar_title)

    /** A pending personal application made through the backend, the session stored as after login. */
    private fun applied(): Backend = loggedIn().apply {
        applyPersonal(mobile, "李四", "123456")
        storeSession(login(mobile, "abc12345"))
    }

    @Test
    fun j18ReviewStatusRoutesFromTheLauncher() {
        val b = applied()
        val pending = nextIs<ResultActivity>(launch())
        waitUntil("the pending state") { pending.findViewById<View>(R.id.view_state_checking).visibility == View.VISIBLE }
        assertEquals("提交成功", pending.title())

        // The rejection reason is passed in the query and comes back prefixed with 失败原因： on the
        // failed screen.
        b.admin("/admin/reject?mobile=$mobile&reason=身份证照片不清晰")
        val failed = nextIs<ResultActivity>(launch())
        waitUntil("the failed state") { failed.text(R.id.tv_fail_reason) == "失败原因：身份证照片不清晰" }
        screenshot(failed, "j18_failed")
        assertEquals("审核失败", failed.title())
        assertEquals(View.GONE, failed.findViewById<View>(R.id.view_state_checking).visibility)

        b.applyPersonal(mobile, "李四", "123456")  // applied again after the rejection
        b.admin("/admin/approve?mobile=$mobile")
        val approved = nextIs<ResultActivity>(launch())
        nextIs<MainActivity>(approved)
        // An approved account leaves sp_authed set to true.
        assertTrue(SpUtils.getBoolean("sp_authed", false))
    }

    @Test
    fun j19RejectedApplicationIsCorrectedAndResubmitted() {
        loggedIn()
        val select = start(AuthenticationSelectActivity::class.java)
        val first = personalForm(select)
        first.click(R.id.view_protocol)
        first.click(R.id.tv_confirm)
        nextIs<ResultActivity>(first)
        server.admin("/admin/reject?mobile=$mobile&reason=卡号与身份证不符")
        // Reopened later, the failed state offers the edit.
        val failed = nextIs<ResultActivity>(launch())
        waitUntil("the failed state") { failed.findViewById<View>(R.id.view_state_fail).visibility == View.VISIBLE }
        failed.click(R.id.tv_modify)
        val edit = nextIs<AuthenticationActivity>(failed)
        // settle lets the restored values load before they are checked.
        settle()
        screenshot(edit, "j19_restored")
        assertEquals("修改认证信息", edit.title())
        assertEquals("李四", edit.text(R.id.etv_name))
        assertEquals("110101199003071234", edit.text(R.id.etv_identity_card_no))
        assertEquals("2020-01-01,长期", edit.text(R.id.tv_dead_date))
        assertEquals("6222021234567890123", edit.text(R.id.etv_card_no))
        assertEquals("中国工商银行", edit.text(R.id.tv_bank_name))
        assertEquals("上海市上海市", edit.text(R.id.tv_area))
        assertEquals("中国工商银行上海市分行", edit.text(R.id.tv_subbranch))
        assertEquals(mobile, edit.text(R.id.etv_phone))
        assertEquals("已设置", edit.text(R.id.tv_pay_pwd))
        waitUntil("the restored ID photo") { edit.findViewById<ImageView>(R.id.img_identity_card_positive).drawable != null }

        // A new card number triggers a new bank lookup, replacing the restored bank.
        edit.type(R.id.etv_card_no, "6227001234567890123")
        waitUntil("the bank of the new card") { edit.text(R.id.tv_bank_name) == "中国建设银行" }
        edit.click(R.id.view_protocol)
        edit.submit("请设置支付密码")  // the label says set, but the password is not kept
        edit.payPassword("135790")
        edit.smsCode(mobile)
        edit.submit("修改成功")
        // The edit's result goes to the failed screen, which then shows the pending state again.
        edit.resultTo(failed)
        waitUntil("the pending state again") { failed.findViewById<View>(R.id.view_state_checking).visibility == View.VISIBLE }
        assertEquals(View.GONE, failed.findViewById<View>(R.id.view_state_fail).visibility)
        screenshot(failed, "j19_resubmitted")
        assertTrue(server.admin("/admin/users").contains("pending"))
    }

    /** Uploads a picture as the app's upload does and answers its path on the backend. */
    private fun Backend.upload(file: File): String {
        // Builds the multipart body as the app's upload does: the picture as part "files" with
        // content type image/png, plus the upload2Yl flag.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("files", file.name, RequestBody.create(MediaType.parse("image/png"), file))
            .addFormDataPart("upload2Yl", "true").build()
        // The request carries the stored token in X-Auth-Token; token!! throws when no session was
        // stored.
        val answer = OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${server.port}/sys/file/uploadImgs")
            .header("X-Auth-Token", token!!).post(body).build()).execute().body()!!.string()
        // Takes the first "path" value in the JSON answer; the !! throws when the answer has none.
        return Regex("\"path\":\"([^\"]+)\"").find(answer)!!.groupValues[1]
    }

    @Test
    fun j20MyVerificationInfoAndIdPhotos() {
        val b = loggedIn()
        // Requesting an SMS code first lets lastSmsCode return a code for the apply call below.
        b.call("/sys/yl/cusApplicationSmsCodes", form = mapOf("mobile" to mobile))
        b.call("/sys/yl/personalApply", mapOf("idCardName" to "李四", "idCardNumber" to "110101199003071234",
            "idCardValidTime" to "2020-01-01,2040-01-01", "idCardCopyPath" to b.upload(picture(face)),
            "idCardNationalPath" to b.upload(picture(back)), "settleAcctName" to "李四",
            "settleAcctBankAcctNo" to "6222021234567890123", "settleAcctBankCode" to "102",
            "mobileNumber" to mobile, "smsCode" to server.lastSmsCode(mobile), "password" to b.encrypt("123456")))
        b.admin("/admin/approve?mobile=$mobile")
        b.storeSession(b.login(mobile, "abc12345"))

        val main = start(MainActivity::class.java)
        main.click(R.id.view_me)
        waitUntil("my info") { main.text(R.id.tv_real_name) == "李四" }
        main.click(R.id.rl_certification)
        val info = nextIs<AuthenticationInfoActivity>(main)
        screenshot(info, "j20_info")
        assertEquals("李四", info.text(R.id.tv_name))
        // The ID number is shown with only its first four and last two digits.
        assertEquals("1101************34", info.text(R.id.tv_id))
        assertEquals("2040-01-01", info.text(R.id.tv_validity))
        // The company rows are hidden for a personal application, here and on the photos screen.
        assertEquals(View.GONE, info.findViewById<View>(R.id.rl_cp).visibility)
        info.click(R.id.rl_pic)
        val pics = nextIs<PicsActivity>(info)
        waitUntil("both ID photos") {
            pics.findViewById<ImageView>(R.id.iv_id_1).drawable != null && pics.findViewById<ImageView>(R.id.iv_id_2).drawable != null
        }
        assertEquals(View.GONE, pics.findViewById<View>(R.id.ll_cp).visibility)
        screenshot(pics, "j20_pics")
        pics.click(R.id.iv_id_1)
        val big = latestDialog()!!.findViewById<ImageView>(R.id.iv)
        waitUntil("the enlarged photo") { big.drawable != null }
        screenshot(pics, "j20_enlarged")
        // Tapping the enlarged photo closes its dialog.
        big.performClick()
        assertFalse(latestDialog()!!.isShowing)

        // Opened again after the process was gone, before the profile is back: a tap opens nothing.
        app.setCusInfoV(null)
        start(PicsActivity::class.java).click(R.id.iv_id_1)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun j21BankPickedFromTheIndexedListBySearchOrByCardNumber() {
        loggedIn()
        val auth = start(AuthenticationActivity::class.java)
        auth.click(R.id.view_bank)
        val banks = nextIs<BankSelectListActivity>(auth)
        val list = banks.findViewById<RecyclerView>(R.id.recycler_view)
        // Waiting for more than fifteen items ensures the list, letter headers included, has
        // loaded.
        waitUntil("the banks") { list.adapter!!.itemCount > 15 }
        screenshot(banks, "j21_banks")
        val rows = (0 until list.childCount).map { findTexts(list.getChildAt(it)).first() }
        assertEquals("G", rows[0])  // 广发银行 leads the pinyin order, under its letter
        // The bar shows the letters present (G H J P S X Z); pressing P scrolls its group to the top.
        val bar = banks.findViewById<IndexBar>(R.id.index_bar)
        // The bar's inner height is split into 27 equal slots and the seven present letters are
        // centred, so the first starts at (inner − 7·letter)/2 and 3.5 slots on lands mid-fourth
        // letter, P. With inner 540: letter 20, start 200, tap at 270 plus the top padding.
        val inner = bar.height - bar.paddingTop - bar.paddingBottom
        val letter = inner / 27f
        touch(bar, bar.width / 2f, bar.paddingTop + (inner - letter * 7) / 2 + letter * 3.5f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        // Two seconds on the main looper let the scroll and the letter overlay finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("P", findTexts(list.getChildAt(0)).first())
        // The search for 建设 leaves two items, and position 1, not 0, is the bank row that is
        // picked.
        banks.type(R.id.et_search, "建设")
        waitUntil("the search") { list.adapter!!.itemCount == 2 }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        banks.resultTo(auth)
        assertEquals("中国建设银行", auth.text(R.id.tv_bank_name))

        // The lookup only runs on longer numbers; five digits leave the bank chosen from the list.
        auth.type(R.id.etv_card_no, "62284")
        settle()
        assertEquals("中国建设银行", auth.text(R.id.tv_bank_name))  // five digits look nothing up
        auth.type(R.id.etv_card_no, "622848123456789")
        waitUntil("the bank of the card number") { auth.text(R.id.tv_bank_name) == "中国农业银行" }
        // Clearing the card number also clears the bank name.
        auth.type(R.id.etv_card_no, "")
        assertEquals("", auth.text(R.id.tv_bank_name))
    }

    @Test
    fun j22ProvinceThenCityFillTheArea() {
        loggedIn()
        val auth = start(AuthenticationActivity::class.java)
        auth.click(R.id.view_area)
        val dialog = latestDialog()!!
        dialog.findViewById<View>(R.id.tv_city)!!.performClick()
        settle()
        assertTrue(auth.supportFragmentManager.findFragmentByTag("bankarea") == null)  // no province yet
        dialog.findViewById<View>(R.id.tv_province)!!.performClick()
        screenshot(auth.also { selectDialog(it) }, "j22_provinces")
        selectDialog(auth).tap("浙江省")
        assertEquals("浙江省", (dialog.findViewById<TextView>(R.id.tv_province))!!.text.toString())
        dialog.findViewById<View>(R.id.tv_city)!!.performClick()
        selectDialog(auth)
        screenshot(auth, "j22_cities")
        selectDialog(auth).tap("杭州市")
        // Picking the city closes the area dialog and writes province and city together into
        // tv_area.
        assertFalse(dialog.isShowing)
        assertEquals("浙江省杭州市", auth.text(R.id.tv_area))
    }

    @Test
    fun j23BranchPickerListsTheBanksBranchesInTheCity() {
        loggedIn()
        val auth = start(AuthenticationActivity::class.java)
        auth.type(R.id.etv_card_no, "6227001234567890123")
        waitUntil("the bank") { auth.text(R.id.tv_bank_name) == "中国建设银行" }
        auth.area("浙江省", "杭州市")
        auth.click(R.id.view_subbranch)
        val branches = nextIs<BankBranchSelectActivity>(auth)
        val list = branches.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("the branches") { list.adapter!!.itemCount == 2 }
        screenshot(branches, "j23_branches")
        branches.type(R.id.et_search, "营业部")
        // The branch search narrows the two branches to the one matching the text.
        waitUntil("the search") { list.adapter!!.itemCount == 1 }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        branches.resultTo(auth)
        assertEquals("中国建设银行杭州市分行营业部", auth.text(R.id.tv_subbranch))
    }

    /** The personal form's checks, in the order apply makes them, each answered before the next. */
    @Test
    fun personalFormChecksEachFieldInTurn() {
        // Each submit finds the first missing field, so filling one field at a time reveals the
        // whole order.
        loggedIn()
        val auth = start(AuthenticationActivity::class.java)
        auth.submit("请先同意用户协议")
        auth.click(R.id.view_protocol)
        auth.submit("请填写本人身份证姓名")
        auth.type(R.id.etv_name, "李四")
        auth.submit("请填写本人身份证号码")
        auth.type(R.id.etv_identity_card_no, "110101199003071234")
        auth.submit("请上传身份证正面照片")
        auth.photo(R.id.view_identity_card_positive, picture(face))
        auth.submit("请上传身份证反面照片")
        auth.photo(R.id.view_identity_card_background, picture(back))
        // Clears the holder name filled from the ID front, so its check is reached.
        auth.type(R.id.etv_card_username, "")
        auth.submit("请填写持卡人姓名")
        auth.type(R.id.etv_card_username, "王五")
        auth.submit("请填写卡号")
        // A number with no bank found leaves the bank empty, so the bank check fails next.
        auth.type(R.id.etv_card_no, "6000001234567890")
        auth.submit("请选择开户银行")
        auth.type(R.id.etv_card_no, "6222021234567890")
        waitUntil("the bank") { auth.text(R.id.tv_bank_name).isNotEmpty() }
        auth.click(R.id.tv_confirm)
        // The name mismatch is reported in a dialog tagged "common" rather than a toast, and its
        // confirm button closes it.
        waitUntil("the name dialog") { auth.supportFragmentManager.findFragmentByTag("common") != null }
        val tip = auth.supportFragmentManager.findFragmentByTag("common") as DialogFragment
        assertEquals("持卡人姓名和身份证姓名不一致，请重新修改资料", tip.requireView().findViewById<TextView>(R.id.tv_message).text.toString())
        screenshot(auth, "j14_name_mismatch")
        tip.requireView().findViewById<View>(R.id.tv_confirm).performClick()
        auth.type(R.id.etv_card_username, "李四")
        auth.submit("请设置支付密码")
        auth.payPassword("135790")
        auth.submit("请填写手机号")
        auth.type(R.id.etv_phone, mobile)
        auth.submit("请填写验证码")
        // A typed code is refused when no code was requested from this form.
        auth.type(R.id.etv_code, "000000")
        auth.submit("请先获取验证码")
    }

    /** The company form checks the bank before the holder, the password before the card, then the licence. */
    @Test
    fun companyFormChecksTheLicenceLast() {
        loggedIn()
        // Started directly with extra type 2, the form opens as the company form without the
        // selection screen.
        val auth = start(AuthenticationActivity::class.java, Intent(app, AuthenticationActivity::class.java).putExtra("type", 2))
        auth.click(R.id.view_protocol)
        auth.type(R.id.etv_company_name, "李四小吃店")
        auth.photo(R.id.view_identity_card_positive, picture(face))
        waitUntil("the name") { auth.text(R.id.etv_name) == "李四" }
        auth.photo(R.id.view_identity_card_background, picture(back))
        auth.type(R.id.etv_card_username, "")
        // In the company form the bank check comes before the holder name.
        auth.submit("请选择开户银行")
        auth.type(R.id.etv_card_no, "6222021234567890")
        waitUntil("the bank") { auth.text(R.id.tv_bank_name).isNotEmpty() }
        auth.submit("请填写持卡人姓名")
        auth.type(R.id.etv_card_username, "李四")
        auth.submit("请设置支付密码")
        auth.payPassword("135790")
        auth.submit("请上传营业执照")
    }

    private fun WheelView.tapRow(rows: Int) {
        // One wheel row is taken as 20 sp times 1.8; at density 1 that is 36 px, so tapRow(1) taps
        // 36 px below the centre and tapRow(-1) 36 px above.
        val item = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, resources.displayMetrics) * 1.8f
        touch(this, width / 2f, height / 2f + rows * item, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
    }

    /** ID validity: the start may not follow the end, the span must pass ten days, and 长期 skips both. */
    @Test
    fun idValidityDatesAreCheckedOnThePicker() {
        loggedIn()
        // The picker opens with today as the start; a start a year on is refused as after the end,
        // and then a span of the same day as too short.
        val auth = start(AuthenticationActivity::class.java)
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        auth.click(R.id.tv_dead_date)
        val start = auth.findViewById<TextView>(R.id.tv_start_date)
        val end = auth.findViewById<TextView>(R.id.tv_end_date)
        val year = auth.findViewById<WheelView>(R.id.year)
        assertEquals(today, start.text.toString())
        screenshot(auth, "j14_dates")
        // Climbs from the start label until the view that contains the picker's confirm button.
        var picker: View = start
        while (picker.findViewById<View>(R.id.tv_confirm) == null) picker = picker.parent as View
        val confirm = picker.findViewById<View>(R.id.tv_confirm)
        year.tapRow(1)  // the start a year on
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) + 1).toString(), start.text.substring(0, 4))
        confirm.performClick()
        waitToast("开始时间不能大于结束时间")
        year.tapRow(-1)
        confirm.performClick()
        waitToast("请输入真实的身份证有效期时间")  // the same day
        // The end is moved two years on and one month back, well beyond ten days, before
        // confirming.
        end.performClick()
        year.tapRow(2)
        auth.findViewById<WheelView>(R.id.month).tapRow(-1)
        confirm.performClick()
        assertEquals("$today,${end.text}", auth.text(R.id.tv_dead_date))
        // yyyy-MM-dd strings sort like dates, so a string comparison shows the end is later than
        // today.
        assertTrue(end.text.toString() > today)

        auth.click(R.id.tv_dead_date)
        val longTerm = auth.findViewById<TextView>(R.id.tv_end_date)
        // A long click on the end date chooses 长期, and the confirm button is found next to
        // tv_cancel.
        longTerm.performLongClick()
        longTerm.rootView.findViewById<View>(R.id.tv_cancel).let { it.parent as View }.findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals("$today,长期", auth.text(R.id.tv_dead_date))
    }

    @Test
    fun smsCodeNeedsAnElevenDigitPhone() {
        loggedIn()
        val auth = start(AuthenticationActivity::class.java)
        auth.click(R.id.tv_get_code)
        waitToast("请输入手机号")
        auth.type(R.id.etv_phone, "1380000000")
        auth.click(R.id.tv_get_code)
        waitToast("手机号格式不对")
        auth.smsCode(mobile)
        // The button counts down from 59 seconds once the code is sent.
        waitUntil("the countdown") { auth.text(R.id.tv_get_code) == "59秒后重新获取" }
    }

    /** A rejected company application goes back to the company form, restored, and is renewed (A06). */
    @Test
    fun rejectedCompanyApplicationIsRenewedFromTheCompanyForm() {
        loggedIn()
        val select = start(AuthenticationSelectActivity::class.java)
        select.click(R.id.view_type_company)
        val auth = nextIs<AuthenticationActivity>(select)
        auth.photo(R.id.view_upload_business_license, picture(license))
        auth.photo(R.id.view_identity_card_positive, picture(face))
        waitUntil("the name") { auth.text(R.id.etv_name) == "李四" }
        auth.photo(R.id.view_identity_card_background, picture(back))
        // The agreement link works for the company form too.
        auth.type(R.id.etv_phone, mobile)
        val link = auth.findViewById<TextView>(R.id.tv_protocol)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        nextIs<CommonWebActivity>(auth)
        auth.type(R.id.etv_card_no, "6222021234567890")
        waitUntil("the bank") { auth.text(R.id.tv_bank_name).isNotEmpty() }
        auth.area("上海市", "上海市")
        auth.branch()
        auth.payPassword("135790")
        auth.smsCode(mobile)
        auth.click(R.id.view_protocol)
        auth.click(R.id.tv_confirm)
        nextIs<ResultActivity>(auth)
        server.admin("/admin/reject?mobile=$mobile&reason=营业执照已过期")

        val failed = nextIs<ResultActivity>(launch())
        waitUntil("the failed state") { failed.text(R.id.tv_fail_reason) == "失败原因：营业执照已过期" }
        failed.click(R.id.tv_modify)
        val edit = nextIs<AuthenticationActivity>(failed)
        // The edit form reopens as the company type with the licence fields restored from the
        // server.
        assertEquals("认证类型: 个体工商户", edit.text(R.id.tv_type))
        assertEquals("李四小吃店", edit.text(R.id.etv_company_name))
        assertEquals("91310000MA1FL0001X", edit.text(R.id.etv_business_license_no))
        assertEquals("上海市上海市", edit.text(R.id.tv_area))
        assertEquals("中国工商银行上海市分行", edit.text(R.id.tv_subbranch))
        waitUntil("the restored licence") { edit.findViewById<ImageView>(R.id.img_business_license).drawable != null }
        edit.click(R.id.view_protocol)
        // The password and SMS code are entered again before the renewal is accepted.
        edit.payPassword("135790")
        edit.smsCode(mobile)
        edit.submit("修改成功")
        edit.resultTo(failed)
        waitUntil("the pending state") { failed.findViewById<View>(R.id.view_state_checking).visibility == View.VISIBLE }
    }
}
