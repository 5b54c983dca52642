/*
 * Runs the home dashboard: bill totals and bill list for a chosen period, today's trading figures,
 * and the wallet balance, plus shortcut buttons to other screens. Each onResume calls getData,
 * which sends three independent requests, one each for bills, today's trading and balance. Each
 * callback writes only its own views, so the responses can arrive in any order. The fragment is
 * registered on EventBus from onInit to onDestroy. A Balance event refreshes only the balance, and
 * a BaseEvent of type 2 reloads everything. Shared state is the period code mDateType, the income
 * mask flag mFlagSeeAmount, and the cached mTodayTrading, which the mask toggle reads.
 */
package com.solsarex.zhifutong.ui.module.home

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.fragment.ProgressFragment
import cn.solsarex.android.common.util.NumberUtils

import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Balance
import com.solsarex.zhifutong.entity.BaseEvent
import com.solsarex.zhifutong.entity.BillListData
import com.solsarex.zhifutong.entity.IncomeExpandRecord
import com.solsarex.zhifutong.entity.TodayTrading
import com.solsarex.zhifutong.service.BillService
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.module.bill.BillDetailActivity
import com.solsarex.zhifutong.ui.module.collection.CollectionQrcodeActivity
import com.solsarex.zhifutong.ui.module.collection.ScanActivity
import com.solsarex.zhifutong.ui.module.mywallet.WalletActivity
import com.solsarex.zhifutong.ui.module.shop_collection.ShopCollectionListActivity
import com.solsarex.zhifutong.ui.view.roundview.RoundLinearLayout
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView
import com.solsarex.zhifutong.ui.widget.IncomExpandRecordAdapter
import com.solsarex.zhifutong.utils.HttpObserver

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : ProgressFragment() {

    /**
     * The last today-trading response, kept so the eye toggle can show the income again without a
     * new request.
     */
    private  var mTodayTrading: TodayTrading? = null
    /**
     * This is the same list object the adapter displays. getData clears and refills it in place,
     * and item clicks index it by adapter position, so it must stay the adapter's list.
     */
    private var mDatas = ArrayList<IncomeExpandRecord>()
    private var mAdapter = IncomExpandRecordAdapter(mDatas)
    /**
     * True means the income figure is shown. It starts shown and flips on each img_see tap.
     */
    private var mFlagSeeAmount = true
    /**
     * Passed unchanged to getHomeBillList. It starts at 1 to match tv_today, and each tab handler
     * skips the reload when its own value is already set.
     */
    private var mDateType = 1 //时间筛选：1=今天；2=昨天；3=一月；

    override fun onInit(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv).adapter = mAdapter
        mAdapter.setOnItemClickListener { _, _, position ->
            BillDetailActivity.start(context!!, mDatas[position].id)
        }

        // EventBus rejects a second registration of the same object, so onInit must run at most
        // once before the unregister in onDestroy.
        EventBus.getDefault().register(this)
        // Listeners are attached after the view exists, because initEvent looks up every control
        // through requireView.
        initEvent()
    }

    private fun getData(){
        //账单列表
        BillService.getHomeBillList(mDateType)
            .compose(ResponseTransformer.transform())
            .compose(bindUntilDestroy())
            .subscribe(object : HttpObserver<BillListData>() {
                override fun onSucceed(t: BillListData?) {
                    // A null body leaves the previous totals and list on screen.
                    t?.let {
                        requireView().findViewById<TextView>(R.id.tv_income).text = NumberUtils.toString(it.income, 2)
                        requireView().findViewById<TextView>(R.id.tv_expand).text = NumberUtils.toString(it.expenditure, 2)
                        mDatas.clear()
                        // The list is replaced rather than appended, so switching period never
                        // mixes rows from two ranges.
                        mDatas.addAll(it.list)
                        mAdapter.notifyDataSetChanged()
                    }
                }
            })
        //今日交易
        UserService.getTodayTrading()
            .compose(ResponseTransformer.transform())
            .compose(bindUntilDestroy())
            .subscribe(object : HttpObserver<TodayTrading>() {
                override fun onSucceed(t: TodayTrading?) {
                    // This is stored before the null check, so a null response also clears the
                    // cached value that the eye toggle uses.
                    mTodayTrading = t
                    t?.let {
                        requireView().findViewById<TextView>(R.id.tv_today_trade_amount).text = NumberUtils.toString(it.tradeAmount, 2)
                        // While the eye toggle hides it, the income stays masked.
                        requireView().findViewById<TextView>(R.id.tv_income_amount).text = if (mFlagSeeAmount) NumberUtils.toString(it.income, 2) else "****"
                        requireView().findViewById<TextView>(R.id.tv_income_number).text = "共${it.incomeNums}笔"
                    }

                }
            })

        // The balance is refreshed on every getData, and it is also refreshed on its own when a
        // Balance event arrives.
        getBalance()
    }

    private fun getBalance() {
        //余额
        UserService.getBalance()
            .compose(ResponseTransformer.transform())
            .compose(bindUntilDestroy())
            .subscribe(object : HttpObserver<Balance>() {
                override fun onSucceed(t: Balance?) {
                    t?.let {
                        // The balance shown is settled plus pending, summed through
                        // NumberUtils.add. For example, 100.5 settled and 20 pending give 120.5
                        // before formatting.
                        requireView().findViewById<TextView>(R.id.tv_balance).text = NumberUtils.toString(NumberUtils.add(it.settledAmount, it.pendingAmount), 2)                    }
                }
            })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBalanceChangeEvent(balance: Balance) {
       getBalance()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBalanceChangeEvent(baseEvent: BaseEvent) {
        if (baseEvent.type == 2) {
            getData()
        }
    }

    private fun initEvent() {
        // The toggle rewrites only tv_income_amount and the icon. Today's trade amount and the
        // balance stay visible.
        requireView().findViewById<ImageView>(R.id.img_see).setOnClickListener {
            mFlagSeeAmount = !mFlagSeeAmount
            if (mFlagSeeAmount) {
                // Showing the income again uses the cached mTodayTrading, not a fresh request.
                requireView().findViewById<TextView>(R.id.tv_income_amount).text = NumberUtils.toString(mTodayTrading?.income, 2)
                requireView().findViewById<ImageView>(R.id.img_see).setImageResource(R.mipmap.wallet_icon_visible)
            } else {
                requireView().findViewById<TextView>(R.id.tv_income_amount).text = "****"
                requireView().findViewById<ImageView>(R.id.img_see).setImageResource(R.mipmap.wallet_icon_invisible)
            }

        }

        requireView().findViewById<LinearLayout>(R.id.view_scan).setOnClickListener {
            val intent = Intent(context, ScanActivity::class.java)
            startActivity(intent)
        }

        requireView().findViewById<LinearLayout>(R.id.view_collection_pay).setOnClickListener {
            val intent = Intent(context, CollectionQrcodeActivity::class.java)
            startActivity(intent)
        }

        requireView().findViewById<LinearLayout>(R.id.view_shop_collection).setOnClickListener {
            val intent = Intent(context, ShopCollectionListActivity::class.java)
            startActivity(intent)
        }

        //今天
        requireView().findViewById<RoundTextView>(R.id.tv_today).setOnClickListener {
            // The three period tabs follow one pattern. The tapped tab takes the selected colours,
            // the other two are reset, and getData reloads everything with the new code. For
            // example, going from today (1) to yesterday (2) restyles all three tabs and refetches
            // bills, trading and balance.
            if (mDateType != 1) {
                mDateType = 1
                requireView().findViewById<RoundTextView>(R.id.tv_today).setRvBackgroundColor(Color.parseColor("#1c1919"))
                requireView().findViewById<RoundTextView>(R.id.tv_today).setTextColor(Color.parseColor("#ffffff"))

                requireView().findViewById<RoundTextView>(R.id.tv_yesterday).setRvBackgroundColor(Color.TRANSPARENT)
                requireView().findViewById<RoundTextView>(R.id.tv_yesterday).setTextColor(Color.parseColor("#888888"))

                requireView().findViewById<RoundTextView>(R.id.tv_month).setRvBackgroundColor(Color.TRANSPARENT)
                requireView().findViewById<RoundTextView>(R.id.tv_month).setTextColor(Color.parseColor("#888888"))

                getData()
            }
        }

        //昨天
        requireView().findViewById<RoundTextView>(R.id.tv_yesterday).setOnClickListener {
            if (mDateType != 2) {
                mDateType = 2
                requireView().findViewById<RoundTextView>(R.id.tv_today).setRvBackgroundColor(Color.TRANSPARENT)
                requireView().findViewById<RoundTextView>(R.id.tv_today).setTextColor(Color.parseColor("#888888"))

                requireView().findViewById<RoundTextView>(R.id.tv_yesterday).setRvBackgroundColor(Color.parseColor("#1c1919"))
                requireView().findViewById<RoundTextView>(R.id.tv_yesterday).setTextColor(Color.parseColor("#ffffff"))

                requireView().findViewById<RoundTextView>(R.id.tv_month).setRvBackgroundColor(Color.TRANSPARENT)
                requireView().findViewById<RoundTextView>(R.id.tv_month).setTextColor(Color.parseColor("#888888"))

                getData()
            }
        }

        //一月
        requireView().findViewById<RoundTextView>(R.id.tv_month).setOnClickListener {
            if (mDateType != 3) {
                mDateType = 3
                requireView().findViewById<RoundTextView>(R.id.tv_today).setRvBackgroundColor(Color.TRANSPARENT)
                requireView().findViewById<RoundTextView>(R.id.tv_today).setTextColor(Color.parseColor("#888888"))

                requireView().findViewById<RoundTextView>(R.id.tv_yesterday).setRvBackgroundColor(Color.TRANSPARENT)
                requireView().findViewById<RoundTextView>(R.id.tv_yesterday).setTextColor(Color.parseColor("#888888"))

                requireView().findViewById<RoundTextView>(R.id.tv_month).setRvBackgroundColor(Color.parseColor("#1c1919"))
                requireView().findViewById<RoundTextView>(R.id.tv_month).setTextColor(Color.parseColor("#ffffff"))

                getData()
            }
        }

        //钱包
        requireView().findViewById<RoundLinearLayout>(R.id.view_wallet).setOnClickListener {
            startActivity(Intent(context, WalletActivity::class.java))
        }

        requireView().findViewById<LinearLayout>(R.id.view_more).setOnClickListener {
            (activity as MainActivity).navigateToAccount()
        }

    }

    override fun onCreateContentResId(): Int {
        return R.layout.frag_home
    }

    /**
     * Data loading is driven from onResume, so every return to this fragment refetches.
     */
    override fun onLoad() {

    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here matches the registration in onInit, which keeps events from reaching
        // a destroyed fragment.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()

        // Each resume reloads all three sections for the current mDateType, so the chosen period
        // survives leaving and returning to the screen.
        getData()
    }
}
