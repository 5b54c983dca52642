/*
 * Entry points for shared network operations built on CommonApi. The download call returns the raw
 * stream with no scheduler applied, so the caller decides the threads. The upload call assembles a
 * multipart form. The public-key call returns a cached key while it stays valid and otherwise asks
 * the server.
 */
package com.solsarex.zhifutong.service

import cn.solsarex.android.common.http.flowable.RxHelper
import cn.solsarex.android.common.util.SpUtils
import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.entity.PublicKey
import com.solsarex.zhifutong.entity.ResponseData
import com.solsarex.zhifutong.entity.UploadResult
import com.solsarex.zhifutong.utils.DateUtil
import com.solsarex.zhifutong.utils.HttpUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

object CommonService {

    /**
     * No subscribeOn or observeOn is applied here. The request runs on whatever thread subscribes,
     * which must not be the main thread.
     */
    fun download(url: String): Observable<ResponseBody> {
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(CommonApi::class.java).download(url)
    }

    fun uploadImage(file: File, upload2Yl : Boolean = false): Flowable<ResponseData<MutableList<UploadResult>>> {
        // The parts are built with the FORM type and then extracted into a list, because the API
        // method takes the parts rather than a whole MultipartBody.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val body = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        builder.addFormDataPart("files", file.name, body)
        // The flag is sent as the text "true" or "false".
        builder.addFormDataPart("upload2Yl", upload2Yl.toString())
        val parts = builder.build().parts()
        return HttpUtils.retrofit(MyApplication.BASE_URL)
            .create(CommonApi::class.java)
            .uploadImage(parts)
            .compose(RxHelper.ioMainThread())
    }

    fun getPublicKey(): Flowable<ResponseData<PublicKey>> {
        // This method only reads the cached key; it does not store the key it fetches.
        val publicKey = SpUtils.get("sp_public_key", PublicKey::class.java)
        // Fetch a fresh key when none is cached or the cached one expires within a minute
        if (publicKey == null || DateUtil.dateStrStampMinute(publicKey.effectiveTime) - System.currentTimeMillis() <= 60 * 1000) {
            return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(CommonApi::class.java).getPublicKey()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        } else {
            // Builds a synthetic success envelope with code "200" around the cached key, so
            // subscribers handle both paths the same way. It emits once and then completes, on the
            // subscribing thread, because no schedulers are added.
            return Flowable.create<ResponseData<PublicKey>>({
                val data = ResponseData<PublicKey>()
                data.code = "200"
                data.data = publicKey
                it.onNext(data)
                it.onComplete()
            }, BackpressureStrategy.LATEST)
        }
    }
}
