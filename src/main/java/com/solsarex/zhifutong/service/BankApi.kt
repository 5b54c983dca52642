/*
 * Declares the Retrofit endpoints for bank data and settlement cards. They look up banks by name
 * or card number and list areas and branches for a chosen bank. They also list, set as default,
 * unset and delete the user's settlement cards, and list related accounts. Each method returns a
 * cold Flowable of ResponseData, with paged results wrapped in ListData and flat results as List.
 */
package com.solsarex.zhifutong.service

import com.solsarex.zhifutong.entity.Account
import com.solsarex.zhifutong.entity.BankArea
import com.solsarex.zhifutong.entity.BankBranch
import com.solsarex.zhifutong.entity.BankCardInfo
import com.solsarex.zhifutong.entity.BankInfo
import com.solsarex.zhifutong.entity.ListData
import com.solsarex.zhifutong.entity.ResponseData

import io.reactivex.rxjava3.core.Flowable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Query and form values declared nullable are left out of the request when null. For example,
 * getBankBranchList with a null ylBankBranchName sends only cityName and bankCode. settleAcctsDel
 * takes a raw RequestBody instead of a converted entity.
 */
interface BankApi {
    //根据银行名称获取银行列表
    @GET("/sys/yl/bank/ylBankList")
    fun getBankList(@Query("bankName") bankName: String?): Flowable<ResponseData<ListData<BankInfo>>>

    //根据银行卡号获取银行编码
    @GET("/sys/yl/bank/getBankCode")
    fun getBankCode(@Query("cardNo") cardNo: String?): Flowable<ResponseData<BankInfo>>

    //获取银行区域列表
    @GET("/sys/yl/bank/ylAreaList")
    fun getBankAreaList(@Query("shortNo") shortNo: String?): Flowable<ResponseData<List<BankArea>>>

    //获取支行列表
    @FormUrlEncoded
    @POST("/sys/yl/bank/ylBankBranchList")
    fun getBankBranchList(
            @Field("cityName") cityName: String?,
            @Field("bankCode") bankCode: String?,
            @Field("ylBankBranchName") ylBankBranchName: String?
    ): Flowable<ResponseData<ListData<BankBranch>>>

    //查询结算卡列表
    @POST("/sys/yl/bankListByUserId")
    fun bankListByUserId(): Flowable<ResponseData<List<BankCardInfo>>>

    //设置默认结算卡
    @GET("/sys/yl/updateIsDefault")
    fun updateIsDefault(@Query("settleAcctId") settleAcctId: String): Flowable<ResponseData<Any>>

    //取消默认结算卡
    @GET("/sys/yl/delDefault")
    fun delDefault(@Query("settleAcctId") settleAcctId: String): Flowable<ResponseData<Any>>

    //删除结算卡
    @POST("/sys/yl/settleAcctsDel")
    fun settleAcctsDel(@Body body: RequestBody): Flowable<ResponseData<Any>>

    //获取关联账户列表
    @POST("/sys/yl/wallet/getYlRelAcctList")
    fun getYlRelAcctList(): Flowable<ResponseData<List<Account>>>
}
