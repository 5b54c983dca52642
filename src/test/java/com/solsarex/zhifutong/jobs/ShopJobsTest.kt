/*
 * Drives the shop and collection-code screens end to end under Robolectric. Each test seeds a
 * verified merchant, and through backend calls its shops and codes, then opens the code list from
 * Home and acts on it as a user would. The list screen is kept as an ActivityController: goTo
 * pauses and stops it when a child screen opens, and comeBack restarts and resumes it, after which
 * tests wait for the list to show the change. Screens started for a result are handed back with
 * deliver. Row readers lay the window out first, because a RecyclerView has no children until a
 * layout pass.
 */
package com.solsarex.zhifutong.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.contrarywind.view.WheelView
import com.flyco.tablayout.CommonTabLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.solsarex.zhifutong.AppTestBase
import com.solsarex.zhifutong.Backend
import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.module.shop_collection.CollectionCodeDetailActivity
import com.solsarex.zhifutong.ui.module.shop_collection.CreateCodeActivity
import com.solsarex.zhifutong.ui.module.shop_collection.CreateShopActivity
import com.solsarex.zhifutong.ui.module.shop_collection.ShopCollectionFragment
import com.solsarex.zhifutong.ui.module.shop_collection.ShopCollectionListActivity
import com.solsarex.zhifutong.ui.module.shop_collection.ShopListActivity
import com.solsarex.zhifutong.ui.module.shop_collection.ShowQRCodeActivity
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import com.tbruyelle.rxpermissions2.RxPermissionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Jobs H (J50–J56): shops and their collection codes, from Home's 门店收款码 entry.
 */
class ShopJobsTest : AppTestBase() {

    /**
     * Set only by home(), and shop() and code() call through it, so every test must call home()
     * before seeding data.
     */
    private lateinit var backend: Backend

    /** Home of a verified merchant. */
    private fun home(): MainActivity {
        // The merchant is set up on the backend before MainActivity starts, so Home opens for that
        // account.
        backend = Backend(server)
        backend.merchant()
        return start(MainActivity::class.java)
    }

    /** A shop made through the backend (setup); its storeId. */
    private fun shop(name: String, contact: String = "李四"): String {
        // The new shop's id is not taken from the add call but looked up by name in a page of up
        // to 100. The first row returned wins, so each test gives its shops distinct names.
        backend.call("/sys/zmdUserStore/add", mapOf("storeName" to name, "contacts" to contact,
            "contactsMobile" to "13900000002", "remark" to ""))
        return backend.call("/sys/zmdUserStore/page", mapOf("pageNo" to 1, "pageSize" to 100, "storeName" to name))
            .getAsJsonArray("list")[0].asJsonObject["storeId"].asString
    }

    /** A collection code made through the backend (setup). */
    private fun code(storeId: String, name: String, plate: String = "", enable: String = "1") {
        // isEnable "1" gives a collecting code and "0" a stopped one; j50 finds the "0" code under
        // the stopped tab. An empty plate is the default when a test does not read the QR id.
        backend.call("/sys/zmdUserCollection/add", mapOf("storeId" to storeId, "collectionCodeName" to name,
            "collectionCodeExplain" to "", "isEnable" to enable, "code" to plate))
    }

    /** Home → 门店收款码; the host stays a controller so that leaving it and coming back can be played. */
    private fun openCodes(main: MainActivity): ActivityController<ShopCollectionListActivity> {
        main.click(R.id.view_shop_collection)
        var intent: Intent? = null
        // The click only queues a start request on Home's shadow, so the test polls until the
        // intent appears.
        waitUntil("the shop collection screen") { intent = shadowOf(main).nextStartedActivity; intent != null }
        assertEquals(ShopCollectionListActivity::class.java.name, intent!!.component!!.className)
        // The controller is built from the very intent Home sent, so any extras reach the list
        // screen. setup() takes it through create, start and resume.
        return Robolectric.buildActivity(ShopCollectionListActivity::class.java, intent).setup()
    }

    /** The screen the host asked for, the host going to the background. */
    private inline fun <reified T : Activity> ActivityController<*>.goTo(): T =
        nextIs<T>(get()).also { pause().stop() }

    /** Back to the host from the screen above it. */
    private fun ActivityController<*>.comeBack() {
        // This is the reverse of goTo's pause().stop(): onRestart, onStart, then onResume, the
        // path the host takes when the child screen closes.
        restart().resume()
    }

    /** The three lists: all, collecting, stopped. */
    private fun ShopCollectionListActivity.lists() =
        supportFragmentManager.fragments.filterIsInstance<ShopCollectionFragment>()

    /**
     * requireView throws if the fragment has no view yet, so read this only after the list screen
     * is set up.
     */
    private val ShopCollectionFragment.rv: RecyclerView get() = requireView().findViewById(R.id.recycler_view)

    /**
     * The tab strip's first child holds one view per tab. Index 0 is all, 1 collecting and 2
     * stopped, the same order as lists().
     */
    private fun ShopCollectionListActivity.tab(index: Int) {
        (findViewById<CommonTabLayout>(R.id.tab_layout).getChildAt(0) as ViewGroup).getChildAt(index).performClick()
        // Idling runs whatever the tab click posted to the main thread before the caller reads the
        // lists.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The rows a list shows (its window laid out, without the load-more footer), top first. */
    private fun RecyclerView.rows(): List<View> {
        // With animations on, views being removed or changed can stay attached as extra children,
        // so they are switched off before counting.
        itemAnimator = null
        shadowOf(Looper.getMainLooper()).idle()
        val root = rootView
        // A window not yet laid out reports 0, so a fixed 720 by 1440 stands in for the screen
        // size.
        val width = root.width.takeIf { it > 0 } ?: 720
        val height = root.height.takeIf { it > 0 } ?: 1440
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        // n counts only data items. Filtering positions to 0 until n drops the load-more footer
        // (position n) and detached views (NO_POSITION, -1). With two codes and a footer, it
        // returns two rows.
        val n = (adapter as BaseQuickAdapter<*, *>).data.size
        // Children are not guaranteed to be in adapter order, so sorting by position puts the top
        // row first.
        return (0 until childCount).map { getChildAt(it) }.filter { getChildAdapterPosition(it) in 0 until n }
            .sortedBy { getChildAdapterPosition(it) }
    }

    /**
     * Reads tv_name unless another id is given; j54 and j50 use it for amounts, states and shop
     * names too.
     */
    private fun RecyclerView.texts(id: Int = R.id.tv_name) = rows().map { it.findViewById<TextView>(id).text.toString() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Confirms the confirm dialog open in [manager]; its question. */
    private fun FragmentManager.confirm(): String {
        // The dialog is added by a fragment transaction, so the looper is idled before looking for
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        // last() takes the most recently added confirm dialog and throws if none is open.
        val dialog = fragments.filterIsInstance<CommonConfirmDialog>().last().requireView()
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The message is read from the view kept before the click, so it stays readable even after
        // the dialog closes.
        return dialog.findViewById<TextView>(R.id.tv_message).text.toString()
    }

    /** Hands the result of [screen] to [caller], as the system does when it closes. */
    private fun deliver(screen: Activity, caller: Activity) {
        // Only a finishing screen has a final result, so the test fails here if the screen did not
        // close.
        assertTrue(screen.isFinishing)
        // Each call consumes the caller's oldest recorded start-for-result, so every deliver must
        // match one start. j56 discards a start that never returns a result for this reason.
        shadowOf(caller).receiveResult(shadowOf(caller).nextStartedActivityForResult.intent,
            shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // Runs whatever the caller posted in onActivityResult, such as a list reload.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun j50_codesAreListedByStateAndFoundBySearch() {
        val main = home()
        code(shop("一号店"), "前台收款")
        code(shop("二号店"), "外卖窗口", enable = "0")
        val codes = openCodes(main).get()
        val (all, collecting, stopped) = codes.lists()

        // 外卖窗口 was created second, so it is listed first.
        waitUntil("the codes") { all.rv.texts() == listOf("外卖窗口", "前台收款") }
        val row = all.rv.rows()
        assertEquals("停止收款", row[0].findViewById<TextView>(R.id.tv_state).text)
        assertEquals("重启收款", row[0].findViewById<TextView>(R.id.tv_change_state).text)
        assertEquals("收款中", row[1].findViewById<TextView>(R.id.tv_state).text)
        // The date line is the shop name, a space, a yyyy-MM-dd date, then 创建.
        assertTrue(row[1].findViewById<TextView>(R.id.tv_create_date).text.matches(Regex("一号店 \\d{4}-\\d\\d-\\d\\d创建")))
        screenshot(codes, "j50_codes_all")
        codes.tab(1)
        assertEquals(listOf("前台收款"), collecting.rv.texts())
        codes.tab(2)
        assertEquals(listOf("外卖窗口"), stopped.rv.texts())

        codes.tab(0)
        codes.type(R.id.et_search, "外卖")
        // The search also reaches the collecting tab, which empties because 外卖窗口 is stopped.
        waitUntil("the search") { all.rv.texts() == listOf("外卖窗口") && collecting.list.isEmpty() }
        screenshot(codes, "j50_codes_search")
    }

    @Test
    fun j51_aCodeIsStoppedAndRestarted() {
        val main = home()
        code(shop("一号店"), "前台收款")
        val codes = openCodes(main).get()
        val (all, _, stopped) = codes.lists()
        waitUntil("the code") { all.list.size == 1 }

        all.rv.rows()[0].findViewById<View>(R.id.tv_change_state).performClick()
        screenshot(codes, "j51_stop_question")
        assertEquals("是否停用收款码？", all.childFragmentManager.confirm())
        waitToast("修改成功")
        val row = all.rv.rows()[0]
        assertEquals("停止收款", row.findViewById<TextView>(R.id.tv_state).text)
        // A stopped code hides its QR button but keeps its place in the row.
        assertEquals(View.INVISIBLE, row.findViewById<View>(R.id.tv_code).visibility)
        screenshot(codes, "j51_stopped")
        // The server holds it: the stopped list, loaded again by a search, shows it.
        codes.type(R.id.et_search, "前台")
        waitUntil("the stopped list") { stopped.list.size == 1 }

        all.rv.rows()[0].findViewById<View>(R.id.tv_change_state).performClick()
        assertEquals("是否启用收款码？", all.childFragmentManager.confirm())
        // The toast and the refreshed state may arrive at different times, so both are polled
        // together.
        waitUntil("the restart") { lastToast() == "修改成功" && all.rv.texts(R.id.tv_state) == listOf("收款中") }
        codes.type(R.id.et_search, "")
        // Clearing the search reloads the stopped tab, which is now empty because the code
        // collects again.
        waitUntil("the stopped list") { stopped.list.isEmpty() }
    }

    /** The QR text in a picture. */
    private fun decode(bitmap: Bitmap): String {
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource expects.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        // A single-code read with TRY_HARDER is tried first, and the multi-code QR reader is the
        // fallback, whose first result is used. If both find nothing, the exception fails the
        // test.
        return runCatching { MultiFormatReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)) }
            .getOrElse { QRCodeMultiReader().decodeMultiple(image, mapOf(DecodeHintType.TRY_HARDER to true))[0] }.text
    }

    @Test
    fun j52_thePosterCarriesTheCodeAndIsSavedToTheAlbum() {
        val main = home()
        code(shop("一号店"), "前台收款", plate = "PLATE001")
        val host = openCodes(main)
        val all = host.get().lists()[0]
        waitUntil("the code") { all.list.size == 1 }

        all.rv.rows()[0].findViewById<View>(R.id.tv_code).performClick()
        val poster = host.goTo<ShowQRCodeActivity>()
        waitUntil("the poster") { poster.findViewById<ImageView>(R.id.iv).drawable != null }
        // PLATE001 is the plate given to the code above, so the link carries the same id.
        assertTrue(decode(poster.qr!!).endsWith("/getcode.php?id=PLATE001"))
        screenshot(poster, "j52_poster")

        val album = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Counts every row the media store holds for external images. It starts at 0 in a fresh
        // test.
        fun saved() = app.contentResolver.query(album, null, null, null, null)!!.use { it.count }
        // Storage access refused: nothing is saved.
        poster.click(R.id.rl_commit)
        // single() fails unless exactly one permission request is pending.
        val ask = poster.fragmentManager.fragments.filterIsInstance<RxPermissionsFragment>().single()
        ask.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        settle(200)
        // Neither the success nor the failure toast may appear after a refusal.
        assertFalse(lastToast() in listOf("保存成功", "保存失败"))
        assertEquals(0, saved())

        // utilcode's save2Album names the picture .JPG and gives the type image/*. Robolectric's
        // media store, keeping the rules of Android 11 and later, takes only a type it knows an
        // extension for; the phone here, like one at the app's target (Android 10), takes it.
        shadowOf(MimeTypeMap.getSingleton()).apply {
            clearMappings()
            addExtensionMimeTypeMapping("JPG", "image/*")
        }
        // The grant is given to the application, so the second save goes ahead without another
        // request being answered.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        poster.click(R.id.rl_commit)
        waitToast("保存成功")
        assertEquals(1, saved())
    }

    @Test
    fun j53_sharingALinkSaysWeChatIsAbsent() {
        val main = home()
        code(shop("一号店"), "前台收款")
        val codes = openCodes(main).get()
        val all = codes.lists()[0]
        waitUntil("the code") { all.list.size == 1 }

        all.rv.rows()[0].findViewById<View>(R.id.tv_share).performClick()
        waitToast("您还未安装微信客户端")
    }

    /** Taps the item [steps] rows below the middle of a wheel, one row at a time, as a finger does. */
    private fun WheelView.tap(steps: Int) {
        // The sign of steps gives the direction and its size the count. tap(-2) taps twice, one
        // row above the middle each time. tap(0) does nothing.
        repeat(Math.abs(steps)) { tapNext(Integer.signum(steps)) }
    }

    private fun WheelView.tapNext(step: Int) {
        // A wheel that was never laid out has height 0, which would put every tap at y 0. The root
        // is laid out at its own size first.
        if (height == 0) {
            val root = rootView
            root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, root.width, root.height)
        }
        // One row is treated as a seventh of the wheel's height. For a height of 700 and step 1, y
        // is 350 + 100 = 450, the row just below the middle.
        val y = height / 2f + step * height / 7f
        // Down and up land on the same point 10 ms apart, so the wheel sees a tap, not a drag.
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width / 2f, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, width / 2f, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A code paid by WeChat (12.50) and by Alipay (3.00); its 收款明细 screen. */
    private fun paidCodeDetail(): CollectionCodeDetailActivity {
        val main = home()
        code(shop("一号店"), "前台收款", plate = "PLATE001")
        // payType 2 and 3 are the WeChat and Alipay payments named above.
        server.admin("/admin/payCollection?code=PLATE001&amount=12.50&payType=2")
        server.admin("/admin/payCollection?code=PLATE001&amount=3.00&payType=3")
        val host = openCodes(main)
        val all = host.get().lists()[0]
        waitUntil("the code") { all.list.size == 1 }
        // The row total is 12.50 + 3.00 = 15.50, which confirms both payments reached the code
        // before the details open.
        assertEquals(listOf("15.50"), all.rv.texts(R.id.tv_all_amount))
        all.rv.rows()[0].findViewById<View>(R.id.tv_collection_detail).performClick()
        // The type for goTo is inferred from the return type.
        return host.goTo()
    }

    @Test
    fun j54_aCodesPaymentsAreShownAndFilteredByPayMode() {
        val detail = paidCodeDetail()
        val rv = detail.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("the payments") { detail.text(R.id.tv_total_count) == "2" }
        assertEquals("15.50", detail.text(R.id.tv_total_amount))
        assertEquals(listOf("+3.00", "+12.50"), rv.texts(R.id.tv_amount))
        assertEquals(listOf("收款-一号店", "收款-一号店"), rv.texts(R.id.tv_shop_name))
        screenshot(detail, "j54_payments")

        detail.click(R.id.view_filter)
        assertTrue(shadowOf(app).latestPopupWindow.height > 0) // the room below the filter bar
        val pop = shadowOf(app).latestPopupWindow.contentView
        val modes = pop.findViewById<RecyclerView>(R.id.rv)
        assertEquals(listOf("全部", "支付宝", "微信", "云闪付", "余额"), modes.texts())
        // Row 2 is 微信 in the list just checked.
        modes.rows()[2].performClick()
        pop.findViewById<View>(R.id.tv_confirm).performClick()
        waitUntil("the WeChat payments") { detail.text(R.id.tv_total_count) == "1" }
        assertEquals("12.50", detail.text(R.id.tv_total_amount))
        assertEquals(listOf("+12.50"), rv.texts(R.id.tv_amount))
        screenshot(detail, "j54_wechat_only")
    }

    @Test
    fun theDetailsDateRangeMustBeInOrderAndAtMostAYear() {
        val detail = paidCodeDetail()
        waitUntil("the payments") { detail.text(R.id.tv_total_count) == "2" }
        val range = detail.text(R.id.tv_date)
        detail.click(R.id.view_date)
        val year = detail.window.decorView.findViewById<WheelView>(R.id.year)
        val confirm = detail.window.decorView.findViewById<View>(R.id.tv_confirm)

        year.tap(1)
        confirm.performClick()
        assertEquals("开始时间不能大于结束时间", lastToast())
        screenshot(detail, "j54_dates_out_of_order")
        year.tap(-2)
        confirm.performClick()
        assertEquals("最大筛选范围为一年", lastToast())
        // After both refusals the displayed range is unchanged and the picker is still open.
        assertEquals(range, detail.text(R.id.tv_date))
        assertTrue(year.isShown)
    }

    @Test
    fun j55_aCodeIsCreatedForAPickedShopEditedAndDeleted() {
        val main = home()
        shop("一号店")
        shop("二号店")
        val host = openCodes(main)
        val codes = host.get()
        val all = codes.lists()[0]
        settle()

        codes.click(R.id.tv_create_code)
        val create = host.goTo<CreateCodeActivity>()
        create.click(R.id.tv_confirm)
        assertEquals("请输入收款码名称", lastToast())
        create.type(R.id.etv_name, "前台收款")
        create.click(R.id.tv_confirm)
        assertEquals("请选择门店", lastToast())
        create.click(R.id.ll_shop)
        // The create screen is not a controller, so the shop picker is taken straight from it and
        // its result is handed back with deliver.
        val pick = nextIs<ShopListActivity>(create)
        val shops = pick.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("the shops") { shops.texts() == listOf("二号店", "一号店") }
        // Shops come newest first, so row 1 is 一号店.
        shops.rows()[1].performClick()
        deliver(pick, create)
        assertEquals("一号店", create.text(R.id.tv_shop_name))
        create.type(R.id.etv_remark, "收银台")
        screenshot(create, "j55_create")
        create.click(R.id.tv_confirm)
        waitToast("创建成功")
        assertTrue(create.isFinishing)
        host.comeBack()
        waitUntil("the new code") { all.rv.texts() == listOf("前台收款") }
        screenshot(codes, "j55_created")

        all.rv.rows()[0].performClick()
        val edit = host.goTo<CreateCodeActivity>()
        assertEquals("一号店", edit.text(R.id.tv_shop_name))
        assertEquals("收银台", edit.text(R.id.etv_remark))
        edit.click(R.id.ll_shop)
        // Tapping the shop field while editing starts no screen, so a code's shop cannot be
        // changed.
        assertNull(shadowOf(edit).nextStartedActivity)
        edit.type(R.id.etv_name, "前台收款二")
        // Turning the switch off saves the code as stopped, which the list then shows as 停止收款.
        edit.findViewById<Switch>(R.id.sv_enable).isChecked = false
        screenshot(edit, "j55_edit")
        edit.click(R.id.tv_confirm)
        waitToast("修改成功")
        host.comeBack()
        waitUntil("the edited code") {
            all.rv.texts() == listOf("前台收款二") && all.rv.texts(R.id.tv_state) == listOf("停止收款")
        }

        all.rv.rows()[0].performClick()
        val delete = host.goTo<CreateCodeActivity>()
        delete.click(R.id.tv_del)
        assertEquals("确定删除收款码：前台收款二？", delete.supportFragmentManager.confirm())
        waitToast("删除成功")
        assertTrue(delete.isFinishing)
        host.comeBack()
        waitUntil("the empty list") { all.list.isEmpty() }
    }

    /** Makes a shop on the create screen that [list] opened, and brings its result back. */
    private fun createShop(list: ShopListActivity, name: String, contact: String) {
        list.click(R.id.view_create)
        val create = nextIs<CreateShopActivity>(list)
        create.type(R.id.etv_name, name)
        create.type(R.id.etv_contact_name, contact)
        create.type(R.id.etv_contact_phone, "13900000002")
        create.click(R.id.tv_confirm)
        waitUntil("the shop $name") { lastToast() == "创建成功" && create.isFinishing }
        deliver(create, list)
    }

    @Test
    fun j56_shopsAreCreatedSearchedEditedAndDeleted() {
        val main = home()
        val host = openCodes(main)
        host.get().click(R.id.tv_shop_manage)
        val list = host.goTo<ShopListActivity>()
        val shops = list.findViewById<RecyclerView>(R.id.recycler_view)

        list.click(R.id.view_create)
        val empty = nextIs<CreateShopActivity>(list)
        empty.click(R.id.tv_confirm)
        assertEquals("请输入门店名称", lastToast())
        assertFalse(empty.isFinishing)
        // The empty create screen never returns a result. Its start record is discarded so that
        // the next deliver pairs with createShop's own start.
        shadowOf(list).nextStartedActivityForResult

        createShop(list, "一号店", "李四")
        createShop(list, "二号店", "王五")
        waitUntil("the shops") { shops.texts() == listOf("二号店", "一号店") }
        // Row 0 is 二号店, the newer shop, whose contact is 王五.
        assertEquals("联系人：王五 13900000002", shops.texts(R.id.tv_contacts)[0])
        screenshot(list, "j56_shops")
        list.type(R.id.et_search, "一")
        waitUntil("the search") { shops.texts() == listOf("一号店") }
        screenshot(list, "j56_search")
        list.type(R.id.et_search, "")
        waitUntil("every shop") { shops.texts().size == 2 }

        // Row 1 is 一号店, the older shop.
        shops.rows()[1].performClick()
        val edit = nextIs<CreateShopActivity>(list)
        assertEquals("李四", edit.text(R.id.etv_contact_name))
        assertTrue(edit.findViewById<Switch>(R.id.sv_enable).isChecked)
        edit.type(R.id.etv_contact_name, "赵六")
        screenshot(edit, "j56_edit")
        edit.click(R.id.tv_confirm)
        waitToast("修改成功")
        deliver(edit, list)
        waitUntil("the edited shop") { shops.texts(R.id.tv_contacts)[1] == "联系人：赵六 13900000002" }

        shops.rows()[1].performClick()
        val delete = nextIs<CreateShopActivity>(list)
        delete.click(R.id.tv_del)
        assertEquals("确定删除门店：一号店？", delete.supportFragmentManager.confirm())
        waitToast("删除成功")
        deliver(delete, list)
        waitUntil("the shop gone") { shops.texts() == listOf("二号店") }
    }

    @Test
    fun aShopThatHasCodesIsNotDeleted() {
        val main = home()
        code(shop("一号店"), "前台收款")
        val host = openCodes(main)
        host.get().click(R.id.tv_shop_manage)
        val list = host.goTo<ShopListActivity>()
        val shops = list.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("the shop") { shops.texts() == listOf("一号店") }

        shops.rows()[0].performClick()
        val delete = nextIs<CreateShopActivity>(list)
        delete.click(R.id.tv_del)
        delete.supportFragmentManager.confirm()
        waitToast("请先删除该门店的收款码")
        assertFalse(delete.isFinishing)
    }

    @Test
    fun aPlateIdMustBeFourToThirtyTwoLettersOrDigitsAndUnused() {
        val main = home()
        val store = shop("一号店")
        code(store, "前台收款", plate = "PLATE001")
        code(store, "外卖窗口", plate = "PLATE002")
        val host = openCodes(main)
        val all = host.get().lists()[0]
        waitUntil("the codes") { all.list.size == 2 }

        // Row 0 is the newer code, PLATE002.
        all.rv.rows()[0].performClick()
        val edit = host.goTo<CreateCodeActivity>()
        assertEquals("PLATE002", edit.text(R.id.etv_qr))
        edit.type(R.id.etv_qr, "PLATE001")
        edit.click(R.id.tv_confirm)
        waitToast("该收款码ID已被使用")
        edit.type(R.id.etv_qr, "P-1")
        edit.click(R.id.tv_confirm)
        waitToast("收款码ID只能是4到32位字母或数字")
        assertFalse(edit.isFinishing)
    }

    @Test
    fun eachPageOfCodesIsAskedForOnce() {
        val main = home()
        val store = shop("一号店")
        // Zero-padding gives 码01 to 码21, so the names also sort correctly as text.
        for (i in 1..21) code(store, "码%02d".format(i))
        val codes = openCodes(main).get()
        val all = codes.lists()[0]
        val loadMore = all.adapter.loadMoreModule
        // The first page holds at least 20 codes, leaving the rest for the load-more request.
        waitUntil("the first page") { all.list.size >= 20 }
        loadMore.loadMoreToLoading()
        waitUntil("the second page") { all.list.size == 21 && !loadMore.isLoading }
        // Newest first gives 码21 down to 码01, each once.
        assertEquals((21 downTo 1).map { "码%02d".format(it) }, all.list.map { it.collectionCodeName })

        // A short first page: the next one asked for is the second, which is empty.
        codes.type(R.id.et_search, "码21")
        waitUntil("the search") { all.list.size == 1 }
        loadMore.loadMoreToLoading()
        // The second page of a one-item result is empty, so loading more ends the list instead of
        // adding rows.
        waitUntil("the end of the list") { loadMore.loadMoreStatus == LoadMoreStatus.End }
        assertEquals(listOf("码21"), all.rv.texts())
    }
}
