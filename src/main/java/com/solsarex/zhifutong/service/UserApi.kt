/*
 * Declares the HTTP endpoints for the user's account: registration and login, SMS codes, profile
 * and passwords, messages and push settings, rebates, profit and trading figures, the wallet, QR
 * codes, aging settings and voice devices. Each method returns a Retrofit Flowable that sends its
 * request when subscribed. Every answer except the three OCR calls comes wrapped in ResponseData,
 * which the caller has to unwrap. Form calls pair @FormUrlEncoded with @Field, JSON calls take a
 * RequestBody the caller has built, and GET calls pass @Query parameters.
 */
package com.solsarex.zhifutong.service

import com.solsarex.zhifutong.entity.AgingEntity
import com.solsarex.zhifutong.entity.AppVersionEntity
import com.solsarex.zhifutong.entity.Balance
import com.solsarex.zhifutong.entity.BankCardInfoEntity
import com.solsarex.zhifutong.entity.BusinessLicenseInfo
import com.solsarex.zhifutong.entity.CusInfo
import com.solsarex.zhifutong.entity.IdCardInfo
import com.solsarex.zhifutong.entity.IncomeEntity
import com.solsarex.zhifutong.entity.ListData
import com.solsarex.zhifutong.entity.LoginResult
import com.solsarex.zhifutong.entity.MessageItem
import com.solsarex.zhifutong.entity.ModeEntity
import com.solsarex.zhifutong.entity.MsgPushConfigEntity
import com.solsarex.zhifutong.entity.PayInfoEntity
import com.solsarex.zhifutong.entity.ProfitHeadEntity
import com.solsarex.zhifutong.entity.QInfoEntity
import com.solsarex.zhifutong.entity.RebateEntity
import com.solsarex.zhifutong.entity.RebateHeadEntity
import com.solsarex.zhifutong.entity.RedisOrder
import com.solsarex.zhifutong.entity.ResponseData
import com.solsarex.zhifutong.entity.TodayTrading
import com.solsarex.zhifutong.entity.UserConfig
import io.reactivex.rxjava3.core.Flowable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Each path starts with a slash, so Retrofit resolves it against the host root of the base URL and
 * drops any path segment the base URL carries.
 */
interface UserApi {
    @FormUrlEncoded
    @POST("/sys/sms/registerCode")
    fun sendValidateCodeToRegister(@Field("mobile") mobile: String): Flowable<ResponseData<Any>>

    /**
     * The RequestBody is sent as it is, so the caller chooses both the JSON and its media type, as
     * ShopCollectionService's jsonBody does.
     */
    @POST("/sys/user/register")
    fun regist(@Body body: RequestBody): Flowable<ResponseData<Any>>

    @FormUrlEncoded
    @POST("/sys/user/loginByPwd")
    fun loginByPwd(@Field("mobile") mobile: String?, @Field("password") password: String, @Field("jpushId") jpushId: String?): Flowable<ResponseData<LoginResult>>

    /**
     * Logs in with a loginToken instead of credentials; as above, a null token or jpushId is left
     * out of the form.
     */
    @FormUrlEncoded
    @POST("/sys/user/loginByPhone")
    fun loginByPhone(@Field("loginToken") loginToken: String?, @Field("jpushId") jpushId: String?): Flowable<ResponseData<LoginResult>>

    @GET("/sys/user/getPhone")
    fun getPhone(@Query("loginToken") loginToken: String?): Flowable<ResponseData<CusInfo>>

    @FormUrlEncoded
    @POST("/sys/sms/loginCode")
    fun sendValidateCodeToLogin(@Field("mobile") mobile: String?): Flowable<ResponseData<Any>>

    @POST("/sys/user/loginByCode")
    fun loginByCode(@Body body: RequestBody): Flowable<ResponseData<LoginResult>>

    @FormUrlEncoded
    @POST("/sys/sms/forgetPwdCode")
    fun sendValidateCodeToForgetPwd(@Field("mobile") mobile: String?): Flowable<ResponseData<Any>>

    @POST("/sys/user/forgetPwd")
    fun forgetPwd(@Body body: RequestBody): Flowable<ResponseData<Any>>

    /**
     * The version goes in the query string and is omitted when null; the answer is parsed as
     * AppVersionEntity.
     */
    @GET("/sys/app/checkVersion")
    fun checkVersion(@Query("version") version: String?): Flowable<ResponseData<AppVersionEntity>>

    // The three recognition calls go to their own hosts and answer with the bare entity.
    @POST("/ocr/bankcard")
    fun getCardInfo(@Body body: RequestBody): Flowable<BankCardInfoEntity>

    @POST("/ocr/bizlicense")
    fun getBusinessLicenseInfo(@Body body: RequestBody): Flowable<BusinessLicenseInfo>

    /**
     * The ID card reply is parsed straight into IdCardInfo, so its fields are the only data; there
     * is no code or msg to check.
     */
    @POST("/ocr/idcard")
    fun getIdenticationInfo(@Body body: RequestBody): Flowable<IdCardInfo>

    @POST("/sys/yl/settleAccts")
    fun settleAccts(@Body body: RequestBody): Flowable<ResponseData<Any>>

    /**
     * The call has no parameters, so nothing in the method itself names the user.
     */
    @GET("/sys/user/cusInfo")
    fun getCusInfo(): Flowable<ResponseData<CusInfo>>

    @POST("/sys/payment/delRedisPaymentQrcode")
    fun delRedisPaymentQrcode(): Flowable<ResponseData<Any>>

    @POST("/sys/user/modifyCusInfo")
    fun modifyCusInfo(@Body body: RequestBody): Flowable<ResponseData<Any>>

    @POST("/sys/sms/modifyPayPwdCode")
    fun sendValidateCodeToModifyPwd(): Flowable<ResponseData<Any>>

    @POST("/sys/sms/cancelAccountCode")
    fun cancelAccountValidateCode(): Flowable<ResponseData<Any>>

    /**
     * The captcha answer is untyped; cancelAccount later sends a picCode and a uuid along with the
     * SMS code.
     */
    @GET("/sys/captcha")
    fun getCaptcha(): Flowable<ResponseData<Any>>

    /**
     * All three fields are nullable and null ones are left out, so the form may carry fewer than
     * three pairs.
     */
    @FormUrlEncoded
    @POST("/sys/user/cancelAccount")
    fun cancelAccount(@Field("smsCode") smsCode: String?, @Field("picCode") picCode: String?, @Field("uuid") uuid: String?): Flowable<ResponseData<Any>>

    @POST("/sys/ylPayPwd/modify")
    fun acctPasswordsModify(@Body body: RequestBody): Flowable<ResponseData<Any>>

    @POST("/sys/sms/modifyLoginPwdCode")
    fun sendValidateCodeToModifyAccountPwd(): Flowable<ResponseData<Any>>

    /**
     * All three parameters are non-null, so every pair is always sent, including both copies of
     * the new password.
     */
    @FormUrlEncoded
    @POST("/sys/user/modifyPwd")
    fun modifyAccountPwdByUserId(@Field("pwd") pwd: String, @Field("confirmPwd") confirmPwd: String, @Field("validateCode") validateCode: String): Flowable<ResponseData<Any>>

    /**
     * isOpen travels as text rather than as a boolean, so the caller decides its exact values.
     */
    @FormUrlEncoded
    @POST("/sys/msg/isOpenPush")
    fun isOpenPushMsg(@Field("isOpen") isOpen: String): Flowable<ResponseData<Any>>

    /**
     * All three settings are non-null text and are sent together in one form.
     */
    @FormUrlEncoded
    @POST("/sys/msg/pushBillConfig")
    fun setPushBillConfig(@Field("billType") billType: String, @Field("isOpen") isOpen: String, @Field("pushDate") pushDate: String): Flowable<ResponseData<Any>>

    @GET("/sys/msg/pushConfig")
    fun getMsgPushConfig(): Flowable<ResponseData<MsgPushConfigEntity>>

    /**
     * Either argument may be null and is then left out of the form, which lets one method cover
     * both a single msgId and the isAll case.
     */
    @FormUrlEncoded
    @POST("/sys/msg/read")
    fun readMsg(@Field("msgId") msgId: String?, @Field("isAll") isAll: String?): Flowable<ResponseData<Any>>

    @POST("/sys/msg/clearAll")
    fun clearAllMsg(): Flowable<ResponseData<Any>>

    /**
     * Paging travels in the JSON body, and the page comes back as ListData of MessageItem.
     */
    @POST("/sys/msg/page")
    fun getMsgList(@Body body: RequestBody): Flowable<ResponseData<ListData<MessageItem>>>

    /**
     * The count is typed Any, so callers must convert whatever the converter produced before using
     * it as a number.
     */
    @GET("/sys/msg/unreadCount")
    fun getUnReadMsgCount(): Flowable<ResponseData<Any>>

    @GET("/sys/rebate/head")
    fun getRebateHead(): Flowable<ResponseData<RebateHeadEntity>>

    @POST("/sys/rebate/page")
    fun getRebateList(@Body body: RequestBody): Flowable<ResponseData<ListData<RebateEntity>>>

    @GET("/sys/trading/today")
    fun getTodayTrading(): Flowable<ResponseData<TodayTrading>>

    @GET("/sys/yl/wallet/balance")
    fun getBalance(): Flowable<ResponseData<Balance>>

    /**
     * money and remark may each be null and are then dropped from the form; the resulting code
     * data comes back untyped.
     */
    @FormUrlEncoded
    @POST("/sys/qrcode/encrQrCodeData")
    fun encrQrCodeData(@Field("money") money: String?, @Field("remark") remark: String?): Flowable<ResponseData<Any>>

    @FormUrlEncoded
    @POST("/sys/qrcode/paymentEncrQrCodeData")
    fun paymentEncrQrCodeData(@Field("payType") payType: String?): Flowable<ResponseData<Any>>

    @GET("/sys/payment/redisPaymentQrcode")
    fun getRedisPaymentQrcode(): Flowable<ResponseData<RedisOrder>>

    /**
     * Unlike the other QR calls, qrCodeData is non-null, so it is always sent; the answer is read
     * into QInfoEntity.
     */
    @FormUrlEncoded
    @POST("/sys/qrcode/decrQrCodeData")
    fun decrQrCodeData(@Field("qrCodeData") qrCodeData: String): Flowable<ResponseData<QInfoEntity>>

    /**
     * The order answer is PayInfoEntity, whose pay_url is URL-safe Base64 text.
     */
    @POST("/sys/order/zfbApp")
    fun orderZFBAPP(@Body body: RequestBody): Flowable<ResponseData<PayInfoEntity>>

    @POST("/sys/yl/wallet/payments")
    fun payments(@Body body: RequestBody): Flowable<ResponseData<Any>>

    @POST("/sys/yl/wallet/amesPayments")
    fun amesPayments(@Body body: RequestBody): Flowable<ResponseData<Any>>

    @POST("/sys/yl/wallet/withdrawals")
    fun withdrawals(@Body body: RequestBody): Flowable<ResponseData<Any>>

    @POST("/sys/yl/wallet/rateAmount")
    fun getRateAmount(@Body body: RequestBody): Flowable<ResponseData<Any>>

    @GET("/sys/profit/head")
    fun getProfitHead(): Flowable<ResponseData<ProfitHeadEntity>>

    /**
     * The profit list for one month comes back as a plain List with no ListData paging wrapper.
     */
    @GET("/sys/profit/list")
    fun getProfitList(@Query("month") month: String): Flowable<ResponseData<List<IncomeEntity>>>

    @GET("/sys/user/config")
    fun getConfig(): Flowable<ResponseData<UserConfig>>

    @POST("/sys/user/config/update")
    fun updateConfig(@Body body: RequestBody): Flowable<ResponseData<Any>>

    @GET("/sys/yl/applyMobile")
    fun getApplyMobile(): Flowable<ResponseData<Any>>

    /**
     * The current aging setting is read as ModeEntity, while getAgingList returns the choices as
     * AgingEntity items.
     */
    @GET("/sys/aging")
    fun getAging(): Flowable<ResponseData<ModeEntity>>

    @FormUrlEncoded
    @POST("/sys/aging/update")
    fun updateAging(@Field("aging") aging: String): Flowable<ResponseData<Any>>

    @GET("/sys/aging/list")
    fun getAgingList(): Flowable<ResponseData<List<AgingEntity>>>

    /**
     * No argument is sent, so the request carries no target state.
     */
    @POST("/sys/user/voice/toggle")
    fun updateIsOpenVoice(): Flowable<ResponseData<Any>>

    @FormUrlEncoded
    @POST("/sys/voice/bind")
    fun bindVoiceDevice(@Field("deviceId") deviceId: String): Flowable<ResponseData<Any>>

    @GET("/sys/voice/detail")
    fun getVoiceDetail(): Flowable<ResponseData<Any>>

    /**
     * A null encrQrCode is left out of the form instead of being sent empty.
     */
    @FormUrlEncoded
    @POST("/sys/qrcode/bind")
    fun bindEncrQrCodeData(@Field("encrQrCode") encrQrCode: String?): Flowable<ResponseData<Any>>
}
