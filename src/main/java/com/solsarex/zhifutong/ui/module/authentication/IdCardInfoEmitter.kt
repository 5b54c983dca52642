/*
 * Reads an image file and emits it as one Base64 string, then completes. Files over 300 KB (307200
 * bytes) are first compressed by quality.
 */
package com.solsarex.zhifutong.ui.module.authentication

import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.ImageUtils
import io.reactivex.rxjava3.core.FlowableEmitter
import io.reactivex.rxjava3.core.FlowableOnSubscribe
import java.io.File

class IdCardInfoEmitter(private val filePath: String) : FlowableOnSubscribe<String> {
    override fun subscribe(emitter: FlowableEmitter<String>) {
        val fileSize = File(filePath).length()
        val bitmap = ImageUtils.getBitmap(filePath)
        // The file's length on disk, not the bitmap size, decides whether to compress; a 400 KB
        // file is compressed, a 100 KB one is not.
        val bytes = if (fileSize > 300 * 1024) {//大于300k，压缩照片
            ImageUtils.compressByQuality(
                bitmap,
                300 * 1024L
            )
        } else {
            null
        }
        emitter.onNext(EncodeUtils.base64Encode2String(bytes ?: ImageUtils.bitmap2Bytes(bitmap)))
        emitter.onComplete()
    }
}
