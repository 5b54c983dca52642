/*
 * Reads an image file and emits it as one Base64 string, then completes. Files over 300 KB (307200
 * bytes) are first compressed by quality, and the string is logged before it is emitted.
 */
package com.solsarex.zhifutong.ui.module.authentication

import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import io.reactivex.rxjava3.core.FlowableEmitter
import io.reactivex.rxjava3.core.FlowableOnSubscribe
import java.io.File

class CardInfoEmitter(private val filePath: String) : FlowableOnSubscribe<String> {
    override fun subscribe(emitter: FlowableEmitter<String>) {
        val fileSize = File(filePath).length()
        val bitmap = ImageUtils.getBitmap(filePath)
        // Only a file longer than 307200 bytes is compressed; a 500 KB file is compressed, while a
        // 300 KB file is encoded from the full bitmap.
        val bytes = if (fileSize > 300 * 1024) {//大于300k，压缩照片
            ImageUtils.compressByQuality(
                bitmap,
                300 * 1024L
            )
        } else {
            null
        }
        val base64Encode2String =
            EncodeUtils.base64Encode2String(bytes ?: ImageUtils.bitmap2Bytes(bitmap))
        LogUtils.i(base64Encode2String)
        emitter.onNext(base64Encode2String)
        emitter.onComplete()
    }
}
