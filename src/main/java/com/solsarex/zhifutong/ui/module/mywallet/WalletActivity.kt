/*
 * Shows a wallet screen: it requests the user config and the balance together, zips the two
 * results, stores the show flag and the Balance in fields, then renders everything on the main
 * thread. Tapping the eye label flips `show`, sends the new value to the server, posts a BaseEvent
 * and redraws without waiting for a reply. Other clicks open related screens. The activity is
 * registered on the default EventBus from onCreate until onDestroy, and any Balance posted there
 * makes it fetch both results again.
 */
package com.solsarex.zhifutong.ui.module.mywallet

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.NumberUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Balance
import com.solsarex.zhifutong.entity.BaseEvent
import com.solsarex.zhifutong.entity.UserConfig
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.module.my.BankCardListActivity
import com.solsarex.zhifutong.ui.module.withdraw.WithdrawActivity
import com.solsarex.zhifutong.ui.view.roundview.RoundLinearLayout
import com.solsarex.zhifutong.ui.view.roundview.RoundRelativeLayout
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView
import com.solsarex.zhifutong.utils.HttpObserver

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.functions.Consumer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WalletActivity : ToolbarActivity() {

    /**
     * Decides whether amounts are shown or masked. It starts true until the config result sets it,
     * and the tv_l_b click flips it.
     */
    private var show = true
    /**
     * Last fetched balance. While it is null, setView only updates the eye icon and leaves all
     * amount views untouched.
     */
    var balance: Balance? = null
    /**
     * Both drawables get their bounds in iniDrawable. setCompoundDrawables in setView draws them
     * using those bounds, so without them the icon would not appear.
     */
    lateinit var drawableVisble: Drawable
    lateinit var drawableInisble: Drawable

    /**
     * The layout must be set before initToolbar and initEvent, because both look up views with
     * findViewById. The EventBus registration here is paired with the unregister in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#ffef2505"))
        setContentView(R.layout.activity_wallet)
        EventBus.getDefault().register(this)
        initToolbar()
        initEvent()
        iniDrawable()
        getData()
    }

    private fun getData() {
        // bindUntilDestroy ties each request to this activity, so no result reaches the views
        // after it is destroyed.
        val baseInfo = UserService.getConfig().compose(ResponseTransformer.transform()).compose(this.bindUntilDestroy())
        val balance = UserService.getBalance().compose(ResponseTransformer.transform()).compose(this.bindUntilDestroy())
        // Both requests must emit before the zip combiner runs; if either fails, the combiner is
        // skipped and setView is not called; the error consumer only logs it. The combiner's
        // String result is unused; it only exists to let the two results be applied together.
        Flowable.zip(baseInfo, balance, BiFunction<UserConfig, Balance, String> { t1: UserConfig, t2: Balance ->
            show = t1.isShowCapital
            // The qualifier is needed because the local `balance` above shadows the field. Without
            // it, the assignment would not reach the field.
            this@WalletActivity.balance = t2
            return@BiFunction "";
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(
            Consumer {
                // Runs on the main thread because of observeOn, so setView can touch views safely.
                setView()
            },
            Consumer { it.printStackTrace() }
        )
    }

    private fun iniDrawable() {
        // Bounds come from the drawable's minimum width and height, which are its intrinsic size.
        drawableVisble = resources.getDrawable(R.mipmap.wallet_icon_visible).apply {
            this.setBounds(0, 0, minimumWidth, minimumHeight)
        }
        drawableInisble = resources.getDrawable(R.mipmap.wallet_icon_invisible).apply {
            this.setBounds(0, 0, minimumWidth, minimumHeight)
        }
    }

    private fun initToolbar() {
        // The toolbar layout is inflated with no parent and then handed to setToolbarContainer.
        // The back button is looked up inside that inflated view.
        val layout = layoutInflater.inflate(R.layout.toolbar_wallet, null)
        setToolbarContainer(layout)
        layout.findViewById<View>(R.id.iv_back).setOnClickListener {
            finish()
        }
        toolbar.setBackgroundColor(Color.parseColor("#ffef2505"))
        val ll_left = findViewById<LinearLayout>(R.id.ll_left)
        ll_left.visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_left).setOnClickListener {
        }
    }

    private fun initEvent() {
        findViewById<TextView>(R.id.tv_l_b).setOnClickListener {
            // The flag and the UI change at once. The server update runs alongside, and its
            // success callback does nothing.
            show = !show
            UserService.updateConfig(show).compose(ResponseTransformer.transform()).compose(bindUntilDestroy()).subscribe(
                object : HttpObserver<Any?>() {
                    override fun onSucceed(t: Any?) {

                    }
                }
            )
            // Event type 1 carries the new show value, so other EventBus subscribers can follow
            // the same visibility setting.
            val event = BaseEvent()
            event.setType(1)
            event.setMsgObje(show)
            EventBus.getDefault().post(event)
            setView()
        }
        findViewById<RoundRelativeLayout>(R.id.rl_bottom).setOnClickListener {
            setAdView()
            if (state == 1) {
                state = 2
            } else {
                state = 1
            }
        }
        findViewById<ConstraintLayout>(R.id.c_rebate).setOnClickListener { startActivity(Intent(this, RebateActivity::class.java)) }
        findViewById<ConstraintLayout>(R.id.c_income).setOnClickListener { startActivity(Intent(this, IncomeActivity::class.java)) }
        findViewById<RoundRelativeLayout>(R.id.rl_bottom).setOnClickListener {
            ToastUtils.showShort("敬请期待")

        }
        findViewById<RelativeLayout>(R.id.rl_bank).setOnClickListener { startActivity(Intent(this, BankCardListActivity::class.java)) }
        findViewById<RoundTextView>(R.id.tv_withdraw).setOnClickListener { startActivity(Intent(this, WithdrawActivity::class.java)) }
        findViewById<RoundTextView>(R.id.tv_charge).setOnClickListener {
            ToastUtils.showShort("敬请期待")
        }
        findViewById<RelativeLayout>(R.id.rl_bill).setOnClickListener { startActivity(Intent(this, AccountActivity::class.java)) }

    }

    /**
     * Holds 1 or 2 and chooses the look in setAdView. The rl_bottom click flips it only after
     * setAdView has run with the old value.
     */
    var state = 1
    /**
     * State 1 sets the first tips text in color_d1 and hides tv_ad. Any other value sets the other
     * text in color_88 and shows tv_ad.
     */
    private fun setAdView() {
        if (state == 1) {
            findViewById<TextView>(R.id.tv_tips).text = "开通享更高收益"
            findViewById<TextView>(R.id.tv_tips).setTextColor(resources.getColor(R.color.color_d1))
            findViewById<RoundTextView>(R.id.tv_ad).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_tips).text = "活钱理财"
            findViewById<TextView>(R.id.tv_tips).setTextColor(resources.getColor(R.color.color_88))
            findViewById<RoundTextView>(R.id.tv_ad).visibility = View.VISIBLE
        }
    }

    private fun setView() {
        // The eye icon follows `show` even before any balance has arrived.
        findViewById<TextView>(R.id.tv_l_b).setCompoundDrawables(null, null, if (show) drawableVisble else drawableInisble, null)
        if (balance != null) {
            val w = balance!!
            // The income card shows if either flag equals 1, and the divider only when both do.
            // For example, isShowProfit=1 and isShowRebate=0 show the card and c_income, while
            // c_rebate and v_line are gone.
            if (w.isShowProfit == 1 || w.isShowRebate == 1) {
                findViewById<RoundLinearLayout>(R.id.ll_income).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.c_rebate).visibility = if (w.isShowRebate == 1) View.VISIBLE else View.GONE
                findViewById<ConstraintLayout>(R.id.c_income).visibility = if (w.isShowProfit == 1) View.VISIBLE else View.GONE
                findViewById<View>(R.id.v_line).visibility =
                    if (w.isShowProfit == 1 && w.isShowRebate == 1) View.VISIBLE else View.GONE
            } else {
                findViewById<RoundLinearLayout>(R.id.ll_income).visibility = View.GONE
            }

            if (show) {
                // The headline figure is settled plus pending. For example, 100.5 and 20 add up to
                // 120.5 before NumberUtils formats it with precision 2.
                findViewById<TextView>(R.id.tv_b_num).text =
                    NumberUtils.toString(NumberUtils.add(w.settledAmount, w.pendingAmount), 2)
                findViewById<TextView>(R.id.tv_balance).text = NumberUtils.toString(w.settledAmount, 2)
                findViewById<TextView>(R.id.tv_non_arrival).text = NumberUtils.toString(w.pendingAmount, 2)
                // A null rebate or profit skips its block entirely, so those views keep whatever
                // text they had before.
                w.rebate?.let {
                    findViewById<TextView>(R.id.tv_yesterday_rebate).text = "+${NumberUtils.toString(it.yesterdayRebate, 2)}"
                    findViewById<TextView>(R.id.tv_rebate_rate).text = "${NumberUtils.toString(it.rebateRatio, 2)}%"
                    findViewById<TextView>(R.id.tv_rebate).text = NumberUtils.toString(it.allRebate, 2)
                }
                w.profit?.let {
                    findViewById<TextView>(R.id.tv_yesterday).text = "+${NumberUtils.toString(it.yesterdayProfit, 2)}"
                    findViewById<TextView>(R.id.tv_rate).text = "${NumberUtils.toString(it.profitRatio, 2)}%"
                    findViewById<TextView>(R.id.tv_profit).text = NumberUtils.toString(it.allProfit, 2)
                }

            } else {
                // Masked mode hides every amount but still shows both ratios. The ratios are read
                // with null-safe access, because rebate and profit may be null.
                findViewById<TextView>(R.id.tv_b_num).text = "*****"
                findViewById<TextView>(R.id.tv_balance).text = "****"
                findViewById<TextView>(R.id.tv_non_arrival).text = "****"
                findViewById<TextView>(R.id.tv_yesterday_rebate).text = "****"
                findViewById<TextView>(R.id.tv_rebate_rate).text = "${NumberUtils.toString(w.rebate?.rebateRatio, 2)}%"
                findViewById<TextView>(R.id.tv_rebate).text = "****"

                findViewById<TextView>(R.id.tv_yesterday).text = "****"
                findViewById<TextView>(R.id.tv_rate).text = "${NumberUtils.toString(w.profit?.profitRatio, 2)}%"
                findViewById<TextView>(R.id.tv_profit).text = "****"
            }
        }

    }

    /**
     * Called on the main thread for any Balance posted on the default bus. The posted object is
     * not used; both requests are simply run again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onBalanceChangeEvent(balance: Balance) {
        getData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops EventBus from calling this destroyed activity.
        EventBus.getDefault().unregister(this)
    }
}
