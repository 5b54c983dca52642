/*
 * Click listener that only dismisses the AlertDialog given to its constructor, whatever view is
 * clicked.
 */
package com.solsarex.zhifutong.ui.module.authentication

import android.view.View
import androidx.appcompat.app.AlertDialog

class SampleDialogClickListener(private var dialog: AlertDialog) : View.OnClickListener{
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
