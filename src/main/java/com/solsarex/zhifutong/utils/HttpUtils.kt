package com.solsarex.zhifutong.utils

import cn.solsarex.android.common.util.SpUtils
import com.solsarex.zhifutong.MyApplication
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit of every service: OkHttp with the session header, Gson and RxJava 3. One
 * Retrofit is kept per base URL.
 */
object HttpUtils {

    /** The host suffix of the cloud OCR services, whose calls go to the setting sp_ocr_url. */
    private const val OCR_HOST_SUFFIX = ".market.alicloudapi.com"

    private val retrofits = ConcurrentHashMap<String, Retrofit>()

    /** Sends the session token kept in sp_auth, when there is one, as header X-Auth-Token. */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val auth = SpUtils.getString("sp_auth")
                val request = chain.request()
                // The token is read on every request, so logging in or out takes effect without
                // rebuilding the client.
                chain.proceed(
                    if (auth.isNullOrEmpty()) request
                    else request.newBuilder().header("X-Auth-Token", auth).build()
                )
            }
            .build()
    }

    /**
     * The Retrofit for that base URL. Calls aimed at the cloud OCR hosts go to the setting
     * sp_ocr_url when it is set, else to MyApplication.BASE_URL, as does a null base URL.
     */
    @JvmStatic
    fun retrofit(baseUrl: String?): Retrofit {
        val target = when {
            baseUrl == null -> MyApplication.BASE_URL
            // A base URL that does not parse falls through to the last branch and is used as
            // given.
            HttpUrl.parse(baseUrl)?.host()?.endsWith(OCR_HOST_SUFFIX) == true ->
                SpUtils.getString("sp_ocr_url").takeUnless { it.isNullOrEmpty() } ?: MyApplication.BASE_URL
            else -> baseUrl
        }!!
        // Retrofit needs a base URL ending in a slash. This also makes "host" and "host/" share
        // one cached instance.
        val url = if (target.endsWith("/")) target else "$target/"
        return retrofits.getOrPut(url) {
            Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build()
        }
    }
}
