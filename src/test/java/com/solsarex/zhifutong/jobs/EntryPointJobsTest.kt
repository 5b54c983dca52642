package com.solsarex.zhifutong.jobs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.TextView
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.service.JPushMessageReceiver
import cn.solsarex.android.common.util.SpUtils
import com.flyco.tablayout.CommonTabLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.iflytek.cloud.SpeechSynthesizer
import com.solsarex.zhifutong.AppTestBase
import com.solsarex.zhifutong.Backend
import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.push.MyPushService
import com.solsarex.zhifutong.ui.module.CommonWebActivity
import com.solsarex.zhifutong.ui.module.SplashActivity
import com.solsarex.zhifutong.ui.module.authentication.AuthenticationActivity
import com.solsarex.zhifutong.ui.module.bill.BillDetailActivity
import com.solsarex.zhifutong.ui.module.collection.CollectionRecordActivity
import com.solsarex.zhifutong.ui.module.collection.PayCheckActivity
import com.solsarex.zhifutong.ui.module.collection.PayStateActivity
import com.solsarex.zhifutong.ui.module.login.LoginByPwdActivity
import com.solsarex.zhifutong.ui.module.mywallet.WalletActivity
import com.solsarex.zhifutong.ui.module.withdraw.WithdrawActivity
import com.solsarex.zhifutong.ui.view.keyboard_view.KeyBoardView_Base
import com.solsarex.zhifutong.utils.MD5Utils
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Jobs K, the entry points that are not screens (N1–N8): the application's start, pushes through
 * the JPush stand-in to MyMessageReceiver (announced by the speech stand-in), MyPushService, the
 * EventBus subscribers and the web screen's JavaScript bridge. N8 (dead code) has nothing to run.
 */
class EntryPointJobsTest : AppTestBase() {

    private val mobile = "13900000001"
    /**
     * A getter, read on every use, because the id stays empty until the SDKs start in laterLaunch;
     * a stored value would keep the empty one.
     */
    private val jpushId get() = JPushInterface.getRegistrationID(app)

    /** A launch after the first run was recorded: the application starts again. */
    private fun laterLaunch() {
        // Written before onCreate so this start takes the later-launch path; onCreate runs again
        // on the same application object.
        SpUtils.put("sp_is_first", false)
        app.onCreate()
    }

    private fun launcher(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    /** A verified merchant whose session this phone keeps, logged in with its JPush id as the app's logins send it. */
    private fun merchantOnThisPhone(): Backend = Backend(server).apply {
        merchant(mobile)
        val data = call("/sys/user/loginByPwd", form = mapOf("mobile" to mobile,
            "password" to MD5Utils.md5(MD5Utils.md5("abc12345")), "jpushId" to jpushId))
        // Keeps the session on the phone and gives this Backend the same token, so its calls act
        // as the phone's merchant.
        token = storeSession(data).auth
    }

    /** A customer pays the merchant's collection code by WeChat. */
    private fun collect(payee: Backend, amount: String) {
        // Empty money and remark ask for a code without a set amount; the payment below supplies
        // the amount.
        val url = payee.call("/sys/qrcode/encrQrCodeData", form = mapOf("money" to "", "remark" to ""))["url"].asString
        // The code's URL is encoded because it rides inside this query string.
        server.admin("/admin/payCollection?code=${URLEncoder.encode(url, "UTF-8")}&amount=$amount&payType=2")
    }

    /** The notifications the server queued for this phone's registration id, taken as JPush takes them. */
    private fun pushes(): List<JsonObject> = Gson().fromJson(server.admin("/admin/pushes?jpushId=$jpushId"), JsonObject::class.java)
        .getAsJsonArray("data").map { it.asJsonObject }

    /** A notification as the JPush stand-in hands it to the app (format in JPushMessageReceiver). */
    private fun deliver(kind: String, extras: String) {
        // Limited to the app's package so the broadcast reaches only its own receiver.
        app.sendBroadcast(Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.packageName)
            .putExtra(JPushMessageReceiver.EXTRA_KIND, kind).putExtra(JPushMessageReceiver.EXTRA_EXTRA, extras))
        // Idles so the receiver and the work it posts have run before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A JsonObject's toString is its JSON and a String passes unchanged, so queued pushes,
     * hand-written JSON and "" all work.
     */
    private fun arrives(extras: Any) = deliver(JPushMessageReceiver.KIND_NOTIFICATION_ARRIVED, extras.toString())
    private fun tapped(extras: Any) = deliver(JPushMessageReceiver.KIND_NOTIFICATION_OPENED, extras.toString())

    /** The screen a tapped notification opened, started as the system would; null when none. */
    private fun opened(): Activity? = shadowOf(app).nextStartedActivity?.let { intent ->
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /**
     * The exact phrases logged under this tag, in order, so a test can compare the whole list.
     */
    private fun spoken() = ShadowLog.getLogsForTag("SpeechSynthesizer").map { it.msg }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * A hidden badge reads as "", the value for no unread messages.
     */
    private fun MainActivity.badge() = if (findViewById<View>(R.id.tv_num).visibility == View.VISIBLE) text(R.id.tv_num) else ""

    private fun mainShowing(unread: String, today: String): MainActivity = nextIs<MainActivity>(launcher()).also { main ->
        waitUntil("Home and the badge") { main.badge() == unread && main.findViewById<TextView>(R.id.tv_today_trade_amount)?.text?.toString() == today }
        // Lets the start's remaining requests answer before the caller acts.
        settle()
    }

    /** Presses the keys with these codes on an on-screen keyboard, as a finger does. */
    private fun press(keyboard: KeyBoardView_Base, vararg codes: Int) = codes.forEach { code ->
        val key = keyboard.keyboard.keys.first { it.codes[0] == code }
        // Key bounds exclude the view's padding, so it is added: a key at x 0, width 120 with
        // paddingLeft 8 is hit at 68.
        val x = key.x + key.width / 2f + keyboard.paddingLeft
        val y = key.y + key.height / 2f + keyboard.paddingTop
        val t = SystemClock.uptimeMillis()
        keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Up comes 40 ms after down at the same point, which makes a tap rather than a drag.
        keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
        // Each key's handling runs before the next key is pressed.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each character's code, so "100" presses 49, 48, 48.
     */
    private fun press(keyboard: KeyBoardView_Base, keys: String) = press(keyboard, *keys.map { it.code }.toIntArray())

    // ---- N1 ----

    /** The first launch starts no SDK; on a later one MyApplication starts push, one-click sign-in and speech. */
    @Test
    fun n1ALaterLaunchStartsTheSdks() {
        assertEquals("", jpushId)
        assertFalse(JVerificationInterface.isInitSuccess())
        assertNull(SpeechSynthesizer.createSynthesizer(app, null))
        // Without this the SDKs stay unstarted, as the three asserts above show.
        laterLaunch()
        assertEquals(19, jpushId.length)
        assertTrue(JVerificationInterface.isInitSuccess())
        assertNotNull(SpeechSynthesizer.createSynthesizer(app, null))
    }

    // ---- N2, N3 ----

    /**
     * From the launcher through the password login (which hands the server this phone's JPush id):
     * a customer pays, and the push the server sends is spoken and reloads the badge and Home.
     */
    @Test
    fun n2n3APaymentPushIsSpokenAndRefreshesTheBadgeAndHome() {
        val b = Backend(server).apply { merchant(mobile) }
        // No stored session, so the launcher leads to the password login.
        SpUtils.put("sp_auth", "")
        laterLaunch()
        val login = nextIs<LoginByPwdActivity>(launcher())
        login.type(R.id.etv_account, mobile)
        login.type(R.id.etv_pwd, "abc12345")
        login.click(R.id.view_select)
        login.click(R.id.tv_login)
        val main = nextIs<MainActivity>(login)
        waitUntil("Home and the badge") { main.badge() == "1" && main.text(R.id.tv_today_trade_amount) == "0.00" }
        settle()  // the start's later requests (the message list's unread recount) answer before the payment
        // Read after the login so the Backend acts with the session the app stored.
        b.token = SpUtils.getString("sp_auth")

        collect(b, "12.5")
        val push = pushes().single()
        assertEquals("2", push["msgType"].asString)
        arrives(push)
        waitUntil("Home reloaded") { main.text(R.id.tv_today_trade_amount) == "12.50" && main.badge() == "2" }
        // 12.5 is spoken with two decimals.
        assertEquals(listOf("支付通收款12.50元"), spoken())
        screenshot(main, "n2_payment_arrived")
    }

    /**
     * What arrives: empty extras post nothing; a notice reloads only the badge; without its extra
     * a payment type reloads only the badge too; a payment with the voice off reloads Home unspoken.
     */
    @Test
    fun n2ArrivalsByTypeAndExtras() {
        laterLaunch()
        val b = merchantOnThisPhone()
        val main = mainShowing("1", "0.00")
        // Voice turned off, so the payment's extra has no voiceContent and nothing is spoken.
        b.call("/sys/user/voice/toggle")
        collect(b, "8")
        val payment = pushes().single()
        assertFalse(payment["extra"].asJsonObject.has("voiceContent"))

        // Empty extras change nothing: the badge stays at 1.
        arrives("")
        settle()
        assertEquals("1", main.badge())
        server.admin("/admin/notice?mobile=$mobile&title=系统维护通知")
        arrives(pushes().single())
        // 3 because the reload also counts the payment from above, which had not been shown yet.
        waitUntil("the badge") { main.badge() == "3" }
        server.admin("/admin/notice?mobile=$mobile&title=费率调整通知")
        // Drains the fee notice's push so the hand-written extras below arrive in its place.
        pushes()
        arrives("""{"msgType":"2"}""")
        waitUntil("the badge") { main.badge() == "4" }
        settle()
        // A payment type without its extra reloaded only the badge, not Home.
        assertEquals("0.00", main.text(R.id.tv_today_trade_amount))

        arrives(payment)
        waitUntil("Home reloaded") { main.text(R.id.tv_today_trade_amount) == "8.00" }
        assertEquals(emptyList<String>(), spoken())
    }

    // ---- N4 ----

    /** Tapping the payment's notification, with no screen of the app open, opens its bill. */
    @Test
    fun n4TappingAPaymentPushOpensItsBill() {
        laterLaunch()
        collect(merchantOnThisPhone(), "12.5")
        tapped(pushes().single())
        val detail = opened() as BillDetailActivity
        waitUntil("the bill") { detail.text(R.id.tv_amount) == "+12.50" }
        assertEquals("收款-来自微信用户", detail.text(R.id.tv_title))
        screenshot(detail, "n4_bill")
    }

    /** Types 2/3/5 open a bill, 4 its link, 1 the records on the summary's tab (else today); 6, others and a bad extra nothing. */
    @Test
    fun n4TappedNotificationsRouteByType() {
        laterLaunch()
        collect(merchantOnThisPhone(), "12.5")
        // Queues a summary push after the payment's; last() takes the summary.
        server.admin("/admin/billSummary?mobile=$mobile&dateType=week")
        tapped(pushes().last())
        val records = opened() as CollectionRecordActivity
        // Week is tab 1; year falls back to tab 0.
        assertEquals(1, records.findViewById<CommonTabLayout>(R.id.tab_layout).currentTab)
        screenshot(records, "n4_week_records")
        tapped("""{"msgType":"1","extra":{"dateType":"year"}}""")
        assertEquals(0, (opened() as CollectionRecordActivity).findViewById<CommonTabLayout>(R.id.tab_layout).currentTab)

        val link = "http://127.0.0.1:${server.port}/pages/aging-rule.html"
        server.admin("/admin/notice?mobile=$mobile&title=到账模式规则&link=${URLEncoder.encode(link, "UTF-8")}")
        tapped(pushes().single())
        assertEquals(link, shadowOf((opened() as CommonWebActivity).findViewById<WebView>(R.id.web)).lastLoadedUrl)

        for (type in listOf("3", "5")) {
            tapped("""{"msgType":"$type","extra":{"billId":"77"}}""")
            // For types 3 and 5 only the started intent is checked; its "id" carries the billId.
            assertEquals("77", shadowOf(app).nextStartedActivity.getStringExtra("id"))
        }
        // Type 6, type 4 without a link, unknown type 9 and empty extras must open nothing.
        for (extras in listOf("""{"msgType":"6","extra":{"billId":"77"}}""", """{"msgType":"4"}""", """{"msgType":"9"}""", "")) {
            tapped(extras)
            // The extras are the failure message, so a failing case names itself.
            assertNull(extras, opened())
        }
    }

    // ---- N5 ----

    /** JPush's service is the app's MyPushService, declared for the SDK's action. */
    @Test
    fun n5TheManifestDeclaresMyPushServiceForJPush() {
        val action = Intent("cn.jiguang.user.service.action").setPackage(app.packageName)
        assertEquals(MyPushService::class.java.name, app.packageManager.resolveService(action, 0)!!.serviceInfo.name)
    }

    // ---- N6 ----

    /** A withdrawal's Balance reaches the wallet and Home under it. */
    @Test
    fun n6AWithdrawalsBalanceReachesTheWalletAndHome() {
        laterLaunch()
        merchantOnThisPhone()
        // Deposited before Home opens, so its first load shows 500.00.
        server.admin("/admin/deposit?mobile=$mobile&amount=500")
        val main = mainShowing("1", "0.00")
        waitUntil("the balance") { main.text(R.id.tv_balance) == "500.00" }
        main.click(R.id.view_wallet)
        val wallet = nextIs<WalletActivity>(main)
        waitUntil("the wallet") { wallet.text(R.id.tv_balance) == "500.00" }
        wallet.click(R.id.tv_withdraw)
        val withdraw = nextIs<WithdrawActivity>(wallet)
        waitUntil("the card") { withdraw.text(R.id.tv_bank).isNotEmpty() && withdraw.text(R.id.tv_balance).endsWith("500.00") }
        press(withdraw.findViewById(R.id.keyboard_view), "100")
        press(withdraw.findViewById(R.id.keyboard_view), -10)
        waitUntil("the password pad") { latestDialog()?.findViewById<View>(R.id.tv_pwd_fee) != null && latestDialog()!!.isShowing }
        press(latestDialog()!!.findViewById(R.id.keyboard_view), "123456")
        waitToast("转出成功")
        // Both screens must move off 500.00 and agree, so the withdrawal's balance reached Home
        // too.
        waitUntil("both refreshed") { wallet.text(R.id.tv_balance) != "500.00" && main.text(R.id.tv_balance) == wallet.text(R.id.tv_balance) }
        screenshot(main, "n6_home_after_withdrawal")
    }

    /** Paying an order again: the PayState the payment posts opens the result and reloads the bill under it as paid. */
    @Test
    fun n6PayStateReloadsTheBillUnderThePayment() {
        // A second merchant to receive the payment, so the order is paid to someone else.
        val payee = Backend(server).apply { merchant("13900000002", name = "李四") }
        val url = payee.call("/sys/qrcode/encrQrCodeData", form = mapOf("money" to "", "remark" to ""))["url"].asString
        val a = Backend(server).apply { merchant(mobile) }
        a.admin("/admin/deposit?mobile=$mobile&amount=100")
        // The code's id is the part of its URL after "id=".
        a.call("/sys/order/zfbApp", mapOf("amount" to "20.00", "memo" to "", "qrCodeDataId" to url.substringAfter("id=")))
        // The first entry on page 1 is taken as the order just placed.
        val order = a.call("/sys/zftUserTransactionStatements/balanceTransactions", mapOf("pageNo" to 1, "pageSize" to 20))["list"]
            .asJsonArray[0].asJsonObject["id"].asString
        val detail = start(BillDetailActivity::class.java, Intent(app, BillDetailActivity::class.java).putExtra("id", order))
        waitUntil("the unpaid order") { detail.findViewById<View>(R.id.tv_repay).visibility == View.VISIBLE }
        assertEquals("待付款", detail.text(R.id.tv_current_status))
        detail.click(R.id.tv_repay)
        val pay = nextIs<PayCheckActivity>(detail)
        pay.click(R.id.tv_pay)
        waitUntil("the password pad") { latestDialog()?.isShowing == true }
        press(latestDialog()!!.findViewById(R.id.keyboard_view), "123456")
        screenshot(nextIs<PayStateActivity>(pay), "n6_pay_state")
        // The check screen is finishing once the result opens.
        assertTrue(pay.isFinishing)
        waitUntil("the bill reloaded") { detail.text(R.id.tv_current_status) == "已付款" }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tv_repay).visibility)
        screenshot(detail, "n6_bill_paid")
    }

    // ---- N7 ----

    /** A page's script calls window.androidProxy: openAuthentication opens the personal verification, close ends the page. */
    @Test
    fun n7ThePagesBridgeOpensVerificationAndClosesThePage() {
        val web = start(CommonWebActivity::class.java, Intent(app, CommonWebActivity::class.java)
            .putExtra("url", "http://127.0.0.1:${server.port}/pages/aging-rule.html"))
        // Looked up by the name page scripts use.
        val bridge = shadowOf(web.findViewById<WebView>(R.id.web)).getJavascriptInterface("androidProxy")
        script(bridge, "openAuthentication")
        val verification = nextIs<AuthenticationActivity>(web)
        // Type 1 is the personal verification.
        assertEquals(1, verification.intent.getIntExtra("type", 0))
        screenshot(verification, "n7_verification")
        script(bridge, "close")
        assertTrue(web.isFinishing)
    }

    /** Calls a bridge method as a page's script does: only @JavascriptInterface methods, on the WebView's bridge thread. */
    private fun script(bridge: Any, method: String) {
        // Only annotated methods are reachable from a page; single() fails if none, or more than
        // one, match.
        val m = bridge.javaClass.methods.single { it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) }
        // Joined before idling the main looper, so the UI work the call posts is already queued.
        thread(name = "JavaBridge") { m.invoke(bridge) }.join()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
