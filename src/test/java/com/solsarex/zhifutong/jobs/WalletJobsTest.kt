/*
 * Drives the wallet screens end to end under Robolectric against the test server from AppTestBase.
 * Each test first sets up state through Backend calls and admin endpoints: accounts, invitations,
 * cards, payments and the server clock. It then opens a screen, plays a person's touches on it,
 * and checks texts, toasts, dialogs and the figures the server stored. The "hands" helpers
 * dispatch raw touch events and then idle the main looper, so click handlers and posted work run
 * before anything is asserted. Tests that back-date payments move the clock back and then forward
 * by the same minutes, so the calls after that run at the present time.
 */
package com.solsarex.zhifutong.jobs

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.solsarex.android.common.util.SpUtils
import com.contrarywind.view.WheelView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.solsarex.zhifutong.AppTestBase
import com.solsarex.zhifutong.Backend
import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.module.SplashActivity
import com.solsarex.zhifutong.ui.module.deposit.DepositSelectActivity
import com.solsarex.zhifutong.ui.module.mywallet.AccountActivity
import com.solsarex.zhifutong.ui.module.mywallet.FundActivity
import com.solsarex.zhifutong.ui.module.mywallet.FundsRecordActivity
import com.solsarex.zhifutong.ui.module.mywallet.IncomeActivity
import com.solsarex.zhifutong.ui.module.mywallet.IncomeListActivity
import com.solsarex.zhifutong.ui.module.mywallet.RebateActivity
import com.solsarex.zhifutong.ui.module.mywallet.SetChargeActivity
import com.solsarex.zhifutong.ui.module.mywallet.WalletActivity
import com.solsarex.zhifutong.ui.module.withdraw.WithdrawActivity
import com.solsarex.zhifutong.ui.view.keyboard_view.KeyBoardView_Base
import com.solsarex.zhifutong.utils.MD5Utils
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar

/** Jobs G (J42–J49): the wallet, withdrawing to a card, income and rebates, and the screens nothing starts. */
class WalletJobsTest : AppTestBase() {

    /**
     * Merchant A's backend, built on first use over the base class's server; its token is the one
     * cardIds sends, and inviterAndInvitee stores its session on the device.
     */
    private val a by lazy { Backend(server) }

    // ---- setup through the backend ----

    private fun users(): JsonArray = Gson().fromJson(server.admin("/admin/users"), JsonObject::class.java)["data"].asJsonArray

    /**
     * Looks the user up in the admin list by exact mobile; first throws when no user matches, so
     * that mobile must be registered beforehand.
     */
    private fun user(mobile: String): JsonObject = users().map { it.asJsonObject }.first { it["mobile"].asString == mobile }

    /**
     * Shifts the server clock by this many minutes, negative going back; callers undo each shift
     * with the opposite one, e.g. -1440 then 1440 for one day.
     */
    private fun clock(minutes: Int) = server.admin("/admin/advanceClock?minutes=$minutes")

    /** A customer pays [amount] to [payee]'s collection code. */
    private fun collect(payee: Backend, amount: String) {
        // Asks the payee's backend for its collection code with empty money and remark; the
        // returned url is the code the customer pays.
        val url = payee.call("/sys/qrcode/encrQrCodeData", form = mapOf("money" to "", "remark" to ""))["url"].asString
        // The code is URL-encoded because it travels inside this query string, where its own
        // characters would otherwise break up the parameters.
        server.admin("/admin/payCollection?code=${URLEncoder.encode(url, "UTF-8")}&amount=$amount&payType=3")
    }

    /**
     * Merchant A (13900000001, logged in on the device) and a verified merchant B who registered
     * with A's invitation code, so a share of B's fees is A's income.
     */
    private fun inviterAndInvitee(): Backend {
        a.register("13900000001", "abc12345")
        val b = Backend(server)
        // The password is hashed twice with MD5 and sent as both pwd and confirmPwd, so B can
        // later log in with the plain one.
        val hashed = MD5Utils.md5(MD5Utils.md5("abc12345"))
        // The SMS code is requested before registering, so lastSmsCode on the next line returns
        // this code; A's invitationCode, read from the admin list, is what ties B to A.
        b.call("/sys/sms/registerCode", form = mapOf("mobile" to "13900000002"))
        b.call("/sys/user/register", mapOf("mobile" to "13900000002", "validateCode" to server.lastSmsCode("13900000002"),
            "pwd" to hashed, "confirmPwd" to hashed, "invitationCode" to user("13900000001")["invitationCode"].asString))
        // B logs in, applies and is approved before A does the same, so both are verified
        // merchants by the time payments are made.
        b.login("13900000002", "abc12345")
        b.applyPersonal("13900000002", "李四", "654321")
        b.admin("/admin/approve?mobile=13900000002")
        a.login("13900000001", "abc12345")
        a.applyPersonal("13900000001", "张三", "123456")
        a.admin("/admin/approve?mobile=13900000001")
        // A fresh login made after A's approval is what gets stored as the device session, so
        // screens opened afterwards act as the verified A.
        a.storeSession(a.login("13900000001", "abc12345"))
        return b
    }

    /** A verified merchant with 500.00 settled and a second card (建设银行, last digits 5678). */
    private fun merchantWithTwoCards() {
        // merchant() leaves A with the card that J44 expects as the default; the deposit then
        // settles 500.00 on top of it.
        a.merchant()
        a.admin("/admin/deposit?mobile=13900000001&amount=500")
        // The SMS code must be sent before settleAccts, which reads it back with lastSmsCode to
        // bind the second card.
        a.call("/sys/yl/cusApplicationSmsCodes", form = mapOf("mobile" to "13900000001"))
        a.call("/sys/yl/settleAccts", mapOf("bankCode" to "105", "name" to "张三", "bankAcctNo" to "6217000012345678",
            "mobileNumber" to "13900000001", "smsCode" to server.lastSmsCode("13900000001")))
    }

    private fun cardIds(): List<String> {
        // A plain OkHttp POST with an empty body and the token in X-Auth-Token, made outside the
        // Backend helpers; body()!! fails when the answer has no body.
        val request = Request.Builder().url("http://127.0.0.1:${server.port}/sys/yl/bankListByUserId")
            .header("X-Auth-Token", a.token!!).post(RequestBody.create(null, ByteArray(0))).build()
        val answer = Gson().fromJson(OkHttpClient().newCall(request).execute().body()!!.string(), JsonObject::class.java)
        // Returns each card's settleAcctId in the order of the server's list.
        return answer["data"].asJsonArray.map { it.asJsonObject["settleAcctId"].asString }
    }

    // ---- a person's hands ----

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Presses the key with this code on an on-screen keyboard, as a finger does. */
    private fun press(keyboard: KeyBoardView_Base, code: Int) {
        // first throws if no key on the keyboard carries this code as its first code.
        val key = keyboard.keyboard.keys.first { it.codes[0] == code }
        // Key coordinates exclude the view's padding, so the padding is added to reach the key's
        // centre in the view's own coordinates.
        val x = (key.x + key.width / 2f) + keyboard.paddingLeft
        val y = (key.y + key.height / 2f) + keyboard.paddingTop
        val t = SystemClock.uptimeMillis()
        // A DOWN and an UP 40 ms apart at the same point make a tap. Idling afterwards lets the
        // key listener, and whatever it posts, run before the next key or assertion.
        keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each character's UTF-16 code serves as the key code, e.g. "100.5" presses 49, 48, 48, 46,
     * 53, so the digit and dot keys must carry those codes.
     */
    private fun press(keyboard: KeyBoardView_Base, keys: String) = keys.forEach { press(keyboard, it.code) }

    /**
     * The same tap as press, but at any point given in the view's own coordinates; wheelBack uses
     * it on picker wheels.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the item just above the middle of a picker wheel (one year, month or day back). */
    private fun wheelBack(wheel: WheelView) = tap(wheel, wheel.width / 2f, wheel.height / 2f - wheel.height / 7f)

    /**
     * Depth-first with each parent before its children and the root included, e.g. a group holding
     * two plain views yields three views.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Keeps only wheels that are shown, in the order views lists them; the tests treat index 0 as
     * the year wheel and index 1 as the month wheel.
     */
    private fun shownWheels(activity: Activity) =
        views(activity.window.decorView).filterIsInstance<WheelView>().filter { it.isShown }

    private fun clickText(root: View, text: String) {
        // Needs an exact text match on a shown TextView; first throws if there is none, e.g. when
        // the picker is not open yet.
        views(root).filterIsInstance<TextView>().first { it.text.toString() == text && it.isShown }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rows(activity: Activity, id: Int = R.id.recycler_view): RecyclerView = activity.findViewById(id)

    private fun clickRow(list: RecyclerView, position: Int) {
        // A view holder exists only once the row is laid out, so the wait comes first; without it
        // the !! on the next line could fail.
        waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Assumes the row is already laid out; callers wait on list sizes or rows beforehand.
     */
    private fun rowText(list: RecyclerView, position: Int, id: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    /**
     * Returns the wallet only after the balance has text, that is, after its data has been loaded
     * and shown.
     */
    private fun openWallet(): WalletActivity = start(WalletActivity::class.java).also { w ->
        waitUntil("the balance") { w.text(R.id.tv_balance).isNotEmpty() }
    }

    /**
     * Reads the first item of the primary clip; primaryClip!! fails if nothing has been copied.
     */
    private fun clipboard() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    // ---- one test per job ----

    /** J42: from the launcher to Home and the wallet: settled, pending, and the rebate and income heads. */
    @Test
    fun walletShowsSettledPendingRebatesAndIncome() {
        // The scene is set up in a fixed order. B's 1000 and A's two 100s are paid one day back,
        // and A's 300 is paid after the clock returns, so the wallet sees both yesterday's money
        // and today's.
        val b = inviterAndInvitee()
        clock(-24 * 60)
        collect(b, "1000")
        collect(a, "100")
        collect(a, "100")
        clock(24 * 60)
        collect(a, "300")
        // Set before the splash is built, since the splash runs as soon as setup() is called on
        // the next line.
        SpUtils.put("sp_is_first", false)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Starts from the launcher intent of the package, as the home screen would, and follows
        // the chain Splash → Main → Wallet.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val main = nextIs<MainActivity>(splash)
        waitUntil("home") { main.findViewById<View>(R.id.view_wallet) != null }
        main.click(R.id.view_wallet)
        val wallet = nextIs<WalletActivity>(main)
        waitUntil("the balance") { wallet.text(R.id.tv_balance).isNotEmpty() }
        screenshot(wallet, "J42_wallet")
        // The total 499.00 is the settled 199.75 plus the pending 299.25.
        assertEquals("499.00", wallet.text(R.id.tv_b_num))
        assertEquals("199.75", wallet.text(R.id.tv_balance))
        assertEquals("299.25", wallet.text(R.id.tv_non_arrival))
        assertEquals(listOf("+0.26", "40.00%", "0.65"),
            listOf(wallet.text(R.id.tv_yesterday_rebate), wallet.text(R.id.tv_rebate_rate), wallet.text(R.id.tv_rebate)))
        assertEquals(listOf("+0.25", "100.00%", "0.25"),
            listOf(wallet.text(R.id.tv_yesterday), wallet.text(R.id.tv_rate), wallet.text(R.id.tv_profit)))
        assertEquals(View.VISIBLE, wallet.findViewById<View>(R.id.v_line).visibility)

        // The wallet's bills: recreated (as on rotation), the screen keeps its one restored list.
        wallet.click(R.id.rl_bill)
        // The intent the wallet started is handed to a fresh controller, so the screen can then be
        // recreated as it would be on rotation.
        val bills = Robolectric.buildActivity(AccountActivity::class.java, shadowOf(wallet).nextStartedActivity).setup()
        bills.recreate()
        // Exactly one fragment must sit in fl_container after the recreate, not one restored and
        // one added again.
        assertEquals(1, bills.get().supportFragmentManager.fragments.count { it.id == R.id.fl_container })
    }

    /** J43: the eye hides the amounts (ratios stay), the setting is kept on the server, and shows them again. */
    @Test
    fun eyeHidesAndShowsTheAmounts() {
        a.merchant()
        a.admin("/admin/deposit?mobile=13900000001&amount=500")
        val wallet = openWallet()
        // tv_l_b toggles the hiding of amounts; the ratio fields are left as they are.
        wallet.click(R.id.tv_l_b)
        assertEquals(listOf("*****", "****", "****"),
            listOf(wallet.text(R.id.tv_b_num), wallet.text(R.id.tv_balance), wallet.text(R.id.tv_non_arrival)))
        screenshot(wallet, "J43_hidden")
        // The server applies the setting asynchronously, so the test polls until isShowCapital
        // reads false.
        waitUntil("the setting stored") { !a.call("/sys/user/config")["isShowCapital"].asBoolean }
        wallet.finish()

        // A new wallet has to come up hidden, which shows the setting is read back rather than
        // held by the earlier screen.
        val again = start(WalletActivity::class.java)
        waitUntil("the hidden balance") { again.text(R.id.tv_balance) == "****" }
        again.click(R.id.tv_l_b)
        assertEquals("500.00", again.text(R.id.tv_balance))
        waitUntil("the setting stored") { a.call("/sys/user/config")["isShowCapital"].asBoolean }
    }

    /**
     * J44: withdraw 100.5 to the second card, fast: the fee the server quotes is shown with the
     * amount, the payment password sends it, and the wallet shows the balance the server computed.
     */
    @Test
    fun withdrawToTheChosenCard() {
        merchantWithTwoCards()
        val wallet = openWallet()
        wallet.click(R.id.tv_withdraw)
        val withdraw = nextIs<WithdrawActivity>(wallet)
        // The default card appears first; row 1 of the card dialog is the second card, bound by
        // merchantWithTwoCards.
        waitUntil("the default card") { withdraw.text(R.id.tv_bank) == "中国工商银行(0123)" }
        waitUntil("the balance") { withdraw.text(R.id.tv_balance) == "可转出金额:￥500.00" }
        withdraw.click(R.id.rl_bank)
        screenshot(withdraw, "J44_cards")
        clickRow(latestDialog()!!.findViewById(R.id.rv_content), 1)
        assertEquals("中国建设银行(5678)", withdraw.text(R.id.tv_bank))
        // view_quick selects the fast payout, which is the kind named in the fee line asserted
        // below.
        withdraw.click(R.id.view_quick)
        press(withdraw.findViewById(R.id.keyboard_view), "100.5")
        // Key code -10 comes after the amount; in these tests it is answered either by a refusal
        // toast or by the password pad.
        press(withdraw.findViewById(R.id.keyboard_view), -10)

        // The pad is polled for because the fee shown in it is quoted by the server first.
        waitUntil("the password pad") { latestDialog()?.findViewById<View>(R.id.tv_pwd_fee) != null && latestDialog()!!.isShowing }
        val pad = latestDialog()!!
        assertEquals("￥100.50", pad.findViewById<TextView>(R.id.tv_pwd_amount).text.toString())
        assertEquals("服务费：￥0.60（快速到账）", pad.findViewById<TextView>(R.id.tv_pwd_fee).text.toString())
        screenshot(withdraw, "J44_password")
        press(pad.findViewById(R.id.keyboard_view), "123456")
        waitToast("转出成功")
        assertTrue(withdraw.isFinishing)

        // 398.90 is 500.00 less the 100.50 withdrawn and the 0.60 fee.
        waitUntil("the wallet refreshed") { wallet.text(R.id.tv_balance) == "398.90" }
        screenshot(wallet, "J44_wallet_after")
        // The first row of page 1 is taken to be this withdrawal.
        val bill = a.call("/sys/zftUserTransactionStatements/balanceTransactions", mapOf("pageNo" to 1, "pageSize" to 20))["list"]
            .asJsonArray[0].asJsonObject
        assertEquals("-100.50", bill["amount"].asString)
        assertTrue(bill["content"].asString.startsWith("中国建设银行 | 尾号5678"))
    }

    /** J45: income of this month, then of last month from the month picker. */
    @Test
    fun incomeByMonth() {
        val b = inviterAndInvitee()
        val today = Calendar.getInstance()
        // On the 10th, back is 13 days (18720 minutes), three days before the 1st. So B's 1000
        // falls in last month and the 2000 in this month.
        val back = (today.get(Calendar.DAY_OF_MONTH) + 3) * 24 * 60
        clock(-back)
        collect(b, "1000")
        clock(back)
        collect(b, "2000")
        val wallet = openWallet()
        wallet.click(R.id.c_income)
        val income = nextIs<IncomeActivity>(wallet)
        waitUntil("this month's income") { income.list.size == 1 && income.text(R.id.tv_money) == "0.75" }
        assertEquals("推荐收益", rowText(rows(income), 0, R.id.tv_label))
        assertEquals("￥0.50", rowText(rows(income), 0, R.id.tv_amount))
        screenshot(income, "J45_income")

        income.click(R.id.ll_time)
        val wheels = shownWheels(income)
        // In January the month before is December of the year before, so the year wheel also moves
        // back one.
        if (today.get(Calendar.MONTH) == Calendar.JANUARY) wheelBack(wheels[0])
        wheelBack(wheels[1])
        screenshot(income, "J45_picker")
        clickText(income.window.decorView, "确定")
        // today is moved one month back only to build the title the picker should now show.
        today.add(Calendar.MONTH, -1)
        assertEquals(SimpleDateFormat("yyyy年MM月").format(today.time), income.text(R.id.tv_time))
        waitUntil("last month's income") { income.list.size == 1 && rowText(rows(income), 0, R.id.tv_amount) == "￥0.25" }
        screenshot(income, "J45_last_month")
    }

    /** J46: rebates page by page (21 rows: 20, then one more), and a range that ends before it starts is refused. */
    @Test
    fun rebatesPageByPage() {
        a.merchant()
        // 21 payments make one row more than the 20 on the first page.
        repeat(21) { collect(a, "100") }
        val wallet = openWallet()
        wallet.click(R.id.c_rebate)
        val rebate = nextIs<RebateActivity>(wallet)
        waitUntil("the first page") { rebate.list.size == 20 }
        // 2.73 is 21 rows of 0.13 each.
        assertEquals("2.73", rebate.text(R.id.tv_money))
        assertEquals("￥0.13", rowText(rows(rebate), 0, R.id.tv_amount))
        screenshot(rebate, "J46_rebates")
        val list = rows(rebate)
        // Idling lets the first page lay out before the scroll to its last row asks for more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitUntil("the second page") {
            // The looper is idled inside the poll so the load of the next page and its layout can
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rebate.list.size == 21
        }

        rebate.click(R.id.view_date)
        rebate.click(R.id.tv_end_date)
        // Moving the end date's year back makes the range end before it starts.
        wheelBack(rebate.findViewById(R.id.year))
        rebate.click(R.id.tv_confirm)
        waitToast("开始时间不能大于结束时间")
        screenshot(rebate, "J46_refused")
        // The refused range leaves the loaded 21 rows untouched.
        assertEquals(21, rebate.list.size)
    }

    /** J47: top-up and the wealth advert only say "coming soon". */
    @Test
    fun topUpIsComingSoon() {
        a.merchant()
        val wallet = openWallet()
        wallet.click(R.id.tv_charge)
        assertEquals("敬请期待", lastToast())
        // Without the reset, lastToast below could still return the first click's toast.
        ShadowToast.reset()
        wallet.click(R.id.rl_bottom)
        assertEquals("敬请期待", lastToast())
    }

    /** J48: the benefits fund, its income list and its fund flow, with their own figures, picker and filter. */
    @Test
    fun benefitsFundWithItsLists() {
        a.merchant()
        val fund = start(FundActivity::class.java)
        assertEquals("商户优享权益", fund.text(R.id.tv_title))
        assertEquals("100.00", fund.text(R.id.tv_money))
        // ll_label toggles the hiding of tv_money; the second click shows a figure again.
        fund.click(R.id.ll_label)
        assertEquals("****", fund.text(R.id.tv_money))
        fund.click(R.id.ll_label)
        assertEquals("8888.88", fund.text(R.id.tv_money))
        assertEquals(6, fund.list.size)
        screenshot(fund, "J48_fund")

        fund.click(R.id.ll_money)
        val income = nextIs<IncomeListActivity>(fund)
        assertEquals(4, income.list.size)
        assertEquals("210.00", income.text(R.id.tv_all))
        income.click(R.id.ll_time)
        val month = Calendar.getInstance()
        // As in J45, January needs the year wheel moved back along with the month.
        if (month.get(Calendar.MONTH) == Calendar.JANUARY) wheelBack(shownWheels(income)[0])
        wheelBack(shownWheels(income)[1])
        clickText(income.window.decorView, "确定")
        month.add(Calendar.MONTH, -1)
        assertEquals(SimpleDateFormat("yyyy年MM月").format(month.time), income.text(R.id.tv_time))
        screenshot(income, "J48_income_list")

        fund.click(R.id.ll_all)
        val record = nextIs<FundsRecordActivity>(fund)
        assertEquals(6, record.list.size)
        record.click(R.id.view_filter)
        val pop = shadowOf(app).latestPopupWindow
        assertTrue(pop.isShowing)
        // The popup gets a height taken from the room below the filter bar.
        assertTrue(pop.height > 0) // the room below the filter bar
        assertEquals(4, pop.contentView.findViewById<RecyclerView>(R.id.rv).adapter!!.itemCount)
        pop.contentView.findViewById<View>(R.id.tv_confirm).performClick()
        assertTrue(!pop.isShowing)
        record.click(R.id.view_date)
        // Moving the year wheel back twice makes the range longer than one year, which is refused
        // with a toast.
        repeat(2) { wheelBack(record.findViewById(R.id.year)) }
        record.click(R.id.tv_confirm)
        assertEquals("最大筛选范围为一年", lastToast())
        screenshot(record, "J48_funds_record")
    }

    /** J49: the related account to transfer into (B09), its number copied; and the fixed top-up account. */
    @Test
    fun depositAccountsAreCopied() {
        a.merchant()
        val deposit = start(DepositSelectActivity::class.java)
        waitUntil("the related account") { deposit.list.size == 1 }
        // The expected account number is "6236" followed by the user id padded to 12 digits, e.g.
        // id 7 gives 6236000000000007.
        val acctNo = "6236" + String.format("%012d", user("13900000001")["id"].asLong)
        assertEquals(listOf("新网银行", "张三", acctNo), listOf(R.id.tv_bank, R.id.tv_name, R.id.tv_no).map { rowText(rows(deposit), 0, it) })
        clickRow(rows(deposit), 0)
        val dialog = latestDialog()!!
        assertEquals(acctNo, dialog.findViewById<TextView>(R.id.tv_no).text.toString())
        screenshot(deposit, "J49_deposit")
        dialog.findViewById<View>(R.id.tv_copy).performClick()
        assertEquals("复制成功", lastToast())
        assertEquals(acctNo, clipboard())

        val charge = start(SetChargeActivity::class.java)
        charge.click(R.id.tv_commit)
        // The fixed top-up amount is shown in the dialog, and the copy button puts the fixed
        // account number on the clipboard.
        assertEquals("200.00", latestDialog()!!.findViewById<TextView>(R.id.tv_money).text.toString())
        latestDialog()!!.findViewById<View>(R.id.tv_copy).performClick()
        assertEquals("111111111111111111111", clipboard())
        screenshot(charge, "J49_set_charge")
    }

    // ---- the rules the jobs rest on ----

    /**
     * Withdrawing: the fee note; the device checks for an amount, a card and the settled balance;
     * "all" asks the server, which takes its fee out of the balance; a wrong payment password keeps
     * the money.
     */
    @Test
    fun withdrawChecksAndTheFeeOfAll() {
        merchantWithTwoCards()
        // Removes the default mark from every card, so the screen opens with no card chosen and
        // tv_bank stays empty.
        cardIds().forEach { a.call("/sys/yl/delDefault?settleAcctId=$it", form = emptyMap()) }
        val withdraw = start(WithdrawActivity::class.java)
        waitUntil("the balance") { withdraw.text(R.id.tv_balance) == "可转出金额:￥500.00" }
        withdraw.click(R.id.view_tip)
        assertEquals("每笔提现\n>5万费用", latestDialog()!!.findViewById<TextView>(R.id.tv_content2).text.toString())
        screenshot(withdraw, "J44_fee_tip")
        latestDialog()!!.findViewById<View>(R.id.tv_btn).performClick()
        val keys = withdraw.findViewById<KeyBoardView_Base>(R.id.keyboard_view)
        // The checks run in order: first the amount, then the card, then the settled balance. Here
        // 600 is refused for the missing card before its size is looked at.
        press(keys, -10)
        assertEquals("请输入提现金额", lastToast())
        press(keys, "600")
        press(keys, -10)
        assertEquals("请先选择到账银行卡", lastToast())
        assertEquals("", withdraw.text(R.id.tv_bank))
        withdraw.click(R.id.rl_bank)
        // Once row 0 is chosen, the same 600 fails the balance check against the 500.00 settled.
        clickRow(latestDialog()!!.findViewById(R.id.rv_content), 0)
        press(keys, -10)
        assertEquals("超出可转出金额", lastToast())

        // "all" fills in 500.00. The server then splits it into 497.01 paid out and a 2.98 fee,
        // 499.99 in total.
        withdraw.click(R.id.tv_all)
        assertEquals("500.00", withdraw.text(R.id.etv_amount))
        press(keys, -10)
        waitUntil("the password pad") { latestDialog()?.findViewById<View>(R.id.tv_pwd_fee) != null && latestDialog()!!.isShowing }
        val pad = latestDialog()!!
        assertEquals("￥497.01", pad.findViewById<TextView>(R.id.tv_pwd_amount).text.toString())
        assertEquals("服务费：￥2.98（普通到账）", pad.findViewById<TextView>(R.id.tv_pwd_fee).text.toString())
        press(pad.findViewById(R.id.keyboard_view), "111111")
        waitToast("支付密码错误")
        // A wrong password leaves the settled 500.00 untouched.
        assertEquals("500.00", user("13900000001")["settledAmount"].asString)
        press(pad.findViewById(R.id.keyboard_view), "123456")
        waitToast("转出成功")
        // 0.01 is what remains after 500.00 less 499.99.
        assertEquals("0.01", user("13900000001")["settledAmount"].asString)
    }
}
