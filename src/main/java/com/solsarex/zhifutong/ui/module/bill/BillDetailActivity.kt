/*
 * Shows one bill record fetched by id and offers the actions that fit its state: refund, refund
 * again, pay again, and moving between a record and its refund or original order. onCreate reads
 * the id, registers with EventBus, starts loadDetail and wires the buttons; loadDetail fills
 * mDetail and redraws the rows chosen by bizType, and the action handlers later read mDetail. For
 * a record with bizType 2 and bizStatus "3", a one-second countdown kept in mTimer and mTime
 * reloads the record once it runs out. A PayState event with state 1 also reloads, and onDestroy
 * disposes the timer and unregisters from EventBus.
 */
package com.solsarex.zhifutong.ui.module.bill

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.NumberUtils
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.StatusBarUtils

import com.blankj.utilcode.util.TimeUtils
import com.bumptech.glide.Glide
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.IncomeExpandRecord
import com.solsarex.zhifutong.entity.PayState
import com.solsarex.zhifutong.service.BillService
import com.solsarex.zhifutong.service.CommonService
import com.solsarex.zhifutong.ui.module.collection.PayCheckActivity
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import com.solsarex.zhifutong.utils.HttpObserver
import com.solsarex.zhifutong.utils.RsaUtils
import com.solsarex.zhifutong.utils.keyboard.PayPwdInputDialogUtil

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlin.math.abs

import kotlinx.android.synthetic.main.activity_bill_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Each instance is tied to one record id from its Intent; the same screen is reused for refunds
 * and original orders, with isFromBill marking how it was opened.
 */
class BillDetailActivity : ToolbarActivity() {
    /**
     * Replaced on every successful load; null until the first response arrives, so the click
     * handlers use ?. and do nothing before then.
     */
    private var mDetail: IncomeExpandRecord? = null
    private var mId: String? = null
    /**
     * True when this screen was opened from another detail screen through one of the navigation
     * rows below.
     */
    private var mIsFromBill: Boolean = false
    /**
     * Seconds left in the pending-payment window, computed at load time; each timer tick subtracts
     * its tick count from it rather than changing it.
     */
    private var mTime = 0
    /**
     * Not bound to the lifecycle like the HTTP calls, so onDestroy and each reload dispose it by
     * hand.
     */
    private var mTimer: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_bill_detail)
        // Registered before any load so onPayEvent can fire; unregistered in onDestroy.
        EventBus.getDefault().register(this)

        mId = intent.getStringExtra("id")
        mIsFromBill = intent.getBooleanExtra("isFromBill", false)
        setToolbarTitle("账单详情")

        // The screen starts from a fixed set of rows, and each response then decides which of them
        // to show.
        loadDetail()

        // The first refund goes through a confirm dialog, and only onConfirm opens the password
        // step.
        tv_refund.setOnClickListener {
            val dialog = CommonConfirmDialog.newInstance(
                "",
                "金额将原路退回至对方账户，是否确定退款？"
            )
            dialog.show(
                supportFragmentManager,
                "common"
            )
            dialog.setOnClickListener(object : CommonConfirmDialog.OnClickListener {
                override fun onConfirm() {
                    dialog.dismiss()
                    refund()
                }

            })
        }

        // If this screen was itself opened from a detail screen, it closes and returns there
        // instead of stacking another copy. Otherwise it opens the record's current refund with
        // isFromBill set to true, so the reverse link on that screen just finishes.
        view_nav_refund.setOnClickListener {
            if (mIsFromBill) {
                finish()
            } else {
                mDetail?.currentRefundId?.let { BillDetailActivity.start(this, it, true) }
            }
        }

        // Mirrors the refund link in the other direction, using originallyId.
        view_origin_order.setOnClickListener {
            if (mIsFromBill) {
                finish()
            } else {
                mDetail?.originallyId?.let { BillDetailActivity.start(this, it, true) }
            }
        }

        // Unlike tv_refund there is no confirm dialog; shown only for a failed outgoing refund
        // record, it goes straight to the password input.
        tv_refund_again.setOnClickListener {
            refund()
        }

        // Hands the whole loaded record to PayCheckActivity; the button is only made visible for a
        // pending record with bizType 2.
        tv_repay.setOnClickListener {
            mDetail?.let { detail -> PayCheckActivity.start(this, detail) }
        }
    }

    /**
     * Takes the pay password, encrypts it with a fresh server public key and submits the refund;
     * on success it opens RefundResultActivity and closes this screen. receivedMoney is passed to
     * the password dialog along with the argument 3.
     */
    private fun refund() {
        val pwdDialogUtil = PayPwdInputDialogUtil(
            this,
            mDetail?.receivedMoney,
            3
        )
        pwdDialogUtil.show(object : PayPwdInputDialogUtil.OnDoneListener {
            override fun onDone(pwd: String) {
                // The key request and the refund call are chained with flatMap, so the refund is
                // only sent after the key arrives. Both are bound to this activity's destroy, and
                // a failure in either goes to HttpObserver without opening the result screen.
                CommonService.getPublicKey()
                    .compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
                    .flatMap {
                        // Caches the whole key response under "sp_public_key" before using its
                        // publicKey field for this request.
                        SpUtils.put("sp_public_key", it)
                        // The password bytes are RSA-encrypted with the key just received, so the
                        // plain password is not part of the request.
                        BillService.refund(
                            mDetail?.tradeId,
                            RsaUtils.encryptByPublicKey(pwd.toByteArray(), it?.publicKey),
                            mDetail?.payType
                        )
                            .compose(ResponseTransformer.transform())
                            .compose(bindUntilDestroy())
                    }
                    .subscribe(object : HttpObserver<Any?>() {
                        override fun onSucceed(t: Any?) {
                            pwdDialogUtil.dismiss()

                            // The success payload is read by turning it to a string and parsing
                            // that as JSON; refundId must be present as an int.
                            val json = JSONObject(t.toString())
                            val refundId = json.getInt("refundId")
                            // Uses tradeUserName when it is non-empty and falls back to
                            // payTypeText; it is null when mDetail is null.
                            val storeName: String? =
                                if (mDetail?.tradeUserName.isNullOrEmpty()) if (mDetail != null) mDetail?.payTypeText else null else if (mDetail != null) mDetail?.tradeUserName else null

                            RefundResultActivity.start(
                                this@BillDetailActivity, refundId.toString(),
                                if (mDetail != null) mDetail?.receivedMoney else null,
                                storeName
                            )
                            // Closing here means the back button from the result screen skips this
                            // now-stale detail.
                            finish()
                        }
                    })
            }
        })
    }


    /**
     * Requests the record for mId and redraws the screen from it. The reset to GONE below runs
     * first on every load, so a reload after a state change doesn't leave behind rows from the
     * previous state; the when block then turns on the rows for the current bizType.
     */
    private fun loadDetail() {
        BillService.getBillDetail(mId)
            .compose(ResponseTransformer.transform())
            .compose(bindUntilDestroy())
            .subscribe(object : HttpObserver<IncomeExpandRecord?>() {
                override fun onSucceed(t: IncomeExpandRecord?) {
                    mDetail = t
                    mDetail?.let {
                        Glide.with(this@BillDetailActivity).load(it.tradeUserNameHead)
                            .into(img_head)
                        // A positive amount gets a leading "+", and any other value is passed to
                        // NumberUtils.toString with 2 as is. For example "12.5" is shown with a
                        // "+" before the formatted value.
                        tv_amount.text = "${if (NumberUtils.toDouble(it.amount) > 0) "+" else ""}${
                            NumberUtils.toString(
                                it.amount,
                                2
                            )
                        }"
                        tv_refund.visibility = View.GONE
                        view_nav_refund.visibility = View.GONE
                        view_remain_time.visibility = View.GONE
                        // The countdown of an earlier load ends with its row; a pending record
                        // starts its own below.
                        mTimer?.dispose()
                        tv_repay.visibility = View.GONE
                        tv_refund_again.visibility = View.GONE
                        view_refund_fail_reason.visibility = View.GONE
                        view_pay_type.visibility = View.GONE
                        view_pay_time.visibility = View.GONE

                        // Each branch turns on its own rows; bizType values with no branch keep
                        // only the common fields set after the when.
                        when (it.bizType) {
                            7 -> {
                                view_current_status.visibility = View.VISIBLE
                                tv_current_status_label.text = "交易状态"
                                tv_current_status.text = it.bizStatusText

                                // Text colour depends on bizStatus: "1" gets #ff8800, "2" gets
                                // #888888, and any other value #ef2505.
                                if (it.bizStatus == "1") {
                                    tv_current_status.setTextColor(Color.parseColor("#ff8800"))
                                } else if (it.bizStatus == "2") {
                                    tv_current_status.setTextColor(Color.parseColor("#888888"))
                                } else {
                                    tv_current_status.setTextColor(Color.parseColor("#ef2505"))
                                }
                                view_refund_fail_reason.visibility =
                                    if (it.bizStatus == "-1") View.VISIBLE else View.GONE
                                tv_refund_fail_reason.text = it.refundReason
                                view_account_name.visibility = View.VISIBLE
                                tv_account_name.text = it.tradeUserName

                                view_shop_name.visibility = View.VISIBLE
                                tv_shop_name.text = it.storeName

                                view_origin_order.visibility = View.VISIBLE

                                // The amount sign picks the wording: a positive amount reads as
                                // coming from tradeUserName, anything else as going to them, and
                                // only the latter can offer refund again when bizStatus is "-1".
                                if (NumberUtils.toDouble(it.amount) > 0) {
                                    tv_title.text = "${it.bizName}${if (it.tradeUserName.isNullOrEmpty()) "" else "-来自" + it.tradeUserName}"
                                } else {
                                    tv_title.text = "${it.bizName}${if (it.tradeUserName.isNullOrEmpty()) "" else "-给" + it.tradeUserName}"
                                    tv_refund_again.visibility =
                                        if (it.bizStatus == "-1") View.VISIBLE else View.GONE
                                }
                            }
                            5, 6 -> {
                                tv_title.text = it.bizName
                                view_profit_rate.visibility = View.VISIBLE
                                tv_profit_rate.text = "${it.rate}%"
                            }
                            4 -> {
                                tv_title.text = it.bizName
                                view_current_status.visibility = View.VISIBLE
                                tv_current_status_label.text = "当前状态"
                                tv_current_status.text = it.bizStatusText
                                view_pay_account.visibility = View.VISIBLE
                                tv_pay_account_label.text = "付款方式"
                                tv_pay_account.text = it.content

                            }
                            3 -> {
                                // 提现
                                tv_title.text = it.bizName
                                view_current_status.visibility = View.VISIBLE
                                tv_current_status_label.text = "当前状态"
                                tv_current_status.text = it.bizStatusText

                                view_pay_account.visibility = View.VISIBLE
                                tv_pay_account.text = it.content

                                view_withdraw_amount.visibility = View.VISIBLE
                                // Shown as a positive value; for example an amount of -100 is
                                // shown as ¥ followed by the formatted 100.
                                val amount = abs(NumberUtils.toDouble(it.amount))
                                tv_withdraw_amount.text = "¥${NumberUtils.toString(amount, 2)}"

                                view_withdraw_fee.visibility = View.VISIBLE
                                tv_withdraw_fee.text = "¥${NumberUtils.toString(it.rateAmount, 2)}"

                                view_finish_time.visibility = View.VISIBLE
                                tv_finish_time.text = it.finishedAt
                            }
                            2 -> {
                                view_current_status.visibility = View.VISIBLE
                                tv_current_status_label.text = "交易状态"
                                tv_current_status.text = it.bizStatusText
                                if (it.bizStatus == "3") {
                                    tv_current_status.setTextColor(Color.parseColor("#ff8800"))
                                } else if (it.bizStatus == "4") {
                                    tv_current_status.setTextColor(Color.parseColor("#888888"))
                                } else {
                                    tv_current_status.setTextColor(Color.parseColor("#888888"))
                                }
                                tv_title.text =
                                    "${it.bizName}${if (it.tradeUserName.isNullOrEmpty()) "" else "-给" + it.tradeUserName}"
                                view_collection_remark.visibility = View.VISIBLE
                                tv_collection_remark.text = it.tradeUserRemark
                                view_pay_remark.visibility = View.VISIBLE
                                tv_pay_remark.text = it.remark

                                view_account_name.visibility = View.VISIBLE
                                tv_account_name.text = it.tradeUserName

                                view_product_type.visibility = View.VISIBLE
                                tv_product_type.text = it.productTypeName

                                // A refund exists only when currentRefundId is neither null, empty
                                // nor "0", and only then is the link to it shown.
                                view_nav_refund.visibility =
                                    if (it.currentRefundId.isNullOrEmpty() || it.currentRefundId == "0") View.GONE else View.VISIBLE
                                tv_refund_amount.text = it.currentRefundStatusText

                                // A pending record shows the remaining time and the pay-again
                                // button. The window ends 30 minutes after createTime.
                                if (it.bizStatus == "3") {
                                    view_remain_time.visibility = View.VISIBLE
                                    tv_repay.visibility = View.VISIBLE

                                    // Example: createTime 10:00:00 and now 10:12:30 give
                                    // (1,800,000 ms − 750,000 ms) / 1000 = 1050 seconds.
                                    mTime =
                                        (((TimeUtils.string2Millis(it.createTime)) + 30 * 60 * 1000 - System.currentTimeMillis()) / 1000).toInt()

                                    // The first tick arrives after one second with aLong = 1, so
                                    // the first value shown is mTime − 1. Ticks are moved to the
                                    // main thread because they write to views.
                                    mTimer =
                                        Observable.interval(1, 1, TimeUnit.SECONDS)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe { aLong ->
                                                val current = mTime - aLong
                                                if (current >= 0) {
                                                    val minute = current / 60
                                                    val second = current % 60

                                                    // Minutes and seconds are zero-padded under a fixed
                                                    // "00:" hour part. For example 1049 seconds gives
                                                    // minute 17 and second 29, shown as "00:17:29".
                                                    val timeStr = "00:" + (if (minute >= 10) minute.toString() else "0" + minute.toString()) + ":" + (if (second >= 10) second.toString() else "0" + second.toString())
                                                    tv_remain_time.text = timeStr
                                                } else {
                                                    mTimer?.dispose()
                                                    // loadDetail may start a new timer only for
                                                    // bizStatus "3".
                                                    loadDetail()
                                                }
                                            }
                                }

                                // A paid record shows the pay method and the success time,
                                // labelled as the time paid.
                                if (it.bizStatus == "4") {
                                    view_pay_type.visibility = View.VISIBLE
                                    view_pay_time.visibility = View.VISIBLE
                                    tv_pay_time.text = it.successAt
                                    tv_pay_time_label.text = "付款时间"
                                    tv_pay_type.text = if (mDetail != null) mDetail?.payTypeText else null
                                }
                            }
                            1 -> {
                                // 到账
                                view_current_status.visibility = View.VISIBLE
                                tv_current_status_label.text = "到账状态"
                                // tradeStatus picks the arrival text and colour; with any value
                                // other than "1" or "2" the status text is left as it was.
                                if (it.tradeStatus == "1") {
                                    tv_current_status.text = "待到账"
                                    tv_current_status.setTextColor(Color.parseColor("#ef2505"))
                                } else if (it.tradeStatus == "2") {
                                    tv_current_status.text = "已到账"
                                    tv_current_status.setTextColor(Color.parseColor("#888888"))
                                }

                                // The collection badge appears only for bizStatus "3", "4" or "-2"
                                // and only while isRefund is 0; each status sets the text colour
                                // and stroke colour together.
                                if ((it.bizStatus == "3" || it.bizStatus == "4" || it.bizStatus == "-2") && it.isRefund == 0) {
                                    tv_collection_status.visibility = View.VISIBLE


                                    if (it.bizStatus == "3") {
                                        tv_collection_status.setTextColor(Color.parseColor("#ff8800"))
                                        tv_collection_status.text = "待收款"
                                        tv_collection_status.setRvStrokeColor(Color.parseColor("#ff8800"))
                                    } else if (it.bizStatus == "4") {
                                        tv_collection_status.setTextColor(Color.parseColor("#156BFF"))
                                        tv_collection_status.text = "已收款"
                                        tv_collection_status.setRvStrokeColor(Color.parseColor("#156BFF"))
                                    } else if (it.bizStatus == "-2") {
                                        tv_collection_status.setTextColor(Color.parseColor("#888888"))
                                        tv_collection_status.text = "交易关闭"
                                        tv_collection_status.setRvStrokeColor(Color.parseColor("#888888"))
                                    }
                                } else {
                                    tv_collection_status.visibility = View.GONE
                                }

                                tv_title.text =
                                    "${it.bizName}${if (it.tradeUserName.isNullOrEmpty()) "" else "-来自" + it.tradeUserName}"

                                view_receive_amount.visibility = View.VISIBLE
                                tv_receive_amount.text =
                                    "${NumberUtils.toString(it.receivedMoney, 2)}元"

                                view_service_fee.visibility = View.VISIBLE
                                // Joins the current fee text with the older one, when present, and
                                // colours only the current part. For example "0.60" plus "0.80"
                                // gives "0.600.80", and characters 0 to 4 get #ef2505.
                                val spannableString =
                                    SpannableString("${it.rateAmountText}${if (it.oldRateAmountText.isNullOrEmpty()) "" else it.oldRateAmountText}")
                                // rateAmountText is asserted non-null here.
                                spannableString.setSpan(
                                    ForegroundColorSpan(Color.parseColor("#ef2505")),
                                    0,
                                    it.rateAmountText!!.length,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                                tv_service_fee.text = spannableString

                                view_fee_rate.visibility = View.VISIBLE
                                // Same layout as the fee above: rateText is coloured and
                                // oldRateText follows it in the default colour.
                                val rate =
                                    SpannableString("${it.rateText}${if (it.oldRateText.isNullOrEmpty()) "" else it.oldRateText}")
                                rate.setSpan(
                                    ForegroundColorSpan(Color.parseColor("#ef2505")),
                                    0,
                                    it.rateText!!.length,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                                tv_fee_rate.text = rate

                                // Remark fields are placed the other way round from bizType 2:
                                // here remark goes to the collection remark and tradeUserRemark to
                                // the pay remark.
                                view_collection_remark.visibility = View.VISIBLE
                                tv_collection_remark.text = it.remark
                                view_pay_remark.visibility = View.VISIBLE
                                tv_pay_remark.text = it.tradeUserRemark

                                view_account_name.visibility = View.VISIBLE
                                tv_account_name.text = it.tradeUserName

                                view_aging.visibility = View.VISIBLE
                                tv_aging.text = it.agingText

                                view_shop_name.visibility = View.VISIBLE
                                tv_shop_name.text = it.storeName

                                view_product_type.visibility = View.VISIBLE
                                tv_product_type.text = it.productTypeName

                                // Same as payType being 1 or tradeStatus being "1", since the
                                // second check already runs only when payType is not 1.
                                val showRefund = (it.payType == 1 || (it.payType != 1 && it.tradeStatus == "1"))
                                // Refund is offered only for a record in bizStatus "4" that has no
                                // current refund yet and passes showRefund.
                                tv_refund.visibility =
                                    if (it.bizStatus == "4" && (it.currentRefundId.isNullOrEmpty() || it.currentRefundId == "0") && showRefund) View.VISIBLE else View.GONE
                                view_nav_refund.visibility =
                                    if (it.currentRefundId.isNullOrEmpty() || it.currentRefundId == "0") View.GONE else View.VISIBLE
                                tv_refund_amount.text = it.currentRefundStatusText

                                if (it.bizStatus == "4") {
                                    view_pay_type.visibility = View.VISIBLE
                                    view_pay_time.visibility = View.VISIBLE
                                    tv_pay_time_label.text = "收款时间"
                                    tv_pay_time.text = it.successAt
                                    tv_pay_type.text = if (mDetail != null) mDetail?.payTypeText else null
                                }
                            }
                        }

                        // The fields below are set for every bizType after the branch-specific
                        // rows.
                        tv_type.text = it.bizTypeText

                        tv_create_time.text = it.createTime
                        tv_order_no.text = it.orderNo

                        // The trade id row is hidden when tradeId is null or empty.
                        view_trade_id.visibility =
                            if (it.tradeId.isNullOrEmpty()) View.GONE else View.VISIBLE
                        tv_trade_id.text = it.tradeId
                    }
                }

            })
    }

    /**
     * Disposes the countdown by hand because it isn't bound to destroy like the HTTP calls;
     * setting it to null stops later checks from disposing it again.
     */
    override fun onDestroy() {
        if (mTimer != null) {
            mTimer!!.dispose()
        }
        mTimer = null

        // Pairs the register call in onCreate, so events stop reaching a destroyed screen.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Runs on the main thread because loadDetail ends up updating views; only state 1 triggers a
     * reload, and other states are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPayEvent(state: PayState) {
        if (state.state == 1) {
            loadDetail()
        }
    }

    companion object {
        /**
         * isFromBill defaults to false, and in-screen navigation passes true so the linked screen
         * closes instead of opening yet another copy.
         */
        fun start(context: Context, id: String?, isFromBill: Boolean = false) {
            val intent = Intent(context, BillDetailActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("isFromBill", isFromBill)
            context.startActivity(intent)
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK allows starting from a Context that isn't an Activity. isFromBill
         * is not set, so the screen reads it as false.
         */
        fun startNewTask(context: Context, id: String?) {
            val intent = Intent(context, BillDetailActivity::class.java)
            intent.putExtra("id", id)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}
