/*
 * Wraps each client call to the backend, and to three fixed external image-recognition hosts, as
 * an RxJava Flowable. The request runs on the IO scheduler once subscribed, and its result is
 * delivered on the Android main thread. Simple calls hand their arguments straight to the UserApi
 * interface, while others first assemble a JSONObject and send it as an application/json request
 * body. Most calls go to MyApplication.BASE_URL. The bank-card, business-licence and identity-card
 * lookups use fixed hosts and return their entity without a ResponseData wrapper. In regist,
 * loginByPwd, forgetPwd and modifyAccountPwdByUserId, passwords pass through MD5Utils.md5 twice
 * before being sent.
 */
package com.solsarex.zhifutong.service

import android.text.TextUtils

import com.solsarex.zhifutong.MyApplication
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
import com.solsarex.zhifutong.utils.HttpUtils
import com.solsarex.zhifutong.utils.MD5Utils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.http.Field

/**
 * The object has no fields, so every method is independent: each call asks HttpUtils.retrofit for
 * a client and creates its own UserApi proxy instead of reusing one held here.
 */
object UserService {

    //sendValidateCode 发送验证码 (注册)
    fun sendValidateCodeToRegister(mobile: String): Flowable<ResponseData<Any>> {

        // The mobile number is passed straight to UserApi. subscribeOn(Schedulers.io()) puts the
        // network work on the IO pool, and observeOn(AndroidSchedulers.mainThread()) moves
        // emissions back to the UI thread; every method in this object ends with this same pair.
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).sendValidateCodeToRegister(mobile)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun regist(
        mobile: String?,
        validateCode: String,
        pwd: String?,
        confirmPwd: String?,
        invitationCode: String?
    ): Flowable<ResponseData<Any>> {

        // Android's JSONObject.put removes the key when the value is null, so a null mobile or
        // invitationCode is left out of the body rather than sent as null.
        val json = JSONObject()
        json.put("mobile", mobile)
        json.put("validateCode", validateCode)
        // pwd!! throws NullPointerException synchronously, before any Flowable exists, if the
        // caller passes null. The password is hashed by feeding MD5Utils.md5's output back into
        // MD5Utils.md5, and confirmPwd gets the same treatment so both are sent in the same form.
        json.put("pwd", MD5Utils.md5(MD5Utils.md5(pwd!!)))
        json.put("confirmPwd", MD5Utils.md5(MD5Utils.md5(confirmPwd!!)))
        json.put("invitationCode", invitationCode)

        // The JSON text becomes an OkHttp request body with a UTF-8 JSON media type; the same
        // construction recurs in every JSON-body method below.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).regist(body)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    //loginByPwd 密码登录
    fun loginByPwd(mobile: String?, password: String?, jpushId: String?): Flowable<ResponseData<LoginResult>> {
        // Unlike regist, the credentials go to UserApi as separate arguments rather than a JSON
        // body. password!! throws on null before the request is built, and the password is
        // double-hashed exactly as at registration.
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java)
            .loginByPwd(mobile, MD5Utils.md5(MD5Utils.md5(password!!)), jpushId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    //loginByPhone 一键登录
    fun loginByPhone(loginToken: String?, jpushId: String?): Flowable<ResponseData<LoginResult>> {
        // loginToken and jpushId are forwarded untouched, with no hashing or null check in this
        // method.
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java)
            .loginByPhone(loginToken, jpushId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Forwards loginToken unchanged; the reply is typed CusInfo, the same type getCusInfo returns.
     */
    fun getPhone(loginToken: String?): Flowable<ResponseData<CusInfo>> {
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java)
            .getPhone(loginToken)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    //sendValidateCode 发送验证码 (登录)
    fun sendValidateCodeToLogin(mobile: String?): Flowable<ResponseData<Any>> {

        // Same shape as sendValidateCodeToRegister, but it calls the login endpoint and accepts a
        // nullable mobile.
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).sendValidateCodeToLogin(mobile)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    //loginByCode 验证码登录
    fun loginByCode(
        mobile: String?,
        validateCode: String?,
        jpushId: String?,
        mobileType: String? = "0"
    ): Flowable<ResponseData<LoginResult>> {
        // mobileType defaults to "0" when the caller omits it. An explicit null removes the key
        // instead, because JSONObject.put with a null value deletes the mapping.
        val json = JSONObject()
        json.put("mobile", mobile)
        json.put("validateCode", validateCode)
        json.put("mobileType", mobileType)
        // jpushId is added only when it is non-null and non-empty, so an empty string is omitted
        // too. loginByPwd forwards jpushId as given.
        if (!jpushId.isNullOrEmpty()) {
            json.put("jpushId", jpushId)
        }
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java)
            .loginByCode(body)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    //sendValidateCode 发送验证码 (忘记密码)
    fun sendValidateCodeToForgetPwd(mobile: String?): Flowable<ResponseData<Any>> {

        // This validate-code variant differs from the other two only in the endpoint it calls.
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).sendValidateCodeToForgetPwd(mobile)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    //forgetPwd 忘记密码
    fun forgetPwd(mobile: String?, validateCode: String?, pwd: String?, confirmPwd: String?): Flowable<ResponseData<Any>> {
        // The double-hash rule from regist applies here: pwd!! and confirmPwd!! throw
        // NullPointerException on null, while a null mobile or validateCode just drops that key
        // from the JSON.
        val json = JSONObject()
        json.put("mobile", mobile)
        json.put("validateCode", validateCode)
        json.put("pwd", MD5Utils.md5(MD5Utils.md5(pwd!!)))
        json.put("confirmPwd", MD5Utils.md5(MD5Utils.md5(confirmPwd!!)))
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).forgetPwd(
            body
        )
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun checkVersion(version: String?): Flowable<ResponseData<AppVersionEntity>> {
        // version is forwarded as given, and the answer arrives as ResponseData<AppVersionEntity>.
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).checkVersion(version)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun getCardInfo(image: String?): Flowable<BankCardInfoEntity> {

        // A null image removes the "image" key, leaving only configure in the body.
        val json = JSONObject()
        json.put("image", image)
        // configure is a plain string that happens to contain JSON, not a nested object. The
        // serialized body therefore carries it as a quoted string with escaped inner quotes,
        // unlike getIdenticationInfo, which nests a real JSONObject.
        json.put("configure", "{\"card_type\":true}")

        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

        // This call bypasses BASE_URL and targets a fixed external host. Its reply is parsed
        // straight into BankCardInfoEntity, with no ResponseData wrapper.
        return HttpUtils.retrofit("https://yhk.market.alicloudapi.com").create(UserApi::class.java).getCardInfo(body)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    @Throws(JSONException::class)
    fun getBusinessLicenseInfo(image: String?): Flowable<BusinessLicenseInfo> {

        val json = JSONObject()
        // Only the image is sent; this host gets no configure entry.
        json.put("image", image)

        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

        // A second fixed external host; BusinessLicenseInfo is returned unwrapped.
        return HttpUtils.retrofit("https://bizlicense.market.alicloudapi.com").create(UserApi::class.java).getBusinessLicenseInfo(body)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    @Throws(JSONException::class)
    fun getIdenticationInfo(image: String?, side: String): Flowable<IdCardInfo> {
        val json = JSONObject()
        json.put("image", image)
        val json2 = JSONObject()
        // The value of the side parameter is sent under the key "side" inside a nested configure
        // object.
        json2.put("side", side)
        // json2 is put as a JSONObject, so it serializes as a nested object, giving a body of the
        // form {"image":…,"configure":{"side":…}}.
        json.put("configure", json2)
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
     // A third fixed host; the reply is read directly as IdCardInfo.
     return  HttpUtils.retrofit("https://cardnumber.market.alicloudapi.com").create(UserApi::class.java).getIdenticationInfo(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * name, bankCode, bankAcctNo, mobileNumber and smsCode are non-null Strings and are put
     * unconditionally, so these keys are always present, possibly as empty strings.
     */
    fun settleAccts(
        name: String,
        userType: String,
        cusId: String,
        mchId: String?,
        bankCode: String,
        bankAcctNo: String,
        mobileNumber: String,
        smsCode: String
    ): Flowable<ResponseData<Any>> {
        val json = JSONObject()
        // userType and cusId are added only when non-empty, so passing "" leaves them out entirely
        // rather than sending an empty value.
        if (userType.isNotEmpty()) json.put("userType", userType)
        if (cusId.isNotEmpty()) json.put("cusId", cusId)
        // mchId is nullable, and TextUtils.isEmpty treats both null and "" as empty, so either
        // case leaves the key out.
        if (!TextUtils.isEmpty(mchId)) json.put("mchId", mchId)
        json.put("bankCode", bankCode)
        json.put("name", name)
        json.put("bankAcctNo", bankAcctNo)
        json.put("mobileNumber", mobileNumber)
        json.put("smsCode", smsCode)
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).settleAccts(body)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Sends no arguments; the reply is typed CusInfo, the same type getPhone returns.
     */
    fun getCusInfo(): Flowable<ResponseData<CusInfo>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java)
            .getCusInfo().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Its name pairs with getRedisPaymentQrcode below, which reads into RedisOrder; this call
     * takes nothing and returns an untyped ResponseData<Any>.
     */
    fun delRedisPaymentQrcode(): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java)
            .delRedisPaymentQrcode().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    //修改用户信息(昵称和头像)
    fun modifyCusInfo(nickName: String?, headImage: String?): Flowable<ResponseData<Any>> {
        // Only non-empty values are included, so a caller can change just the nickname or just the
        // head image. With both empty or null, the body is the empty object {}.
        val json = JSONObject()
        if (!nickName.isNullOrEmpty()) {
            json.put("nickName", nickName)
        }
        if (!headImage.isNullOrEmpty()) {
            json.put("headImage", headImage)
        }
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).modifyCusInfo(body)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun sendValidateCodeToModifyPwd(): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).
        sendValidateCodeToModifyPwd().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    fun cancelAccountValidateCode(): Flowable<ResponseData<Any>> =

        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).cancelAccountValidateCode()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    fun getCaptcha(): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java)
            .getCaptcha()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * The three values are forwarded as separate arguments with no checks, so nulls reach UserApi
     * unchanged.
     */
    fun cancelAccount(smsCode: String?, picCode: String?, uuid: String?): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).
        cancelAccount(smsCode, picCode, uuid).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    @Throws(JSONException::class)
    fun acctPasswordsModify(pwd: String, confirmPwd: String, validateCode: String): Flowable<ResponseData<Any>> {
        val json = JSONObject()
        // pwd and confirmPwd are placed in the body exactly as passed; this method makes no
        // MD5Utils call, unlike modifyAccountPwdByUserId below.
        json.put("pwd", pwd)
        json.put("confirmPwd", confirmPwd)
        json.put("validateCode", validateCode)

        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).acctPasswordsModify(body)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun sendValidateCodeToModifyAccountPwd(): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java)
            .sendValidateCodeToModifyAccountPwd().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Hashes both passwords twice through MD5Utils.md5 before handing them to UserApi as separate
     * arguments, while validateCode goes unchanged. The parameters are non-null, so no !! is
     * needed.
     */
    fun modifyAccountPwdByUserId(pwd: String, confirmPwd: String, validateCode: String): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).modifyAccountPwdByUserId(
            MD5Utils.md5(MD5Utils.md5(pwd)),
            MD5Utils.md5(MD5Utils.md5(confirmPwd)),
            validateCode
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * The Boolean becomes the string "true" or "false" via toString before it reaches UserApi.
     */
    fun isOpenPushMsg(isOpen: Boolean): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java)
            .isOpenPushMsg(isOpen.toString())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * isOpen is turned into "true" or "false", while billType and pushDate are forwarded as
     * strings; an empty pushDate arrives as "".
     */
    fun setPushBillConfig(billType: String, isOpen: Boolean, pushDate: String): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).setPushBillConfig(
            billType, isOpen.toString(), if (pushDate.isEmpty()) "" else pushDate
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    fun getMsgPushConfig(): Flowable<ResponseData<MsgPushConfigEntity>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).getMsgPushConfig().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * msgId and isAll are nullable and are passed straight through to UserApi.
     */
    fun readMsg(@Field("msgId") msgId: String?, @Field("isAll") isAll: String?): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).readMsg(msgId, isAll).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    fun clearAllMsg(): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).clearAllMsg().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * size is sent under the key "pageSize", and both Ints become JSON numbers: pageNo 1 with size
     * 20 gives "pageNo":1 and "pageSize":20.
     */
    fun getMsgList(pageNo: Int, size: Int): Flowable<ResponseData<ListData<MessageItem>>> {
        val json = JSONObject()
        json.put("pageNo", pageNo)
        json.put("pageSize", size)
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).getMsgList(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun getUnReadMsgCount(): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).getUnReadMsgCount().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    fun getRebateHead(): Flowable<ResponseData<RebateHeadEntity>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).getRebateHead().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    fun getRebateList(pageNo: Int, pageSize: Int, startDate: String?, endDate: String?): Flowable<ResponseData<ListData<RebateEntity>>> {
        val json = JSONObject()
        json.put("pageNo", pageNo)
        json.put("pageSize", pageSize)
        // A null startDate or endDate removes that key, so leaving out both dates sends only the
        // two paging numbers.
        json.put("startDate", startDate)
        json.put("endDate", endDate)
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).getRebateList(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun getTodayTrading(): Flowable<ResponseData<TodayTrading>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).getTodayTrading().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    fun getBalance(): Flowable<ResponseData<Balance>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).getBalance().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * money and remark are passed through as nullable strings, and the result comes back untyped
     * as ResponseData<Any>.
     */
    fun encrQrCodeData(money: String?, remark: String?): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).encrQrCodeData(
            money, remark
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())


    fun paymentEncrQrCodeData(payType: String?): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).
        paymentEncrQrCodeData(payType).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    fun getRedisPaymentQrcode(): Flowable<ResponseData<RedisOrder>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java)
            .getRedisPaymentQrcode().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * The QR code text is forwarded unchanged, and the reply is typed QInfoEntity.
     */
    fun decrQrCodeData(qrCodeData: String): Flowable<ResponseData<QInfoEntity>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).decrQrCodeData(qrCodeData).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * Builds an order body for UserApi.orderZFBAPP and returns ResponseData<PayInfoEntity>; userId
     * and amount are non-null, so their keys are always present.
     */
    fun orderZFBAPP(
        userId: String,
        amount: String,
        remark: String?,
        qrCodeDataId: String?,
        orderNo: String?
    ): Flowable<ResponseData<PayInfoEntity>> {
        val json = JSONObject()
        json.put("userId", userId)
        json.put("amount", amount)
        // The remark parameter is written under the key "memo", whereas payments and amesPayments
        // use "remark". A null remark or qrCodeDataId removes its key.
        json.put("memo", remark)
        json.put("qrCodeDataId", qrCodeDataId)
        // orderNo is added only when non-null, so an empty string is still sent as "orderNo":"",
        // unlike loginByCode's isNullOrEmpty check.
        if (orderNo != null) {
            json.put("orderNo", orderNo)
        }
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).orderZFBAPP(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    @Throws(JSONException::class)
    fun payments(recvUserId: String, password: String, amount: String, remark: String?, qrCodeDataId: String, orderNo: String?): Flowable<ResponseData<Any>> {
        val json = JSONObject()
        json.put("recvUserId", recvUserId)
        // password is written as passed, with no MD5Utils call here. qrCodeDataId is non-null in
        // this method, unlike orderZFBAPP, so its key is always present.
        json.put("password", password)
        json.put("amount", amount)
        json.put("remark", remark)
        json.put("qrCodeDataId", qrCodeDataId)
        if (orderNo != null) {
            json.put("orderNo", orderNo)
        }
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).payments(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    }

    @Throws(JSONException::class)
    fun amesPayments(password: String, amount: String, remark: String?, qrCodeDataId: String, orderNo: String?): Flowable<ResponseData<Any>> {
        val json = JSONObject()
        // Builds the same body as payments minus recvUserId; orderNo follows the same
        // non-null-only rule.
        json.put("password", password)
        json.put("amount", amount)
        json.put("remark", remark)
        json.put("qrCodeDataId", qrCodeDataId)
        if (orderNo != null) {
            json.put("orderNo", orderNo)
        }
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).amesPayments(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    @Throws(JSONException::class)
    fun withdrawals(amount: String, settleAcctId: String, password: String, charged: String): Flowable<ResponseData<Any>> {
        val json = JSONObject()
        json.put("settleAcctId", settleAcctId)
        json.put("password", password)
        json.put("amount", amount)
        // The parameter named charged is sent under the key "rateAmount". All four values are
        // non-null strings, so every key is always present.
        json.put("rateAmount", charged)
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).withdrawals(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Sends only the amount and returns an untyped result; withdrawals takes its fee separately,
     * as the charged argument.
     */
    fun getRateAmount(amount: String): Flowable<ResponseData<Any>> {
        val json = JSONObject()
        json.put("amount", amount)
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).getRateAmount(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun getProfitHead(): Flowable<ResponseData<ProfitHeadEntity>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).getProfitHead().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * month is forwarded as a plain string, and the reply is a List of IncomeEntity rather than a
     * paged ListData.
     */
    fun getProfitList(month: String): Flowable<ResponseData<List<IncomeEntity>>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).getProfitList(month).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    fun getConfig(): Flowable<ResponseData<UserConfig>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).getConfig().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    fun updateConfig(isShowCapital: Boolean): Flowable<ResponseData<Any>> {
        val json = JSONObject()
        // Unlike isOpenPushMsg, the Boolean is put as a JSON boolean, so the body is
        // {"isShowCapital":true} or {"isShowCapital":false}, not a quoted string.
        json.put("isShowCapital", isShowCapital)
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).updateConfig(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun getApplyMobile(): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).
        getApplyMobile().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    fun getAging(): Flowable<ResponseData<ModeEntity>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).
        getAging().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * aging is forwarded as a string; getAging reads into ModeEntity and getAgingList into a List
     * of AgingEntity.
     */
    fun updateAging(aging: String): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).updateAging(aging).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    fun getAgingList(): Flowable<ResponseData<List<AgingEntity>>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).getAgingList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * No argument is sent, so nothing in this method states an on or off value.
     */
    fun updateIsOpenVoice(): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).updateIsOpenVoice().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * deviceId is non-null and forwarded unchanged.
     */
    fun bindVoiceDevice(deviceId: String): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).bindVoiceDevice(deviceId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    fun getVoiceDetail(): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).getVoiceDetail().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * encrQrCode is nullable and forwarded unchanged, and the result comes back untyped.
     */
    fun bindEncrQrCodeData(encrQrCode: String?): Flowable<ResponseData<Any>> =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(UserApi::class.java).bindEncrQrCodeData(encrQrCode).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())


}
