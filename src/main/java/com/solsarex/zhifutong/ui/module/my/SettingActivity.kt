/*
 * Runs the general settings screen. On creation it loads the user config and the voice device
 * detail from the server, keeps the config on the application object, and fills the QR label, the
 * voice switch and the device id label from them. Taps open the password reset, binding, policy
 * and account cancellation screens. Toggling the voice switch sends an update request, and the
 * isUpload flag lets the code set the switch itself without that toggle being sent. A RESULT_OK
 * coming back from another screen reloads either the device id or the config.
 */
package com.solsarex.zhifutong.ui.module.my

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.StatusBarUtils

import com.google.gson.internal.LinkedTreeMap
import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.UserConfig
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.module.CommonWebActivity
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.HttpObserver

import kotlinx.android.synthetic.main.activity_setting.*

import org.json.JSONObject

/**
 * @Description: 通用设置
 */
class SettingActivity : ToolbarActivity() {

    var isUpload = true // 为false时开关由配置回显设置，该次切换不上传

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_setting)
        setToolbarTitle("通用设置")
        // The two loads are independent and either may finish first, since each one updates only
        // its own views.
        getConfig()
        getVoiceDeviceId()
        initEvent()
    }

    private fun getConfig() {
        UserService.getConfig()
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<UserConfig>() {
                    override fun onSucceed(t: UserConfig?) {
                        t?.let {
                            (MyApplication.mContext as MyApplication).userConfig = it
                            // isNullOrEmpty treats a missing qrcode and an empty one alike, so
                            // both show as unbound.
                            if (it.qrcode.isNullOrEmpty()) {
                                tv_qr_no.text = "未绑定"
                            } else {
                                tv_qr_no.text = it.qrcode
                            }
                            // Setting isChecked fires the change listener synchronously only if
                            // the state really changes, and the listener then resets the flag
                            // itself. Setting the flag back to true afterwards covers the case
                            // where the value was already equal and no listener ran, so the next
                            // user toggle is still sent.
                            isUpload = false
                            sv_voice.isChecked = it.isOpenVoice == 1
                            isUpload = true
                        }

                    }
                })
    }

    private fun getVoiceDeviceId() {
        UserService.getVoiceDetail()
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<Any>() {
                    override fun onSucceed(t: Any?) {
                        t?.let {
                            var deviceImie: String?
                            if (t is LinkedTreeMap<*, *>) {
                                deviceImie = (t!!["deviceImie"]) as String?
                            } else {
                                val jsonData = JSONObject(it.toString())
                                deviceImie = jsonData.getString("deviceImie")
                            }
                            // A null or empty id hides the label instead of leaving a blank row.
                            if (deviceImie.isNullOrEmpty()) {
                                tv_voice_device_id.visibility = View.GONE
                            } else {
                                tv_voice_device_id.visibility = View.VISIBLE
                                tv_voice_device_id.text = deviceImie
                            }
                        }
                    }
                })
    }

    fun initEvent() {
        // Both password rows open ResetPwdActivity and differ only in the "Type" extra: "1" here
        // and "2" below.
        tv_login_pwd.setOnClickListener {
            val intent = Intent(this, ResetPwdActivity::class.java)
            val bundle = Bundle()
            bundle.putString("Type", "1")
            intent.putExtras(bundle)
            startActivity(intent)
        }
        tv_pay_pwd.setOnClickListener {
            val intent = Intent(this, ResetPwdActivity::class.java)
            val bundle = Bundle()
            bundle.putString("Type", "2")
            intent.putExtras(bundle)
            startActivity(intent)
        }

        view_bind_voice_device.setOnClickListener {
            BindVoiceDeviceActivity.start(this)
        }
        view_bind_qr.setOnClickListener {
            BindQRActivity.start(this)
        }
        tv_protocol.setOnClickListener {
            CommonWebActivity.start(this, Constant.PRIVACY_POLICY_URL, false)
        }

        //账户注销
        view_cancel.setOnClickListener {
            startActivity(Intent(this, CancelActivity::class.java))
        }
        sv_voice.setOnClickListener {

        }
        // The request carries no isChecked value, so every user toggle sends the same call, and a
        // failed one puts the switch back to the server's setting. Changes made while showing
        // the config or putting it back are skipped and reset the flag.
        sv_voice.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isUpload) {
                isUpload = true
                return@setOnCheckedChangeListener
            }
            UserService.updateIsOpenVoice()
                    .compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
                    .subscribe(object : HttpObserver<Any>() {
                        override fun onSucceed(t: Any?) {
                        }

                        override fun onFailed(e: Throwable?, errMsg: String?) {
                            super.onFailed(e, errMsg)
                            isUpload = false
                            // The switch normally still shows isChecked, so inverting it changes
                            // state and fires the listener. The listener consumes the false flag
                            // instead of sending another request.
                            sv_voice.isChecked = !isChecked
                        }
                    })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result reloads anything. Request code 6 re-reads the device id, 8
        // reloads the config, and any other code is ignored.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            6 -> getVoiceDeviceId()
            8 -> getConfig()
        }
    }

}
