/*
 * Shows a title-less, transparent-backed confirmation dialog whose title, message, cancel-button
 * visibility and confirm text come from the fragment arguments built by newInstance. onCreateView
 * styles the window, inflates the layout and passes it to initView, which reads the arguments and
 * wires the clicks. Callers register an OnClickListener through setOnClickListener to react to
 * confirm; cancel only dismisses.
 */
package com.solsarex.zhifutong.ui.view.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import cn.solsarex.android.common.util.UiUtils
import com.solsarex.zhifutong.R

class CommonConfirmDialog : DialogFragment() {

    private var listener: OnClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Requested here because DialogFragment has already created the dialog but has not yet set
        // its content. The window padding uses UiUtils.dp2px(40F) on the left and right and a raw
        // 5 pixels on the top and bottom, and the width is widened to match the screen.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            decorView.setPadding(UiUtils.dp2px(40F), 5, UiUtils.dp2px(40F), 5)
            val layoutParams = attributes
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT // 宽度为全屏
            attributes = layoutParams
        }
        val view = inflater.inflate(R.layout.layout_confirm_dialog, container)
        initView(view)
        return view
    }

    /**
     * 初始化界面
     *
     * @param view 布局view
     */
    private fun initView(view: View) {
        val title = view.findViewById<TextView>(R.id.tv_title)
        val message = view.findViewById<TextView>(R.id.tv_message)
        val cancel = view.findViewById<TextView>(R.id.tv_cancel)
        val confirm = view.findViewById<TextView>(R.id.tv_confirm)
        val titleStr = arguments?.getString("title")
        val messageStr = arguments?.getString("content")
        // The true fallback applies only when arguments is null; newInstance always stores this
        // key, with true as its default.
        val showNegative = arguments?.getBoolean("showNegative") ?: true
        val positiveText = arguments?.getString("positiveText")
        // Null or empty text keeps whatever label the layout already gives the confirm button.
        if (!positiveText.isNullOrEmpty()) {
            // 确定按钮文字
            confirm.text = positiveText
        }
        // A null or empty title hides the header, so the message stands alone.
        if (titleStr.isNullOrEmpty()) {
            // 标题
            title.visibility = View.GONE
        } else {
            title.visibility = View.VISIBLE
            title.text = titleStr
        }
        message.text = messageStr
        cancel.visibility = if (showNegative) {
            View.VISIBLE
        } else {
            View.GONE
        }
        cancel.setOnClickListener { dismiss() }
        // Confirm does not dismiss the dialog, so closing it after confirmation is left to the
        // listener.
        confirm.setOnClickListener {
            listener?.onConfirm()
        }
    }

    interface OnClickListener {
        fun onConfirm()
    }

    fun setOnClickListener(l: OnClickListener) {
        listener = l
    }

    companion object {

        fun newInstance(
            title: String?,
            content: String?,
            showNegative: Boolean = true,
            positiveText: String? = null
        ): CommonConfirmDialog {
            val args = Bundle().apply {
                putString("title", title)
                putString("content", content)
                putBoolean("showNegative", showNegative)
                putString("positiveText", positiveText)
            }
            val fragment = CommonConfirmDialog()
            fragment.arguments = args
            return fragment
        }

    }

}
