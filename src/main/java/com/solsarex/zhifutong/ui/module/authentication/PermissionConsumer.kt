/*
 * Handles the result of the storage permission request: if it is granted, opens the picture-mode
 * dialog wired to PicModeListener; otherwise, shows a toast.
 */
package com.solsarex.zhifutong.ui.module.authentication

import cn.solsarex.android.common.util.ToastUtils
import com.solsarex.zhifutong.ui.view.dialog.SelectPicModeDialog
import io.reactivex.functions.Consumer

internal class PermissionConsumer(val activity: AuthenticationActivity) :
    Consumer<Boolean> {
    override fun accept(granted: Boolean) {
        if (granted) { // 用户已经同意该权限
            val dialog = SelectPicModeDialog(activity)
            dialog.setListener(PicModeListener(this))
            dialog.show()
        } else { // 用户拒绝了该权限
            ToastUtils.showShort("读取内存卡权限被拒绝")
        }
    }
}
