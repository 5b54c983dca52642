/*
 * Screen for binding a voice announcement device by its ID. The layout's own title and hint are
 * used as they are. Confirm sends the typed ID to UserService.bindVoiceDevice and, on success,
 * shows a toast, returns RESULT_OK and closes. Unlike the QR code binding screen, nothing is
 * stored locally.
 */
package com.solsarex.zhifutong.ui.module.my

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView
import com.solsarex.zhifutong.utils.HttpObserver

/**
 * 绑定语音设备
 */
class BindVoiceDeviceActivity : ToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_bind_voice_device)
        setToolbarTitle("绑定语音播报设备")
        findViewById<RoundTextView>(R.id.tv_confirm).setOnClickListener(View.OnClickListener {
            val et = findViewById<EditText>(R.id.etv_id)
            val equipmentId = et.text.toString()
            // Only a zero-length ID is refused; whitespace passes through to the request.
            if (equipmentId.isEmpty()) {
                ToastUtils.show("请输入设备ID")
                return@OnClickListener
            }
            UserService.bindVoiceDevice(equipmentId).compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy()).subscribe(object : HttpObserver<Any?>() {
                    override fun onSucceed(t: Any?) {
                        ToastUtils.show("绑定成功")
                        // RESULT_OK is set only inside onSucceed, so the caller sees OK only after
                        // a successful bind.
                        setResult(RESULT_OK)
                        finish()
                    }
                })
        })
    }

    companion object {
        fun start(activity: Activity) {
            // Opened for a result with request code 6, distinct from the 8 used by BindQRActivity.
            activity.startActivityForResult(
                Intent(
                    activity,
                    BindVoiceDeviceActivity::class.java
                ), 6
            )
        }
    }
}
