/*
 * Runs the account cancellation screen, which needs an SMS code and an image captcha before it
 * calls UserService.cancelAccount. On open it masks and shows the cached mobile number and loads
 * the captcha. The captcha response supplies the uuid that is sent back with both codes. Text
 * watchers on the two fields keep the commit button in step with their contents. Requesting an SMS
 * code starts a 60-second countdown guarded by mIsCountDown, and on success the user is sent to
 * CancelSuccessActivity and this screen finishes.
 */
package com.solsarex.zhifutong.ui.module.my

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.CommonUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.ImageUtils
import com.google.gson.internal.LinkedTreeMap
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import com.solsarex.zhifutong.utils.HttpObserver

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * 注销账户的页面
 */
class CancelActivity : ToolbarActivity() {
    /**
     * Blocks repeat SMS requests: set before the request is sent, so a second tap while it is in
     * flight does nothing, and cleared on request failure or when the countdown reaches zero.
     */
    var mIsCountDown = false
    /**
     * Countdown subscription; it is not bound to the lifecycle like the HTTP calls, so onDestroy
     * must dispose it.
     */
    private var mTimer: Disposable? = null
    private val mTime = 60
    /**
     * Captcha id from getCaptcha, passed to cancelAccount with the typed codes; it stays null if
     * the captcha request has not succeeded.
     */
    var uuid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)

        setContentView(R.layout.activity_cancel)
        setToolbarTitle("注销账户")

        val editCode = findViewById<EditText>(R.id.edit_code)
        // skipInitialValue means checkConfirmBtn first runs on a real edit, so until then the
        // button keeps the enabled state set by the layout.
        RxTextView.afterTextChangeEvents(editCode)
            .skipInitialValue()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<TextViewAfterTextChangeEvent> {
                override fun accept(event: TextViewAfterTextChangeEvent) {
                    checkConfirmBtn()
                }
            })

        val editPicCode = findViewById<EditText>(R.id.edit_pic_code)
        RxTextView.afterTextChangeEvents(editPicCode)
            .skipInitialValue()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<TextViewAfterTextChangeEvent> {
                override fun accept(event: TextViewAfterTextChangeEvent) {
                    checkConfirmBtn()
                }
            })

        val application: MyApplication = application as MyApplication
        findViewById<TextView>(R.id.tv_phone).text =
            CommonUtils.desensitizeDelectronicsAccountNo(
                application.getCusInfoV().mobile
            )

        UserService
            .getCaptcha()
            .compose(ResponseTransformer.transform())
            .compose(bindUntilDestroy())
            .subscribe(object : HttpObserver<Any?>() {
                override fun onSucceed(t: Any?) {
                    val s: String?
                    if (t is LinkedTreeMap<*, *>) {
                        val map = t as LinkedTreeMap<String, Any>
                        uuid = map["uuid"] as String?
                        s = map["img"] as String?

                    } else {
                        val jsonObject = JSONObject(t.toString())
                        uuid = jsonObject.getString("uuid")
                        s = jsonObject.getString("img")
                    }

                    // "img" holds Base64 image bytes, which are decoded into the bitmap shown
                    // beside the captcha field.
                    val bitmap = ImageUtils.bytes2Bitmap(EncodeUtils.base64Decode(s))
                    val img_pic = findViewById<ImageView>(R.id.img_pic)
                    img_pic.setImageBitmap(bitmap)
                }
            })
        initEvent()
    }

    private fun initEvent() {
        findViewById<TextView>(R.id.tv_get_code).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!mIsCountDown) {
                    mIsCountDown = true
                    UserService
                        .cancelAccountValidateCode()
                            .compose(ResponseTransformer.transform())
                        .compose(bindUntilDestroy())
                            .subscribe(object : HttpObserver<Any?>() {
                                override fun onSucceed(t: Any?) {
                                    // The countdown starts only after the server accepts the
                                    // request, so a failed send leaves the label unchanged and the
                                    // button usable again.
                                    setGetCodeView()
                                }

                                override fun onFailed(e: Throwable?, errMsg: String?) {
                                    mIsCountDown = false
                                }
                            })
                }
            }
        })

        //确认按钮
        findViewById<Button>(R.id.btn_commit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val code: String = findViewById<EditText>(R.id.edit_code).text.toString()
                val picCode: String =
                    findViewById<EditText>(R.id.edit_pic_code).text.toString()

                // These checks repeat checkConfirmBtn's rule because the button can be tapped
                // before either field is edited.
                if (code.isEmpty()) {
                    ToastUtils.show("请输入短信验证码")
                    return
                }
                if (picCode.isEmpty()) {
                    ToastUtils.show("请输入图片验证码")
                    return
                }

                var dialog = CommonConfirmDialog.newInstance(
                    "确定注销此账号？",
                    "注销后，此账号不可再使用，如需\n继续使用可联系客服申请恢复。"
                )
                dialog.show(supportFragmentManager, "cancel")
                // The cancel request runs only after the user confirms, and it sends the codes
                // captured when commit was tapped.
                dialog.setOnClickListener(object : CommonConfirmDialog.OnClickListener {
                    override fun onConfirm() {
                        UserService.cancelAccount(code, picCode, uuid)
                            .compose(ResponseTransformer.transform())
                            .compose(bindUntilDestroy())
                            .subscribe(object : HttpObserver<Any?>() {
                                override fun onSucceed(t: Any?) {
                                    ToastUtils.show("账户成功")
                                    dialog.dismiss()
                                    startActivity(
                                        Intent(
                                            this@CancelActivity,
                                            CancelSuccessActivity::class.java
                                        )
                                    )
                                    // Finishing keeps Back on the success screen from returning to
                                    // this form.
                                    finish()
                                }
                            })
                    }
                })
            }
        })
    }

    /**
     * Greys the label and ticks once per second, the first tick coming after one second: tick 0
     * shows "60秒后重新获取", tick 59 shows 1, and at tick 60 (61 s in) dur is 0, so the label and flag
     * reset.
     */
    fun setGetCodeView() {
        findViewById<TextView>(R.id.tv_get_code).setTextColor(Color.parseColor("#999999"))
        mTimer = Observable.interval(1, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Long> {
                override fun accept(aLong: Long?) {
                    val dur = mTime - aLong!!
                    if (dur > 0) {
                        findViewById<TextView>(R.id.tv_get_code).text = dur.toString() + "秒后重新获取"
                    } else {
                        mIsCountDown = false
                        // Disposing from inside the tick stops the interval; onDestroy
                        // disposes it too, if the screen goes first.
                        mTimer?.dispose()
                        findViewById<TextView>(R.id.tv_get_code).setTextColor(Color.parseColor("#F03314"))
                        findViewById<TextView>(R.id.tv_get_code).text = "获取验证码"
                    }
                }
            })
    }

    override fun onDestroy() {
        mTimer?.dispose()
        super.onDestroy()
    }

    /**
     * Enables commit only when both fields are non-empty; for example, a code with a blank picture
     * code keeps it disabled.
     */
    private fun checkConfirmBtn() {
        val code: String = findViewById<EditText>(R.id.edit_code).text.toString()
        val picCode: String = findViewById<EditText>(R.id.edit_pic_code).text.toString()
        if (code.isNotEmpty() && picCode.isNotEmpty()) {
            findViewById<Button>(R.id.btn_commit).isEnabled = true
        } else {
            findViewById<Button>(R.id.btn_commit).isEnabled = false
        }
    }
}
