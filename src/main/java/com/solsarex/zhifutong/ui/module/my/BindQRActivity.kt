/*
 * Screen for binding a payment QR code plate by its ID. It reuses the voice-device layout and
 * relabels its title and hint. Confirm sends the typed ID to UserService.bindEncrQrCodeData. On
 * success it records the ID in the application's userConfig, returns RESULT_OK and closes. start
 * opens it for a result with request code 8.
 */
package com.solsarex.zhifutong.ui.module.my

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.UserConfig
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView
import com.solsarex.zhifutong.utils.HttpObserver

/**
 * 绑定收款码牌
 */
class BindQRActivity : ToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        // Shares activity_bind_voice_device with BindVoiceDeviceActivity, so the label and hint
        // are replaced just below.
        setContentView(R.layout.activity_bind_voice_device)
        setToolbarTitle("绑定收款码牌")
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = "收款码牌ID"
        val editText = findViewById<EditText>(R.id.etv_id)
        editText.hint = "请输入收款码牌ID"
        findViewById<RoundTextView>(R.id.tv_confirm).setOnClickListener(View.OnClickListener {
            val et = findViewById<EditText>(R.id.etv_id)
            val qrNo = et.text.toString()
            // Only an empty string is rejected; text made only of spaces is sent as typed.
            if (qrNo.isEmpty()) {
                ToastUtils.show("请输入收款码牌ID")
                return@OnClickListener
            }
            UserService.bindEncrQrCodeData(qrNo).compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy()).subscribe(object : HttpObserver<Any?>() {
                    override fun onSucceed(t: Any?) {
                        ToastUtils.show("绑定成功")
                        var userConfig =
                            (MyApplication.mContext as MyApplication).userConfig
                        // If no userConfig exists yet, a new one holding just this QR code is
                        // stored. Otherwise only its qrcode field changes and the rest is kept.
                        if (userConfig == null) {
                            userConfig = UserConfig()
                            userConfig.qrcode = qrNo
                            (MyApplication.mContext as MyApplication).userConfig =
                                userConfig
                        } else {
                            (MyApplication.mContext as MyApplication).userConfig?.qrcode =
                                qrNo
                        }
                        setResult(RESULT_OK)
                        finish()
                    }
                })
        })
    }

    companion object {
        fun start(activity: Activity) {
            // Request code 8; BindVoiceDeviceActivity uses 6, which lets a caller tell the two
            // results apart.
            activity.startActivityForResult(
                Intent(
                    activity,
                    BindQRActivity::class.java
                ), 8
            )
        }
    }
}
