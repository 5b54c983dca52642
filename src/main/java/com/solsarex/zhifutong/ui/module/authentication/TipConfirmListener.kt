/*
 * Confirm callback for a CommonConfirmDialog that only dismisses that same dialog.
 */
package com.solsarex.zhifutong.ui.module.authentication

import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog

class TipConfirmListener(private val dialog: CommonConfirmDialog) :
    CommonConfirmDialog.OnClickListener {
    override fun onConfirm() {
        dialog.dismiss()
    }
}
