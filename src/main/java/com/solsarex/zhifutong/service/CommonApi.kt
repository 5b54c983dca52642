/*
 * Retrofit interface for shared services: raw file download by absolute URL, multipart image
 * upload, and fetching the public key. CommonService creates it and adds threading and caching.
 */
package com.solsarex.zhifutong.service

import com.solsarex.zhifutong.entity.PublicKey
import com.solsarex.zhifutong.entity.ResponseData
import com.solsarex.zhifutong.entity.UploadResult
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Streaming
import retrofit2.http.Url

interface CommonApi {
    @GET
    @Streaming
    fun download(@Url url: String): Observable<ResponseBody>

    @Multipart
    @POST("/sys/file/uploadImgs")
    fun uploadImage(@Part parts: MutableList<MultipartBody.Part>): Flowable<ResponseData<MutableList<UploadResult>>>

    //获取公钥
    @GET("/sys/ylPayPwd/getPublicKey")
    fun getPublicKey(): Flowable<ResponseData<PublicKey>>
}
