/*
 * Shows a paged list of bill records with income and expense totals, filtered by a date range,
 * shop, type, receipt type, deal type and search text. onLoad works out the page number from the
 * list's start offset and calls BillService.getBillList with the current filter fields. On success
 * it tags the result with that offset, hands it to onLoadSuccess and fills in the totals. The date
 * dialog, the filter pop-up and the search box each change the shared filter fields and then call
 * onLoad(false) to reload from the first page. The dialog's lateinit views are assigned only when
 * showDateDialog inflates the picker's custom layout.
 */
package com.solsarex.zhifutong.ui.module.home

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.mvp.IPageView
import cn.solsarex.android.common.ui.fragment.ListFragment
import cn.solsarex.android.common.util.DateUtils
import cn.solsarex.android.common.util.NumberUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.blankj.utilcode.util.ScreenUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jakewharton.rxbinding2.widget.RxTextView
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.BillListData
import com.solsarex.zhifutong.entity.IncomeExpandRecord
import com.solsarex.zhifutong.entity.Shop
import com.solsarex.zhifutong.service.BillService
import com.solsarex.zhifutong.ui.module.bill.BillDetailActivity
import com.solsarex.zhifutong.ui.view.pop.BillFilterPop
import com.solsarex.zhifutong.ui.widget.IncomExpandRecordAdapter
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.DateUtil
import com.solsarex.zhifutong.utils.HttpObserver

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.frag_account.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * description:
 * 账单
 */
class AccountFragment : ListFragment<IncomExpandRecordAdapter, IncomeExpandRecord>() {

    //变量属性
    private var mShop: Shop? = null
    /**
     * Tells the picker which field it edits: 0 means the start date and 1 means the end date. It
     * is reset to 0 each time the dialog opens.
     */
    private var mCustomerDateIndex = 0
    /**
     * Starts as today, but onInit replaces it with the first day of the month, so the first load
     * covers the month so far.
     */
    private var beginDate = DateUtils.getToday()
    private var endDate = DateUtils.getToday()
    //对象属性
    lateinit var mTvEnd: TextView
    /**
     * Like the other dialog views, this is assigned inside the picker's CustomListener, so reading
     * it before showDateDialog has run throws UninitializedPropertyAccessException.
     */
    lateinit var mEndLine: View
    lateinit var mTvStart: TextView
    lateinit var mStartLine: View
    //视图属性
    lateinit var mPickView: TimePickerView
    lateinit var mDateCancelView: View
    lateinit var mDateConfirmView: View

    /**
     * These three stay null until the filter pop-up confirms, and they are passed to getBillList
     * as they are.
     */
    private var mType: String? = null//交易类型
    private var mReceiptType: String? = null // String 单据类型
    private var mDealType: String? = null // String 交易模式


    //抽象方法定义实现

    override fun onCreateAdapter(): IncomExpandRecordAdapter = IncomExpandRecordAdapter(list)

    override fun onLoad(isLoadMore: Boolean) {

        // The start offset comes from listData, and the page number is derived from it. For
        // example, with a PAGE_NUM of 20, a start of 40 gives page 40/20+1 = 3, and a start of 0
        // gives page 1.
        val start = listData.getPageStart(isLoadMore)
        val page = start / Constant.PAGE_NUM + 1

        BillService.getBillList(page,
                Constant.PAGE_NUM,
                beginDate, endDate, mShop?.storeId,
                mType,
                mReceiptType,
                mDealType,
                etv_search.text.toString())
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<BillListData>() {
                    override fun onSucceed(t: BillListData?) {
                        // Records which offset this page belongs to before onLoadSuccess merges it
                        // into the list.
                        t?.start = start
                        onLoadSuccess(t)

                        tv_total_income.text = NumberUtils.toString(t?.income, 2)
                        // The expenditure is parsed to a double and made positive, so "-12.5" is
                        // shown as 12.50.
                        tv_total_expand.text = NumberUtils.toString(Math.abs(NumberUtils.toDouble(t?.expenditure)), 2)
                    }

                    // Gives the observer the fragment's page view for its loading and error
                    // states.
                    override fun showPageView(): IPageView = pageView
                })
    }

    //流程方法重写

    override fun onInit(view: View, savedInstanceState: Bundle?) {
        //获取System Bar高度
        var statusBarHeight = StatusBarUtils.getStatusBarHeight(context)
        // Makes the spacer view exactly as tall as the status bar by changing its existing layout
        // params.
        val params = view_status.layoutParams as LinearLayout.LayoutParams
        params.height = statusBarHeight
        var type = arguments?.getInt("type", 0)
        // The back button only appears when the arguments carry type 1. If the arguments are
        // missing, type is null and this branch is skipped.
        if (type == 1) {
            view_back.visibility = View.VISIBLE
            view_back.setOnClickListener { activity?.onBackPressed() }
            v_left.visibility = View.GONE
            val topParams = ll_top.layoutParams as LinearLayout.LayoutParams
            topParams.setMargins(0, 0, 0, 0)
        }

        beginDate = DateUtils.getMonthFirstDay()
        endDate = DateUtils.getToday()
        tv_date.text = "$beginDate 至 $endDate"
        // skipInitialValue stops a load when the subscription starts. After that, every text
        // change reloads the first page using the search text.
        RxTextView.afterTextChangeEvents(etv_search)
                .skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    onLoad(false)
                }
        view_date.setOnClickListener {

            showDateDialog()

        }
        view_filter.setOnClickListener {
            val location = IntArray(2)
            view_anchor.getLocationInWindow(location)

            // Measures the space from the bottom of the anchor down to the bottom of the screen,
            // so the pop-up fills only the area below the anchor.
            val height = ScreenUtils.getAppScreenHeight() - location[1] - view_anchor.layoutParams.height
            val pop = BillFilterPop(context!!, mType, mShop, mReceiptType, mDealType, height)
            pop.show(view_anchor)
            pop.setOnClickListener(object : BillFilterPop.OnClickListener {

                override fun onConfirm(type: String?, receiptType: String?, dealType: String?, shop: Shop?) {
                    mType = type
                    mReceiptType = receiptType
                    mDealType = dealType
                    // Keeps only the store id and name, copied into a new Shop, instead of holding
                    // on to the pop-up's own object.
                    if (shop == null) mShop = null else {
                        mShop = Shop()
                        mShop?.storeId = shop.storeId
                        mShop?.storeName = shop.storeName
                    }
                    onLoad(false)
                }
            })
        }


    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Opens the detail screen for the record's id, using the adapter position as the index
        // into list.
        BillDetailActivity.start(context!!, list[position].id)
    }

    //自定义方法


    /**
     * 显示选择日期dialog
     */
    private fun showDateDialog() {
        // Each time the dialog opens, it begins by editing the start date.
        mCustomerDateIndex = 0
        val calendar = Calendar.getInstance()
        // Holds the current time and serves as the upper bound in setRangDate, so dates later than
        // now cannot be picked.
        calendar.time = Date()

        // The picker's own select callback does nothing. Picked dates go through the change
        // listener, and the custom confirm button applies them.
        mPickView = TimePickerBuilder(context,
                OnTimeSelectListener { date, v -> })
                .setLayoutRes(R.layout.dialog_date_select, CustomListener { v ->
                    mDateConfirmView = v.findViewById(R.id.tv_confirm)
                    mDateCancelView = v.findViewById(R.id.tv_cancel)
                    mTvStart = v.findViewById(R.id.tv_start_date)
                    mTvEnd = v.findViewById(R.id.tv_end_date)
                    mStartLine = v.findViewById(R.id.line_start)
                    mEndLine = v.findViewById(R.id.line_end)
                    // The fields are filled from the fragment's saved dates, so edits from a
                    // cancelled dialog are dropped the next time it opens.
                    mTvStart.text = beginDate
                    mTvEnd.text = endDate
                    mTvStart.setTextColor(resources.getColor(R.color.color_26ceb4))
                    mStartLine.setBackgroundColor(resources.getColor(R.color.color_26ceb4))
                    mTvEnd.setTextColor(Color.parseColor("#666666"))
                    mEndLine.setBackgroundColor(Color.parseColor("#666666"))

                    mTvStart.setOnClickListener {
                        if (mCustomerDateIndex != 0) {
                            mCustomerDateIndex = 0
                            mTvStart.setTextColor(resources.getColor(R.color.color_26ceb4))
                            mStartLine.setBackgroundColor(resources.getColor(R.color.color_26ceb4))
                            mTvEnd.setTextColor(Color.parseColor("#666666"))
                            mEndLine.setBackgroundColor(Color.parseColor("#666666"))
                            // Moves the picker wheels to the date already shown in the field being
                            // edited.
                            mPickView.setDate(DateUtil.str2Calendar(mTvStart.text.toString()))
                        }
                    }
                    mTvEnd.setOnClickListener {

                        if (mCustomerDateIndex != 1) {
                            mCustomerDateIndex = 1
                            mTvEnd.setTextColor(resources.getColor(R.color.color_26ceb4))
                            mEndLine.setBackgroundColor(resources.getColor(R.color.color_26ceb4))
                            mTvStart.setTextColor(Color.parseColor("#666666"))
                            mStartLine.setBackgroundColor(Color.parseColor("#666666"))
                            mPickView.setDate(DateUtil.str2Calendar(mTvEnd.text.toString()))
                        }
                    }
                    mDateConfirmView.setOnClickListener {

                        val startDate = mTvStart.text.toString()
                        val endDate = mTvEnd.text.toString()

                        // Compares the two dates as timestamps. The same start and end date is
                        // allowed. If the start is later, a toast is shown and the dialog stays
                        // open.
                        if (DateUtil.dateStr2Stamp(startDate) > DateUtil.dateStr2Stamp(endDate)) {
                            ToastUtils.show("开始时间不能大于结束时间")
                            return@setOnClickListener
                        }
                        mPickView.dismiss()
                        beginDate = startDate
                        // this is needed because the local endDate hides the field of the same
                        // name.
                        this.endDate = endDate
                        tv_date.text = "$beginDate 至 $endDate"
                        onLoad(false)
                    }
                    mDateCancelView.setOnClickListener { mPickView.dismiss() }
                })
                .setTimeSelectChangeListener { date ->
                    val sdf = SimpleDateFormat("yyyy-MM-dd")
                    val dateStr = sdf.format(date)
                    // Every wheel change is written into whichever field mCustomerDateIndex
                    // selects.
                    if (mCustomerDateIndex == 0) {
                        mTvStart.text = dateStr
                    } else {
                        mTvEnd.text = dateStr

                    }
                }
                .setOutSideCancelable(false)
                .setRangDate(null, calendar)
                .build()
        // Opens the picker on the saved start date, which matches index 0.
        mPickView.setDate(DateUtil.str2Calendar(beginDate))
        mPickView.show()

    }

    /**
     * Supplies the layout that the synthetic view references such as etv_search and tv_date come
     * from.
     */
    override fun onCreateContentResId() = R.layout.frag_account

}
