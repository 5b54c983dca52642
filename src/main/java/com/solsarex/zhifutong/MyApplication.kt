/*
 * Sets up process-wide app state. onCreate stores the instance and context, registers the
 * FloatLifecycle activity callbacks, and initializes the utility and preference helpers. It then
 * gives WebView a separate data directory in secondary processes, and starts the push,
 * verification and speech SDKs once the first-run flag is cleared. The companion exposes the
 * context and a lazily resolved base URL. SpUtils must be initialized before BASE_URL or the
 * first-run flag is read, because both go through it.
 */
package com.solsarex.zhifutong

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.webkit.WebView

import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.RequestCallback
import cn.jpush.android.api.JPushInterface
import cn.solsarex.android.common.util.AppUtils
import cn.solsarex.android.common.util.CommonUtils
import cn.solsarex.android.common.util.SpUtils

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechUtility
import com.solsarex.zhifutong.entity.CusInfo
import com.solsarex.zhifutong.entity.UserConfig
import com.solsarex.zhifutong.ui.listener.FloatLifecycle
import com.solsarex.zhifutong.utils.Constant

class MyApplication : Application() {

    companion object {

        var isHotRun = false

        // Falls back to the stored value, then to the default, when unset
        @JvmStatic
        var BASE_URL: String? = null
            get() {
                if (field.isNullOrEmpty()) {
                    field = SpUtils.getString("sp_base_url")
                    if (field.isNullOrEmpty()) {
                        // Saving the default means later reads, including after a restart, find it
                        // in storage.
                        SpUtils.put("sp_base_url", Constant.BASE_URL)
                        field = Constant.BASE_URL
                    }
                    return field
                } else {
                    return field
                }
            }

        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mContext: Context
    }

    internal var application: MyApplication? = null

    var life = FloatLifecycle()

    var cusInfo: CusInfo? = null
    var userConfig: UserConfig? = null

    override fun onCreate() {
        super.onCreate()
        application = this
        mContext = this
        registerActivityLifecycleCallbacks(life)
        Utils.init(this)
        CommonUtils.init(this)
        SpUtils.init(AppUtils.getName())
        // From Android P, each process that uses WebView needs its own data directory, so any
        // process other than the main package process gets a suffix named after itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getProcessName(mContext)
            if ("com.solsarex.zhifutong" != processName) WebView.setDataDirectorySuffix(
                processName
            )
        }

        // The SDKs start only when the stored first-run flag is false; with no stored value, the
        // default of true skips them.
        if (!SpUtils.getBoolean("sp_is_first", true)) {

            JPushInterface.setDebugMode(false)
            JPushInterface.init(mContext) // 初始化 JPush

            JVerificationInterface.setDebugMode(false)
            JVerificationInterface.init(mContext, object : RequestCallback<String> {
                override fun onResult(code: Int, msg: String?) {
                    LogUtils.d("code:$code  msg: $msg")
                }
            })
            LogUtils.getConfig().setLogSwitch(false);
            LogUtils.i("jp-----RegistrationID:" + JPushInterface.getRegistrationID(mContext))
            val param = StringBuffer()
            param.append("appid=" + "YOUR_XUNFEI_APP_ID")
            param.append(",")
            param.append(SpeechConstant.ENGINE_MODE + "=" + SpeechConstant.MODE_MSC)
            SpeechUtility.createUtility(this, param.toString())

        }
    }

    fun setCusInfoV(cusInfo: CusInfo?) {
        this.cusInfo = cusInfo
    }

    /**
     * While no CusInfo is set, each call returns a new empty instance, and that instance is not
     * stored, so changes to it are lost.
     */
    fun getCusInfoV(): CusInfo {
        return if (cusInfo == null)
            CusInfo()
        else
            this.cusInfo!!
    }

    /**
     * Matches this process's pid against the running app processes; returns null for a null
     * context or when nothing matches.
     */
    private fun getProcessName(context: Context?): String? {
        if (context == null) return null
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (processInfo in manager.runningAppProcesses) {
            if (processInfo.pid == Process.myPid()) {
                return processInfo.processName
            }
        }
        return null
    }
}
