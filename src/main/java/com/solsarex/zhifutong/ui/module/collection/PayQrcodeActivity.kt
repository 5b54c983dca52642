/*
 * Shows a payment QR code for the chosen funding account and watches for an order made against it.
 * onCreate builds a fixed three-entry account list, asks the server for QR code data for the
 * selected account, and starts a one-second poll. The code data is drawn as a QR bitmap with the
 * user's rounded avatar in its centre. When a poll returns an order with the expected status,
 * polling stops, the order details are fetched, and control passes to a balance, Alipay or WeChat
 * flow chosen by the order's payType. The balance flow restarts polling when its password dialog
 * closes, and a PayState event posted on success makes onPayEvent open the result screen.
 */
package com.solsarex.zhifutong.ui.module.collection

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.NumberUtils
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chinaums.pppay.unify.UnifyPayPlugin
import com.chinaums.pppay.unify.UnifyPayRequest
import com.google.gson.internal.LinkedTreeMap
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Account
import com.solsarex.zhifutong.entity.PayInfoEntity
import com.solsarex.zhifutong.entity.PayState
import com.solsarex.zhifutong.entity.QInfoEntity
import com.solsarex.zhifutong.entity.RedisOrder
import com.solsarex.zhifutong.service.CommonService
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.widget.AccountSelectAdapter
import com.solsarex.zhifutong.utils.BottomDialogUtils
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.HttpObserver
import com.solsarex.zhifutong.utils.RsaUtils
import com.solsarex.zhifutong.utils.keyboard.PayPwdInputDialogUtil

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_pay_qrcode.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class PayQrcodeActivity : ToolbarActivity() {
    /**
     * Index into mAccountList: 0 balance, 1 WeChat, 2 Alipay. getCode maps it to a payType code,
     * and the select dialog highlights it. It starts at 0, so the first code requested is for the
     * balance account.
     */
    private var mSelectIndex = 0
    private var mAccountList = ArrayList<Account>()

    /**
     * Written by getCode's success callback just before the avatar load starts, and read when the
     * QR bitmap is encoded.
     */
    var qrString: String? = null
    /**
     * The running poll. It is disposed when a matching order arrives and in onDestroy, and
     * replaced on each startTimer call.
     */
    var timer: Disposable? = null
    /**
     * Order details from decrQrCodeData. onPayEvent reads the shop name and amount from here, so a
     * success event before any order is decoded gives null values.
     */
    var qInfoEntity: QInfoEntity? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#ff9900"))
        setContentView(R.layout.activity_pay_qrcode)
        // Needed for onPayEvent to receive PayState posts; onDestroy unregisters it.
        EventBus.getDefault().register(this)
        initToolbar()
        // Set before anything else, and nothing below changes it, so the caller gets RESULT_OK
        // however this screen closes.
        setResult(Activity.RESULT_OK)
        mAccountList = ArrayList()
        (0..2).forEach { i ->
            val account = Account()
            // The order of entries matters: the list position becomes mSelectIndex, which getCode
            // turns into "3", "2" or "1" for positions 0, 1 and 2.
            if (i == 0) {
                account.name = "账户余额"
                account.icon = R.mipmap.icon_wallet
            }
            if (i == 1) {
                account.name = "微信支付"
                account.icon = R.mipmap.icon_pay_wechat
            }
            if (i == 2) {
                account.name = "支付宝支付"
                account.icon = R.mipmap.icon_zhifubao
            }
            mAccountList.add(account)
        }
        view_record.setOnClickListener {
            showTypeSelectDialog()
        }
        // The code request and the poll start together. The first poll fires at once, before the
        // QR image is shown.
        getCode()

        startTimer()
    }

    private fun getCode() {
        // Payment type code sent to the server for the selected account
        val payType = when (mSelectIndex) {
            0 -> {
                "3"
            }
            1 -> {
                "2"
            }
            else -> {
                "1"
            }
        }
        // Each call replaces qrString and the image when its response arrives. Switching accounts
        // therefore swaps the displayed code without touching the poll.
        UserService.paymentEncrQrCodeData(payType)
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<Any>() {
                    override fun onSucceed(t: Any?) {
                        // The untyped body may come back as a Gson map or as something else whose
                        // text is JSON, so both shapes are read for "qrCodeData".
                        if (t is LinkedTreeMap<*, *>) {
                            qrString = t["qrCodeData"] as String?
                        } else {
                            val obj = JSONObject(t.toString())
                            qrString = obj.optString("qrCodeData")
                        }
                        // The customer info must already be loaded in the application, because a
                        // null value throws here.
                        val cusInfoV = (application as MyApplication).getCusInfoV()

                        Glide.with(this@PayQrcodeActivity)
                                .asBitmap()
                                .load(cusInfoV!!.headImage)
                                .into(object : SimpleTarget<Bitmap>() {

                                    // Example: the avatar is scaled to 85×85, rounded and embedded
                                    // as the centre logo of a 400 px black code, covering about a
                                    // fifth of its width.
                                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                        var bitmap = ImageUtils.scale(resource, 85, 85)
                                        bitmap = ImageUtils.toRound(bitmap)
                                        bitmap.width = 85
                                        bitmap.height = 85
                                        val qrBitmap = QRCodeEncoder.syncEncodeQRCode(qrString, 400, Color.BLACK, bitmap)
                                        iv_qr.setImageBitmap(qrBitmap)
                                    }

                                    // Falls back to the bundled default portrait, so a failed
                                    // avatar load still produces a scannable code.
                                    override fun onLoadFailed(errorDrawable: Drawable?) {
                                        super.onLoadFailed(errorDrawable)
                                        var bitmap = ImageUtils.scale(BitmapFactory.decodeResource(resources, R.mipmap.default_portrait), 85, 85)
                                        bitmap = ImageUtils.toRound(bitmap)
                                        bitmap.width = 85
                                        bitmap.height = 85
                                        val qrBitmap = QRCodeEncoder.syncEncodeQRCode(qrString, 400, Color.BLACK, bitmap)
                                        iv_qr.setImageBitmap(qrBitmap)
                                    }
                                })
                    }
                })
    }

    /**
     * Installs a custom toolbar view whose back icon closes the screen.
     */
    private fun initToolbar() {
        val view = layoutInflater.inflate(R.layout.toolbar_collection, null)
        toolbarContainer = view
        view.findViewById<View>(R.id.toolbarNavigationIcon)!!.setOnClickListener { v -> finish() }
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        tvTitle.text = "付款码"
        toolbar.setBackgroundColor(Color.parseColor("#ff9900"))
    }


    /**
     * Opens a bottom sheet listing mAccountList. Picking an entry updates the account label on the
     * page, closes the sheet and requests a new code for that account.
     */
    private fun showTypeSelectDialog() {
        val dialog = BottomDialogUtils.showDialog(this, R.layout.dialog_pay_type_select)

        val view = dialog.findViewById<View>(android.R.id.content)!!

        view.findViewById<View>(R.id.view_close).setOnClickListener { dialog.dismiss() }
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_recyclerview)
        val adapter = AccountSelectAdapter(mAccountList)
        // Marks the current selection so the sheet opens with it highlighted.
        adapter.selectPos = mSelectIndex
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                mSelectIndex = i
                val account = mAccountList[i]
                // These lookups run on the activity, not the dialog, so they update the account
                // indicator on the main page.
                findViewById<ImageView>(R.id.img_pay_type).setImageResource(account.icon)
                val tvPayType = findViewById<TextView>(R.id.tv_pay_type)
                tvPayType.text = account.name
                dialog.dismiss()
                getCode()
            }
        })
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    // Polls every second for a scanned order and starts the matching payment flow
    @SuppressLint("CheckResult")
    internal fun startTimer() {

        // Starts with no delay and ticks every second. take(Integer.MAX_VALUE) allows about 2.1
        // billion ticks, roughly 68 years, so the poll only ends by disposal. Each tick sends its
        // own request without waiting for the previous one.
        timer = Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(Integer.MAX_VALUE.toLong())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    UserService.getRedisPaymentQrcode()
                            .compose(ResponseTransformer.transform())
                            .compose(bindUntilDestroy())
                            .subscribe(object : HttpObserver<RedisOrder>() {
                                override fun onSucceed(t: RedisOrder?) {
                                    // Only an order with status "DZF" is handled. A null result or
                                    // any other status leaves the timer running. A poll still in
                                    // flight when the timer was stopped is dropped, so the order
                                    // is handled once.
                                    if (t != null && t.status == "DZF" && timer?.isDisposed == false) {
                                        // Disposing first stops further ticks. In this file only
                                        // the balance flow's dialog dismissal starts polling
                                        // again.
                                        timer?.dispose()
                                        // The order must carry a qrCodeDataId; a null one throws
                                        // here.
                                        UserService.decrQrCodeData(t.qrCodeDataId!!)
                                                .compose(ResponseTransformer.transform())
                                                .compose(bindUntilDestroy())
                                                .subscribe(object : HttpObserver<QInfoEntity>() {
                                                    override fun onSucceed(entity: QInfoEntity?) {
                                                        qInfoEntity = entity
                                                        // Uses the same codes as getCode: "1" Alipay, "2"
                                                        // WeChat, and any other value goes to the balance
                                                        // flow.
                                                        if (t.payType == "1") {
                                                            alipay(entity, t.qrCodeDataId)
                                                        } else if (t.payType == "2") {
                                                            wxPay(entity, t.qrCodeDataId)
                                                        } else {
                                                            surplusPay(entity, t.qrCodeDataId)
                                                        }
                                                    }
                                                })
                                    }
                                }
                            })
                }


    }

    /**
     * Shows a password pad with the order amount. On entry it fetches the server's public key,
     * RSA-encrypts the password with it and submits the payment against the order id in code.
     * Success closes the pad and posts a PayState with state 1 for onPayEvent.
     */
    internal fun surplusPay(qInfoEntity: QInfoEntity?, code: String?) {
        val dialogUtil = PayPwdInputDialogUtil(this, qInfoEntity?.money?.toString(), 1)
        dialogUtil.show(object : PayPwdInputDialogUtil.OnDoneListener {
            override fun onDone(pwd: String) {
                CommonService.getPublicKey().compose(ResponseTransformer.transform())
                        .compose(bindUntilDestroy())
                        .flatMap { t ->
                            SpUtils.put("sp_public_key", t)
                            val s = RsaUtils.encryptByPublicKey(pwd.toByteArray(), t?.publicKey)
                            // code must be non-null. The request is chained inside flatMap, so it
                            // only runs after the key arrives.
                            UserService.amesPayments(s, qInfoEntity?.money.toString(), "", code!!, "")
                                    .compose(ResponseTransformer.transform())
                                    .compose(bindUntilDestroy())
                        }
                        .subscribe(object : HttpObserver<Any?>() {
                            override fun onSucceed(t: Any?) {
                                dialogUtil.dismiss()
                                val state = PayState()
                                state.state = 1
                                state.name = qInfoEntity?.shopName
                                state.money = NumberUtils.toString(qInfoEntity?.money)
                                EventBus.getDefault().post(state)

                            }

                            // On failure the pad is not dismissed and no event is posted, so the
                            // user stays on the password entry.
                            override fun onFailed(e: Throwable?, errMsg: String?) {
                                super.onFailed(e, errMsg)

                            }
                        })
            }
        })
        // Runs on every dismissal, whether after success or a user cancel. It clears the stored
        // order on the server and restarts polling only if that call succeeds; otherwise polling
        // stays stopped.
        dialogUtil.dialog?.setOnDismissListener {
            UserService.delRedisPaymentQrcode().compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
                    .subscribe(object : HttpObserver<Any>() {
                        override fun onSucceed(t: Any?) {
                            startTimer()
                        }
                    })
        }
    }

    /**
     * Only proceeds when an app handles the alipays scheme. It then asks the server for an order
     * and hands the decoded pay_url to payAlipayMiniPro.
     */
    internal fun alipay(qInfoEntity: QInfoEntity?, code: String?) {
        if (checkAliPayInstalled(this)) {
            UserService.orderZFBAPP(qInfoEntity?.userId!!, qInfoEntity.money.toString().trim(), "", code!!, "")
                    .compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
                    .subscribe(object : HttpObserver<PayInfoEntity>() {
                        override fun onSucceed(t: PayInfoEntity?) {
                            // pay_url arrives as URL-safe Base64; the decoded bytes become the pay
                            // data string.
                            val b = Base64.decode(t?.pay_url, Base64.URL_SAFE)
                            val orderInfo = String(b)
                            payAlipayMiniPro(orderInfo)
                        }
                    })
        } else {
            ToastUtils.showShort("请先安装支付宝")
        }
    }

    /**
     * Wraps the pay data in a UnifyPayRequest with a fixed channel code and sends it through the
     * plugin. Nothing here waits for the payment result.
     */
    fun payAlipayMiniPro(pay_url: String?) {
        val appPayRequest = UnifyPayRequest()
        appPayRequest.payChannel = "04"
        appPayRequest.payData = pay_url
        LogUtils.i("发起支付宝支付请求appPayRequest ===> " + appPayRequest.payData)
        UnifyPayPlugin.getInstance(this).sendPayRequest(appPayRequest)
    }

    /**
     * Resolves a VIEW intent for an alipays URI. A non-null component means some installed app can
     * open it.
     */
    private fun checkAliPayInstalled(context: Context): Boolean {

        val uri = Uri.parse("alipays://platformapi/startApp")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val componentName = intent.resolveActivity(context.packageManager)
        return componentName != null
    }

    /**
     * Launches a WeChat mini program, passing userId, trimmed amount and qrCodeDataId in the page
     * query; memo and orderNo are sent empty.
     */
    internal fun wxPay(qInfoEntity: QInfoEntity?, code: String?) {
        val iwxapi = WXAPIFactory.createWXAPI(this, Constant.WX_APP_ID) // 第二个参数是指应用在微信开放平台上的AppID
        val req = WXLaunchMiniProgram.Req()
        req.userName = "YOUR_MINI_PROGRAM_ID"
        req.path = "page/web_pay/web_pay?userId=${qInfoEntity?.userId}&amount=${qInfoEntity?.money?.toString()?.trim()}&memo=${""}&qrCodeDataId=$code&orderNo=${""}"
        LogUtils.i("minipath:----" + req.path)
        req.miniprogramType = 0
        iwxapi.sendReq(req)
    }

    /**
     * Network calls are bound to destroy, but the poll is disposed explicitly, and the EventBus
     * registration from onCreate is undone here.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        timer?.dispose()
        super.onDestroy()
    }

    /**
     * Handles PayState posts from surplusPay and any other poster. For state 1 it refills name and
     * money from qInfoEntity, so the amount is the raw value's text rather than NumberUtils'
     * formatting, and then closes this screen. Other states open the result screen and leave this
     * one open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPayEvent(state: PayState) {
        if (state.state == 1) {
            state.name = qInfoEntity?.shopName
            state.money = qInfoEntity?.money?.toString()
            PayStateActivity.start(this, state)
            finish()
        } else
            PayStateActivity.start(this, state)

    }

}
