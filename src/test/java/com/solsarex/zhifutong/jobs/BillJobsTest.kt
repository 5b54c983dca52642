/*
 * Drives the merchant app under Robolectric against a test backend and checks the home dashboard,
 * the Bills tab and its filters, bill details and refunds. Each test first builds its data through
 * Backend calls: payments, deposits, shops, a second merchant and clock shifts. launch() then
 * walks from the splash to MainActivity, and the test acts on real views through helpers that tap
 * rows, drag wheels and type passwords. Lists are read from the adapter's data once waitRows has
 * seen the expected count and settled. Two tests put the Recorder between the app and the backend
 * to capture the request bodies sent to the bill-list path, and stop it in finally.
 */
package com.solsarex.zhifutong.jobs

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.solsarex.android.common.util.SpUtils
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.contrarywind.view.WheelView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.solsarex.zhifutong.AppTestBase
import com.solsarex.zhifutong.Backend
import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.IncomeExpandRecord
import com.solsarex.zhifutong.ui.module.SplashActivity
import com.solsarex.zhifutong.ui.module.bill.BillDetailActivity
import com.solsarex.zhifutong.ui.module.bill.RefundResultActivity
import com.solsarex.zhifutong.ui.module.home.AccountFragment
import com.solsarex.zhifutong.ui.module.home.HomeFragment
import com.solsarex.zhifutong.ui.module.home.ShopSelectListActivity
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import com.solsarex.zhifutong.ui.widget.IncomExpandRecordAdapter
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.Calendar

/** Jobs F (J37–J41): the home dashboard, the bills, the shop filter, a bill's detail and refunds. */
class BillJobsTest : AppTestBase() {

    /**
     * One Backend on the base class's server, built on first use; every helper and test here calls
     * this same instance.
     */
    private val me by lazy { Backend(server) }
    /**
     * Reading this lazy value runs merchant() once; helpers that name `mine` as a bare statement
     * do so only to force that setup before their own calls.
     */
    private val mine by lazy { me.merchant() }

    /** The merchant's personal collection code (its QR text), set up once verified. */
    private val myCode by lazy { mine; me.call("/sys/qrcode/encrQrCodeData", form = mapOf("money" to "", "remark" to ""))["url"].asString }

    /** A customer pays the code by WeChat (2), Alipay (3) or bank card (4). */
    private fun pay(code: String, amount: String, payType: Int = 2, payer: String = "", remark: String = "") {
        // The payment goes through the admin endpoint as a GET query, so the free-text parts are
        // URL-encoded while amount and payType go in raw.
        val answer = me.admin("/admin/payCollection?code=${enc(code)}&amount=$amount&payType=$payType&payer=${enc(payer)}&remark=${enc(remark)}")
        // A plain substring test for "200" in quotes; check throws IllegalStateException carrying
        // the whole answer, which then becomes the failure message.
        check(answer.contains("\"200\"")) { answer }
    }

    /**
     * UTF-8 form encoding lets the Chinese names and the code URLs, whose ?, = and & would
     * otherwise split the outer query, arrive intact.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Runs [block] with the backend's clock [minutes] earlier, as if it happened then. */
    private fun earlier(minutes: Long, block: () -> Unit) {
        // Moves the backend clock back by a negative minute count; earlier(24 * 60) sets it 1440
        // minutes back, so what block does is dated yesterday.
        me.admin("/admin/advanceClock?minutes=-$minutes")
        block()
        // Moves the clock forward by the same amount, putting it back before the next step.
        me.admin("/admin/advanceClock?minutes=$minutes")
    }

    /** A shop with a collection code of its own; returns the code's plate id. */
    private fun shopWithCode(name: String): String {
        // Forces the merchant setup before the store calls.
        mine
        me.call("/sys/zmdUserStore/add", mapOf("storeName" to name, "contacts" to "王", "contactsMobile" to "13900000009", "isEnable" to "1"))
        // Takes row 0 of the first page of 20 shops matching the name, for the storeId the
        // collection code needs.
        val shop = me.call("/sys/zmdUserStore/page", mapOf("pageNo" to 1, "pageSize" to 20, "storeName" to name))["list"].asJsonArray[0]
        me.call("/sys/zmdUserCollection/add", mapOf("collectionCodeName" to "${name}收银台", "storeId" to shop.asJsonObject["storeId"].asString, "isEnable" to "1"))
        // state -1 with the shop name as keyword; row 0's code field is the plate id that callers
        // then pass to pay().
        return me.call("/sys/zmdUserCollection/page", mapOf("pageNo" to 1, "pageSize" to 20, "state" to -1, "keyword" to name))["list"]
            .asJsonArray[0].asJsonObject["code"].asString
    }

    /** Another verified merchant (not logged in on this device). */
    private fun other(mobile: String, payPassword: String): Backend = Backend(server).apply {
        // Registers, logs in, applies with the given pay password, is approved by the admin and
        // logs in again, so the approval falls between the two logins; this Backend is separate
        // from `me`.
        register(mobile, "abc12345")
        login(mobile, "abc12345")
        applyPersonal(mobile, "李雷", payPassword)
        admin("/admin/approve?mobile=$mobile")
        login(mobile, "abc12345")
    }

    /** The app from the launcher, already past the privacy dialog and logged in: the main screen. */
    private fun launch(): ActivityController<MainActivity> {
        mine
        // Marks the first-run flag false so the splash skips the privacy dialog.
        SpUtils.put("sp_is_first", false)
        // The launcher intent for the app's own package; !! throws if none resolves.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        var intent: android.content.Intent? = null
        // Polls until the splash has started its next activity; that captured intent then builds
        // MainActivity, so the main screen gets whatever the splash put in it.
        waitUntil("the main screen") { intent = shadowOf(splash).nextStartedActivity; intent != null }
        assertEquals(MainActivity::class.java.name, intent!!.component!!.className)
        // setup() runs create, start, resume and visible; the controller is returned so tests can
        // pause, restart or recreate the screen.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The Bills tab's own view (the home list's rows use some of its ids too). */
    private fun MainActivity.bills(): View = supportFragmentManager.fragments.filterIsInstance<AccountFragment>().single().requireView()

    /**
     * Reads the adapter's backing list, not the views on screen, so rows count even when they are
     * not laid out.
     */
    private fun RecyclerView.bills(): List<IncomeExpandRecord> = (adapter as IncomExpandRecordAdapter).data

    /** Waits for [rv] to show [n] bills after an answer. */
    private fun RecyclerView.waitRows(n: Int) = waitUntil("$n bills") { bills().size == n }.also { settle(200) }

    private fun RecyclerView.tap(position: Int) {
        // Runs pending main-looper work first, so adapter updates from the last answer are
        // applied.
        shadowOf(Looper.getMainLooper()).idle()
        // Lays out again at the current bounds so view holders exist for the data; without it
        // findViewHolderForAdapterPosition can return null and the !! below throws.
        layout(left, top, right, bottom)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Lets the click's consequences, such as a started activity or an opened popup, run before
        // the caller checks them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the device's clock run on, for what the lists post with a delay. */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Drags a wheel of the date picker down by [rows] (to earlier values). */
    private fun WheelView.drag(rows: Int) {
        // All four events share this down time, as events of one gesture must.
        val t = SystemClock.uptimeMillis()
        // The drag starts at the wheel's vertical middle.
        val y = height / 2f
        // Distance grows linearly with rows and scaled density; at scaledDensity 1.0, one row is 1
        // × 1.0 × 20 × 1.8 = 36 px.
        val dy = rows * resources.displayMetrics.scaledDensity * 20 * 1.8f
        // Four points: down at y, a move halfway, a move to y + dy and up at y + dy, so the wheel
        // sees a drag that ends at rest rather than a jump.
        for ((i, at) in listOf(y, y + dy / 2, y + dy, y + dy).withIndex()) {
            // Index 0 is the press, 3 the release, and 1 and 2 are moves.
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 3) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            // Event times step by 10 ms (t, t+10, t+20, t+30) while x stays at 10 px.
            dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, action, 10f, at, 0))
        }
        // Lets the wheel's posted scroll handling settle it on its new item.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The cast fails if no popup has been shown; each call reads the latest popup's content view,
     * so the panel can be searched again after it reopens.
     */
    private fun popup(): View = (shadowOf(app).latestPopupWindow as PopupWindow).contentView

    /** Types the six digits on the payment-password pad that is showing. */
    private fun payPassword(pwd: String) {
        // All six digits go into the pad's EditText at once; latestDialog()!! throws if no dialog
        // is showing.
        latestDialog()!!.findViewById<EditText>(R.id.et_pay_pwd).setText(pwd)
        // Lets the pad's reaction to the full password run before the caller checks toasts or
        // screens.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sits between the app and the backend and keeps the JSON bodies the app sent to [path]. */
    private inner class Recorder(private val path: String) {
        /**
         * Filled on the HttpServer's handler thread and read from the test thread, so every access
         * goes through synchronized(bodies).
         */
        val bodies = mutableListOf<JsonObject>()
        /**
         * Port 0 lets the system pick a free loopback port; a backlog of 0 takes the default.
         */
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

        init {
            http.createContext("/") { ex ->
                val body = ex.requestBody.readBytes()
                // Only bodies for the watched path are parsed and kept; requests to other paths
                // are forwarded unrecorded.
                if (ex.requestURI.path == path) synchronized(bodies) { bodies += JsonParser.parseString(String(body)).asJsonObject }
                // Forwards to the test backend with the same path and query string.
                val c = URL("http://127.0.0.1:${server.port}${ex.requestURI}").openConnection() as HttpURLConnection
                c.requestMethod = ex.requestMethod
                // Only the auth token and the content type are copied onto the forwarded request;
                // other headers are dropped.
                ex.requestHeaders["X-Auth-Token"]?.let { c.setRequestProperty("X-Auth-Token", it[0]) }
                ex.requestHeaders["Content-Type"]?.let { c.setRequestProperty("Content-Type", it[0]) }
                // doOutput is set only when there is a body, so requests without one are forwarded
                // without one.
                if (body.isNotEmpty()) c.apply { doOutput = true }.outputStream.use { it.write(body) }
                // The backend's answer bytes are relayed unchanged.
                val answer = c.inputStream.readBytes()
                ex.responseHeaders.set("Content-Type", "application/json")
                // The app receives status 200 with the exact body length.
                ex.sendResponseHeaders(200, answer.size.toLong())
                ex.responseBody.use { it.write(answer) }
            }
            // The server listens before its port is handed over, so the app's first request finds
            // it ready.
            http.start()
            // Passes the recorder's port to the base class's useBackend for the rest of the test.
            useBackend(http.address.port)
        }

        /** The last bill-list request (Home's own list, L07, shares the path and sends no page). */
        fun last(): JsonObject = synchronized(bodies) { bodies.last { it.has("pageNo") } }
        /**
         * Stops at once with no grace delay; callers do this in finally so the port is released
         * even when an assertion fails.
         */
        fun stop() = http.stop(0)
    }

    // ---- one test per job ----

    /** J37: the dashboard shows today's trading, the balance and today's bills; the filters and the eye change them. */
    @Test
    fun homeDashboardShowsTodaysTradingBalanceAndBills() {
        // Yesterday's ¥20 by Alipay from 钱七 counts for the yesterday and month filters but not for
        // today's figures.
        earlier(24 * 60) { pay(myCode, "20", 3, "钱七") }
        pay(myCode, "100", 2, "李四", "午饭")
        // Today's two payments: 100 + 35.5 = 135.50, the trade total checked below.
        pay(myCode, "35.5", 3)
        val screen = launch()
        val main = screen.get()
        val rv = main.findViewById<RecyclerView>(R.id.rv)
        // Home's list shows only today, so two rows.
        rv.waitRows(2)
        screenshot(main, "j37-home")
        assertEquals("135.50", main.text(R.id.tv_today_trade_amount))
        assertEquals("135.16", main.text(R.id.tv_income_amount))
        assertEquals("共2笔", main.text(R.id.tv_income_number))
        assertEquals("155.11", main.text(R.id.tv_balance))
        assertEquals("135.50", main.text(R.id.tv_income))
        // Newest first, so the 35.5 paid last leads.
        assertEquals(listOf("35.50", "100.00"), rv.bills().map { it.amount })
        // The _02 image marks the selected tab and _01 an unselected one, as the later view_more
        // check shows for the bill tab.
        assertEquals(R.mipmap.tabbar_home_02, shadowOf(main.findViewById<ImageView>(R.id.img_home).drawable).createdFromResId)
        assertEquals(R.mipmap.tabbar_bill_01, shadowOf(main.findViewById<ImageView>(R.id.img_account).drawable).createdFromResId)

        // Switches the list to yesterday, which leaves only 钱七's ¥20.
        main.click(R.id.tv_yesterday)
        rv.waitRows(1)
        assertEquals("钱七", rv.bills()[0].tradeUserName)
        assertEquals("20.00", main.text(R.id.tv_income))
        // Opening that row shows a detail titled after the payer.
        rv.tap(0)
        val detail = nextIs<BillDetailActivity>(main)
        waitUntil("the detail") { detail.findViewById<TextView>(R.id.tv_title).text.toString() == "收款-来自钱七" }
        main.click(R.id.tv_month)
        // Yesterday is in this month only when today is not the 1st; then the month holds 3 bills
        // and 20 + 135.50 = 155.50, otherwise it holds today's 2 bills and 135.50.
        val sameMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 1
        rv.waitRows(if (sameMonth) 3 else 2)
        assertEquals(if (sameMonth) "155.50" else "135.50", main.text(R.id.tv_income))

        // The eye masks the income as ****.
        main.click(R.id.img_see)
        assertEquals("****", main.text(R.id.tv_income_amount))
        // Left and come back to, Home fetches its figures again; the income stays hidden.
        screen.pause().stop().start().resume()
        settle()
        assertEquals("****", main.text(R.id.tv_income_amount))
        main.click(R.id.img_see)
        assertEquals("135.16", main.text(R.id.tv_income_amount))

        // view_more moves to the Bills tab, whose search box then shows and whose tab icon turns
        // selected.
        main.click(R.id.view_more)
        assertTrue(main.findViewById<View>(R.id.etv_search).isShown)
        assertEquals(R.mipmap.tabbar_bill_02, shadowOf(main.findViewById<ImageView>(R.id.img_account).drawable).createdFromResId)

        // Recreated (as on rotation), the screen starts at Home, as its tab bar shows, and its
        // container holds that one page, not the restored ones under it.
        val again = screen.recreate().get()
        settle()
        // Only fragments inside fl_container are compared, and exactly one HomeFragment must be
        // there.
        assertEquals(listOf(HomeFragment::class.java), again.supportFragmentManager.fragments.filter { it.id == R.id.fl_container }.map { it.javaClass })
        assertEquals(R.mipmap.tabbar_home_02, shadowOf(again.findViewById<ImageView>(R.id.img_home).drawable).createdFromResId)
    }

    /** J38: the Bills tab lists this month's bills with totals; search and the date range narrow them; a start after the end is refused. */
    @Test
    fun billsSearchAndDateRange() {
        // The same moment one year back.
        val lastYear = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }
        // The gap in minutes, about 525,600 (527,040 across a leap day), dates the ¥66.6 payment
        // last year.
        earlier((System.currentTimeMillis() - lastYear.timeInMillis) / 60_000) { pay(myCode, "66.6", 2, "赵六", "去年") }
        // Amounts 1 to 4; the even ones, 2 and 4, are paid by 李四, which the search below relies
        // on.
        for (i in 1..4) pay(myCode, "$i", 2, if (i % 2 == 0) "李四" else "", "第${i}笔")
        // A ¥50 deposit also shows up among the bills.
        me.admin("/admin/deposit?mobile=13900000001&amount=50")
        val main = launch().get()
        main.click(R.id.view_account)
        val rv = main.findViewById<RecyclerView>(R.id.recycler_view)
        rv.waitRows(5)
        screenshot(main, "j38-bills")
        // 1 + 2 + 3 + 4 + 50 = 60.00; last year's 66.6 falls outside this month.
        assertEquals("60.00", main.text(R.id.tv_total_income))
        // Newest first: the deposit, then payments 4 down to 1.
        assertEquals(listOf("50.00", "4.00", "3.00", "2.00", "1.00"), rv.bills().map { it.amount })

        // Searching the payer's name leaves the two even payments.
        main.type(R.id.etv_search, "李四")
        rv.waitRows(2)
        assertEquals(listOf("4.00", "2.00"), rv.bills().map { it.amount })
        // An empty search brings back all five.
        main.type(R.id.etv_search, "")
        rv.waitRows(5)

        main.click(R.id.view_date)
        // The date picker's views are looked up in the activity's window.
        val picker = main.window.decorView
        val year = picker.findViewById<WheelView>(R.id.year)
        picker.findViewById<View>(R.id.tv_end_date).performClick()
        // With the end date selected, dragging the year wheel moves the end a year back, before
        // the start, so confirm is refused.
        year.drag(1)
        picker.findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals("开始时间不能大于结束时间", lastToast())
        screenshot(main, "j38-date-refused")
        picker.findViewById<View>(R.id.tv_start_date).performClick()
        // Moving the start back a year too makes the range last year's, which holds only 赵六's
        // 66.6.
        year.drag(1)
        picker.findViewById<View>(R.id.tv_confirm).performClick()
        rv.waitRows(1)
        screenshot(main, "j38-last-year")
        assertEquals("赵六", rv.bills()[0].tradeUserName)
        assertEquals("66.60", main.text(R.id.tv_total_income))
        // The Bills tab's date label now begins with last year's number.
        assertTrue(main.bills().findViewById<TextView>(R.id.tv_date).text.startsWith("${lastYear.get(Calendar.YEAR)}-"))
    }

    /** J38, J39: the filter panel narrows the bills by type and state, and by a shop picked (and searched for) on the shop list. */
    @Test
    fun filterByTypeStateAndShop() {
        val south = shopWithCode("南门店")
        // A second shop, so the shop list holds 全部 plus two shops, hence at least 3 items below.
        shopWithCode("北门店")
        pay(south, "88", 2, "王五")
        pay(myCode, "12", 2)
        // Three bills in all: 88 at the south shop, 12 on my code and the 50 deposit.
        me.admin("/admin/deposit?mobile=13900000001&amount=50")
        val main = launch().get()
        main.click(R.id.view_account)
        val rv = main.findViewById<RecyclerView>(R.id.recycler_view)
        rv.waitRows(3)

        main.click(R.id.view_filter)
        // The popup gets a positive height, filling the room below the filter bar.
        assertTrue(shadowOf(app).latestPopupWindow.height > 0) // the room below the filter bar
        // Row 4 of the type list; the one bill left carries bizType 4.
        popup().findViewById<RecyclerView>(R.id.rv).tap(4)
        popup().findViewById<View>(R.id.tv_confirm).performClick()
        rv.waitRows(1)
        assertEquals(4, rv.bills()[0].bizType)

        main.click(R.id.view_filter)
        // Type row 1 and state row 3 are picked before the shop list opens.
        popup().findViewById<RecyclerView>(R.id.rv).tap(1)
        popup().findViewById<RecyclerView>(R.id.rv3).tap(3)
        popup().findViewById<View>(R.id.view_shop).performClick()
        val shops = nextIs<ShopSelectListActivity>(main)
        val list = shops.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("the shops") { list.adapter!!.itemCount >= 3 }
        // Searching 南 leaves 全部 and 南门店.
        shops.type(R.id.et_search, "南")
        waitUntil("the search") { (list.adapter as com.solsarex.zhifutong.ui.widget.ShopSelectAdapter).data.map { it.storeName } == listOf("全部", "南门店") }
        screenshot(shops, "j39-shops")
        // Row 1 is 南门店; picking it finishes the shop list and writes its name on the panel.
        list.tap(1)
        assertTrue(shops.isFinishing)
        assertEquals("南门店", popup().findViewById<TextView>(R.id.tv_shop).text.toString())
        popup().findViewById<View>(R.id.tv_confirm).performClick()
        // Only the 88 paid at the south shop matches type, state and shop together.
        rv.waitRows(1)
        screenshot(main, "j39-shop-bills")
        assertEquals("南门店", rv.bills()[0].storeName)
        assertEquals("88.00", rv.bills()[0].amount)
    }

    /** J40: a bill from the list opens on its detail, laid out for a collection. */
    @Test
    fun billDetailOfACollection() {
        // Paid by WeChat (2) at a shop's own code with a remark, so the detail fills the shop,
        // remark and pay-type fields.
        pay(shopWithCode("南门店"), "88", 2, "王五", "两杯咖啡")
        val main = launch().get()
        main.click(R.id.view_account)
        val rv = main.findViewById<RecyclerView>(R.id.recycler_view)
        rv.waitRows(1)
        rv.tap(0)
        val detail = nextIs<BillDetailActivity>(main)
        // Waits for the detail answer to fill the title.
        waitUntil("the detail") { detail.findViewById<TextView>(R.id.tv_title).text.isNotEmpty() }
        screenshot(detail, "j40-detail")
        fun text(id: Int) = detail.findViewById<TextView>(id).text.toString()
        assertEquals("收款-来自王五", text(R.id.tv_title))
        assertEquals("+88.00", text(R.id.tv_amount))
        assertEquals("已收款", text(R.id.tv_collection_status))
        assertEquals("待到账", text(R.id.tv_current_status))
        assertEquals("南门店", text(R.id.tv_shop_name))
        assertEquals("两杯咖啡", text(R.id.tv_pay_remark))
        assertEquals("¥0.22 原¥0.33", text(R.id.tv_service_fee))
        assertEquals("微信", text(R.id.tv_pay_type))
        // A WeChat payment still awaiting arrival keeps the refund button, as the pay-type test
        // below also checks.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.tv_refund).visibility)
    }

    /** J41: a refund with the payment password (a wrong one first) from the home list; the balance and the bills change. */
    @Test
    fun refundAReceivedPayment() {
        pay(myCode, "45.5", 2, "韩梅梅", "晚饭")
        // Two payments today, 45.5 and then 10; the list shows the 10 first.
        pay(myCode, "10", 2)
        val controller = launch()
        val main = controller.get()
        val rv = main.findViewById<RecyclerView>(R.id.rv)
        rv.waitRows(2)
        assertEquals("55.36", main.text(R.id.tv_balance))
        // Row 1 is therefore the 45.5 payment.
        rv.tap(1)
        // Mirrors the main screen going to the background while the detail is in front.
        controller.pause().stop()
        val detail = nextIs<BillDetailActivity>(main)
        waitUntil("the detail") { detail.findViewById<View>(R.id.tv_refund).visibility == View.VISIBLE }
        detail.click(R.id.tv_refund)
        // single() insists that exactly one confirm dialog sits on the detail.
        val confirm = detail.supportFragmentManager.fragments.filterIsInstance<CommonConfirmDialog>().single()
        assertEquals("金额将原路退回至对方账户，是否确定退款？", confirm.requireView().findViewById<TextView>(R.id.tv_message).text.toString())
        confirm.requireView().findViewById<View>(R.id.tv_confirm).performClick()
        // Lets the confirm's click open the password pad.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("￥45.50", latestDialog()!!.findViewById<TextView>(R.id.tv_pwd_amount).text.toString())
        // A wrong password brings a toast while the pad stays up for another try.
        payPassword("111111")
        waitToast("支付密码错误")
        assertTrue(latestDialog()!!.isShowing)
        payPassword("123456")
        // The right one starts the result screen and finishes the detail.
        val result = nextIs<RefundResultActivity>(detail)
        assertTrue(detail.isFinishing)
        screenshot(result, "j41-refund-result")
        assertEquals("￥45.50", result.findViewById<TextView>(R.id.tv_amount).text.toString())

        // From the result screen, the refund's own detail, which shows the amount as negative.
        result.click(R.id.tv_see_detail)
        val refund = nextIs<BillDetailActivity>(result)
        waitUntil("the refund") { refund.findViewById<TextView>(R.id.tv_current_status).text.toString() == "退款成功" }
        screenshot(refund, "j41-refund-detail")
        assertEquals("-45.50", refund.findViewById<TextView>(R.id.tv_amount).text.toString())

        refund.finish()
        // Coming back to Home refetches the balance and today's list.
        controller.restart().resume()
        waitUntil("the balance") { main.text(R.id.tv_balance) == "9.97" }
        // Three rows now: the refund record on top, then the two collections.
        rv.waitRows(3)
        screenshot(main, "j41-home-after")
        assertEquals(listOf(7, 1, 1), rv.bills().map { it.bizType })
        // The third row, the older 45.5 collection, is marked as refunded.
        assertEquals(1, rv.bills()[2].isRefund)
    }

    // ---- the rules the jobs rest on ----

    /** J41: a refund the balance can't cover fails and leaves a failed refund record, whose retry succeeds once money came in. */
    @Test
    fun failedRefundIsRetriedFromItsRecord() {
        // Merchant 13900000002, with pay password 654321, verified through the admin.
        val payer = other("13900000002", "654321")
        // Their own collection code URL; the wallet payments use only the id after "id=".
        val theirCode = payer.call("/sys/qrcode/encrQrCodeData", form = mapOf("money" to "", "remark" to ""))["url"].asString
        me.admin("/admin/deposit?mobile=13900000002&amount=100")
        // The other merchant pays me 30 from their balance yesterday, so it is the older row.
        earlier(24 * 60) {
            payer.call("/sys/yl/wallet/payments", mapOf("qrCodeDataId" to myCode.substringAfter("id="), "amount" to "30",
                "password" to payer.encrypt("654321"), "remark" to "货款"))
        }
        me.call("/sys/yl/wallet/payments", mapOf("qrCodeDataId" to theirCode.substringAfter("id="), "amount" to "20",
            "password" to me.encrypt("123456"), "remark" to "进货"))
        val main = launch().get()
        main.click(R.id.view_account)
        val rv = main.findViewById<RecyclerView>(R.id.recycler_view)
        rv.waitRows(2)
        rv.tap(1)
        val detail = nextIs<BillDetailActivity>(main)
        waitUntil("the detail") { detail.findViewById<View>(R.id.tv_refund).visibility == View.VISIBLE }
        detail.click(R.id.tv_refund)
        detail.supportFragmentManager.fragments.filterIsInstance<CommonConfirmDialog>().single()
            .requireView().findViewById<View>(R.id.tv_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        payPassword("123456")
        // The refund of 30 fails for lack of balance.
        waitToast("账户余额不足，退款失败")
        // Closes the pad before the detail is finished.
        latestDialog()!!.findViewById<View>(R.id.tv_pwd_close).performClick()
        detail.finish()

        // Reopening the same bill now shows the failed-refund link instead of the refund button.
        rv.tap(1)
        val again = nextIs<BillDetailActivity>(main)
        waitUntil("the failed refund") { again.findViewById<View>(R.id.view_nav_refund).visibility == View.VISIBLE }
        assertEquals("退款失败", again.findViewById<TextView>(R.id.tv_refund_amount).text.toString())
        assertEquals(View.GONE, again.findViewById<View>(R.id.tv_refund).visibility)
        // The link opens the refund record in another detail screen, which offers a retry and
        // gives the failure reason.
        again.click(R.id.view_nav_refund)
        val record = nextIs<BillDetailActivity>(again)
        waitUntil("the refund record") { record.findViewById<View>(R.id.tv_refund_again).visibility == View.VISIBLE }
        screenshot(record, "j41-failed-refund")
        assertEquals("账户余额不足", record.findViewById<TextView>(R.id.tv_refund_fail_reason).text.toString())

        // Depositing 50 before the retry gives the balance what the refund needs.
        me.admin("/admin/deposit?mobile=13900000001&amount=50")
        record.click(R.id.tv_refund_again)
        payPassword("123456")
        val result = nextIs<RefundResultActivity>(record)
        assertEquals("￥30.00", result.findViewById<TextView>(R.id.tv_amount).text.toString())
        result.click(R.id.tv_see_detail)
        val done = nextIs<BillDetailActivity>(result)
        waitUntil("the refund") { done.findViewById<TextView>(R.id.tv_current_status).text.toString() == "退款成功" }
        // Once the refund succeeds, the retry button is hidden.
        assertEquals(View.GONE, done.findViewById<View>(R.id.tv_refund_again).visibility)
    }

    /** J40: the refund button shows for a balance payment even once settled, for other ways only while awaiting arrival. */
    @Test
    fun refundButtonFollowsPayTypeAndArrival() {
        val payer = other("13900000002", "654321")
        me.admin("/admin/deposit?mobile=13900000002&amount=100")
        // Yesterday a WeChat 8 and a balance payment of 9 from the other merchant; today an Alipay
        // 7.
        earlier(24 * 60) {
            pay(myCode, "8", 2, "微信老客")
            payer.call("/sys/yl/wallet/payments", mapOf("qrCodeDataId" to myCode.substringAfter("id="), "amount" to "9",
                "password" to payer.encrypt("654321")))
        }
        pay(myCode, "7", 3, "支付宝新客")
        val main = launch().get()
        main.click(R.id.view_account)
        val rv = main.findViewById<RecyclerView>(R.id.recycler_view)
        rv.waitRows(3)
        // Opens each row's detail in turn and maps "payer state" to whether the refund button
        // shows; the keys rely on the payer names being distinct.
        val shown = rv.bills().indices.associate { i ->
            rv.tap(i)
            val detail = nextIs<BillDetailActivity>(main)
            waitUntil("the detail") { detail.findViewById<TextView>(R.id.tv_current_status).text.isNotEmpty() }
            val state = detail.findViewById<TextView>(R.id.tv_current_status).text.toString()
            val refundable = detail.findViewById<View>(R.id.tv_refund).visibility == View.VISIBLE
            // Each detail is finished before the next tap, so nextIs picks up the new one.
            detail.finish()
            rv.bills()[i].tradeUserName + " " + state to refundable
        }
        // The Alipay payment awaiting arrival and the balance payment, shown as 用户0002, allow
        // refunds; the settled WeChat one does not.
        assertEquals(mapOf("支付宝新客 待到账" to true, "用户0002 已到账" to true, "微信老客 已到账" to false), shown)
    }

    /** J38: pages of 20 are asked for by number as the list scrolls, until an empty page ends it. */
    @Test
    fun pagingAsksPageByPageUntilAnEmptyOne() {
        // 22 payments of ¥1 to ¥22.
        for (i in 1..22) pay(myCode, "$i", 2)
        // Started before launch, so the first page request is recorded.
        val recorder = Recorder("/sys/zftUserTransactionStatements/balanceTransactions")
        try {
            val main = launch().get()
            main.click(R.id.view_account)
            val rv = main.findViewById<RecyclerView>(R.id.recycler_view)
            rv.waitRows(20)
            // Lets the list's delayed posts run before scrolling.
            pass(100)
            // Scrolling to the last row triggers load-more for the next page.
            rv.scrollToPosition(rv.adapter!!.itemCount - 1)
            pass(100)
            // Page 2 adds the remaining 2, for 22 in all.
            rv.waitRows(22)
            pass(100)
            // A second scroll asks for page 3, which comes back empty and ends loading.
            rv.scrollToPosition(rv.adapter!!.itemCount - 1)
            pass(100)
            val loadMore = (rv.adapter as IncomExpandRecordAdapter).loadMoreModule
            waitUntil("the end") { loadMore.loadMoreStatus == LoadMoreStatus.End }
            screenshot(main, "j38-paging-end")
            val pages = synchronized(recorder.bodies) { recorder.bodies.filter { it.has("pageNo") }.map { it["pageNo"].asInt to it["pageSize"].asInt } }
            // 22 bills at 20 per page: page 1 gives 20, page 2 gives 2 and page 3 gives none, so
            // there are exactly three requests.
            assertEquals(listOf(1 to 20, 2 to 20, 3 to 20), pages)
            assertEquals(22, rv.bills().size)
            // The oldest payment, ¥1, comes last.
            assertEquals("1.00", rv.bills().last().amount)
        } finally {
            // Stopped in finally so the port closes even when an assertion fails.
            recorder.stop()
        }
    }

    /** J38: the filter's choices go out as bizType [type], tradeStatus, bizStatus and storeId; "全部" sends none of them. */
    @Test
    fun filterChoicesAreSentAsTheBillListAsksThem() {
        val south = shopWithCode("南门店")
        // One bill, at the south shop.
        pay(south, "5", 2)
        val recorder = Recorder("/sys/zftUserTransactionStatements/balanceTransactions")
        try {
            val main = launch().get()
            main.click(R.id.view_account)
            val rv = main.findViewById<RecyclerView>(R.id.recycler_view)
            rv.waitRows(1)
            // The first bill-list request, taken after the rows have loaded.
            val first = recorder.last()
            val cal = Calendar.getInstance()
            // startDate is the first of the current month as yyyy-MM-01, built from the same
            // Calendar.
            assertEquals(String.format("%tY-%<tm-01", cal), first["startDate"].asString)
            // endDate is today, as yyyy-MM-dd.
            assertEquals(String.format("%tY-%<tm-%<td", cal), first["endDate"].asString)
            assertEquals("", first["keyWord"].asString)
            // With nothing picked, none of the four keys is sent at all.
            listOf("bizType", "tradeStatus", "bizStatus", "storeId").forEach { assertFalse(it, first.has(it)) }

            main.click(R.id.view_filter)
            // Type row 6, state row 1 and status row 7 are picked.
            popup().findViewById<RecyclerView>(R.id.rv).tap(6)
            popup().findViewById<RecyclerView>(R.id.rv2).tap(1)
            popup().findViewById<RecyclerView>(R.id.rv3).tap(7)
            popup().findViewById<View>(R.id.view_shop).performClick()
            val shops = nextIs<ShopSelectListActivity>(main)
            val list = shops.findViewById<RecyclerView>(R.id.recycler_view)
            waitUntil("the shops") { list.adapter!!.itemCount >= 2 }
            // Row 1, after 全部, is the only shop, the south one.
            list.tap(1)
            popup().findViewById<View>(R.id.tv_confirm).performClick()
            // Waits for a request that carries bizType, which is the filtered one.
            waitUntil("the filtered list") { recorder.last().has("bizType") }
            val sent = recorder.last()
            // bizType goes as a JSON array holding the string "7", so its JSON text is compared.
            assertEquals("[\"7\"]", sent["bizType"].toString())
            assertEquals("1", sent["tradeStatus"].asString)
            assertEquals("-1", sent["bizStatus"].asString)
            // storeId must equal the first store on my store list, the south shop.
            assertEquals(me.call("/sys/zmdUserStore/page", mapOf("pageNo" to 1, "pageSize" to 20, "storeName" to ""))["list"]
                .asJsonArray[0].asJsonObject["storeId"].asString, sent["storeId"].asString)
            // That bill does not match the chosen type, so the list empties.
            rv.waitRows(0)

            main.click(R.id.view_filter)
            // Reset clears every choice, so the next request sends none of the keys.
            popup().findViewById<View>(R.id.tv_reset).performClick()
            popup().findViewById<View>(R.id.tv_confirm).performClick()
            waitUntil("the whole list") { !recorder.last().has("bizType") }
            listOf("bizType", "tradeStatus", "bizStatus", "storeId").forEach { assertFalse(it, recorder.last().has(it)) }
            // The single bill comes back.
            rv.waitRows(1)
        } finally {
            // Stopped in finally, as in the paging test.
            recorder.stop()
        }
    }
}
