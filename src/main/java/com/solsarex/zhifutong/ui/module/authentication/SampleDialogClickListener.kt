package com.solsarex.zhifutong.ui.module.authentication

import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * The dialog is held in a Ref so the listener can be created before the dialog is assigned;
 * element must be an AlertDialog by click time or the cast throws.
 */
class SampleDialogClickListener(private var dialog: Ref.ObjectRef<out Any>) : View.OnClickListener{
    override fun onClick(v: View?) {
        (dialog.element as AlertDialog).dismiss()
    }
}
