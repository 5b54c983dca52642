/*
 * Shows a full-screen, transparent popup below an anchor view. The popup holds a three-column grid
 * of accounts, and the entry whose id is "ALL" cannot stay selected together with the others. Item
 * clicks and reset only flip the select flag on the Account objects of the list given to the
 * constructor, so after onConfirm the caller reads the choice from that same list. initWidget must
 * run before setPopup, because setPopup uses menuView and popupLayout.
 */
package com.solsarex.zhifutong.ui.view.pop

import android.app.Activity
import android.content.Context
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

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Account
import com.solsarex.zhifutong.ui.widget.AccountFilterAdapter

class CollectionDetailFilterPop(private val context: Context, private var mAccountList: ArrayList<Account>) : PopupWindow() {

    private lateinit var menuView: View
    private lateinit var popupLayout: LinearLayout
    private lateinit var rv: RecyclerView

    private var listener: OnClickListener? = null
    /**
     * Set to the position of the "ALL" entry each time it is switched on; it starts at 0, so
     * before that happens, selecting any other account clears the flag at index 0.
     */
    private var allIndex: Int = 0

    init {
        initWidget()
        setPopup()
    }

    private fun initWidget() {
        menuView = LayoutInflater.from(context).inflate(R.layout.dialog_collection_detail_filter, null)
        popupLayout = menuView.findViewById<LinearLayout>(R.id.popup_layout)
        rv = menuView.findViewById(R.id.rv)
        rv.layoutManager = GridLayoutManager(context, 3)
        val adapter = AccountFilterAdapter(mAccountList)
        rv.adapter = adapter
        // Toggles the clicked item, then keeps "ALL" exclusive. With accounts 1 and 2 selected,
        // clicking "ALL" leaves only "ALL" selected; clicking account 3 next selects 3 and clears
        // "ALL". Switching an item off changes nothing else.
        adapter.setOnItemClickListener { _, _, i ->
            mAccountList[i].select = !mAccountList[i].select
            //如果点了“全部”
            if ("ALL" == mAccountList[i].id && mAccountList[i].select) {
                for (account in mAccountList) {
                    account.select = false
                }
                mAccountList[i].select = true
                allIndex = i
            }
            //如果选了其他 "全部"不选
            if (mAccountList[i].select && "ALL" != mAccountList[i].id) {
                mAccountList[allIndex].select = false
            }
            adapter.notifyDataSetChanged()
        }
        // Reset clears every flag, "ALL" included. It keeps the popup open and does not call the
        // listener.
        menuView.findViewById<View>(R.id.tv_reset).setOnClickListener {
            for (account in mAccountList) {
                account.select = false
            }
            adapter.notifyDataSetChanged()
        }
        // The listener takes no arguments, so it must read the select flags itself, before the
        // popup closes.
        menuView.findViewById<View>(R.id.tv_confirm).setOnClickListener {
            if(listener!=null){
                listener!!.onConfirm()
            }
            dismiss()
        }
    }

    private fun setPopup() {
        this.contentView = menuView
        this.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.height = ViewGroup.LayoutParams.MATCH_PARENT
        this.isFocusable = true
        // 实例化一个ColorDrawable颜色为透明
        val dw = ColorDrawable(Color.TRANSPARENT)
        // 设置弹窗的背景
        this.setBackgroundDrawable(dw)
        // Returning true consumes every touch on the content. Only an ACTION_UP outside
        // popupLayout's bounds in its parent closes the popup, so a press that starts inside but
        // is released outside also closes it.
        menuView.setOnTouchListener { v, event ->
            val top = popupLayout.top
            val bottom = popupLayout.bottom
            val left = popupLayout.left
            val right = popupLayout.right
            // Here y holds the vertical coordinate and is compared with top and bottom, while x
            // holds the horizontal one and is compared with left and right.
            val y = event.y.toInt()
            val x = event.x.toInt()
            //抬起并且在弹出框之外才隐藏
            if (event.action == MotionEvent.ACTION_UP && (y < top || y > bottom || x < left || x > right)) {
                dismiss()
            }
            true
        }
    }

    /**
     * On API 24 and above, the height becomes the visible frame height minus the anchor's global
     * bottom, for example 1920 - 400 = 1520 px. Older versions keep MATCH_PARENT. The anchor's
     * context must be an Activity, otherwise the cast throws ClassCastException.
     */
    fun show(anchor: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 获取anchor在窗体的位置
            val rect = Rect()
            anchor.getGlobalVisibleRect(rect)

            val context = anchor.context
            val rectWindow = Rect()
            val window = (context as Activity).window
            window.decorView.getWindowVisibleDisplayFrame(rectWindow)

            // 设置弹窗距离窗体底部距离为context的高度 - anchor在窗体底部的绝对位置
            this.height = rectWindow.height() - rect.bottom
            this.showAsDropDown(anchor, 0, 0)
        } else {
            this.showAsDropDown(anchor, 0, 0)
        }
    }

    fun disMiss(){
        if (this.isShowing) {
            this.dismiss()
        }
    }

    fun setOnClickListener(listener: OnClickListener) {
        this.listener=listener
    }

    /**
     * As a fun interface, it can be set from Kotlin with a lambda.
     */
    fun interface OnClickListener {
        fun onConfirm()
    }
}
