/*
 * Runs the screen for withdrawing the settled balance to a bound bank card. onInit sets up the
 * toolbar, the highlighted arrival text, the click handlers and the custom keyboard, then starts
 * two independent requests: one loads the bank cards and one loads the balance. The fields
 * balance, bankCardInfo, mType and mAdapter are shared by these callbacks and stay null or at
 * their defaults until the responses arrive. Pressing the keyboard's withdraw key checks the input
 * and calls getRateAmount. That method gets the fee from the server, asks for the pay password,
 * and then makes two chained calls: it fetches a public key and submits the withdrawal.
 */
package com.solsarex.zhifutong.ui.module.withdraw

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.toolbar.ProgressActivity
import cn.solsarex.android.common.util.NumberUtils
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Balance
import com.solsarex.zhifutong.entity.BankCardInfo
import com.solsarex.zhifutong.entity.LoginResult
import com.solsarex.zhifutong.entity.PublicKey
import com.solsarex.zhifutong.service.BankService
import com.solsarex.zhifutong.service.CommonService
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.view.keyboard_view.KeyBoardView_Base
import com.solsarex.zhifutong.ui.widget.DialogBankCardAdapter
import com.solsarex.zhifutong.utils.BottomDialogUtils
import com.solsarex.zhifutong.utils.HttpObserver
import com.solsarex.zhifutong.utils.RsaUtils
import com.solsarex.zhifutong.utils.keyboard.KeyboardHelper_Base
import com.solsarex.zhifutong.utils.keyboard.PayPwdInputDialogUtil

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Fills in ProgressActivity's hooks: onCreateContentResId gives the layout, onInit does all the
 * setup, and onLoad is left empty.
 */
class WithdrawActivity : ProgressActivity() {

    /**
     * Changed only by the two option rows in initEvent, and handed to the password dialog through
     * setWithdrawType before the withdrawal is submitted.
     */
    private var mType: Int = 1//1正常发款 2快速到账
    /**
     * Stays null until loadBalance succeeds. Its settledAmount is the limit checked by the
     * withdraw key, and it is lowered locally after a successful withdrawal.
     */
    var balance: Balance? = null


    override fun onCreateContentResId(): Int {
        return R.layout.activity_withdraw
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Both requests at the end run asynchronously, so every handler set up before them may run
     * while balance and bankCardInfo are still null.
     */
    override fun onInit(savedInstanceState: Bundle?) {
        StatusBarUtils.setStatusBarTextColor(this, true)
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#fff5f5f5"))
        initToolbar()
        val spannable = SpannableString("预计2小时内到账")
        //设置字体前景颜色
        val cs = ForegroundColorSpan(Color.parseColor("#ef2505"))
        // The span runs from indexOf("2小时") to three characters later. In "预计2小时内到账" that is index
        // 2 to the exclusive end 5, so exactly "2小时" is coloured.
        spannable.setSpan(cs, spannable.indexOf("2小时"), spannable.indexOf("2小时") + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        val tvDesc = findViewById<TextView>(R.id.tv_quick_desc)
        tvDesc.text = spannable
        initEvent()
        initKeyboard()
        getBankCardList()
        loadBalance()

    }

    override fun onLoad() {

    }

    private fun initEvent() {
        // Each option row acts only when the type actually changes. It swaps the two selector
        // images so that just one shows as selected.
        findViewById<LinearLayout>(R.id.view_normal).setOnClickListener {
            if (mType != 1) {
                mType = 1
                findViewById<ImageView>(R.id.img_normal).setImageResource(R.mipmap.button_select_02)
                findViewById<ImageView>(R.id.img_quick).setImageResource(R.mipmap.button_select_01)
            }
        }
        findViewById<LinearLayout>(R.id.view_quick).setOnClickListener {
            if (mType != 2) {
                mType = 2
                findViewById<ImageView>(R.id.img_quick).setImageResource(R.mipmap.button_select_02)
                findViewById<ImageView>(R.id.img_normal).setImageResource(R.mipmap.button_select_01)
            }
        }
        // The dialog's list takes its adapter from mAdapter, which getBankCardList assigns once
        // the cards have loaded.
        findViewById<RelativeLayout>(R.id.rl_bank).setOnClickListener {
            showBankCardSelectDialog()
        }
        findViewById<TextView>(R.id.tv_all).setOnClickListener {
            // Does nothing until loadBalance() has returned, so "all" never fills a blank value.
            if (balance != null)
                findViewById<EditText>(R.id.etv_amount).setText(balance?.settledAmount.toString())
        }
    }

    private fun initToolbar() {
        // The toolbar is inflated without a parent and handed to setToolbarContainer, which places
        // it in the screen.
        val toolbar = layoutInflater.inflate(R.layout.toolbar_withdraw, null)

        toolbar.findViewById<View>(R.id.img_close).setOnClickListener {
            finish()
        }
        toolbar.findViewById<View>(R.id.view_tip).setOnClickListener {
            val dialog = AlertDialog.Builder(this).create()
            val view = layoutInflater.inflate(R.layout.dialog_with_tip, null)
            val tvContentNormal = view.findViewById<TextView>(R.id.tv_content1)
            val tvConentQuick = view.findViewById<TextView>(R.id.tv_content2)

            val spannable = SpannableString("每笔提现\n≤5万费用")
            //设置字体前景颜色
            val cs = ForegroundColorSpan(Color.parseColor("#ef2505"))
            // "≤5万" begins at index 5 of "每笔提现\n≤5万费用", since the newline is index 4, so the span
            // covers 5 to 8.
            spannable.setSpan(cs, spannable.indexOf("≤5万"), spannable.indexOf("≤5万") + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            tvContentNormal.text = spannable

            val spannable2 = SpannableString("每笔提现\n>5万费用")
            //设置字体前景颜色
            val cs2 = ForegroundColorSpan(Color.parseColor("#ef2505"))
            // The same three-character colouring applies here, with ">5万" also starting at index
            // 5.
            spannable2.setSpan(cs2, spannable2.indexOf(">5万"), spannable2.indexOf(">5万") + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            tvConentQuick.text = spannable2

            // The click handler captures the dialog created above, so the button closes that same
            // instance.
            view.findViewById<TextView>(R.id.tv_btn).setOnClickListener { dialog.dismiss() }
            dialog.setView(view)
            dialog.show()
        }
        setToolbarContainer(toolbar)
    }

    /**
     * Sends the amount field's raw text to the server. The rateAmount and withdrawalsAmount values
     * in the reply, not the typed text, are what get shown, submitted and deducted.
     */
    private fun getRateAmount() {
        UserService.getRateAmount(findViewById<EditText>(R.id.etv_amount).text.toString()).compose(ResponseTransformer.transform()).compose(bindUntilDestroy()).subscribe(object : HttpObserver<Any>() {
            override fun showProgressDialog(): Context? {
                return this@WithdrawActivity
            }

            override fun onSucceed(data: Any?) {
                if (null == data) {
                    return
                }
                // The reply's string form is parsed as a JSON object. optString does not throw
                // when a key is absent.
                val jsonObject = JSONObject(data.toString())
                val rateAmount = jsonObject.optString("rateAmount")
                val withdrawalsAmount = jsonObject.optString("withdrawalsAmount")
                // Both amounts are formatted to two decimals for display in the password dialog.
                val payPwdInputDialogUtil = PayPwdInputDialogUtil(this@WithdrawActivity, NumberUtils.toString(withdrawalsAmount, 2), 2, NumberUtils.toString(rateAmount, 2))
                payPwdInputDialogUtil.setWithdrawType(mType)
                payPwdInputDialogUtil.show(object : PayPwdInputDialogUtil.OnDoneListener {
                    override fun onDone(pwd: String) {
                        // flatMap makes the public key request finish first, so the password is
                        // encrypted with the key just received. That key is also cached under
                        // "sp_public_key".
                        CommonService.getPublicKey().compose(ResponseTransformer.transform()).compose(bindUntilDestroy()).flatMap(object : Function<PublicKey, Flowable<Any>> {
                            @Throws(Exception::class)
                            override fun apply(t: PublicKey?): Flowable<Any> {
                                SpUtils.put("sp_public_key", t)
                                val encryptPwd = RsaUtils.encryptByPublicKey(pwd.toByteArray(), t?.publicKey)
                                // The !! relies on the withdraw key having already refused to
                                // continue when no card was chosen. The fee is sent formatted to
                                // two decimals, while withdrawalsAmount is sent as received.
                                return UserService.withdrawals(withdrawalsAmount, bankCardInfo?.settleAcctId!!, encryptPwd, NumberUtils.toString(rateAmount, 2)).compose(ResponseTransformer.transform()).compose(bindUntilDestroy())
                            }
                        }).subscribe(object : HttpObserver<Any>() {
                            override fun onSucceed(data: Any?) {
                                // The local balance is reduced by what left it, the server's
                                // withdrawalsAmount and fee, and posted on the EventBus so other
                                // screens can update without refetching.
                                balance?.settledAmount = NumberUtils.sub(balance?.settledAmount, NumberUtils.add(withdrawalsAmount, rateAmount).toString()).toString()
                                // For example, settled 100, withdrawalsAmount 50 and rateAmount
                                // 0.30 leave 49.70. The same Balance object is posted before the
                                // screen closes.
                                EventBus.getDefault().post(balance)
                                ToastUtils.showShort("转出成功")
                                payPwdInputDialogUtil.dismiss()
                                finish()
                            }
                        })
                    }
                })
            }
        })
    }

    /**
     * Assigned in initKeyboard during onInit, before any code reads it.
     */
    private lateinit var keyboardHelperBase: KeyboardHelper_Base

    private fun initKeyboard() {
        // Binds the custom keyboard, with its layout taken from keyboard_withdraw, to the amount
        // field. Its withdraw key runs the checks below.
        keyboardHelperBase = KeyboardHelper_Base(this, findViewById<KeyBoardView_Base>(R.id.keyboard_view))
        keyboardHelperBase.setXml(R.xml.keyboard_withdraw)
        keyboardHelperBase.attachTo(findViewById<EditText>(R.id.etv_amount))
        keyboardHelperBase.setOnWithDrawListener(object : KeyboardHelper_Base.onWithDrawListener {
            override fun withDraw() {
                val editText = findViewById<EditText>(R.id.etv_amount)
                // The checks run in order: the amount must be present, then a card must be chosen,
                // then the amount must be within the balance. Each failure shows a toast and
                // stops.
                if (editText.text == null || editText.text.isEmpty()) {
                    ToastUtils.showShort("请输入提现金额")
                    return
                }
                if (bankCardInfo == null) {
                    ToastUtils.showShort("请先选择到账银行卡")
                    return
                }

                //如果用户输入的金额+提现费用大于账户余额 需减去所有金额
                val loginResult = SpUtils.get("sp_login_result", LoginResult::class.java)
                // For example, typing 120 when the settled amount is 100 gets "超出可转出金额" and no
                // request is made.
                val amount = NumberUtils.toDouble(findViewById<EditText>(R.id.etv_amount).text.toString().trim())
                val balances = NumberUtils.toDouble(balance?.settledAmount)
                if (amount > balances) {
                    ToastUtils.show("超出可转出金额")
                    return
                }
                // The withdrawal rate comes from the login result stored in SpUtils under
                // "sp_login_result".
                val withdrawalRate = NumberUtils.toDouble(loginResult.withdrawalRate)

                if ((amount + NumberUtils.mul(withdrawalRate, amount)) > balances) {
                    //总金额-提现费用  = 用户输入
                    val withdraw_money = NumberUtils.div(balances, withdrawalRate + 1)
                    val rateAmount = NumberUtils.mul(withdrawalRate, withdraw_money)
                }
                // The fee that is actually charged comes from the server reply handled in
                // getRateAmount.
                getRateAmount()
            }
        })
    }

    /**
     * Reassigned each time the card dialog opens. Selecting an item dismisses whichever dialog is
     * current.
     */
    var dialog: AlertDialog? = null

    /**
     * Kept equal to the adapter's selectPosition, both on click and when the default card is
     * applied.
     */
    var mSelectPosition = 0
    /**
     * 银行卡选择dialog
     */
    var mAdapter: DialogBankCardAdapter? = null
    /**
     * Null until a default card is found or the user picks one. Its settleAcctId is the account
     * the withdrawal is sent to.
     */
    var bankCardInfo: BankCardInfo? = null

    private fun showBankCardSelectDialog() {
        dialog = BottomDialogUtils.showDialog(this, R.layout.dialog_pay_type_select)
        // The card list and the close button are looked up inside the dialog's content view.
        val content = dialog?.findViewById<View>(android.R.id.content)!!
        dialog?.findViewById<TextView>(R.id.tv_title)?.text = "选择到账银行卡"

        content.findViewById<View>(R.id.view_close).setOnClickListener { dialog?.dismiss() }
        val recyclerView = content.findViewById<RecyclerView>(R.id.rv_content)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = mAdapter
    }

    /**
     * 获取绑定的银行卡
     */
    var list: List<BankCardInfo>? = ArrayList()
    /**
     * Builds the adapter from a mutable copy of the returned list. Clicking an item moves the
     * highlight, stores the chosen card and labels it with the bank name and the last four digits.
     * For example, an account ending 5678 shows as "BankName(5678)".
     */
    private fun getBankCardList() {
        BankService.bankListByUserId().compose(ResponseTransformer.transform()).compose(bindUntilDestroy()).subscribe(object : HttpObserver<List<BankCardInfo>>() {
            override fun onSucceed(data: List<BankCardInfo>) {
                list = data
                mAdapter = DialogBankCardAdapter(list!!.toMutableList())
                mAdapter?.setOnItemClickListener { adapter, view, position ->
                    mSelectPosition = position
                    mAdapter?.selectPosition = position
                    mAdapter?.notifyDataSetChanged()

                    bankCardInfo = mAdapter?.getItem(position)
                    if (!bankCardInfo?.bankAcctNo.isNullOrEmpty())
                        findViewById<TextView>(R.id.tv_bank).text = bankCardInfo?.bankName + "(" + bankCardInfo?.bankAcctNo!!.substring(bankCardInfo?.bankAcctNo!!.length - 4) + ")"
                    dialog?.dismiss()
                }
                //处理默认
                list!!.forEachIndexed { index, bankCardInfo ->
                    if (bankCardInfo.isDefault == 1) {
                        this@WithdrawActivity.bankCardInfo = bankCardInfo
                        findViewById<TextView>(R.id.tv_bank).text = bankCardInfo.bankName + "(" + bankCardInfo.bankAcctNo!!.substring(bankCardInfo.bankAcctNo!!.length - 4) + ")"
                        mSelectPosition = index
                        mAdapter?.selectPosition = index
                        mAdapter?.notifyDataSetChanged()
                    }
                }
            }
        })
    }


    /**
     * Shows two figures, both to two decimals: the withdrawable amount is settledAmount, and the
     * account balance is settledAmount plus pendingAmount. For example, settled 80 and pending 20
     * show as 80.00 and 100.00.
     */
    private fun loadBalance() {
        UserService.getBalance().compose(ResponseTransformer.transform()).compose(bindUntilDestroy()).subscribe(object : HttpObserver<Balance>() {
            override fun onSucceed(data: Balance?) {
                balance = data
                findViewById<TextView>(R.id.tv_balance).text = "可转出金额:￥" + NumberUtils.toString(data?.settledAmount, 2)
                findViewById<TextView>(R.id.tv_b_num).text = "账户余额:￥" + NumberUtils.toString(NumberUtils.add(data?.settledAmount, data?.pendingAmount), 2)
            }
        })
    }
}
