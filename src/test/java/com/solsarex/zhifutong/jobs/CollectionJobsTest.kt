package com.solsarex.zhifutong.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import cn.solsarex.android.common.util.SpUtils
import com.contrarywind.view.WheelView
import com.flyco.tablayout.CommonTabLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.qrcode.QRCodeReader
import com.solsarex.zhifutong.AppTestBase
import com.solsarex.zhifutong.Backend
import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.PayState
import com.solsarex.zhifutong.ui.module.CommonWebActivity
import com.solsarex.zhifutong.ui.module.bill.BillDetailActivity
import com.solsarex.zhifutong.ui.module.collection.CollectionQrcodeActivity
import com.solsarex.zhifutong.ui.module.collection.CollectionRecordActivity
import com.solsarex.zhifutong.ui.module.collection.PayCheckActivity
import com.solsarex.zhifutong.ui.module.collection.PayQrcodeActivity
import com.solsarex.zhifutong.ui.module.collection.PayStateActivity
import com.solsarex.zhifutong.ui.module.collection.ScanActivity
import com.solsarex.zhifutong.ui.module.collection.SetCollectionAmountActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Jobs E (J28–J36): my collection code, its amount, poster and records; my payment code; scanning
 * a code and paying it by balance, WeChat or Alipay; paying an unpaid order again; the result.
 * Merchant A (13900000001, password 123456) uses the device; merchant B (13900000002) is paid.
 */
class CollectionJobsTest : AppTestBase() {

    /**
     * A is the payer, using this device; B is paid. Each has its own client, so each keeps its own
     * login.
     */
    private val payer = "13900000001"
    private val payee = "13900000002"
    private val a by lazy { Backend(server) }
    private val b by lazy { Backend(server) }

    // ---- setup through the backend ----

    /** B verified, with a collection code (returned) of [money]; then A verified and logged in here, with ¥100. */
    private fun twoMerchants(money: String = "", remark: String = ""): String {
        b.merchant(payee, name = "李四")
        val url = b.call("/sys/qrcode/encrQrCodeData", form = mapOf("money" to money, "remark" to remark))["url"].asString
        a.merchant(payer)
        // The deposit comes after A is set up, so A starts each such test with 100.00 settled.
        server.admin("/admin/deposit?mobile=$payer&amount=100")
        return url
    }

    /**
     * The admin list of all users, picked by mobile; first() throws if the mobile is absent.
     */
    private fun account(mobile: String): JsonObject = Gson().fromJson(server.admin("/admin/users"), JsonObject::class.java)["data"]
        .asJsonArray.map { it.asJsonObject }.first { it["mobile"].asString == mobile }

    /** What the backend reads from a collection code's URL. */
    private fun payeeOf(url: String) = a.call("/sys/qrcode/decrQrCodeData", form = mapOf("qrCodeData" to id(url)))

    /**
     * A code URL carries its id as the id query parameter; a URL without one fails here.
     */
    private fun id(url: String) = Uri.parse(url).getQueryParameter("id")!!

    private fun enc(text: String) = URLEncoder.encode(text, "UTF-8")

    private fun home(): MainActivity {
        // First run marked done, so no privacy dialog covers Home.
        SpUtils.put("sp_is_first", false)
        return start(MainActivity::class.java)
    }

    // ---- the person's hands ----

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    private fun View.touch(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Down and up at one point, 50 ms apart, read as a tap, not a drag. Idling lets the tap's
        // effects run.
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses keys of the on-screen pad: digits and the point, '<' deletes, '=' is 确定. */
    private fun KeyboardView.press(keys: String) = keys.forEach { c ->
        val code = when (c) { '<' -> Keyboard.KEYCODE_DELETE; '=' -> Keyboard.KEYCODE_DONE; else -> c.code }
        // Keys are found by their first code; digits and '.' use their character codes.
        val key = keyboard.keys.first { it.codes[0] == code }
        // Key bounds lie inside the view's padding, so the padding is added to hit the key's
        // centre.
        touch(key.x + key.width / 2f + paddingLeft, key.y + key.height / 2f + paddingTop)
    }

    private fun payPassword(digits: String) = latestDialog()!!.findViewById<KeyboardView>(R.id.keyboard_view).press(digits)

    /** Taps the wheel [items] rows above (negative: below) its middle, which turns it that far back. */
    private fun WheelView.turnBack(items: Int) = touch(width / 2f, height / 2f - items * height / 7f)

    /**
     * The row must already be laid out; a missing holder throws.
     */
    private fun RecyclerView.tapRow(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView.performClick()

    private fun remark(screen: Activity, words: String) {
        screen.click(R.id.tv_add_remark)
        latestDialog()!!.findViewById<EditText>(R.id.etv_content).setText(words)
        latestDialog()!!.findViewById<View>(R.id.tv_confirm).performClick()
    }

    /** Hands [screen]'s result to [caller], as the system does when it finishes. */
    private fun backTo(caller: Activity, screen: Activity) =
        shadowOf(caller).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

    /** Leaves [screen] for good (its polling and subscriptions end). */
    private fun destroy(screen: Activity) = ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(screen)

    // ---- QR codes and pictures ----

    /** What the QR code in [bitmap] says (zxing, on a white margin as a camera sees it): a bare code, or one in a picture. */
    private fun read(bitmap: Bitmap): String {
        // 40 px of white on every side gives zxing the quiet zone a camera would see around the
        // code.
        val framed = Bitmap.createBitmap(bitmap.width + 80, bitmap.height + 80, Bitmap.Config.ARGB_8888)
        Canvas(framed).apply { drawColor(Color.WHITE); drawBitmap(bitmap, 40f, 40f, null) }
        val pixels = IntArray(framed.width * framed.height).also { framed.getPixels(it, 0, framed.width, 0, 0, framed.width, framed.height) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(framed.width, framed.height, pixels)))
        // A bare code reads as a pure barcode. A code inside a poster needs TRY_HARDER, and the
        // multi-reader is the last try; if all three fail, the last one throws.
        return runCatching { QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)) }
            .recoverCatching { QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)) }
            .getOrElse { QRCodeMultiReader().decodeMultiple(image, mapOf(DecodeHintType.TRY_HARDER to true))[0] }.text
    }

    /** The code a screen shows in iv_qr, once it shows the one it asked for (qrString). */
    private fun shownCode(screen: Activity, asked: () -> String?): String {
        val view = screen.findViewById<ImageView>(R.id.iv_qr)
        // The bitmap may still show an earlier code, so waiting ends only when it decodes to what
        // the screen asked for. A null from [asked] keeps it waiting.
        waitUntil("the code on screen") { (view.drawable as? BitmapDrawable)?.let { runCatching { read(it.bitmap) }.getOrNull() == asked() } == true }
        return asked()!!
    }

    /** The collection code screen once settled: it fetches the profile, then asks for its code again. */
    private fun collectionScreen(): CollectionQrcodeActivity {
        val screen = start(CollectionQrcodeActivity::class.java)
        // The screen asks for its code again once the profile arrives, so reading earlier could
        // catch a code about to be replaced.
        waitUntil("the profile") { app.getCusInfoV().mobile != null }
        settle()
        shownCode(screen) { screen.qrString }
        return screen
    }

    /** A photo of a QR code saying [text]. */
    private fun photo(text: String): File {
        val photo = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888)
        // A 400 px code on a 480 px white photo leaves a 40 px margin on each side.
        Canvas(photo).apply { drawColor(Color.WHITE); drawBitmap(QRCodeEncoder.syncEncodeQRCode(text, 400), 40f, 40f, null) }
        // Named by the text's hash, so photos of different texts don't overwrite each other.
        return File(app.cacheDir, "photo${text.hashCode()}.png").also { f -> FileOutputStream(f).use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Home → 扫一扫 → album: picks a photo of [text]; returns the screen the scan leads to. */
    private fun scan(main: MainActivity, text: String): Activity {
        main.click(R.id.view_scan)
        val scan = nextIs<ScanActivity>(main)
        scan.click(R.id.iv_img)
        val picker = shadowOf(scan).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // The album pick is answered with the photo's file URI, as a gallery would answer it.
        shadowOf(scan).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo(text))))
        return next(scan)
    }

    /**
     * Makes a VIEW intent for alipays: resolve, so the app finds Alipay installed.
     */
    private fun installAlipay() = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.eg.android.AlipayGphone"; name = "Launcher"
                applicationInfo = ApplicationInfo().apply { packageName = "com.eg.android.AlipayGphone" }
            }
        })

    /**
     * Matches any message logged since the last clear; tests clear the log right before the step
     * they check.
     */
    private fun logged(words: String) = ShadowLog.getLogs().any { it.msg.contains(words) }

    // ---- the jobs ----

    /** J28: Home → 收款码 shows the code the backend made for me, with no amount on it. */
    @Test
    fun j28_homeShowsMyCollectionCode() {
        a.merchant(payer)
        val main = home()
        main.click(R.id.view_collection_pay)
        val screen = nextIs<CollectionQrcodeActivity>(main)
        val url = shownCode(screen) { screen.qrString }
        screenshot(screen, "j28_collection_code")
        // The code points at the test server's getcode.php with its id.
        assertTrue(url.startsWith("http://127.0.0.1:${server.port}/getcode.php?id="))
        assertEquals(account(payer)["id"].asString, payeeOf(url)["userId"].asString)
        // No amount on the code: the backend reads money as 0.
        assertEquals(0.0, payeeOf(url)["money"].asDouble, 0.0)
        assertEquals("设置金额", text(screen, R.id.tv_set_amount))
    }

    /** J29: a zero amount is refused; 12.34 and a remark go on the code, which a customer then pays; 清除金额 takes them off. */
    @Test
    fun j29_aFixedAmountAndRemarkGoOnTheCode() {
        a.merchant(payer)
        val screen = collectionScreen()
        val plain = screen.qrString
        screen.click(R.id.tv_set_amount)
        val set = nextIs<SetCollectionAmountActivity>(screen)
        val pad = set.findViewById<KeyboardView>(R.id.keyboard_view)
        // 0 followed by 确定 is refused.
        pad.press("0=")
        assertEquals("请输入有效值", lastToast())
        // '<' removes the 0. The third decimal of 12.345 is not taken, which leaves 12.34.
        pad.press("<12.345")
        assertEquals("12.34", text(set, R.id.etv_amount))
        remark(set, "午餐")
        assertEquals("修改", text(set, R.id.tv_add_remark))
        pad.press("=")
        assertTrue(set.isFinishing)
        // Delivers the amount and the remark back to the code screen.
        backTo(screen, set)
        // takeIf turns the old code into null, so waiting goes on until the new code with the
        // amount shows.
        val fixed = shownCode(screen) { screen.qrString?.takeIf { it != plain } }
        screenshot(screen, "j29_fixed_amount")
        assertEquals("¥ 12.34", text(screen, R.id.tv_default_amount))
        assertEquals("清除金额", text(screen, R.id.tv_set_amount))
        assertEquals(12.34, payeeOf(fixed)["money"].asDouble, 0.0)
        // No amount is given, so the payment takes the fixed 12.34 and the remark from the code.
        val paid = Gson().fromJson(server.admin("/admin/payCollection?code=${enc(fixed)}&payType=2"), JsonObject::class.java)["data"].asJsonObject
        val bill = a.call("/sys/zftUserTransactionStatements/detail?id=${paid["billId"].asString}")
        assertEquals("12.34", bill["amount"].asString)
        assertEquals("午餐", bill["remark"].asString)

        // The button now reads 清除金额 and takes the amount and remark off.
        screen.click(R.id.tv_set_amount)
        val cleared = shownCode(screen) { screen.qrString?.takeIf { it != fixed } }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tv_default_amount).visibility)
        assertEquals("设置金额", text(screen, R.id.tv_set_amount))
        assertEquals(0.0, payeeOf(cleared)["money"].asDouble, 0.0)
        val later = Gson().fromJson(server.admin("/admin/payCollection?code=${enc(cleared)}&amount=5&payType=2"), JsonObject::class.java)["data"].asJsonObject
        assertEquals("", a.call("/sys/zftUserTransactionStatements/detail?id=${later["billId"].asString}")["remark"].asString)
    }

    /** J30: without the storage permission 保存收款码 does nothing; with it the poster, carrying the code, goes to the album. */
    @Test
    fun j30_thePosterGoesToTheAlbum() {
        a.merchant(payer)
        // utilcode's save2Album gives the .JPG picture the type image/*, which the phone's media store
        // takes and Robolectric's refuses (it wants a type it knows an extension for), as in ShopJobsTest.
        shadowOf(MimeTypeMap.getSingleton()).apply { clearMappings(); addExtensionMimeTypeMapping("JPG", "image/*") }
        val screen = collectionScreen()
        screen.click(R.id.tv_save)
        settle()
        // Without the permission, nothing is saved and no toast shows.
        assertNull(lastToast())

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen.click(R.id.tv_save)
        waitToast("保存成功")
        val album = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID), null, null, null)!!
        val pictures = album.use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }
        // Exactly one picture in the album: the poster.
        assertEquals(1, pictures.size)
        val poster = app.contentResolver.openInputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "${pictures[0]}"))
            .use { BitmapFactory.decodeStream(it) }
        // The poster's code decodes to the URL the screen shows.
        assertEquals(screen.qrString, read(poster))
    }

    /** J31: two collections today are totalled and listed by today, week and month; a custom range checks its order and is sent. */
    @Test
    fun j31_collectionRecordsByPeriod() {
        a.merchant(payer)
        val url = a.call("/sys/qrcode/encrQrCodeData", form = mapOf("money" to "", "remark" to ""))["url"].asString
        server.admin("/admin/payCollection?code=${enc(url)}&amount=12.50&payType=2&payer=李四")
        server.admin("/admin/payCollection?code=${enc(url)}&amount=30&payType=3&payer=王五")
        val screen = start(CollectionQrcodeActivity::class.java)
        screen.click(R.id.view_record)
        val records = nextIs<CollectionRecordActivity>(screen)
        waitUntil("two records") { records.list.size == 2 }
        screenshot(records, "j31_today")
        assertEquals("42.50", text(records, R.id.tv_money))
        assertEquals("共收款2笔", text(records, R.id.tv_num))
        // Newest first.
        assertEquals(listOf("王五", "李四"), records.list.map { it.tradeUserName })
        records.findViewById<RecyclerView>(R.id.recycler_view).tapRow(1)
        val detail = nextIs<BillDetailActivity>(records)
        // A row opens the detail of its own bill, by id.
        assertEquals(records.list[1].id, detail.intent.getStringExtra("id"))

        val tabs = (records.findViewById<CommonTabLayout>(R.id.tab_layout).getChildAt(0) as ViewGroup)
        // Tabs 1 and 2 (week and month) both include today's two.
        for (tab in 1..2) {
            tabs.getChildAt(tab).performClick()
            settle()
            assertEquals("共收款2笔", text(records, R.id.tv_num))
        }
        // Tab 3 opens the custom range picker over the screen.
        tabs.getChildAt(3).performClick()
        settle(200)
        val picker = records.window.decorView
        val start = picker.findViewById<TextView>(R.id.tv_start_date)
        val end = picker.findViewById<TextView>(R.id.tv_end_date)
        val year = picker.findViewById<WheelView>(R.id.year)
        end.performClick()
        year.turnBack(1)
        picker.findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals("开始时间不能大于结束时间", lastToast())
        screenshot(records, "j31_custom_range_refused")
        start.performClick()
        year.turnBack(1)
        // Both dates now share the earlier year.
        assertEquals(end.text.substring(0, 4), start.text.substring(0, 4))
        picker.findViewById<View>(R.id.tv_confirm).performClick()
        waitUntil("no records a year ago") { text(records, R.id.tv_num) == "共收款0笔" }
        assertTrue(records.list.isEmpty())
        // The picker closes once a valid range is confirmed.
        assertNull(picker.findViewById<View>(R.id.tv_start_date))
    }

    /** J32: Home → 收款码 → 付款; merchant B scans my payment code for ¥25; a wrong password is refused, the right one pays. */
    @Test
    fun j32_myScannedPaymentCodeIsPaidWithThePaymentPassword() {
        twoMerchants()
        val main = home()
        main.click(R.id.view_collection_pay)
        val screen = nextIs<CollectionQrcodeActivity>(main)
        screen.click(R.id.view_pay)
        val pay = nextIs<PayQrcodeActivity>(screen)
        val code = shownCode(pay) { pay.qrString }
        screenshot(pay, "j32_payment_code")
        // The backend acts as B scanning A's payment code for 25.
        server.admin("/admin/scanPaymentCode?code=${enc(code)}&amount=25&payee=$payee")
        waitUntil("the password pad") { latestDialog()?.findViewById<View>(R.id.et_pay_pwd) != null }
        screenshot(pay, "j32_password")
        payPassword("111111")
        waitToast("支付密码错误")
        payPassword("123456")
        val result = nextIs<PayStateActivity>(pay)
        screenshot(result, "j32_paid")
        assertEquals("您已向商家 用户0002 支付", text(result, R.id.tv_name))
        assertEquals("￥25.0", text(result, R.id.tv_money))
        // 100 − 25 = 75.00 left to A; B has 24.94 pending, 0.06 under the 25.
        assertEquals("75.00", account(payer)["settledAmount"].asString)
        assertEquals("24.94", account(payee)["pendingAmount"].asString)
        // Ends the payment screen's polling, so it can't reach into the next test.
        destroy(pay)
    }

    /** J32 with slow answers: polls still out when the scanned order is found are dropped, so one password pad opens. */
    @Test
    fun j32_aScannedOrderIsHandledOnceThoughPollsOverlap() {
        val clock = TestScheduler()
        // Polling runs on the computation scheduler. A TestScheduler in its place lets polls fire
        // without their answers being read in between.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        twoMerchants()
        val screen = start(CollectionQrcodeActivity::class.java)
        screen.click(R.id.view_pay)
        val pay = nextIs<PayQrcodeActivity>(screen)
        val code = shownCode(pay) { pay.qrString }
        server.admin("/admin/scanPaymentCode?code=${enc(code)}&amount=25&payee=$payee")
        clock.advanceTimeBy(3, TimeUnit.SECONDS) // four polls go out before the first answer is read
        // The answers are read now; only one of them may open a pad.
        settle(1500)
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing && it.findViewById<View>(R.id.et_pay_pwd) != null })
        destroy(pay)
    }

    /** J32's channel follows the code's type: WeChat goes to the WeChat SDK, which finds no WeChat; Alipay needs Alipay. */
    @Test
    fun thePaymentCodesTypeChoosesTheChannel() {
        twoMerchants()
        val screen = start(CollectionQrcodeActivity::class.java)
        // Row 1 of the type dialog is WeChat and row 2 is Alipay; choosing one changes the code
        // shown.
        for ((row, name) in listOf(1 to "微信支付", 2 to "支付宝支付")) {
            screen.click(R.id.view_pay)
            val pay = nextIs<PayQrcodeActivity>(screen)
            val balanceCode = shownCode(pay) { pay.qrString }
            pay.click(R.id.view_record)
            latestDialog()!!.findViewById<RecyclerView>(R.id.rv_recyclerview).tapRow(row)
            assertEquals(name, text(pay, R.id.tv_pay_type))
            val code = shownCode(pay) { pay.qrString?.takeIf { it != balanceCode } }
            // Cleared, so only log lines from this scan count.
            ShadowLog.clear()
            server.admin("/admin/scanPaymentCode?code=${enc(code)}&amount=8&payee=$payee")
            if (row == 1) {
                waitUntil("the WeChat SDK's answer") { logged("sendReq failed") }
            } else {
                waitToast("请先安装支付宝")
            }
            pay.finish()
            // Returns to the code screen as finishing would, then ends polling before the next
            // type.
            backTo(screen, pay)
            destroy(pay)
            settle()
        }
        // Neither channel took money from A.
        assertEquals("100.00", account(payer)["settledAmount"].asString)
    }

    /** J33: Home → 扫一扫 → a photo of B's collection code from the album opens the payment for B's fixed amount. */
    @Test
    fun j33_aPhotoOfACollectionCodeOpensItsPayment() {
        val url = twoMerchants(money = "18.80")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val pay = scan(home(), url) as PayCheckActivity
        waitUntil("the fixed amount") { text(pay, R.id.etv_amount) == "18.80" }
        screenshot(pay, "j33_scanned")
        assertEquals(id(url), pay.code)
        // The fixed amount can't be changed.
        assertFalse(pay.findViewById<View>(R.id.etv_amount).isEnabled)
    }

    /** What a scanned code leads to: another URL to the web screen, plain text to the payment, which closes on an unknown code. */
    @Test
    fun whatAScannedCodeLeadsTo() {
        a.merchant(payer)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = home()
        val web = scan(main, "https://example.com/menu?table=3")
        assertTrue(web is CommonWebActivity)
        assertEquals("https://example.com/menu?table=3", web.intent.getStringExtra("url"))
        // Plain text becomes the payment's code; the backend doesn't know it, so the screen
        // closes.
        val pay = scan(main, "TABLE-3") as PayCheckActivity
        assertEquals("TABLE-3", pay.code)
        waitToast("无法识别的收款码")
        assertTrue(pay.isFinishing)

        // A picture with no code: the user is told, and the scanner stays open.
        main.click(R.id.view_scan)
        val scan = nextIs<ScanActivity>(main)
        scan.click(R.id.iv_img)
        val blank = File(app.cacheDir, "blank.png").also { f ->
            FileOutputStream(f).use { Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(scan).receiveResult(shadowOf(scan).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(blank)))
        waitToast("未识别到二维码")
        assertFalse(scan.isFinishing)
    }

    /** J34: the amount is checked, then it and a remark are paid to the scanned merchant by balance with the password. */
    @Test
    fun j34_payTheScannedMerchantByBalance() {
        val url = twoMerchants()
        val pay = start(PayCheckActivity::class.java, Intent(app, PayCheckActivity::class.java).putExtra("code", id(url)))
        settle()
        pay.click(R.id.tv_pay)
        // An empty amount is ignored, with no toast.
        assertNull(lastToast())
        pay.type(R.id.etv_amount, "50000.01")
        pay.click(R.id.tv_pay)
        assertEquals("最大金额不超过50000", lastToast())
        pay.type(R.id.etv_amount, "20.5")
        remark(pay, "咖啡")
        pay.click(R.id.tv_pay)
        screenshot(pay, "j34_password")
        payPassword("123456")
        val result = nextIs<PayStateActivity>(pay)
        screenshot(result, "j34_paid")
        assertEquals("您已向商家 用户0002 支付", text(result, R.id.tv_name))
        assertEquals("￥20.50", text(result, R.id.tv_money))
        // 100 − 20.50 = 79.50; B has 20.45 pending, 0.05 under.
        assertEquals("79.50", account(payer)["settledAmount"].asString)
        assertEquals("20.45", account(payee)["pendingAmount"].asString)
    }

    /** J34 by WeChat: the SDK finds no WeChat; by Alipay: Alipay is asked for, then the Chinaums plugin answers unpaid. */
    @Test
    fun weChatAndAlipayLeaveTheOrderUnpaid() {
        val url = twoMerchants()
        val pay = start(PayCheckActivity::class.java, Intent(app, PayCheckActivity::class.java).putExtra("code", id(url)))
        settle()
        pay.type(R.id.etv_amount, "20.5")
        val methods = pay.findViewById<RecyclerView>(R.id.rv_account)
        // In the methods list, row 1 is WeChat and row 2 is Alipay.
        methods.tapRow(1)
        ShadowLog.clear()
        pay.click(R.id.tv_pay)
        assertTrue(logged("sendReq failed"))
        methods.tapRow(2)
        pay.click(R.id.tv_pay)
        // Without Alipay installed, the app stops at a toast.
        assertEquals("请先安装支付宝", lastToast())
        installAlipay()
        pay.click(R.id.tv_pay)
        waitUntil("the pay plugin") { logged("unpaid: channel 04") }
        // 2050 is 20.50 in hundredths.
        assertTrue(logged("\"totalAmount\":2050"))
        // No money moved on either side.
        assertEquals("100.00", account(payer)["settledAmount"].asString)
        assertEquals("0.00", account(payee)["pendingAmount"].asString)
    }

    /** J35: an unpaid Alipay order, opened from the bills, is paid again by balance; its detail then shows it paid. */
    @Test
    fun j35_anUnpaidOrderIsPaidAgain() {
        val url = twoMerchants(money = "18.80", remark = "晚餐")
        // An unpaid Alipay order from A to B, for the code's 18.80.
        a.call("/sys/order/zfbApp", mapOf("userId" to payeeOf(url)["userId"].asString, "amount" to "18.80", "memo" to "",
            "qrCodeDataId" to id(url), "orderNo" to ""))
        val main = home()
        main.click(R.id.view_account)
        val bills = main.findViewById<RecyclerView>(R.id.recycler_view)
        // The order plus the deposit.
        waitUntil("the bills") { bills.adapter!!.itemCount >= 2 }
        // Newest first: the order.
        bills.tapRow(0)
        val detail = nextIs<BillDetailActivity>(main)
        waitUntil("the unpaid order") { text(detail, R.id.tv_current_status) == "待付款" }
        screenshot(detail, "j35_unpaid")
        // Another payment's success reloads the detail, still unpaid: its countdown replaces the one before.
        val countdown = BillDetailActivity::class.java.getDeclaredField("mTimer").apply { isAccessible = true }
        val first = countdown.get(detail) as io.reactivex.rxjava3.disposables.Disposable
        // State 1 stands for another payment's success.
        EventBus.getDefault().post(PayState().apply { state = 1 })
        waitUntil("the reloaded countdown") { countdown.get(detail) !== first }
        // The old countdown is disposed, not left running beside the new one.
        assertTrue(first.isDisposed)
        detail.click(R.id.tv_repay)
        val pay = nextIs<PayCheckActivity>(detail)
        assertEquals("18.80", text(pay, R.id.etv_amount))
        // Paying again keeps the order's amount fixed.
        assertFalse(pay.findViewById<View>(R.id.etv_amount).isEnabled)
        pay.click(R.id.tv_pay)
        payPassword("123456")
        nextIs<PayStateActivity>(pay)
        // The detail, still open underneath, reloads as paid.
        waitUntil("the paid order") { text(detail, R.id.tv_current_status) == "已付款" }
        screenshot(detail, "j35_paid")
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tv_repay).visibility)
        // 100 − 18.80 = 81.20.
        assertEquals("81.20", account(payer)["settledAmount"].asString)
    }

    /** J36: the result screen closes without a state; a state other than 1 tells the failure and its reason. */
    @Test
    fun j36_theResultScreenShowsAFailureAndNeedsAState() {
        // With no state extra, the screen closes at once.
        assertTrue(start(PayStateActivity::class.java).isFinishing)
        val state = PayState().apply { state = 2; msg = "账户余额不足" }
        val result = start(PayStateActivity::class.java, Intent(app, PayStateActivity::class.java).putExtra("state", state))
        assertEquals("付款失败", text(result, R.id.tv_state))
        assertEquals("账户余额不足", text(result, R.id.tv_reason))
        assertEquals(View.VISIBLE, result.findViewById<View>(R.id.tv_back).visibility)
    }

    /** Amount limits of the set-amount pad: two decimals at most, at least 0.01, at most MONEY_LIMIT_MAX (50000). */
    @Test
    fun theSetAmountPadKeepsTheLimits() {
        a.merchant(payer)
        val set = start(SetCollectionAmountActivity::class.java)
        val pad = set.findViewById<KeyboardView>(R.id.keyboard_view)
        // The third decimal is refused, which leaves 0.00, below the 0.01 minimum.
        pad.press("0.009=")
        assertEquals("0.00", text(set, R.id.etv_amount))
        assertEquals("请输入有效值", lastToast())
        // Four deletes clear "0.00"; 50000.01 is over the limit.
        pad.press("<<<<50000.01=")
        assertEquals("最大金额不超过50000", lastToast())
        assertFalse(set.isFinishing)
        // Three deletes drop ".01". Exactly 50000 is accepted and returned as "50000".
        pad.press("<<<=")
        assertTrue(set.isFinishing)
        assertEquals("50000", shadowOf(set).resultIntent.getStringExtra("amount"))
    }
}

