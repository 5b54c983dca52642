package com.solsarex.zhifutong

import backend.Server
import cn.solsarex.android.common.util.SpUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.solsarex.zhifutong.entity.LoginResult
import com.solsarex.zhifutong.utils.MD5Utils
import com.solsarex.zhifutong.utils.RsaUtils
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * A client of the backend replacement for what a test sets up before a job: accounts made
 * through the same endpoints the app calls, and the other parties' acts (/admin/...).
 */
class Backend(private val server: Server) {
    private val http = OkHttpClient()
    private val base = "http://127.0.0.1:${server.port}"
    var token: String? = null

    /** Calls [path] (a JSON body, form fields, or nothing) and returns the answer's data; fails on an error code. */
    fun call(path: String, json: Any? = null, form: Map<String, String>? = null): JsonObject {
        val body: RequestBody? = when {
            // MediaType comes first, the argument order of RequestBody.create in OkHttp 3.
            json != null -> RequestBody.create(MediaType.parse("application/json"), Gson().toJson(json))
            // A JSON body wins when both are given.
            form != null -> FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
            else -> null
        }
        val request = Request.Builder().url(base + path).apply {
            token?.let { header("X-Auth-Token", it) }
            // Without a body the request stays a GET.
            if (body != null) post(body)
        }.build()
        // string() reads the answer in full and closes it.
        val answer = Gson().fromJson(http.newCall(request).execute().body()!!.string(), JsonObject::class.java)
        // code is read as a string, so a numeric 200 also passes; an answer without code throws.
        check(answer["code"].asString == "200") { "$path: $answer" }
        // data that is absent, null or not an object reads as an empty object, so callers index it
        // without a null check.
        return answer["data"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    }

    fun admin(pathAndQuery: String): String = server.admin(pathAndQuery)

    fun register(mobile: String, password: String) {
        call("/sys/sms/registerCode", form = mapOf("mobile" to mobile))
        // The password goes hashed twice, MD5 of its MD5, as the app's login sends it.
        val hashed = MD5Utils.md5(MD5Utils.md5(password))
        call("/sys/user/register", mapOf("mobile" to mobile, "validateCode" to server.lastSmsCode(mobile),
            "pwd" to hashed, "confirmPwd" to hashed, "invitationCode" to server.invitationCode()))
    }

    fun login(mobile: String, password: String): JsonObject =
        call("/sys/user/loginByPwd", form = mapOf("mobile" to mobile,
            "password" to MD5Utils.md5(MD5Utils.md5(password)), "jpushId" to "")).also { token = it["X-Auth-Token"].asString }

    fun encrypt(payPassword: String): String =
        RsaUtils.encryptByPublicKey(payPassword.toByteArray(), call("/sys/ylPayPwd/getPublicKey")["publicKey"].asString)

    /** A personal verification of [name] with a settlement card, submitted (pending review). */
    fun applyPersonal(mobile: String, name: String, payPassword: String) {
        call("/sys/yl/cusApplicationSmsCodes", form = mapOf("mobile" to mobile))
        call("/sys/yl/personalApply", mapOf("idCardName" to name, "idCardNumber" to "110101199003071234",
            "idCardValidTime" to "2020-01-01,长期", "idCardCopyPath" to "/files/front.jpg",
            "idCardNationalPath" to "/files/back.jpg", "settleAcctName" to name,
            "settleAcctBankAcctNo" to "6222021234567890123", "settleAcctBankCode" to "102",
            "mobileNumber" to mobile, "smsCode" to server.lastSmsCode(mobile), "password" to encrypt(payPassword)))
    }

    /**
     * A merchant whose personal verification was approved, logged in on this device the way the
     * app's login stores the session.
     */
    fun merchant(mobile: String = "13900000001", password: String = "abc12345", payPassword: String = "123456",
                 name: String = "张三"): LoginResult {
        register(mobile, password)
        login(mobile, password)
        applyPersonal(mobile, name, payPassword)
        // Approval is the other party's act through the admin path; the second login then carries
        // the approved state into the stored session.
        admin("/admin/approve?mobile=$mobile")
        return storeSession(login(mobile, password))
    }

    /** Keeps the session as LoginByPwdActivity does after a login. */
    fun storeSession(data: JsonObject): LoginResult {
        val result = Gson().fromJson(data, LoginResult::class.java)
        SpUtils.put("sp_auth", result.auth)
        SpUtils.put("sp_login_result", result)
        // Only "succeeded" counts as verified; any other status stores false.
        SpUtils.put("sp_authed", result.applyStatus == "succeeded")
        return result
    }
}
