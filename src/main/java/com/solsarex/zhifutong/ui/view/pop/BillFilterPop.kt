/*
 * Shows a full-screen bill filter popup with three single-choice grids and a shop selector, and
 * reports the chosen values through OnClickListener.onConfirm. The constructor fills the three
 * option lists from the incoming ids, copies the shop, subscribes to EventBus, inflates the views
 * (initWidget) and then configures the window (setPopup). Grid clicks and reset change the select
 * flags of the shared lists in place and refresh the adapters. Confirm reads those flags back. The
 * shop is picked in ShopSelectListActivity and arrives through onShopEvent.
 */
package com.solsarex.zhifutong.ui.view.pop

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Account
import com.solsarex.zhifutong.entity.Shop
import com.solsarex.zhifutong.ui.module.home.ShopSelectListActivity
import com.solsarex.zhifutong.ui.widget.AccountFilterAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * mHeight becomes the height of the view_container child inside the inflated layout. The popup
 * window itself is sized in setPopup and show.
 */
class BillFilterPop(private val context: Context,
                    typeId: String?,
                    shop: Shop? = null,
                    receiptType: String?,
                    dealType: String?,
                    private var mHeight: Int) : PopupWindow() {
    private var listener: OnClickListener? = null
    private lateinit var rv: RecyclerView
    private lateinit var rv2: RecyclerView
    private lateinit var rv3: RecyclerView
    private lateinit var popupLayout: LinearLayout
    private lateinit var menuView: View
    private lateinit var tvShop: TextView
    private val mTypeList = ArrayList<Account>()
    private val mReceiptTypeList = ArrayList<Account>()
    private val mDealTypeList = ArrayList<Account>()
    private var mShop: Shop? = null

    /**
     * Each option is marked selected only when its id equals the incoming value. A null or empty
     * value selects the entry with empty id. An unknown value such as "8" leaves the list with
     * nothing selected.
     */
    init {
        mTypeList.clear()
        mTypeList.add(Account("", "全部", typeId.isNullOrEmpty()))
        mTypeList.add(Account("1", "销售", typeId == "1"))
        mTypeList.add(Account("2", "采购", typeId == "2"))
        mTypeList.add(Account("3", "转出", typeId == "3"))
        mTypeList.add(Account("4", "转入", typeId == "4"))
        mTypeList.add(Account("5", "收益", typeId == "5"))
        mTypeList.add(Account("7", "退款", typeId == "7"))
        mTypeList.add(Account("6", "其他", typeId == "6"))

        mReceiptTypeList.clear()
        mReceiptTypeList.add(Account("", "全部", receiptType.isNullOrEmpty()))
        mReceiptTypeList.add(Account("1", "待到账", receiptType == "1"))
        mReceiptTypeList.add(Account("2", "已到账", receiptType == "2"))

        mDealTypeList.clear()
        mDealTypeList.add(Account("", "全部", dealType.isNullOrEmpty()))
        mDealTypeList.add(Account("5", "待收款", dealType == "5"))
        mDealTypeList.add(Account("3", "待付款", dealType == "3"))
        mDealTypeList.add(Account("6", "已收款", dealType == "6"))
        mDealTypeList.add(Account("4", "已付款", dealType == "4"))
        mDealTypeList.add(Account("2", "交易成功", dealType == "2"))
        mDealTypeList.add(Account("1", "交易处理中", dealType == "1"))
        mDealTypeList.add(Account("-1", "交易失败", dealType == "-1"))
        mDealTypeList.add(Account("-2", "交易关闭", dealType == "-2"))

        // Only storeId and storeName are copied into a new Shop, so later changes made through
        // mShop do not touch the caller's object.
        if (shop!=null) {
            mShop = Shop()
            mShop?.storeId = shop.storeId
            mShop?.storeName = shop.storeName
        }

        // The lists and mShop must be set before initWidget, because the adapters wrap these lists
        // and the shop label reads mShop. setPopup must run last, because it uses menuView and
        // popupLayout, which initWidget assigns.
        EventBus.getDefault().register(this)
        initWidget()
        setPopup()
    }

    /**
     * Unregistering here pairs with the register call in init. After this, the instance no longer
     * receives shop events.
     */
    override fun dismiss() {
        super.dismiss()
        EventBus.getDefault().unregister(this)
    }

    @SuppressLint("InflateParams")
    @Suppress("DEPRECATION")
    private fun initWidget() {
        menuView = LayoutInflater.from(context).inflate(R.layout.dialog_bill_filter, null)
        popupLayout = menuView.findViewById(R.id.popup_layout)

        rv = menuView.findViewById(R.id.rv)
        rv.layoutManager = GridLayoutManager(context, 3)
        val typeAdapter = AccountFilterAdapter(mTypeList)
        rv.adapter = typeAdapter
        // A click on the item that is already selected is ignored. Any other click makes it the
        // only selected item, so a list keeps at most one selection.
        typeAdapter.setOnItemClickListener { adapter, _, i ->
            if (!mTypeList[i].select) {
                mTypeList.forEachIndexed { index, account ->
                    account.select = index == i
                }
                adapter.notifyDataSetChanged()
            }
        }

        rv2 = menuView.findViewById(R.id.rv2)
        rv2.layoutManager = GridLayoutManager(context, 3)
        val receiptAdapter = AccountFilterAdapter(mReceiptTypeList)
        rv2.adapter = receiptAdapter
        receiptAdapter.setOnItemClickListener { _, _, i ->
            if (!mReceiptTypeList[i].select) {
                mReceiptTypeList.forEachIndexed { index, account ->
                    account.select = index == i
                }
                receiptAdapter.notifyDataSetChanged()
            }
        }

        rv3 = menuView.findViewById(R.id.rv3)
        rv3.layoutManager = GridLayoutManager(context, 3)
        val dealAdapter = AccountFilterAdapter(mDealTypeList)
        rv3.adapter = dealAdapter
        dealAdapter.setOnItemClickListener { _, _, i ->
            if (!mDealTypeList[i].select) {
                mDealTypeList.forEachIndexed { index, account ->
                    account.select = index == i
                }
                dealAdapter.notifyDataSetChanged()
            }
        }

        tvShop = menuView.findViewById(R.id.tv_shop)

        // Reset selects index 0 of each list, which is the empty-id entry. It also clears the shop
        // and shows the default label.
        menuView.findViewById<View>(R.id.tv_reset).setOnClickListener {
            mTypeList.forEachIndexed { index, account ->
                account.select = index == 0
            }
            typeAdapter.notifyDataSetChanged()

            mReceiptTypeList.forEachIndexed { index, account ->
                account.select = index == 0
            }
            receiptAdapter.notifyDataSetChanged()

            mDealTypeList.forEachIndexed { index, account ->
                account.select = index == 0
            }
            dealAdapter.notifyDataSetChanged()

            mShop = null
            tvShop.text = "全部"
        }

        // Each loop keeps the id of the last selected entry. This gives "" when the empty-id entry
        // is chosen and null when nothing is selected, as after an unknown incoming id.
        menuView.findViewById<View>(R.id.tv_confirm).setOnClickListener {
            var type: String? = null
            for (account in mTypeList) {
                if (account.select) {
                    type= account.id
                }
            }
            var rType: String? = null
            for (account in mReceiptTypeList) {
                if (account.select) {
                    rType= account.id
                }
            }
            var dealType: String? = null
            for (account in mDealTypeList) {
                if (account.select) {
                    dealType= account.id
                }
            }
            listener?.onConfirm(type, rType, dealType, mShop)
            dismiss()
        }

        // The current storeId, or null if there is none, goes to the picker as the "id" extra. The
        // picked shop comes back through onShopEvent rather than as an activity result.
        menuView.findViewById<View>(R.id.view_shop).setOnClickListener {
            val intent = Intent(context, ShopSelectListActivity::class.java)
            intent.putExtra("id", mShop?.storeId)
            context.startActivity(intent)
        }
        // This sets the initial shop label: the constructor's shop name, or the default text when
        // the name is null or empty.
        val name = mShop?.storeName
        if (name.isNullOrEmpty()) {
            tvShop.text = "全部"
        } else {
            tvShop.text = name
        }
        val viewContent = menuView.findViewById<View>(R.id.view_container)
        val params = viewContent.layoutParams
        // This changes the container's existing layout params object directly before the view is
        // laid out. No setLayoutParams call follows.
        params.height = mHeight
    }

    /**
     * This handler runs on the main thread, so it can update tvShop directly. It replaces mShop
     * with the posted object itself, not a copy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShopEvent(shop: Shop){
        mShop = shop
        val name = mShop?.storeName
        if (name.isNullOrEmpty()) {
            tvShop.text = "全部"
        } else {
            tvShop.text = name
        }
    }

    private fun setPopup() {
        //设置弹出窗体的View
        this.contentView = menuView
        //设置弹出窗体的宽
        this.width = ViewGroup.LayoutParams.MATCH_PARENT
        //设置弹出窗体的高
        this.height = ViewGroup.LayoutParams.MATCH_PARENT
        //设置弹出窗体可点击
        this.isFocusable = true
        //实例化一个ColorDrawable颜色为透明
        val dw = ColorDrawable(Color.TRANSPARENT)
        //设置弹出窗体的背景
        this.setBackgroundDrawable(dw)
        //设置ContentView的触摸事件
        menuView.setOnTouchListener(object : View.OnTouchListener {
            // popupLayout's edges are relative to its parent, and the touch point is in menuView's
            // coordinates. An ACTION_UP outside those edges dismisses the popup. Returning true
            // consumes every touch on the background.
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val top = popupLayout.top
                val bottom = popupLayout.bottom
                val left = popupLayout.left
                val right = popupLayout.right
                val y = event.y.toInt()
                val x = event.x.toInt()
                if (event.action == MotionEvent.ACTION_UP) {

                    if (y < top || y > bottom || x < left || x > right) {
                        dismiss()
                    }
                }
                return true
            }
        })

    }

    /**
     * Example for API 24 and above: a visible frame 2000 px high and an anchor whose bottom is at
     * 300 px give a height of 1700. The cast needs the anchor's context to be an Activity.
     */
    @SuppressLint("ObsoleteSdkInt")
    fun show(anchor: View) {
        // From API 24 the popup height is set to the space between the anchor's bottom on screen
        // and the decor view's visible height, so the drop-down fills only the area below
        // the anchor instead of covering the whole window with MATCH_PARENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val rect = Rect()
            anchor.getGlobalVisibleRect(rect)
            val window = (anchor.context as Activity).window
            val rectWindow = Rect()
            window.decorView.getWindowVisibleDisplayFrame(rectWindow)
            val popupHeight = rectWindow.height() - rect.bottom // 此处获取的View宽高，所以要在View加载完毕以后才能调用此方法
            height = popupHeight
            showAsDropDown(anchor, 0, 0)
        } else {
            showAsDropDown(anchor, 0, 0)
        }
    }

    /**
     * The isShowing check prevents dismiss, and so its EventBus unregister, from running on a
     * popup that is not showing.
     */
    public fun disMiss() {
        if (isShowing) {
            dismiss()
        }
    }

    fun setOnClickListener(listener: OnClickListener) {
        this.listener = listener
    }

    /**
     * type, receiptType and dealType are the selected ids. Each is "" for the empty-id entry and
     * null when nothing in that list is selected. shop is null after reset or when none was
     * chosen.
     */
    interface OnClickListener {
        fun onConfirm(type: String?, receiptType: String?, dealType: String?, shop: Shop?)
    }
}
