/*
 * Lets the user pay a merchant, with a payee and amount taken either from a scanned code or from
 * an income/expense record, by account balance, a WeChat mini program, or Alipay through the
 * UnifyPay plugin. onCreate picks the source from the intent action: the record path builds the
 * payee locally, while the code path fetches it through getPayInfo. The row chosen in the
 * three-item account list, kept in mSelectPosition, decides which branch the pay button runs, and
 * the amount field and remark feed every branch. A successful balance payment is posted as a
 * PayState event that this same activity receives in onPayEvent, which is why it registers on
 * EventBus in onCreate and unregisters in onDestroy.
 */
package com.solsarex.zhifutong.ui.module.collection

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.NumberUtils
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chinaums.pppay.unify.UnifyPayPlugin
import com.chinaums.pppay.unify.UnifyPayRequest
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Account
import com.solsarex.zhifutong.entity.IncomeExpandRecord
import com.solsarex.zhifutong.entity.PayInfoEntity
import com.solsarex.zhifutong.entity.PayState
import com.solsarex.zhifutong.entity.PublicKey
import com.solsarex.zhifutong.entity.QInfoEntity
import com.solsarex.zhifutong.service.CommonService
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView
import com.solsarex.zhifutong.ui.widget.PayAccountSelectAdapter
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.FloorValueFilter
import com.solsarex.zhifutong.utils.HttpObserver
import com.solsarex.zhifutong.utils.RsaUtils
import com.solsarex.zhifutong.utils.keyboard.KeyboardHelper_Base
import com.solsarex.zhifutong.utils.keyboard.PayPwdInputDialogUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function

import kotlinx.android.synthetic.main.activity_pay_check.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PayCheckActivity : ToolbarActivity() {

    companion object {

        /**
         * Intent action that marks a launch from the record-based start; onCreate compares the
         * incoming action with it to choose the record path over the code lookup.
         */
        val action = "action_repay"

        /**
         * Launches for a scanned code; the intent keeps its default action, so onCreate takes the
         * getPayInfo path with this code.
         */
        fun start(context: Context, code: String) {
            Intent(context, PayCheckActivity::class.java).run {
                putExtra("code", code)
                context.startActivity(this)
            }
        }

        /**
         * Launches for an existing record, which travels as a Serializable extra under "order";
         * the action is set so onCreate reads the record instead of decoding a code.
         */
        fun start(context: Context, incomeExpandRecord: IncomeExpandRecord) {
            Intent(context, PayCheckActivity::class.java).run {
                putExtra("order", incomeExpandRecord)
                this.action = PayCheckActivity.action
                context.startActivity(this)
            }
        }

    }

    /**
     * Payee data whose shop name and user id are used by every payment branch and by onPayEvent;
     * stays null while getPayInfo has not answered or was skipped.
     */
    private var qInfoEntity: QInfoEntity? = null
    private var mPayEnabled = false
    var code: String? = null
    var remark: String? = null
    /**
     * Index into mAccountList: 0 is balance, 1 WeChat, 2 Alipay, matching the order
     * loadAccountDatas builds; it starts at 0, so balance is the default branch.
     */
    private var mSelectPosition = 0   //选择的是哪个支付方式
    private val mAccountList: ArrayList<Account> = ArrayList()
    private var mAccountAdapter = PayAccountSelectAdapter(mAccountList)
    private var mPwdList = ArrayList<RoundTextView>()
    /**
     * Set only on the record path; when present its orderNo is sent with each payment, otherwise
     * an empty order number is sent.
     */
    var incomeExpandRecord:IncomeExpandRecord?=null
    private var keyboardHelperBase: KeyboardHelper_Base? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_pay_check)
        setToolbarTitle("付款")
        // Registered before any payment can start so the PayState posted after a balance payment
        // reaches onPayEvent; undone in onDestroy.
        EventBus.getDefault().register(this)

        rv_account.setLayoutManager(LinearLayoutManager(this))
        rv_account.setAdapter(mAccountAdapter)

        code = intent.getStringExtra("code")

        var filter = FloorValueFilter().setDigits(2)
        var filters = arrayOf<InputFilter>(filter)
        etv_amount.filters = filters

        // Each edit of the amount re-runs checkConfirm; the initial empty value is skipped, but
        // the later setText calls in the record path or in getPayInfo do emit, so a prefilled
        // amount turns the button on.
        RxTextView.afterTextChangeEvents(etv_amount)
                .skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<TextViewAfterTextChangeEvent> {
                    checkConfirm()
                })
        if (action==intent.action){
            incomeExpandRecord= intent.getSerializableExtra("order") as IncomeExpandRecord?
            incomeExpandRecord?.apply {
                qInfoEntity=QInfoEntity().apply {
                    // Inside this apply block code is set on the activity, not on the entity, so
                    // on this path the Alipay and balance branches, which require code to be
                    // non-null, receive an empty string.
                    this@PayCheckActivity.code=""
                    userId= tradeUserId
                    shopName= tradeUserName
                    // Record amounts may be negative; the absolute value is taken, so a
                    // receivedMoney of "-25.5" yields 25.5f.
                    money= receivedMoney?.let { Math.abs(it.toFloat()) }
                }
                qInfoEntity?.apply {
                    // Only a positive amount is fixed: 25.5f is written into the field and the
                    // field is locked, while 0 or null leaves the field free for input.
                    if(money != null && money!!>0.00f){
                        etv_amount.setText(NumberUtils.toString(this.money,2))
                        etv_amount.isEnabled=false
                    }
                }
            }
        }else{
            getPayInfo()
        }



        loadAccountDatas()

        mAccountAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Updates both the branch choice read by the pay button and the adapter's
                // highlight; notifyDataSetChanged redraws every row so the earlier selection is
                // cleared.
                mSelectPosition = position
                mAccountAdapter.selectPosition = position
                mAccountAdapter.notifyDataSetChanged()
            }
        })


        tv_add_remark.setOnClickListener {
            showRemarkDialog()
        }

        tv_pay.setOnClickListener {
            // mPayEnabled mirrors whether the amount field is non-empty, as set by checkConfirm; taps on
            // the dimmed button do nothing.
            if (!mPayEnabled) {
                return@setOnClickListener
            }
            val money = etv_amount.text.toString()
            if (money.isEmpty()) {
                ToastUtils.show("请输入支付金额")
                return@setOnClickListener
            }
            // The text is parsed by NumberUtils before the comparison, so the cap applies to the
            // numeric value.
            if (NumberUtils.toDouble(money) > Constant.MONEY_LIMIT_MAX) {
                ToastUtils.show("最大金额不超过${Constant.MONEY_LIMIT_MAX}")
                return@setOnClickListener
            }
            // Branch 1 opens the WeChat mini program with the payment details in its page path; no
            // server call is made here and no result is handled in this activity.
            if (mSelectPosition == 1) {  //微信支付
                val api = WXAPIFactory.createWXAPI(this, Constant.WX_APP_ID)
                val req = WXLaunchMiniProgram.Req()
                req.userName = "MINI_PROGRAM_ORIGINAL_ID" // 填小程序原始id
                // A null or empty remark gives an empty memo, and orderNo is empty unless a record
                // was passed, e.g. userId=U1&amount=10&memo=&qrCodeDataId=C&orderNo=.
                req.path  = "page/web_pay/web_pay?userId=" + qInfoEntity?.userId + "&amount=" + etv_amount.text.toString().trim() + "&memo=" + "" +
                       (if(remark.isNullOrEmpty())"" else remark) + "&qrCodeDataId=" + code + "&orderNo=" + (if(incomeExpandRecord==null){""}else{incomeExpandRecord?.orderNo}) //拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar&abc=def"。
                LogUtils.i("minipath:----" + req.path)
                req.miniprogramType = 0 // 正式版
                api.sendReq(req)
            } else if(mSelectPosition==2){
                // Checked before any server call, so no Alipay order is created when nothing can
                // open the alipays scheme.
                var isAliPayInstalled=checkAliPayInstalled(this)
                if(!isAliPayInstalled){
                    ToastUtils.showShort("请先安装支付宝")
                    return@setOnClickListener
                }
                // The server creates the Alipay order; the response's pay_url is URL-safe Base64,
                // decoded to a UTF-8 string and handed to payAlipayMiniPro.
                UserService.orderZFBAPP(qInfoEntity?.userId!!, etv_amount.text.toString().trim(), remark,
                        code!!, if(incomeExpandRecord==null){""}else{incomeExpandRecord?.orderNo})
                        .compose(ResponseTransformer.transform())
                        .compose(this.bindUntilDestroy())
                        .subscribe(object : HttpObserver<PayInfoEntity>() {
                            override fun onSucceed(t: PayInfoEntity?) {
                                val bytes_alipay = Base64.decode(t?.pay_url, Base64.URL_SAFE)
                                val string_alipay = String(bytes_alipay, Charsets.UTF_8)
                                payAlipayMiniPro(string_alipay)
                            }
                        })
            } else {
                // Balance payments need the pay password; the dialog is kept in a local so both
                // success and failure can dismiss it.
                val dialogUtil = PayPwdInputDialogUtil(this, money, 1)
                dialogUtil.show(object : PayPwdInputDialogUtil.OnDoneListener {
                    override fun onDone(pwd: String) {
                        // A fresh public key is fetched for each payment, cached in SpUtils under
                        // sp_public_key, and used to RSA-encrypt the password; flatMap makes the
                        // payments call wait for the key.
                        CommonService.getPublicKey()
                                .compose(ResponseTransformer.transform())
                                .compose(bindUntilDestroy())
                                .flatMap(object : Function<PublicKey, Flowable<Any>> {
                                    override fun apply(t: PublicKey?): Flowable<Any> {
                                        SpUtils.put("sp_public_key", t)
                                        val encryptStrings =
                                                RsaUtils.encryptByPublicKey(pwd.toByteArray(), t?.publicKey)
                                        return UserService.payments(qInfoEntity?.userId!!, encryptStrings, etv_amount.text.toString().trim(), remark,
                                                code!!, if(incomeExpandRecord==null){""}else{incomeExpandRecord?.orderNo}).compose(ResponseTransformer.transform())
                                                .compose(bindUntilDestroy())
                                    }
                                })
                                .subscribe(object : HttpObserver<Any>() {
                                    override fun onSucceed(t: Any?) {
                                        dialogUtil.dismiss()
                                        // Success is reported only through EventBus; onPayEvent in
                                        // this activity receives it, opens the result screen and
                                        // finishes.
                                        EventBus.getDefault().post(PayState().apply {
                                            state = 1
                                            name = qInfoEntity?.shopName
                                            this.money = NumberUtils.toString(etv_amount.text)
                                        })
                                    }

                                    override fun onFailed(e: Throwable?, errMsg: String?) {
                                        super.onFailed(e, errMsg)
                                        dialogUtil.dismiss()
                                    }
                                })
                    }
                })
            }
        }
    }


    /**
     * Sets mPayEnabled and the button color from whether the amount text is non-empty; the
     * disabled color is the same red with a 4d alpha byte, so it shows translucent.
     */
    private fun checkConfirm() {
        val money = etv_amount.text.toString()
        if (money.isNotEmpty()) {
            mPayEnabled = true
            tv_pay.setRvBackgroundColor(Color.parseColor("#ef2505"))
        } else {
            mPayEnabled = false
            tv_pay.setRvBackgroundColor(Color.parseColor("#4def2505"))
        }
    }


    /**
     * Edits the remark in a dialog that is prefilled with the current text, with the cursor placed
     * at its end.
     */
    private fun showRemarkDialog() {
        val dialog = AlertDialog.Builder(this).create()
        val v = layoutInflater.inflate(R.layout.dialog_collection_remark, null)
        val tvTitle = v.findViewById<TextView>(R.id.tv_title)
        tvTitle.setText("添加付款备注")
        val etvContent = v.findViewById<EditText>(R.id.etv_content)
        if (tv_remark.text.toString().isNotEmpty()) {
            etvContent.setText(tv_remark.text.toString())
            etvContent.setSelection(etvContent.text.toString().length)
        }
        v.findViewById<View>(R.id.tv_cancel).setOnClickListener { dialog.dismiss() }
        v.findViewById<View>(R.id.tv_confirm).setOnClickListener {
            val content = etvContent.text.toString()
            tv_remark.text = content
            // Confirming empty text clears remark to null and restores the add label, so a cleared
            // remark is sent as no remark; non-empty text is stored and the label switches to the
            // edit wording.
            if (content.isEmpty()) {
                tv_remark.visibility = View.GONE
                tv_add_remark.text = "添加付款备注"
                remark = null
            } else {
                tv_remark.visibility = View.VISIBLE
                tv_add_remark.text = "修改"
                remark = content
            }
            dialog.dismiss()
        }
        dialog.setView(v)
        dialog.show()
    }


    /**
     * Rebuilds the list in a fixed order, clearing first so repeated calls add no duplicates; the
     * indices 0 to 2 are the values that mSelectPosition and the pay button branches rely on.
     */
    private fun loadAccountDatas() {
        mAccountList.clear()
        for (i in 0..2) {
            val account = Account()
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
        mAccountAdapter.notifyDataSetChanged()
    }


    /**
     * Decodes the scanned code into payee data; with no code it returns at once and qInfoEntity
     * stays null. A positive money in the result fixes the amount as in the record path, and a
     * failed lookup closes the screen.
     */
    private fun getPayInfo() {
        if (code.isNullOrEmpty())return
        UserService.decrQrCodeData(code!!)
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<QInfoEntity>() {
                    override fun onSucceed(t: QInfoEntity?) {
                        qInfoEntity = t
                        t?.apply {
                            if(this.money != null && this.money!!>0.00f){
                                etv_amount.setText(NumberUtils.toString(this.money,2))
                                etv_amount.isEnabled=false
                            }
                        }
                    }

                    override fun onFailed(e: Throwable?, errMsg: String?) {
                        super.onFailed(e, errMsg)
                        finish()
                    }
                })
    }

    /**
     * 发起微信支付
     */
    private fun payWX(appPayRequest: String) {
        val request = UnifyPayRequest()
        request.payChannel = "01"
        request.payData = appPayRequest
        LogUtils.i("发起微信支付请求appPayRequest ===> " + request.payData)
        UnifyPayPlugin.getInstance(this).sendPayRequest(request)
    }

    //发起支付宝支付
    fun payAlipayMiniPro(pay_url: String) {
        // Wraps the decoded Alipay pay data in a UnifyPay request on channel "04"; the plugin
        // performs the launch, and no result is read here.
        val request = UnifyPayRequest()
        request.payChannel ="04"
        request.payData =pay_url
        LogUtils.i("发起支付宝支付请求appPayRequest ===> " + request.payData)
        UnifyPayPlugin.getInstance(this).sendPayRequest(request)
    }

    /**
     * Runs on the main thread for each PayState posted; state 1 replaces name and money with the
     * current payee and amount, shows the result and closes this screen, while any other state
     * shows the result but keeps this screen open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPayEvent(state: PayState) {
        when {
            state.state == 1 -> {
                state.name = qInfoEntity?.shopName
                state.money = NumberUtils.toString(etv_amount.text)
                PayStateActivity.start(this, state)
                finish()
            }
            else -> {
                PayStateActivity.start(this, state)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters so EventBus keeps no reference to the destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Resolves a VIEW intent for the alipays scheme; a null component means no installed app can
     * handle it, so false is returned.
     */
    fun checkAliPayInstalled(context: Context): Boolean {
        val uri = Uri.parse("alipays://platformapi/startApp")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val componentName = intent.resolveActivity(context.packageManager)
        return componentName != null
    }
}
