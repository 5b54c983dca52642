package com.solsarex.zhifutong.jobs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cn.solsarex.android.common.util.SpUtils
import com.contrarywind.view.WheelView
import com.google.gson.JsonObject
import com.solsarex.zhifutong.AppTestBase
import com.solsarex.zhifutong.Backend
import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.MsgPushConfigEntity
import com.solsarex.zhifutong.ui.module.CommonWebActivity
import com.solsarex.zhifutong.ui.module.bill.BillDetailActivity
import com.solsarex.zhifutong.ui.module.collection.CollectionRecordActivity
import com.solsarex.zhifutong.ui.module.home.MsgFragment
import com.solsarex.zhifutong.ui.module.message.MsgPushSettingActivity
import com.solsarex.zhifutong.ui.module.message.MsgSettingActivity
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar

/** Jobs I: messages and push settings (J57–J63), and the rules they rest on. */
class MessageJobsTest : AppTestBase() {

    /**
     * The account every helper acts on; notice() sends to it.
     */
    private val mobile = "13900000001"

    /** A verified merchant; the backend has already sent it one message (the approval). */
    private fun merchant() = Backend(server).also { it.merchant(mobile) }

    /** A customer pays the merchant's collection code by WeChat; the backend records a "收款到账通知". */
    private fun Backend.customerPays(amount: String): JsonObject {
        // The merchant's own code comes first, since the payment is made against its url. No
        // amount is fixed on the code; the payment gives it.
        val url = call("/sys/qrcode/encrQrCodeData", form = mapOf("money" to "", "remark" to ""))["url"].asString
        return call("/admin/payCollection", form = mapOf("code" to url, "amount" to amount, "payType" to "2", "payer" to "李四"))
    }

    /**
     * An empty link gives a notice that opens nothing when tapped.
     */
    private fun Backend.notice(title: String, link: String = "") =
        call("/admin/notice", form = mapOf("mobile" to mobile, "title" to title, "content" to "内容：$title", "link" to link))

    /**
     * The server's count, checked against the badge.
     */
    private fun Backend.unread() = call("/sys/msg/unreadCount")["count"].asInt

    private fun Backend.pushConfig() = call("/sys/msg/pushConfig")

    /** Main from its launch, on the Messages tab once the first page shows. */
    private fun openMessages(): Pair<MainActivity, MsgFragment> {
        val main = start(MainActivity::class.java)
        main.click(R.id.view_msg)
        val msgs = main.supportFragmentManager.fragments.filterIsInstance<MsgFragment>().single()
        // The list fills only after the first page request returns.
        waitUntil("the first page of messages") { msgs.list.isNotEmpty() }
        return main to msgs
    }

    private fun MsgFragment.rows() = requireView().findViewById<RecyclerView>(R.id.recycler_view)

    /** Taps the row at [position] as a person does, after scrolling it into view. */
    private fun MsgFragment.tap(position: Int) {
        // View holders exist only for rows that are laid out. Without the scroll and idle the
        // holder may be null, and the !! fails.
        rows().scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        rows().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The number wins over the dot; null when neither is visible.
     */
    private fun MainActivity.badge(): String? = when {
        findViewById<View>(R.id.tv_num).visibility == View.VISIBLE -> findViewById<TextView>(R.id.tv_num).text.toString()
        findViewById<View>(R.id.tv_point).visibility == View.VISIBLE -> "dot"
        else -> null
    }

    private fun openSettings(): Pair<MainActivity, MsgSettingActivity> {
        val (main, _) = openMessages()
        main.click(R.id.img_setting)
        val settings = nextIs<MsgSettingActivity>(main)
        // Reading the config throws until the screen has loaded it, so the first successful read
        // marks the load.
        waitUntil("the push config") { runCatching { settings.msgPushConfigEntity }.isSuccess }
        return main to settings
    }

    private fun CommonConfirmDialog.confirm() = requireView().findViewById<View>(R.id.tv_confirm).performClick()

    private fun AlertDialog.wheel(id: Int) = findViewById<WheelView>(id)!!

    private fun text(screen: android.app.Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** J57: the list pages by 20; tapping a payment notice marks it read and opens its bill. */
    @Test
    fun j57MessagesComePageByPageAndAPaymentNoticeOpensItsBill() {
        val backend = merchant()
        // 21 notices, plus the approval and the payment, make 23 messages. The payment is the
        // newest, so it comes first.
        repeat(21) { backend.notice("公告${it + 1}") }
        val paid = backend.customerPays("12.50")
        val (main, msgs) = openMessages()
        assertEquals(20, msgs.list.size)
        assertEquals("收款到账通知", msgs.list[0].title)
        screenshot(main, "j57_messages")

        // The adapter finds the page full 50 ms after showing it; then scrolling to the end loads the rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        msgs.rows().scrollToPosition(msgs.list.size)
        // 23 = 20 on the first page + 3 on the second.
        waitUntil("the second page") { msgs.list.size == 23 }
        // The approval is the oldest message, so it comes last.
        assertEquals("实名认证审核通过", msgs.list.last().title)

        msgs.tap(0)
        val bill = nextIs<BillDetailActivity>(main)
        assertEquals(paid["billId"].asString, bill.intent.getStringExtra("id"))
        waitUntil("the bill") { text(bill, R.id.tv_amount) == "+12.50" }
        screenshot(bill, "j57_bill")
        // 23 unread minus the one tapped = 22.
        waitUntil("the row read and the badge recounted") { msgs.list[0].isRead && main.badge() == "22" }
        assertEquals(View.INVISIBLE, msgs.rows().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tv_state).visibility)
        assertEquals(22, backend.unread())
    }

    /** J58: after the confirmation every message is read, on the server and on screen. */
    @Test
    fun j58MarkAllReadClearsTheDotsAndTheBadge() {
        val backend = merchant()
        backend.customerPays("8.00")
        backend.customerPays("9.00")
        val (main, msgs) = openMessages()
        // 3 = the approval + two payments.
        waitUntil("the badge") { main.badge() == "3" }
        main.click(R.id.ll_clear)
        // The confirm dialog belongs to the fragment's child manager, not the activity's.
        val confirm = msgs.childFragmentManager.findFragmentByTag("common") as CommonConfirmDialog
        screenshot(main, "j58_confirm")
        confirm.confirm()
        waitToast("已将所有消息标记为已读")
        // The reloaded list still holds all 3 messages, now read.
        waitUntil("the list reloaded and the badge gone") { msgs.list.size == 3 && msgs.list.all { it.isRead } && main.badge() == null }
        assertEquals(View.INVISIBLE, msgs.rows().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tv_state).visibility)
        assertEquals(0, backend.unread())
        screenshot(main, "j58_all_read")
    }

    /** J59: on entering Main the tab counts unread messages, capped at 99+, and the config is cached. */
    @Test
    fun j59TheMessagesTabCountsUnreadMessagesUpTo99Plus() {
        val backend = merchant()
        // 99 notices plus the approval = 100 unread, one past the cap, so the badge reads "99+".
        repeat(99) { backend.notice("公告${it + 1}") }
        // Nothing is cached before Main starts.
        assertNull(SpUtils.get("sp_push_config", MsgPushConfigEntity::class.java))
        val main = start(MainActivity::class.java)
        waitUntil("the badge") { main.badge() == "99+" }
        assertTrue(SpUtils.get("sp_push_config", MsgPushConfigEntity::class.java)!!.isUse)
        screenshot(main, "j59_badge")
    }

    /** Badge by config: with push off the tab shows a dot instead of the number. */
    @Test
    fun theBadgeIsADotWhenPushIsOff() {
        val backend = merchant()
        backend.customerPays("5.00")
        // Push is turned off on the server before Main starts, so Main reads it off from the
        // start.
        backend.call("/sys/msg/isOpenPush", form = mapOf("isOpen" to "false"))
        val main = start(MainActivity::class.java)
        waitUntil("the dot") { main.badge() == "dot" }
        screenshot(main, "j59_dot")
    }

    /** J60: the customer service row dials R.string.phone_no. */
    @Test
    fun j60CustomerServiceIsDialedFromMessages() {
        merchant()
        val (main, _) = openMessages()
        main.click(R.id.rl_phone)
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + main.getString(R.string.phone_no), dial.data.toString())
    }

    /** J61: "消息免打扰" turns push off (the badge becomes a dot) and back on; the loaded state is not sent back. */
    @Test
    fun j61DoNotDisturbTurnsPushOffAndOn() {
        val backend = merchant()
        val (main, settings) = openSettings()
        val quiet = settings.findViewById<CompoundButton>(R.id.sv_flag)
        // Push is on, so do-not-disturb starts unchecked. The badge's 1 is the approval message.
        assertFalse(quiet.isChecked)
        waitUntil("the number badge") { main.badge() == "1" }

        quiet.performClick()
        waitToast("设置成功")
        // Checking do-not-disturb sets isUse to false, both on the server and in the cache.
        assertFalse(backend.pushConfig()["isUse"].asBoolean)
        assertFalse(SpUtils.get("sp_push_config", MsgPushConfigEntity::class.java)!!.isUse)
        waitUntil("the dot") { main.badge() == "dot" }
        screenshot(settings, "j61_quiet")

        // Opened again, the screen shows the stored state; setting the switch from it sends nothing.
        ShadowToast.reset()
        val again = start(MsgSettingActivity::class.java)
        val quietAgain = again.findViewById<CompoundButton>(R.id.sv_flag)
        waitUntil("the loaded state") { quietAgain.isChecked }
        settle()
        // No toast means setting the loaded state sent no request.
        assertNull(lastToast())
        quietAgain.performClick()
        waitToast("设置成功")
        assertTrue(backend.pushConfig()["isUse"].asBoolean)
        waitUntil("the number badge again") { main.badge() == "1" }
    }

    /** J62: after the confirmation the server holds no messages; the tab shows none on the next launch. */
    @Test
    fun j62ClearAllMessages() {
        val backend = merchant()
        backend.customerPays("6.00")
        val (_, settings) = openSettings()
        settings.click(R.id.tv_clear_all)
        val confirm = settings.supportFragmentManager.findFragmentByTag("common") as CommonConfirmDialog
        screenshot(settings, "j62_confirm")
        confirm.confirm()
        waitToast("清空成功")
        // Page 1 on the server is empty.
        assertEquals(0, backend.call("/sys/msg/page", mapOf("pageNo" to 1, "pageSize" to 20))["list"].asJsonArray.size())

        val main = start(MainActivity::class.java)
        main.click(R.id.view_msg)
        // An empty list gives nothing to wait for, so the test only settles.
        settle()
        assertTrue(main.supportFragmentManager.fragments.filterIsInstance<MsgFragment>().single().list.isEmpty())
        screenshot(main, "j62_empty")
    }

    /** J63: a weekly push picked on the wheels is stored; a picker closed without confirming switches off. */
    @Test
    fun j63WeeklyBillPushPickedOnTheWheelsAndAnUnconfirmedPickSwitchesOff() {
        val backend = merchant()
        val (_, settings) = openSettings()
        settings.click(R.id.view_push_setting)
        val push = nextIs<MsgPushSettingActivity>(settings)

        push.click(R.id.sv_week_enable)
        val wheels = latestDialog() as AlertDialog
        assertEquals("每周推送时间", (wheels.findViewById<TextView>(R.id.tv_title))!!.text.toString())
        // Item 2 on the wh_first wheel is 三, stored as "3". The wheel named min takes the hour and
        // second the minute: 8 and 30 give 08:30.
        wheels.wheel(R.id.wh_first).currentItem = 2
        wheels.wheel(R.id.min).currentItem = 8
        wheels.wheel(R.id.second).currentItem = 30
        screenshot(push, "j63_wheels")
        wheels.findViewById<View>(R.id.view_confirm)!!.performClick()
        waitToast("设置成功")
        assertEquals("每周三08:30", text(push, R.id.tv_week_time))
        // Stored as "weekday,HH:mm".
        assertEquals("3,08:30", backend.pushConfig()["weekBillSendDate"].asString)

        push.click(R.id.sv_day_enable)
        (latestDialog() as AlertDialog).findViewById<View>(R.id.tv_cancel)!!.performClick()
        waitToast("关闭成功")
        assertFalse(push.findViewById<CompoundButton>(R.id.sv_day_enable).isChecked)
        assertFalse(backend.pushConfig()["isPushDailyBill"].asBoolean)
        screenshot(push, "j63_push_settings")
    }

    /**
     * The schedule screen shows the stored times (d,HH:mm as 每月d号HH:mm), and a daily push set on
     * the wheels brings that day's summary at the chosen minute.
     */
    @Test
    fun storedSchedulesShowAndTheDailySummaryArrivesAtItsTime() {
        val backend = merchant()
        backend.customerPays("20.00")
        // billType "3" is the monthly push here; "31,21:05" shows as 每月31号21:05.
        backend.call("/sys/msg/pushBillConfig", form = mapOf("billType" to "3", "isOpen" to "true", "pushDate" to "31,21:05"))
        val (_, settings) = openSettings()
        settings.click(R.id.view_push_setting)
        val push = nextIs<MsgPushSettingActivity>(settings)
        assertTrue(push.findViewById<CompoundButton>(R.id.sv_month_enable).isChecked)
        assertEquals("每月31号21:05", text(push, R.id.tv_month_time))
        // A weekly push stored without its time shows switched on with no time, as the month does.
        val noTime = MsgPushConfigEntity().apply { isPushWeekBill = true }
        // The config comes in the intent extra, so this screen makes no server call for it.
        val week = start(MsgPushSettingActivity::class.java, Intent(app, MsgPushSettingActivity::class.java).putExtra("config", noTime))
        assertTrue(week.findViewById<CompoundButton>(R.id.sv_week_enable).isChecked)
        assertEquals("", text(week, R.id.tv_week_time))

        val at = Calendar.getInstance().apply {
            // The server's clock, not the device's. A call without minutes returns its current
            // time; one minute is added to it.
            time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(backend.call("/admin/advanceClock")["now"].asString)!!
            add(Calendar.MINUTE, 1)
        }
        push.click(R.id.sv_day_enable)
        val wheels = latestDialog() as AlertDialog
        // The wheel index equals the value, starting at 0: index 9 is hour 9.
        wheels.wheel(R.id.min).currentItem = at.get(Calendar.HOUR_OF_DAY)
        wheels.wheel(R.id.second).currentItem = at.get(Calendar.MINUTE)
        screenshot(push, "j63_daily_wheels")
        wheels.findViewById<View>(R.id.view_confirm)!!.performClick()
        waitToast("设置成功")
        // Zero-padded, e.g. 9:05 becomes "09:05".
        val hm = String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
        assertEquals("每天$hm", text(push, R.id.tv_day_time))
        screenshot(push, "j63_daily")

        // One minute at a time, so the chosen minute is met even if a minute boundary passed meanwhile.
        var latest = JsonObject()
        for (step in 1..2) {
            backend.admin("/admin/advanceClock?minutes=1")
            latest = backend.call("/sys/msg/page", mapOf("pageNo" to 1, "pageSize" to 20))["list"].asJsonArray[0].asJsonObject
            // Stops as soon as the newest message is the daily bill.
            if (latest["title"].asString == "日账单") break
        }
        assertEquals("日账单", latest["title"].asString)
        // The summary's content carries the trade count field.
        assertTrue(latest["content"].asString.contains("tradeNums"))
    }

    /** Message type routing: 1 → the records on its period's tab, 5/6 → the bill, 4 → its link if any. */
    @Test
    fun eachMessageTypeOpensWhereItsTypeSays() {
        val backend = merchant()
        val paid = backend.customerPays("30.00")
        val refund = backend.call("/sys/order/orderRefund", mapOf("orderNo" to paid["orderNo"].asString, "pwd" to backend.encrypt("123456")))
        // Adds a monthly bill-summary message (type 1).
        backend.admin("/admin/billSummary?mobile=$mobile&dateType=month")
        val link = "http://127.0.0.1:${server.port}/admin"
        backend.notice("活动", link)
        backend.notice("维护通知")
        val (main, msgs) = openMessages()
        // Newest first: 维护通知 and 活动 (4), the month summary (1), the refund (6), the payment (2),
        // the approval (4).
        assertEquals(listOf(4, 4, 1, 6, 2, 4), msgs.list.map { it.msgType })
        screenshot(main, "routing_messages")

        msgs.tap(2)
        // A month summary opens the records on tab 2.
        assertEquals(2, nextIs<CollectionRecordActivity>(main).intent.getIntExtra("type", -1))
        msgs.tap(3)
        // The refund message opens the bill of the refund, not of the payment.
        assertEquals(refund["refundId"].asString, nextIs<BillDetailActivity>(main).intent.getStringExtra("id"))
        msgs.tap(1)
        assertEquals(link, nextIs<CommonWebActivity>(main).intent.getStringExtra("url"))
        msgs.tap(0)
        // A notice without a link is only marked read; nothing is started.
        waitUntil("the notice without a link read") { msgs.list[0].isRead }
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
