/*
 * Presents a consent dialog that back presses and outside touches cannot dismiss, showing a fixed
 * notice in which the two bracketed agreement titles are colored and open web pages. Declining
 * finishes the host activity. Agreeing stores false under sp_is_first through SpUtils and then
 * notifies the registered OnClickListener. The dialog never dismisses itself, so what follows is
 * up to that listener.
 */
package com.solsarex.zhifutong.ui.view.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.UiUtils
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.module.CommonWebActivity
import com.solsarex.zhifutong.utils.Constant

class PrivacyDialog : DialogFragment() {

    private var listener: OnClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // isCancelable blocks cancelling with the back key and setCanceledOnTouchOutside blocks
        // outside taps, which leaves the two buttons as the only way out.
        isCancelable = false
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            decorView.setPadding(UiUtils.dp2px(40F), 5, UiUtils.dp2px(40F), 5)
            val layoutParams = attributes
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT // 宽度为全屏
            attributes = layoutParams
        }
        val view = inflater.inflate(R.layout.dialog_privacy, container)
        initView(view)
        return view
    }

    /**
     * 初始化界面
     *
     * @param view 布局view
     */
    private fun initView(view: View) {
        val tvContent = view.findViewById<TextView>(R.id.tv_content)

        val content =
            "请你务必谨慎阅读、充分理解服务协议和隐私政策各条款，" +
                "为了保障向您提供服务的安全稳定运行，我们需要您提供设备型号和操作日志等个人信息。" +
                "你可以在设置中查看、变更、删除个人信息并管理你的授权\n" +
                "您可阅读《用户协议》，《隐私声明》了解详细信息。如您同意，请点击同意并开始接受我们的服务"

        val spannableString = SpannableString(content)

        // Each title is six characters (two brackets plus four inside), so the range index to
        // index+6 covers exactly one bracketed title. The same ranges are reused for both the
        // color spans and the click spans.
        val serviceIndexOf = content.indexOf("《用户协议》")
        val privacyIndexOf = content.indexOf("《隐私声明》")

        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#FABDB3")),
            serviceIndexOf,
            serviceIndexOf + 6,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#FABDB3")),
            privacyIndexOf,
            privacyIndexOf + 6,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Each ClickableSpan opens CommonWebActivity with its URL constant and false.
        // updateDrawState does not call super, so ClickableSpan's link color and underline are
        // never applied and the ForegroundColorSpan color shows instead; the underline is also
        // turned off explicitly.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                CommonWebActivity.start(activity!!, Constant.SERVICE_AGREEMENT_URL, false)
            }

            override fun updateDrawState(ds: TextPaint?) {
                ds?.isUnderlineText = false
            }
        }, serviceIndexOf, serviceIndexOf + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                CommonWebActivity.start(activity!!, Constant.PRIVACY_POLICY_URL, false)
            }

            override fun updateDrawState(ds: TextPaint?) {
                ds?.isUnderlineText = false
            }
        }, privacyIndexOf, privacyIndexOf + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        tvContent.text = spannableString
        // LinkMovementMethod routes touches to the ClickableSpans. The transparent highlight hides
        // the tint that would otherwise show while a link is pressed.
        tvContent.movementMethod = LinkMovementMethod.getInstance()
        tvContent.highlightColor = Color.TRANSPARENT

        // Declining closes the whole host activity, not just the dialog.
        view.findViewById<View>(R.id.tv_cancel)?.setOnClickListener { activity?.finish() }
        view.findViewById<View>(R.id.tv_confirm)?.setOnClickListener {
            // The flag is written before the listener runs, so it is already false by the time the
            // listener acts.
            SpUtils.put("sp_is_first", false)
            listener?.onConfirm()
        }

    }

    interface OnClickListener {
        fun onConfirm()
    }

    fun setOnClickListener(l: OnClickListener) {
        listener = l
    }

}
