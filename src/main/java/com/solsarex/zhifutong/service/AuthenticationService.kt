/*
 * Wraps AuthenticationApi so each request runs on the RxJava IO scheduler and its result arrives
 * on the Android main thread. Every method asks HttpUtils for a Retrofit bound to
 * MyApplication.BASE_URL, creates the API proxy and returns the resulting Flowable without
 * subscribing. Subscription and disposal are left to the caller. Only getXwAgreement builds its
 * own request, assembling a JSON body from its arguments.
 */
package com.solsarex.zhifutong.service

import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.entity.AgreementData
import com.solsarex.zhifutong.entity.CompanyApply
import com.solsarex.zhifutong.entity.PersonalApply
import com.solsarex.zhifutong.entity.ResponseData
import com.solsarex.zhifutong.utils.HttpUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

object AuthenticationService {

    /**
     * subscribeOn moves the network work to an IO thread, and observeOn then delivers the response
     * and any error on the main thread, so subscribers can touch views directly.
     */
    fun getSmsCode(mobile: String?): Flowable<ResponseData<Any>> {
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(AuthenticationApi::class.java)
                .getSmsCode(mobile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun personalApply(personalApply: PersonalApply): Flowable<ResponseData<PersonalApply>> {
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(AuthenticationApi::class.java)
                .personalApply(personalApply)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Unlike personalApply, the renewal response is typed as Any, so callers get no PersonalApply
     * back.
     */
    fun personalRenew(personalApply: PersonalApply): Flowable<ResponseData<Any>> {
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(AuthenticationApi::class.java)
                .personalRenew(personalApply)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getPersonalApplyStatus(): Flowable<ResponseData<PersonalApply>> {
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(AuthenticationApi::class.java)
                .getPersonalApplyStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun companyApply(companyApply: CompanyApply): Flowable<ResponseData<CompanyApply>> {
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(AuthenticationApi::class.java)
                .companyApply(companyApply)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun companyRenew(companyApply: CompanyApply): Flowable<ResponseData<CompanyApply>> {
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(AuthenticationApi::class.java)
                .companyRenew(companyApply)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getCompanyApplyDetail(): Flowable<ResponseData<CompanyApply>> {
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(AuthenticationApi::class.java)
                .getCompanyApplyDetail()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * All five arguments may be null; see how null values are handled below.
     */
    fun getXwAgreement(
            idCardNumber: String?,
            idCardName: String?,
            mobileNumber: String?,
            xwFrontImageId: String?,
            xwBackImageId: String?
    ): Flowable<ResponseData<AgreementData>> {
        // JSONObject.put removes the key when the value is null, so a null argument is left out of
        // the body rather than sent as null. For example, a null xwBackImageId yields a body with
        // only four keys.
        val jsonObject = JSONObject()

        jsonObject.put("idCardNumber", idCardNumber)
        jsonObject.put("idCardName", idCardName)
        jsonObject.put("mobileNumber", mobileNumber)
        jsonObject.put("xwFrontImageId", xwFrontImageId)
        jsonObject.put("xwBackImageId", xwBackImageId)
        // The JSON text is sent as UTF-8 in a raw RequestBody, which Retrofit passes through
        // without its entity converter.
        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(AuthenticationApi::class.java)
                .getXwAgreement(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
