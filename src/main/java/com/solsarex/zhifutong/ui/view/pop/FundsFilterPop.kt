/*
 * Shows a full-screen, transparent filter popup under an anchor view, listing fund types in a
 * three-column grid. Position 0 serves as the "all" entry, and selecting it rules out every other
 * entry. Selections are stored as select flags on the Account objects of the list passed in, and
 * the adapter is refreshed after each change. The confirm button calls the listener, which reads
 * those flags, and then closes the popup. A release outside the inner layout also closes it.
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
import com.solsarex.zhifutong.ui.widget.FundsFilterAdapter

class FundsFilterPop(private val context: Context, private var mTypeList: ArrayList<Account>) : PopupWindow() {

    private lateinit var menuView: View
    private lateinit var popupLayout: LinearLayout
    private lateinit var rv: RecyclerView

    private var listener: OnClickListener? = null

    init {
        initWidget()
        setPopup()
    }

    override fun dismiss() {
        super.dismiss()

    }

    private fun initWidget() {
        menuView = LayoutInflater.from(context).inflate(R.layout.dialog_funds_filter, null)
        popupLayout = menuView.findViewById(R.id.popup_layout)
        rv = menuView.findViewById(R.id.rv)
        rv.layoutManager = GridLayoutManager(context, 3)
        val adapter = FundsFilterAdapter(mTypeList)
        rv.adapter = adapter
        // The clicked item is toggled first. If item 0 was just switched on, every other flag is
        // cleared. Any other click, including switching item 0 off, leaves item 0 unselected. With
        // items 2 and 4 selected, clicking 0 leaves only 0 selected; clicking 3 next selects 3 and
        // clears 0.
        adapter.setOnItemClickListener { _, _, i ->
            mTypeList[i].select = !mTypeList[i].select
            //如果点了“全部”
            if (i == 0 && mTypeList[i].select) {
                for (account in mTypeList) {
                    account.select = false
                }
                mTypeList[i].select = true
                adapter.notifyDataSetChanged()
            } else {
                //如果点了单个 "全部"不选
                mTypeList[0].select = false
                adapter.notifyDataSetChanged()
            }

        }
        // Clears every flag, position 0 included, without closing the popup or notifying the
        // listener.
        menuView.findViewById<View>(R.id.tv_reset).setOnClickListener {
            for (account in mTypeList) {
                account.select = false
            }
            adapter.notifyDataSetChanged()
        }
        // onConfirm passes no data, so the caller reads the select flags on its own list.
        menuView.findViewById<View>(R.id.tv_confirm).setOnClickListener {
            if (listener != null) {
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
        // Every touch on the content is consumed. The popup closes only on an ACTION_UP whose
        // point lies outside popupLayout's left, top, right and bottom in its parent.
        menuView.setOnTouchListener { _, event ->
            val top = popupLayout.top
            val bottom = popupLayout.bottom
            val left = popupLayout.left
            val right = popupLayout.right
            // Here y carries the vertical coordinate for the top/bottom check, and x carries the
            // horizontal one for left/right.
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
     * From API 24 on, the height is set to the space below the anchor: visible frame height minus
     * the anchor's global bottom, for example 1800 - 300 = 1500 px. The anchor's context must be
     * an Activity for the cast.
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

    /**
     * Checks isShowing first, so calling it on a hidden popup does nothing.
     */
    fun disMiss() {
        if (this.isShowing) {
            this.dismiss()
        }
    }

    fun setOnClickListener(listener: OnClickListener) {
        this.listener = listener
    }

    /**
     * This is a plain interface, not a fun interface, so Kotlin callers must pass an object
     * expression instead of a lambda.
     */
    interface OnClickListener {
        fun onConfirm()
    }
}
