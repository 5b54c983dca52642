/*
 * End-to-end Robolectric tests of the settlement bank card screens, run against the local test
 * server from AppTestBase. Each test sets up accounts and cards through Backend. It then opens
 * screens and drives them with clicks, typed text and taps on the drawn keyboard. It checks rows,
 * toasts, finishing and screenshots. Helpers read rows straight from the RecyclerView and relay
 * finished screens' results, as the system would. Another helper winds back the double-tap guard's
 * stored time so each submit counts.
 */
package com.solsarex.zhifutong.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import com.baidu.ocr.ui.camera.CameraActivity
import com.solsarex.zhifutong.AppTestBase
import com.solsarex.zhifutong.Backend
import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.module.my.AddBankCardActivity
import com.solsarex.zhifutong.ui.module.my.BankCardListActivity
import com.solsarex.zhifutong.ui.module.my.UnboundActivity
import com.solsarex.zhifutong.ui.view.keyboard_view.KeyBoardView_Base
import com.solsarex.zhifutong.utils.ClickUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/** Jobs D: the settlement bank cards (J24 list, J25 add, J26 default, J27 unbind). */
class BankCardJobsTest : AppTestBase() {

    /**
     * Every account here uses this phone, and server.lastSmsCode is looked up by it.
     */
    private val mobile = "13900000001"
    private lateinit var backend: Backend
    /**
     * A reflective handle on ClickUtils' static last-click time, which commit() moves back.
     */
    private val lastClick = ClickUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }

    @Before
    fun backend() {
        // The server already exists here, because JUnit runs the superclass's @Before methods
        // first.
        backend = Backend(server)
    }

    /** Backend.merchant (张三, an ICBC card ending 0123 as default, payment password 123456) and a CCB card. */
    private fun verifiedMerchantWithTwoCards() {
        backend.merchant(mobile)
        // A fresh SMS code is requested first because settleAccts checks the latest code for this
        // phone.
        backend.call("/sys/yl/cusApplicationSmsCodes", form = mapOf("mobile" to mobile))
        backend.call("/sys/yl/settleAccts", mapOf("bankCode" to "105", "name" to "张三", "bankAcctNo" to "6217001234567890",
            "mobileNumber" to mobile, "smsCode" to server.lastSmsCode(mobile)))
    }

    private fun openList(cards: Int): BankCardListActivity {
        val list = start(BankCardListActivity::class.java)
        // Cards arrive from the network, so the size is polled rather than read once.
        waitUntil("$cards cards") { list.list.size == cards }
        return list
    }

    /**
     * This is a child index among laid-out views, so it matches the list position only while every
     * row is on screen. With two cards, child 2 is the add footer.
     */
    private fun row(list: BankCardListActivity, i: Int): View =
        list.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(i)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** What the list shows, row by row: bank, last digits and the default tag. */
    private fun shown(list: BankCardListActivity): List<String> = list.list.indices.map {
        // For example, a default card reads as "<bank> 0123 默认" and another as "<bank> 7890".
        val r = row(list, it)
        r.text(R.id.txt_bank_name) + " " + r.text(R.id.tv_card_no) +
            if (r.findViewById<View>(R.id.tv_default).visibility == View.VISIBLE) " 默认" else ""
    }

    /** Hands the result [screen] finished with back to [from], as the system does. */
    private fun finishTo(from: Activity, screen: Activity) {
        // The screen must already have called finish(). Its result code and data then reach from's
        // onActivityResult with the screen's own intent as the request.
        assertTrue(screen.isFinishing)
        shadowOf(from).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps a key of the on-screen keyboard where it is drawn. */
    private fun KeyBoardView_Base.tap(label: String) {
        // Picks the first key with this label and touches its centre. DOWN and UP are 50 ms apart,
        // and the looper is idled so the key press is handled.
        val key = keyboard.keys.first { it.label == label }
        val x = key.x + key.width / 2f
        val y = key.y + key.height / 2f
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps submit as a person does, after the double-tap guard's 2.3 s (its wall clock set back). */
    private fun AddBankCardActivity.commit() {
        // The stored time is moved 2400 ms earlier. For example, a click 100 ms ago now looks 2500
        // ms old, past the 2.3 s guard.
        lastClick.setLong(null, lastClick.getLong(null) - 2400)
        click(R.id.btn_commit)
    }

    /** Asks for an SMS code for the phone typed and returns the one the replacement sends. */
    private fun sms(add: AddBankCardActivity): String {
        // The code from before the tap is kept, because registration already left one for this
        // phone. Waiting for a different value avoids returning that stale code.
        val before = server.lastSmsCode(mobile)
        add.click(R.id.tv_get_code)
        waitUntil("the SMS code") { server.lastSmsCode(mobile).let { it != null && it != before } }
        return server.lastSmsCode(mobile)
    }

    /** The card menu of row [i], its dialog. */
    private fun menu(list: BankCardListActivity, i: Int): android.app.Dialog {
        row(list, i).findViewById<View>(R.id.tv_menu).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The menu dialog is the newest one shown, so latestDialog() returns it.
        return latestDialog()!!
    }

    @Test
    fun j24_meOpensTheCardListWithEachCardAndTheDefaultTag() {
        verifiedMerchantWithTwoCards()
        val main = start(MainActivity::class.java)
        // The Me tab is opened first, then its bank card entry, which starts the list screen.
        main.click(R.id.view_me)
        main.click(R.id.tv_bankcard)
        val list = nextIs<BankCardListActivity>(main)
        waitUntil("2 cards") { list.list.size == 2 }
        settle()
        screenshot(list, "j24_bank_cards")
        // The default card comes first and alone carries the 默认 tag.
        assertEquals(listOf("中国工商银行 0123 默认", "中国建设银行 7890"), shown(list))
        assertEquals("+ 添加银行卡", row(list, 2).findViewById<ViewGroup>(R.id.rl_add)
            .getChildAt(0).let { (it as TextView).text.toString() })
    }

    @Test
    fun j25_theFooterAddsACardReadFromAPictureWithAnSmsCode() {
        backend.merchant(mobile)
        // Both permissions are granted up front so the photo flow does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val list = openList(1)
        row(list, 1).findViewById<View>(R.id.rl_add).performClick()
        val add = nextIs<AddBankCardActivity>(list)
        waitUntil("the holder's name") { add.findViewById<TextView>(R.id.edit_name).text.toString() == "张三" }

        // The card photographed: the OCR stand-in reads the QR code on the picture.
        add.click(R.id.iv_get_pic)
        latestDialog()!!.findViewById<View>(R.id.tv_take_photo).performClick()
        val camera = nextIs<CameraActivity>(add)
        val picture = File(app.cacheDir, "card.png")
        FileOutputStream(picture).use {
            QRCodeEncoder.syncEncodeQRCode("{\"card_num\":\"6225881234567890\"}", 400).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // CameraActivity has started its own activity for a result. Answering that with the
        // picture's file URI plays the camera. finishTo then passes CameraActivity's result on to
        // the add screen.
        shadowOf(camera).receiveResult(shadowOf(camera).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(picture)))
        finishTo(add, camera)
        waitUntil("the bank") { add.findViewById<TextView>(R.id.tv_bank_name).text.toString() == "招商银行" }
        assertEquals("6225881234567890", add.findViewById<TextView>(R.id.edit_card_no).text.toString())

        // Name and card number are already filled, so the first missing field reported is the
        // phone.
        add.commit()
        waitToast("请输入银行预留手机号")
        add.type(R.id.edit_phone, mobile)
        add.type(R.id.edit_code, sms(add))
        screenshot(add, "j25_add_card")
        add.commit()
        waitToast("添加成功")
        // A successful add finishes the screen.
        assertTrue(add.isFinishing)

        // Nothing reloads the list on return; opened again, it shows the new card.
        assertEquals(listOf("中国工商银行 0123 默认", "招商银行 7890"), shown(openList(2).also { screenshot(it, "j25_listed") }))
    }

    @Test
    fun j26_theCardMenuMakesACardTheDefaultAndRemovesIt() {
        verifiedMerchantWithTwoCards()
        val list = openList(2)
        // Row 1 is the card that is not the default, so its menu offers 设为默认.
        val dialog = menu(list, 1)
        screenshot(list, "j26_card_menu")
        assertEquals("设为默认", dialog.findViewById<TextView>(R.id.tv_set_default).text.toString())
        dialog.findViewById<View>(R.id.tv_set_default).performClick()
        waitToast("设置成功")
        // The list reloads after the change, and the new default sorts first.
        waitUntil("the reload") { list.list[0].bankName == "中国建设银行" }
        settle()
        screenshot(list, "j26_default_set")
        assertEquals(listOf("中国建设银行 7890 默认", "中国工商银行 0123"), shown(list))

        val again = menu(list, 0)
        assertEquals("取消默认", again.findViewById<TextView>(R.id.tv_set_default).text.toString())
        // The next toast has the same text as the last one. Resetting makes waitToast wait for a
        // new toast instead of matching the old one.
        ShadowToast.reset()
        again.findViewById<View>(R.id.tv_set_default).performClick()
        waitToast("设置成功")
        // After cancelling, no card has isDefault 1, and the rows return to their first order with
        // no tag.
        waitUntil("the reload") { list.list.none { it.isDefault == 1 } }
        settle()
        assertEquals(listOf("中国工商银行 0123", "中国建设银行 7890"), shown(list))
    }

    @Test
    fun j27_unbindingTakesThePaymentPasswordAndAWrongOneKeepsTheCard() {
        verifiedMerchantWithTwoCards()
        val list = openList(2)
        menu(list, 1).findViewById<View>(R.id.tv_reset).performClick()
        val unbind = nextIs<UnboundActivity>(list)
        val keyboard = unbind.findViewById<KeyBoardView_Base>(R.id.keyboard_view)
        "111111".forEach { keyboard.tap(it.toString()) }
        waitToast("支付密码错误")
        screenshot(unbind, "j27_wrong_password")
        assertEquals("", unbind.findViewById<TextView>(R.id.etv_pwd).text.toString())
        assertEquals("", unbind.findViewById<TextView>(R.id.tv_pwd6).text.toString())
        assertFalse(unbind.isFinishing)

        "123456".forEach { keyboard.tap(it.toString()) }
        waitToast("删除成功")
        // On success the unbind screen finishes with a result. Relaying it makes the list drop the
        // card in place. Reopening the list confirms the server holds one card.
        finishTo(list, unbind)
        screenshot(list, "j27_unbound")
        assertEquals(listOf("中国工商银行 0123 默认"), shown(list))
        assertEquals(listOf("中国工商银行 0123 默认"), shown(openList(1)))
    }

    /** With no card the list says so and still offers the add-card footer. */
    @Test
    fun anEmptyListStillOffersToAddACard() {
        // Registered and logged in but never verified, so there is no card at all.
        backend.register(mobile, "abc12345")
        backend.storeSession(backend.login(mobile, "abc12345"))
        val list = start(BankCardListActivity::class.java)
        // Two children: the empty view and the add footer.
        waitUntil("the empty view") { list.findViewById<RecyclerView>(R.id.recycler_view).childCount == 2 }
        settle()
        screenshot(list, "j24_no_cards")
        assertEquals("暂无银行卡", (row(list, 0) as ViewGroup).getChildAt(0).let { (it as TextView).text.toString() })
        row(list, 1).findViewById<View>(R.id.rl_add).performClick()
        nextIs<AddBankCardActivity>(list)
    }

    /** Submit checks the fields in screen order; a bank comes only from a number of 8+ digits. */
    @Test
    fun addCardChecksItsFieldsInOrderAndOnlyALongNumberFindsTheBank() {
        backend.merchant(mobile)
        val add = start(AddBankCardActivity::class.java)
        waitUntil("the holder's name") { add.findViewById<TextView>(R.id.edit_name).text.isNotEmpty() }
        // The name comes pre-filled and is cleared to reach the first check.
        add.type(R.id.edit_name, "")
        add.commit()
        waitToast("请输入持卡人姓名")
        ShadowToast.reset()
        // A plain click, not commit(), lands within 2.3 s of the last one, so the guard drops it
        // and no toast appears.
        add.click(R.id.btn_commit)
        assertNull("a second tap within 2.3 s does nothing", lastToast())

        add.type(R.id.edit_name, "张三")
        add.commit()
        waitToast("请输入持卡人本人卡号")
        // Seven digits find no bank even after letting requests settle, so submit asks for a bank.
        add.type(R.id.edit_card_no, "6222021")
        settle(300)
        add.commit()
        waitToast("请先选择开户银行")
        // One more digit is enough for a bank to appear, and clearing the number clears the bank.
        add.type(R.id.edit_card_no, "62220212")
        waitUntil("the bank") { add.findViewById<TextView>(R.id.tv_bank_name).text.toString() == "中国工商银行" }
        add.type(R.id.edit_card_no, "")
        assertEquals("", add.findViewById<TextView>(R.id.tv_bank_name).text.toString())
        add.type(R.id.edit_card_no, "6217001234567890")
        waitUntil("the bank") { add.findViewById<TextView>(R.id.tv_bank_name).text.toString() == "中国建设银行" }
        add.type(R.id.edit_phone, mobile)
        add.commit()
        waitToast("请输入验证码")

        // A seven-digit phone is refused before any code is sent, and the button keeps its 获取验证码
        // label with no countdown.
        add.type(R.id.edit_phone, "1390000")
        add.click(R.id.tv_get_code)
        waitToast("手机号格式不对")
        assertEquals("获取验证码", add.findViewById<TextView>(R.id.tv_get_code).text.toString())
    }

    /** The replacement refuses a wrong code, another holder's name and a card already bound. */
    @Test
    fun theReplacementRefusesAWrongCodeAnotherHolderAndACardAlreadyBound() {
        backend.merchant(mobile)
        val add = start(AddBankCardActivity::class.java)
        waitUntil("the holder's name") { add.findViewById<TextView>(R.id.edit_name).text.isNotEmpty() }
        // This is the number Backend.applyPersonal registered as the first settlement card.
        add.type(R.id.edit_card_no, "6222021234567890123")
        waitUntil("the bank") { add.findViewById<TextView>(R.id.tv_bank_name).text.isNotEmpty() }
        add.type(R.id.edit_phone, mobile)
        val code = sms(add)
        add.type(R.id.edit_code, "12345")
        add.commit()
        // The already-bound refusal comes even though the code is wrong.
        waitToast("该银行卡已绑定")
        add.type(R.id.edit_card_no, "6217001234567890")
        waitUntil("the bank") { add.findViewById<TextView>(R.id.tv_bank_name).text.toString() == "中国建设银行" }
        add.commit()
        // For a new card, the wrong code is refused.
        waitToast("验证码错误")
        add.type(R.id.edit_name, "李四")
        add.type(R.id.edit_code, code)
        add.commit()
        // A correct code with a different holder name is refused.
        waitToast("持卡人须与实名认证信息一致")
        assertFalse(add.isFinishing)
        // None of the refused attempts added a card.
        assertEquals(1, openList(1).list.size)
    }
}
