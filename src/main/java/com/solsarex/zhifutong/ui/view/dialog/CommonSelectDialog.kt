/*
 * Shows a full-screen, transparent-backed dialog holding a vertical RecyclerView that uses a
 * BaseQuickAdapter supplied by the caller. The adapter must be assigned before the view is
 * created, because initView reads it only once.
 */
package com.solsarex.zhifutong.ui.view.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.solsarex.android.common.util.UiUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R

class CommonSelectDialog<T> : DialogFragment() {

    /**
     * Read once in initView, so assigning it after the view exists does not reach the
     * RecyclerView.
     */
    var adapter: BaseQuickAdapter<T, BaseViewHolder>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The same UiUtils.dp2px(30F) value pads all four sides, which insets the list within
            // the screen-sized window.
            val dp2px = UiUtils.dp2px(30F)
            decorView.setPadding(dp2px, dp2px, dp2px, dp2px)
            val layoutParams = attributes
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT // 宽度为全屏
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT // 高度为全屏
            attributes = layoutParams
        }
        val view = inflater.inflate(R.layout.dialog_common_select, container)
        initView(view)
        return view
    }

    private fun initView(view: View) {
        val rv = view.findViewById<RecyclerView>(R.id.rv)
        // A LinearLayoutManager with default settings lays the items out as a vertical list.
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = adapter
    }

}
