/*
 * Opens the camera screen after the user picks a picture mode, telling it where to save the photo
 * and which document kind to expect.
 */
package com.solsarex.zhifutong.ui.module.authentication

import android.content.Intent
import com.baidu.ocr.ui.camera.CameraActivity
import com.solsarex.zhifutong.ui.view.dialog.SelectPicModeDialog
import com.solsarex.zhifutong.utils.FileUtil

internal class PicModeListener(private val consumer: PermissionConsumer) :
    SelectPicModeDialog.Listener {
    override fun onSelect(type: Int) {
        val intent =
            Intent(consumer.activity, CameraActivity::class.java)
        intent.putExtra(
            "outputFilePath",
            FileUtil.getSaveFile(consumer.activity.application).absolutePath
        )
        // The activity's mUploadType picks the content type: 1 gives "IDCardFront", 2 gives
        // "IDCardBack", 3 gives "general", and any other value, such as 0 or 4, gives "bankCard".
        val apiType: String =
            if (consumer.activity.mUploadType == 1) //1:为身份证正面
                "IDCardFront" else if (consumer.activity.mUploadType == 2) //2:为身份证反面
                "IDCardBack" else if (consumer.activity.mUploadType == 3) //3:营业执照
                "general" else "bankCard"
        intent.putExtra("contentType", apiType)
        // The mode picked in the dialog is passed on unchanged as "type".
        intent.putExtra("type", type)
        // Every upload type returns under the same REQUEST_CODE_BANKCARD, so the result handler
        // must tell the types apart by mUploadType.
        consumer.activity.startActivityForResult(
            intent,
            consumer.activity.REQUEST_CODE_BANKCARD
        )
    }
}
