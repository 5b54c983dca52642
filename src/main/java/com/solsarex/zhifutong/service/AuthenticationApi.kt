/*
 * Declares the Retrofit endpoints for personal and company verification: requesting an SMS code,
 * submitting or renewing a personal or company application, reading back their status or details,
 * and fetching the xw agreement. Each method returns a cold Flowable of ResponseData, so no
 * request is sent until something subscribes.
 */
package com.solsarex.zhifutong.service

import com.solsarex.zhifutong.entity.AgreementData
import com.solsarex.zhifutong.entity.CompanyApply
import com.solsarex.zhifutong.entity.PersonalApply
import com.solsarex.zhifutong.entity.ResponseData

import io.reactivex.rxjava3.core.Flowable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthenticationApi {
    //获取验证码
    @POST("/sys/yl/cusApplicationSmsCodes")
    @FormUrlEncoded
    fun getSmsCode(@Field("mobile") mobile: String?): Flowable<ResponseData<Any>>

    //个人认证
    @POST("/sys/yl/personalApply")
    fun personalApply(@Body body: PersonalApply): Flowable<ResponseData<PersonalApply>>

    //个人认证续签
    @POST("/sys/yl/personalRenew")
    fun personalRenew(@Body body: PersonalApply): Flowable<ResponseData<Any>>

    //查询个人认证状态
    @GET("/sys/yl/personalApplyDeatil")
    fun getPersonalApplyStatus(): Flowable<ResponseData<PersonalApply>>

    //企业认证
    @POST("/sys/yl/mchApplications")
    fun companyApply(@Body body: CompanyApply): Flowable<ResponseData<CompanyApply>>

    //企业认证续签
    @POST("/sys/yl/mchApplicationsRenew")
    fun companyRenew(@Body body: CompanyApply): Flowable<ResponseData<CompanyApply>>

    //获取提交的企业认证审核详细信息
    @GET("/sys/yl/mchApplicationsDetail")
    fun getCompanyApplyDetail(): Flowable<ResponseData<CompanyApply>>

    //获取xw协议
    @POST("/sys/yl/xwAgreement")
    fun getXwAgreement(@Body requestBody: RequestBody): Flowable<ResponseData<AgreementData>>
}
