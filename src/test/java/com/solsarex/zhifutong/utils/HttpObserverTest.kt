/*
 * Each test pushes one JSON answer, parsed with Gson, through Flowable.just and
 * ResponseTransformer.transform() into an HttpObserver subclass, which appends a line to the
 * shared events list for each callback. The test then checks that list in order. setUp hands the
 * Robolectric application to MyApplication, CommonUtils and SpUtils before every test. The
 * assertions read toasts, started activities and SpUtils values from that same environment.
 */
package com.solsarex.zhifutong.utils

import android.content.Context
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.util.AppUtils
import cn.solsarex.android.common.util.CommonUtils
import cn.solsarex.android.common.util.SpUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.entity.PublicKey
import com.solsarex.zhifutong.entity.ResponseData
import com.solsarex.zhifutong.ui.module.login.LoginByPwdActivity
import io.reactivex.rxjava3.core.Flowable
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** How an answer of the server reaches HttpObserver through ResponseTransformer.transform(). */
@RunWith(RobolectricTestRunner::class)
class HttpObserverTest {

    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        MyApplication.mContext = app
        CommonUtils.init(app)
        SpUtils.init(AppUtils.getName())
    }

    private fun receive(json: String) {
        // The TypeToken carries the generic type to Gson; a field missing from the JSON stays
        // null, which the no-data test relies on.
        val response: ResponseData<PublicKey> =
            Gson().fromJson(json, object : TypeToken<ResponseData<PublicKey>>() {}.type)
        // The tests assert on events right after receive returns, without waiting.
        Flowable.just(response).compose(ResponseTransformer.transform()).subscribe(object : HttpObserver<PublicKey>() {
            override fun onSucceed(t: PublicKey?) {
                events += "succeed ${t?.publicKey}"
            }

            override fun onApiException(context: Context?, code: Int?, errMsg: String?, t: PublicKey?) {
                // super runs first, so the base behaviour still happens; the error-code test
                // checks the resulting order: api, then failed, then finish.
                super.onApiException(context, code, errMsg, t)
                events += "api $code $errMsg"
            }

            override fun onFailed(e: Throwable?, errMsg: String?) {
                super.onFailed(e, errMsg)
                events += "failed $errMsg"
            }

            // In each test that checks the list, finish is the last entry.
            override fun onFinish() {
                events += "finish"
            }
        })
    }

    @Test
    fun successHandsOnTheData() {
        // Code "200" gives onSucceed with the key, then onFinish, with no api or failed entries.
        receive("""{"code":"200","msg":"ok","data":{"publicKey":"k1"}}""")
        assertEquals(listOf("succeed k1", "finish"), events)
    }

    @Test
    fun anAnswerWithoutDataStillSucceeds() {
        // Without data, onSucceed still fires with t null, and the Kotlin template prints it as
        // "succeed null".
        receive("""{"code":"200","msg":"ok"}""")
        assertEquals(listOf("succeed null", "finish"), events)
    }

    @Test
    fun anErrorCodeReachesOnApiExceptionAndIsToasted() {
        // For a code other than 200, the code and message reach onApiException, the same message
        // reaches onFailed, and it also shows as the latest toast.
        receive("""{"code":"20020","msg":"账号已注销"}""")
        assertEquals(listOf("api 20020 账号已注销", "failed 账号已注销", "finish"), events)
        assertEquals("账号已注销", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anExpiredSessionOpensTheLogin() {
        // A stale auth value is stored first, so the test can show that a 401 answer empties it.
        SpUtils.put("sp_auth", "stale")
        receive("""{"code":"401","msg":"登录已失效"}""")
        // The first activity started on the application must be the login screen, carrying the
        // server's message as the "msg" extra.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LoginByPwdActivity::class.java.name, intent.component!!.className)
        assertEquals("登录已失效", intent.getStringExtra("msg"))
        assertEquals("", SpUtils.getString("sp_auth"))
    }
}
