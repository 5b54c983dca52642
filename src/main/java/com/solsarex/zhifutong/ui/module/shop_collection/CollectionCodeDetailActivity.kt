/*
 * Shows a paged list of collection-code payment records for one store, with a header of total
 * count and total amount, filtered by a date range and by payment mode. The list base class drives
 * loading, and each page request in onLoad reads the shared fields beginDate, endDate and
 * mPayMode. The date dialog and the filter pop only change those fields and then call refresh().
 * Payment modes are parsed from a raw JSON resource off the main thread in onInit, and the filter
 * pop shows and marks that same mAccountList.
 */
package com.solsarex.zhifutong.ui.module.shop_collection

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.toolbar.ListActivity
import cn.solsarex.android.common.util.DateUtils
import cn.solsarex.android.common.util.NumberUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.blankj.utilcode.util.ResourceUtils
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Account
import com.solsarex.zhifutong.entity.ListData
import com.solsarex.zhifutong.entity.OrderListData
import com.solsarex.zhifutong.entity.ShopCollectionDetail
import com.solsarex.zhifutong.service.ShopCollectionService
import com.solsarex.zhifutong.ui.view.pop.CollectionDetailFilterPop
import com.solsarex.zhifutong.ui.widget.ShopCollectionDetailAdapter
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.DateUtil
import com.solsarex.zhifutong.utils.HttpObserver

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.observers.DisposableObserver
import io.reactivex.rxjava3.schedulers.Schedulers

import java.text.SimpleDateFormat

import kotlinx.android.synthetic.main.activity_collection_code_detail.*

class CollectionCodeDetailActivity : ListActivity<ShopCollectionDetailAdapter, ShopCollectionDetail>() {
    // Store id sent with every page request; it is 0 when the launching intent has no "id" extra.
    private var mId: Int = 0
    private var mStoreName: String? = null
    lateinit var mPickView: TimePickerView
    lateinit var mDateCancelView: View
    lateinit var mDateConfirmView: View
    lateinit var mTvStart: TextView
    lateinit var mTvEnd: TextView
    lateinit var mStartLine: View
    lateinit var mEndLine: View
    var mAccountList: ArrayList<Account> = arrayListOf()
    // Ids of the selected accounts sent to orderList; it is empty when nothing is selected, or
    // when "ALL" is the last entry that clears it.
    var mPayMode: ArrayList<String> = arrayListOf()
    // These start as today but are replaced in onInit by the first day of the month and today.
    var beginDate:String = DateUtils.getToday()
    var endDate:String=DateUtils.getToday()
    // Also tells the wheel listener which text field to write into; showDateDialog resets it to 0
    // on every open.
    var mCustomerDateIndex = 0   //0代表开始时间选择器  1代表结束时间选择器


    // The extras are read before super.onCreate, so they are already set if the base class's
    // onCreate calls onCreateAdapter, which needs mStoreName.
    override fun onCreate(savedInstanceState: Bundle?) {
        mId = intent.getIntExtra("id", 0)
        mStoreName = intent.getStringExtra("storeName")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateAdapter() = ShopCollectionDetailAdapter(list,mStoreName)
    override fun onCreateContentResId() = R.layout.activity_collection_code_detail

    override fun onInit(savedInstanceState: Bundle?) {
        setToolbarTitle("收款详情")
        StatusBarUtils.setStatusBarTextColor(this, true)
        beginDate = DateUtils.getMonthFirstDay()
        endDate = DateUtils.getToday()
        tv_date.text = "${beginDate} 至 ${endDate}"
        view_date.setOnClickListener {
            showDateDialog()
        }
        view_filter.setOnClickListener {
            val pop=CollectionDetailFilterPop(this,mAccountList)
            val layout = findViewById<LinearLayout>(R.id.view_anchor)
            pop.show(layout)
            // Rebuilds mPayMode in list order, and a selected "ALL" clears only what came before
            // it: selected [WX, ALL, ALI] gives [] after ALL, then [ALI].
            pop.setOnClickListener { mPayMode.clear()
                for (account in mAccountList){
                    if (account.isSelect&&"ALL"==account.id){
                        mPayMode.clear()
                        continue
                    }else if (account.isSelect){
                        // A selected account with a null id throws here.
                        mPayMode.add(account.id!!)
                    }
                }
                refresh()
            }


        }
        initPayMod()
    }

    // On a null result the header keeps its previous count and amount.
    fun initHead(orderListData: OrderListData<ShopCollectionDetail>?) {
        if (orderListData != null) {
            tv_total_count.text = orderListData.count.toString()
            tv_total_amount.text = NumberUtils.toStringDecimal(orderListData.allAmount)
        } else {
            return
        }
    }

    override fun onLoad(isLoadMore: Boolean) {
        // Turns the item offset into a 1-based page number: with PAGE_NUM 10 and start 20, page 20
        // / 10 + 1 = 3 is requested.
        val start = listData.getPageStart(isLoadMore)
        ShopCollectionService.orderList(start / Constant.PAGE_NUM + 1,
                Constant.PAGE_NUM, mId,
                beginDate,
                endDate,mPayMode)
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<OrderListData<ShopCollectionDetail>>() {
                    override fun onSucceed(t: OrderListData<ShopCollectionDetail>?) {
                        // The result is stamped with the offset it was requested for before
                        // onLoadSuccess gets it, and the header is then refreshed from the same
                        // result.
                        t?.start = start
                        onLoadSuccess(t)
                        initHead(t)
                    }

                })
    }

    private fun initPayMod() {
        // Reads and parses the raw account JSON on the io scheduler, and delivers the result on
        // the main thread, where the filter pop's list is replaced.
        Observable.create(ObservableOnSubscribe { emitter ->
            val json = ResourceUtils.readRaw2String(R.raw.account, "UTF-8")
            val account: ListData<Account> = Gson().fromJson(json, object : TypeToken<ListData<Account?>?>() {}.type)
            emitter.onNext(account)
            emitter.onComplete()
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : DisposableObserver<ListData<Account>>() {
            override fun onComplete() {}
            // Errors are dropped, so mAccountList stays empty and the filter pop has nothing to
            // show.
            override fun onError(e: Throwable) {}
            override fun onNext(t: ListData<Account>) {
                mAccountList.clear()
                // The parsed data must contain a non-null list, or this throws.
                mAccountList.addAll(t.list!!)
            }
        })
    }
    private fun showDateDialog() {
        // Each opening of the dialog starts with the start field active.
        mCustomerDateIndex = 0
        // The select listener does nothing: dates are taken from the custom layout's confirm
        // button, and the wheel's changes reach the fields through setTimeSelectChangeListener.
        mPickView = TimePickerBuilder(this, OnTimeSelectListener { date, v -> })
                .setLayoutRes(R.layout.dialog_date_select) { v ->
                    mDateConfirmView = v.findViewById(R.id.tv_confirm)
                    mDateCancelView = v.findViewById(R.id.tv_cancel)
                    mTvStart = v.findViewById(R.id.tv_start_date)
                    mTvEnd = v.findViewById(R.id.tv_end_date)
                    mStartLine = v.findViewById(R.id.line_start)
                    mEndLine = v.findViewById(R.id.line_end)
                    // The dialog opens with the range that is currently applied, so cancelling
                    // leaves beginDate and endDate unchanged.
                    mTvStart.setText(beginDate)
                    mTvEnd.setText(endDate)
                    mTvStart.setTextColor(resources.getColor(R.color.color_26ceb4))
                    mStartLine.setBackgroundColor(resources.getColor(R.color.color_26ceb4))
                    mTvEnd.setTextColor(Color.parseColor("#666666"))
                    mEndLine.setBackgroundColor(Color.parseColor("#666666"))
                    mTvStart.setOnClickListener(View.OnClickListener {
                        // Tapping the field that is already active does nothing, so the wheel is
                        // not reset to that field's saved text.
                        if (mCustomerDateIndex != 0) {
                            mCustomerDateIndex = 0
                            mTvStart.setTextColor(resources.getColor(R.color.color_26ceb4))
                            mStartLine.setBackgroundColor(resources.getColor(R.color.color_26ceb4))
                            mTvEnd.setTextColor(Color.parseColor("#666666"))
                            mEndLine.setBackgroundColor(Color.parseColor("#666666"))
                            // The wheel jumps to this field's date, so later scrolling edits it
                            // starting from what it shows.
                            mPickView.setDate(DateUtil.str2Calendar(mTvStart.text.toString()))
                        }
                    })
                    mTvEnd.setOnClickListener(View.OnClickListener {
                        if (mCustomerDateIndex != 1) {
                            mCustomerDateIndex = 1
                            mTvEnd.setTextColor(resources.getColor(R.color.color_26ceb4))
                            mEndLine.setBackgroundColor(resources.getColor(R.color.color_26ceb4))
                            mTvStart.setTextColor(Color.parseColor("#666666"))
                            mStartLine.setBackgroundColor(Color.parseColor("#666666"))
                            mPickView.setDate(DateUtil.str2Calendar(mTvEnd.text.toString()))
                        }
                    })
                    mDateConfirmView.setOnClickListener(View.OnClickListener {
                        // Both fields are turned into timestamps, so a start later than the end is
                        // rejected and the dialog stays open.
                        if (DateUtil.dateStr2Stamp(mTvStart.text!!.toString()) > DateUtil.dateStr2Stamp(mTvEnd.text!!.toString())) {
                            ToastUtils.show("开始时间不能大于结束时间")
                            return@OnClickListener
                        }
                        // When DateUtil.DateCompare returns true for the two dates and 12, the
                        // range is rejected with the one-year message.
                        if (DateUtil.DateCompare(mTvStart.text.toString(), mTvEnd.text.toString(),12)){
                            ToastUtils.show("最大筛选范围为一年")
                            return@OnClickListener
                        }
                        mPickView.dismiss()
                        // The range is committed only after both checks pass, and then refresh()
                        // reloads from the first page.
                        this.beginDate=mTvStart.text.toString()
                        this.endDate=mTvEnd.text.toString()
                        findViewById<TextView>(R.id.tv_date).text="${beginDate} 至 ${endDate}"
                        refresh()
                    })
                    mDateCancelView.setOnClickListener { mPickView.dismiss() }
                }
                .setTimeSelectChangeListener { date ->
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
                    val format = simpleDateFormat.format(date)
                    if (mCustomerDateIndex == 0) {
                        mTvStart.text = format
                    } else {
                        mTvEnd.text = format
                    }
                }.setOutSideCancelable(false)
                .build()
        // The wheel first shows beginDate, which matches the start field being active.
        mPickView.setDate(DateUtil.str2Calendar(beginDate))
        mPickView.show()
    }
    companion object {
        /**
         * Launches the screen with the "id" and "storeName" extras that onCreate reads under the
         * same keys.
         */
        fun start(activity: Context, id: Int, storeName: String) {
            val intent = Intent(activity, CollectionCodeDetailActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("storeName", storeName)
            activity.startActivity(intent)
        }
    }



}
