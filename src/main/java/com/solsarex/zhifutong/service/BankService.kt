/*
 * Wraps BankApi so each request runs on the RxJava IO scheduler and its result arrives on the
 * Android main thread. Every method gets a Retrofit for MyApplication.BASE_URL from HttpUtils,
 * creates the API proxy and returns the Flowable unsubscribed, so nothing is sent until the caller
 * subscribes. Parameters pass through unchanged except in settleAcctsDel, which packs its card id
 * and password into a JSON body.
 */
package com.solsarex.zhifutong.service

import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.entity.Account
import com.solsarex.zhifutong.entity.BankArea
import com.solsarex.zhifutong.entity.BankBranch
import com.solsarex.zhifutong.entity.BankCardInfo
import com.solsarex.zhifutong.entity.BankInfo
import com.solsarex.zhifutong.entity.ListData
import com.solsarex.zhifutong.entity.ResponseData
import com.solsarex.zhifutong.utils.HttpUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no fields, so its calls share no state and may run in any order.
 */
object BankService {

    ///根据银行名称获取银行列表
    fun getBankList(bankName: String?): Flowable<ResponseData<ListData<BankInfo>>> {
        // The order matters: subscribeOn places the request on an IO thread, and the observeOn
        // after it switches emissions and errors to the main thread.
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(BankApi::class.java)
                .getBankList(bankName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    //获取银行区域列表
    fun getBankAreaList(shortNo: String?): Flowable<ResponseData<List<BankArea>>> {
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(BankApi::class.java)
                .getBankAreaList(shortNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    //获取支行列表
    fun getBankBranchList(
            cityName: String?,
            bankCode: String?,
            ylBankBranchName: String? = null
    ): Flowable<ResponseData<ListData<BankBranch>>> {
        // ylBankBranchName defaults to null, which drops that form field, so the two-argument call
        // sends only cityName and bankCode.
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(BankApi::class.java)
                .getBankBranchList(cityName, bankCode, ylBankBranchName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    //查询结算卡列表
    fun bankListByUserId(): Flowable<ResponseData<List<BankCardInfo>>> {
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(BankApi::class.java)
                .bankListByUserId()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    //设置默认结算卡
    fun updateIsDefault(settleAcctId: String): Flowable<ResponseData<Any>> {
        // updateIsDefault and delDefault both send settleAcctId as a query parameter on a GET.
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(BankApi::class.java)
                .updateIsDefault(settleAcctId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    //取消默认结算卡
    fun delDefault(settleAcctId: String): Flowable<ResponseData<Any>> {
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(BankApi::class.java)
                .delDefault(settleAcctId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    //删除结算卡
    @Throws(JSONException::class)
    fun settleAcctsDel(settleAcctId: String, pwd: String): Flowable<ResponseData<Any>> {
        // The @Throws lists JSONException from JSONObject.put; with String keys and non-null
        // String values these puts do not throw.
        val jsonObject = JSONObject()
        jsonObject.put("settleAcctId", settleAcctId)
        jsonObject.put("pwd", pwd)
        // Both values go into one JSON object sent as UTF-8 text. For example, settleAcctId "12"
        // yields a body with exactly the keys settleAcctId and pwd.
        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(BankApi::class.java)
                .settleAcctsDel(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    //获取关联账户列表
    fun getYlRelAcctList(): Flowable<ResponseData<List<Account>>> {
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(BankApi::class.java)
                .getYlRelAcctList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    //根据银行卡号获取银行编码
    fun getBankCode(cardNo: String?): Flowable<ResponseData<BankInfo>> {
        // Uses the same call chain as getBankList; a null cardNo drops the query parameter from
        // the request.
        return HttpUtils.retrofit(MyApplication.BASE_URL)
                .create(BankApi::class.java)
                .getBankCode(cardNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
