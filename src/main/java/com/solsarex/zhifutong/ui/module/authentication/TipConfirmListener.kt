package com.solsarex.zhifutong.ui.module.authentication

import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import kotlin.jvm.internal.Ref

/**
 * Reads the dialog through a Ref at click time; element must then be a CommonConfirmDialog or the
 * cast throws.
 */
class TipConfirmListener(private val dialog: Ref.ObjectRef<out Any>) :
    CommonConfirmDialog.OnClickListener {
    override fun onConfirm() {
        (dialog.element as CommonConfirmDialog).dismiss()
    }
}
