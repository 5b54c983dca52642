/*
 * Shows a full-width, bottom-anchored sheet styled with BottomDialog. Each show call inflates the
 * layout anew and wires its three options to the Listener and to dismiss. Taking a photo reports
 * 1, choosing the gallery reports 2, and cancel reports nothing.
 */
package com.solsarex.zhifutong.ui.view.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.solsarex.zhifutong.R

class SelectPicModeDialog(context: Context) : AlertDialog(context, R.style.BottomDialog) {

    private var mListener: Listener? = null

    init {
        // Called in init, before any content exists, because window features must be requested
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    fun setListener(l: Listener) {
        mListener = l
    }

    override fun show() {
        // super.show() runs first, so the AlertDialog setup has already happened; the
        // setContentView below replaces that content, and the window settings are applied after
        // it.
        super.show()
        val view = layoutInflater.inflate(R.layout.dialog_select_pic_mode, null)
        view.findViewById<View>(R.id.tv_take_photo).setOnClickListener {
            mListener?.onSelect(1)
            dismiss()
        }
        view.findViewById<View>(R.id.tv_galley).setOnClickListener {
            mListener?.onSelect(2)
            dismiss()
        }
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
        setContentView(view)
        window!!.setGravity(Gravity.BOTTOM)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Clears FLAG_ALT_FOCUSABLE_IM so that the window's interaction with the input method is
        // not inverted.
        window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
    }

    interface Listener {
        fun onSelect(type: Int)
    }

}
