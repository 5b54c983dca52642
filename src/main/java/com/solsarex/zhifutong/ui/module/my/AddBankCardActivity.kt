/*
 * Runs the screen for adding a settlement bank card: it fills the holder name, looks up the bank
 * from the typed card number, can fill the card number by photographing the card, sends an SMS
 * code with a countdown, and submits everything through UserService.settleAccts. mBankInfo is the
 * state the flows share: the card-number lookup and the bank-list result write it, an empty card
 * field or a failed lookup clears it, checkPara requires it and the submit reads its bankCode. The
 * camera flow only sets the card-number text, so the bank is then found by the same lookup as
 * typing. mIsCountDown and mTimer gate SMS requests and are released in onDestroy.
 */
package com.solsarex.zhifutong.ui.module.my

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.baidu.ocr.ui.camera.CameraActivity
import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia
import com.tbruyelle.rxpermissions2.RxPermissions
import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.BankArea
import com.solsarex.zhifutong.entity.BankBranch
import com.solsarex.zhifutong.entity.BankCardInfoEntity
import com.solsarex.zhifutong.entity.BankInfo
import com.solsarex.zhifutong.entity.CusInfo
import com.solsarex.zhifutong.service.AuthenticationService
import com.solsarex.zhifutong.service.BankService
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.module.bank.BankSelectListActivity
import com.solsarex.zhifutong.ui.view.dialog.SelectPicModeDialog
import com.solsarex.zhifutong.utils.ClickUtils
import com.solsarex.zhifutong.utils.FileUtil
import com.solsarex.zhifutong.utils.HttpObserver

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.observers.DisposableObserver
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.File
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Network calls are composed with bindUntilDestroy, so their callbacks stop once the activity is
 * destroyed.
 */
class AddBankCardActivity : ToolbarActivity() {

    /**
     * Stays null until a bank is found or chosen; the submit button refuses to send while it is
     * null.
     */
    internal var mBankInfo: BankInfo? = null
    /**
     * Set as soon as a code is requested, not when it succeeds, so taps while the request is still
     * in flight are also ignored.
     */
    internal var mIsCountDown = false
    /**
     * Holds the one-second countdown subscription so it can be stopped when it ends or when the
     * screen is destroyed.
     */
    internal var mTimer: Disposable? = null
    /**
     * Length of the SMS resend countdown, in seconds.
     */
    internal val mTime = 60
    /**
     * Request code for the camera capture, matched again in onActivityResult.
     */
    internal val REQUEST_CODE_BANKCARD = 111
    private var mProvince: BankArea? = null
    private var mCity: BankArea? = null
    private var mArea: BankArea? = null
    private var mBankBranch: BankBranch? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_add_bank_card)
        setToolbarTitle("添加银行卡")
        initEvent()
        getName()
    }

    /**
     * Uses the customer info cached on MyApplication when present; otherwise it fetches it once
     * and stores it with setCusInfoV, so later calls skip the request.
     */
    private fun getName() {
        val application1 = application as MyApplication
        if (application1.cusInfo == null) {
            UserService.getCusInfo()
                    .compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
                    .subscribe(object : HttpObserver<CusInfo>() {
                        override fun onSucceed(t: CusInfo?) {
                            // A successful response with a null body throws here because of the
                            // non-null assertion.
                            findViewById<EditText>(R.id.edit_name).setText(t!!.idCardName)
                            (activity?.application as MyApplication).setCusInfoV(t)
                        }
                    })
        } else {
            findViewById<EditText>(R.id.edit_name).setText(application1.getCusInfoV().idCardName)
        }
    }

    private fun initEvent() {
        findViewById<ImageView>(R.id.iv_get_pic).setOnClickListener {
            judgePermission()
        }
        findViewById<Button>(R.id.btn_commit).setOnClickListener {
            // ClickUtils is keyed by the button id, so rapid repeat taps on submit are dropped
            // before any validation runs.
            if (!ClickUtils.isFastDoubleClick(findViewById<Button>(R.id.btn_commit).id)) {
                if (checkPara()) {
                    val accName = findViewById<EditText>(R.id.edit_name).text.toString()
                    // checkPara has already returned false when mBankInfo is null, so the
                    // assertion does not throw here.
                    val bankCode = mBankInfo?.bankCode!!
                    // The card number, phone and code are trimmed, but the holder name is sent as
                    // typed.
                    val account = findViewById<EditText>(R.id.edit_card_no).text.toString().trim()
                    val bankProvince = ""
                    val bankCity = ""
                    val unionBankId = ""
                    val bankMobile = findViewById<EditText>(R.id.edit_phone).text.toString().trim()
                    val smsCode = findViewById<EditText>(R.id.edit_code).text.toString().trim()
                    // Only success is handled here: it shows a toast and closes the screen, while
                    // errors are left to HttpObserver's default handling.
                    UserService.settleAccts(accName, bankProvince, bankCity, unionBankId, bankCode, account, bankMobile, smsCode)
                            .compose(ResponseTransformer.transform())
                            .compose(bindUntilDestroy())
                            .subscribe(object : HttpObserver<Any>() {
                                override fun onSucceed(t: Any?) {
                                    ToastUtils.showShort("添加成功")
                                    finish()
                                }
                            })
                }
            }
        }
        findViewById<RelativeLayout>(R.id.rl_bank).setOnClickListener {
            // Passes the current bank code, or null when no bank is known yet.
            BankSelectListActivity.start(this, mBankInfo?.bankCode)
        }
        findViewById<TextView>(R.id.tv_get_code).setOnClickListener {
            val editPhone = findViewById<EditText>(R.id.edit_phone)
            val mobile = editPhone.text.toString()
            if (mobile.isEmpty()) {
                ToastUtils.show("请输入手机号")
                return@setOnClickListener
            }
            // Only the length is checked, so any 11 characters pass, for example "1381234567a".
            if (mobile.length != 11) {
                ToastUtils.show("手机号格式不对")
                return@setOnClickListener
            }
            if (mIsCountDown) {
                return@setOnClickListener
            }
            // Setting the flag before the call makes later taps return at the check above until
            // the countdown ends or the request fails.
            mIsCountDown = true
            AuthenticationService.getSmsCode(mobile)
                    .compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
                    .subscribe(object : HttpObserver<Any>() {

                        // Greys out the label and starts a timer whose first tick comes after one
                        // second, with time counting 0, 1, 2 and so on.
                        override fun onSucceed(t: Any?) {
                            findViewById<TextView>(R.id.tv_get_code)
                                    .setTextColor(Color.parseColor("#999999"))
                            // countdown until the code can be requested again
                            mTimer = io.reactivex.Observable.interval(1, 1, TimeUnit.SECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(Consumer<Long> { time ->
                                        val last = mTime - time
                                        // With mTime 60, tick 0 shows 60 seconds and tick 59 shows
                                        // 1; tick 60 gives 0, so the label resets about 61 seconds
                                        // after the code was sent.
                                        if (last > 0) {
                                            findViewById<TextView>(R.id.tv_get_code).setText("${last}秒后重新获取")
                                        } else {
                                            // The timer disposes itself from inside its own
                                            // subscriber, so no further ticks arrive after the
                                            // reset.
                                            mIsCountDown = false
                                            mTimer?.dispose()
                                            findViewById<TextView>(R.id.tv_get_code)
                                                    .setTextColor(Color.parseColor("#F03314"))
                                            findViewById<TextView>(R.id.tv_get_code)
                                                    .setText("获取验证码")
                                        }
                                    })
                        }

                        // Clearing the flag on failure lets the user request a code again at once,
                        // without waiting for a countdown.
                        override fun onFailed(e: Throwable?, errMsg: String?) {
                            mIsCountDown = false
                        }
                    })
        }
        // skipInitialValue avoids a lookup when the listener is first attached; after that every
        // edit triggers getBankName, including the text set by the card photo flow.
        RxTextView.afterTextChangeEvents(findViewById<EditText>(R.id.edit_card_no))
                .skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<TextViewAfterTextChangeEvent> {
                    getBankName()
                })
    }

    /**
     * Works from the current card-number text: an empty field clears the bank, and eight or more
     * characters start a server lookup.
     */
    private fun getBankName() {
        val editCardNo = findViewById<EditText>(R.id.edit_card_no)
        if (editCardNo.text.isNullOrEmpty()) {
            mBankInfo = null
            findViewById<TextView>(R.id.tv_bank_name).text = ""
        } else {
            // Below eight characters nothing is requested and any earlier mBankInfo is kept; for
            // example, deleting from ten digits down to five still shows the previous bank.
            if (findViewById<EditText>(R.id.edit_card_no).text.length >= 8) {
                BankService.getBankCode(findViewById<EditText>(R.id.edit_card_no).text.toString())
                        .compose(ResponseTransformer.transform())
                        .compose(bindUntilDestroy())
                        .subscribe(object : HttpObserver<BankInfo>() {
                            override fun onSucceed(t: BankInfo?) {
                                // A null body leaves the previous bank in place rather than
                                // clearing it.
                                if (t != null) {
                                    mBankInfo = t
                                    findViewById<TextView>(R.id.tv_bank_name).text = mBankInfo?.bankName
                                }
                            }

                            override fun onFailed(e: Throwable?, errMsg: String?) {
                                super.onFailed(e, errMsg)
                                mBankInfo = null
                                findViewById<TextView>(R.id.tv_bank_name).text = ""
                            }

                            // Error toasts are turned off because this lookup runs on every
                            // keystroke past eight characters.
                            override fun showToast(): Boolean {
                                return false
                            }
                        })
            }
        }
    }

    /**
     * Checks the fields in screen order and toasts only the first problem it finds, so the user
     * fixes one field at a time.
     */
    internal fun checkPara(): Boolean {
        val editName = findViewById<EditText>(R.id.edit_name)
        if (editName.text.isNullOrEmpty()) {
            ToastUtils.showShort("请输入持卡人姓名")
            return false
        }
        val editCardNo = findViewById<EditText>(R.id.edit_card_no)
        if (editCardNo.text.isNullOrEmpty()) {
            ToastUtils.showShort("请输入持卡人本人卡号")
            return false
        }
        if (mBankInfo == null) {
            ToastUtils.show("请先选择开户银行")
            return false
        }
        val editPhone = findViewById<EditText>(R.id.edit_phone)
        if (editPhone.text.isNullOrEmpty()) {
            ToastUtils.show("请输入银行预留手机号")
            return false
        }
        val editCode = findViewById<EditText>(R.id.edit_code)
        if (editCode.text.isNullOrEmpty()) {
            ToastUtils.show("请输入验证码")
            return false
        }

        return true
    }

    /**
     * RxPermissions emits true only when every requested permission is granted, so refusing either
     * storage or camera leads to the denial toast.
     */
    fun judgePermission() {
        val rxPermission = RxPermissions(activity!!)
        rxPermission.request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        ).subscribe(
                Consumer<Boolean> { aBoolean ->
                    if (aBoolean) {
                        val typeDialog = SelectPicModeDialog(this@AddBankCardActivity)
                        typeDialog.setListener(object : SelectPicModeDialog.Listener {
                            override fun onSelect(type: Int) {
                                val intent = Intent(activity, CameraActivity::class.java)
                                // The capture is written to the path from FileUtil.getSaveFile,
                                // and the REQUEST_CODE_BANKCARD branch in onActivityResult reads
                                // it back from the same place.
                                intent.putExtra(CameraActivity.KEY_OUTPUT_FILE_PATH, FileUtil.getSaveFile(application).absolutePath)
                                // The mode picked in the dialog is forwarded to the camera screen
                                // unchanged.
                                intent.putExtra("type", type)
                                intent.putExtra(CameraActivity.KEY_CONTENT_TYPE, "bankCard")
                                startActivityForResult(intent, REQUEST_CODE_BANKCARD)
                            }
                        })
                        typeDialog.show()
                    } else {
                        ToastUtils.showShort("读取内存卡权限被拒绝")
                    }
                }
        )
    }

    /**
     * Any result that is not RESULT_OK, such as a cancelled capture or a closed picker, is ignored
     * for every request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == PictureConfig.CHOOSE_REQUEST) {
            // 图片选择结果回调
            val selectList = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
            // LocalMedia 里面返回的是选中的图片数据对象
            selectList?.let {
                // Only the first selected picture is used for recognition.
                if (it.size > 0) {
                    val media = selectList[0]
                    bankCardOCR(getImagePath(media))
                }
            }
        } else if (requestCode == REQUEST_CODE_BANKCARD) {
            // The camera writes no path into the result, so the image is read from the fixed save
            // file.
            val imageCache = FileUtil.getSaveFile(applicationContext).absolutePath
            bankCardOCR(imageCache)
        } else if (requestCode == 2) {
            // bank chosen in the bank list
            mBankInfo = data?.getSerializableExtra("bank_info") as BankInfo
            // Writes the same label that getBankName sets, so whichever happens last wins: a
            // manual choice from the list or a later card-number lookup.
            findViewById<TextView>(R.id.tv_bank_name).text = mBankInfo?.bankName
        }
    }

    /**
     * Prepares the image off the main thread and sends it as Base64 to UserService.getCardInfo; a
     * recognised number is written into the card field, and that change starts the bank lookup.
     */
    private fun bankCardOCR(filePath: String) {
        val observable = Observable.create(ObservableOnSubscribe<String> { emitter ->
            val fileLength = File(filePath).length()
            val bitmap = ImageUtils.getBitmap(filePath)
            var bytes: ByteArray? = null
            // A file of 500 KB is over the 307,200-byte limit, so it is compressed by quality
            // toward 300 KB; a 200 KB file is not compressed and is encoded as-is.
            if (fileLength > 300 * 1024) {
                bytes = ImageUtils.compressByQuality(bitmap, 300 * 1024L)
            }
            // This also covers a compression call that returns null, so bytes are never null when
            // they are encoded.
            if (bytes == null) {
                bytes = ImageUtils.bitmap2Bytes(bitmap)
            }
            emitter.onNext(EncodeUtils.base64Encode2String(bytes))
            emitter.onComplete()
        })

        val observer = object : DisposableObserver<String>() {
            override fun onComplete() {
            }

            override fun onError(e: Throwable) {
                ToastUtils.showShort("银行识别失败")
            }

            // Runs on the main thread because of the observeOn below, so it can start the request
            // and show toasts directly.
            override fun onNext(value: String?) {
                if (value.isNullOrEmpty()) {
                    ToastUtils.showShort("银行识别失败")
                    return
                }
                UserService.getCardInfo(value)
                    .compose(bindUntilDestroy<BankCardInfoEntity>())
                    .subscribe(object : HttpObserver<BankCardInfoEntity>() {
                        override fun onFailed(e: Throwable?, errMsg: String?) {
                            super.onFailed(e, errMsg)
                        }

                        override fun onSucceed(t: BankCardInfoEntity?) {
                            LogUtils.i("onSucceed: card_num:" + t?.card_num)
                            // An empty recognised number leaves whatever the user had already
                            // typed in the card field.
                            if (!TextUtils.isEmpty(t?.card_num)) {
                                findViewById<EditText>(R.id.edit_card_no).setText(t?.card_num)
                            }
                        }
                    })
            }
        }
        // Decoding, compressing and encoding run on an IO thread, and the result is delivered on
        // the main thread.
        observable.subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(observer)
    }

    /**
     * Picks the picker's final file: the compressed copy when there is one, otherwise the cropped
     * copy, otherwise the original.
     */
    private fun getImagePath(media: LocalMedia): String {
        var path = ""
        if (media.isCut && !media.isCompressed) {
            // 裁剪过
            path = media.cutPath
        } else if (media.isCompressed || media.isCut && media.isCompressed) {
            // 压缩过,或者裁剪同时压缩过,以最终压缩过图片为准
            path = media.compressPath
        } else {
            // 原图
            path = media.path
        }
        return path
    }

    /**
     * The countdown timer is not bound to the lifecycle, so it is disposed here to stop ticks that
     * would otherwise update views after destroy.
     */
    override fun onDestroy() {
        if (mTimer != null && !mTimer!!.isDisposed) {
            mTimer?.dispose()
            mTimer = null
        }
        super.onDestroy()
    }
}
