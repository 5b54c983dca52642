/*
 * Shows a paged list of collection records for a date range, with a header of totals from the
 * latest response. The range first comes from the "type" extra: 0 is today only, 1 is the week's
 * first day to today, 2 is the month's first day to today. The four tabs can change the range, and
 * the last tab does so through a two-field date picker dialog. Each change to beginDate/endDate is
 * followed by refresh(). onLoad requests a page for the current range from BillService and, on
 * success, also refreshes the header. Tapping a row opens that record's detail screen.
 */
package com.solsarex.zhifutong.ui.module.collection

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.toolbar.ListActivity
import cn.solsarex.android.common.util.DateUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.BillListData
import com.solsarex.zhifutong.entity.IncomeExpandRecord
import com.solsarex.zhifutong.entity.TabEntity
import com.solsarex.zhifutong.service.BillService
import com.solsarex.zhifutong.ui.module.bill.BillDetailActivity
import com.solsarex.zhifutong.ui.widget.IncomExpandRecordAdapter
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.DateUtil
import com.solsarex.zhifutong.utils.HttpObserver

import kotlinx.android.synthetic.main.activity_collection_record.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * 收款记录
 */
@Suppress("DEPRECATION")
class CollectionRecordActivity : ListActivity<IncomExpandRecordAdapter, IncomeExpandRecord>() {
    /**
     * Holds the latest successful response so initHead can read its totals; it stays null until
     * the first load succeeds.
     */
    var billListData: BillListData? = null
    /**
     * Holds the index of the starting tab from the intent. Values other than 0–2 leave both dates
     * at today.
     */
    var type = 0
    /**
     * beginDate and endDate are date strings sent to the service and shown in the picker fields.
     * The confirm handler orders them with DateUtil.dateStr2Stamp.
     */
    var beginDate = DateUtils.getToday()
    var endDate = DateUtils.getToday()

    override fun onCreateAdapter(): IncomExpandRecordAdapter {
        return IncomExpandRecordAdapter(list)
    }

    override fun onCreateContentResId(): Int {
        return R.layout.activity_collection_record
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The range is set before super.onCreate, so whatever the base class does during creation
        // already sees it.
        type = intent.getIntExtra("type", 0)

        when (type) {
            0 -> {
                beginDate = DateUtils.getToday()
                endDate = DateUtils.getToday()
            }
            1 -> {
                beginDate = DateUtils.getWeekFirstDay()
                endDate = DateUtils.getToday()
            }
            2 -> {
                beginDate = DateUtils.getMonthFirstDay()
                endDate = DateUtils.getToday()
            }
        }
        super.onCreate(savedInstanceState)
    }

    override fun onInit(savedInstanceState: Bundle?) {
        setToolbarTitle("收款记录")
        StatusBarUtils.setStatusBarTextColor(this, true)
        val mTabEntities = ArrayList<CustomTabEntity>()
        mTabEntities.add(TabEntity("今日"))
        mTabEntities.add(TabEntity("本周"))
        mTabEntities.add(TabEntity("本月"))
        mTabEntities.add(TabEntity("自定义"))
        tab_layout.setTabData(mTabEntities)
        tab_layout.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                LogUtils.i("onTabSelect:---" + position)
                when (position) {
                    0 -> {
                        beginDate = DateUtils.getToday()
                        endDate = DateUtils.getToday()
                        refresh()
                    }
                    1 -> {
                        beginDate = DateUtils.getWeekFirstDay()
                        endDate = DateUtils.getToday()
                        refresh()
                    }
                    2 -> {
                        beginDate = DateUtils.getMonthFirstDay()
                        endDate = DateUtils.getToday()
                        refresh()
                    }
                }

                // The custom tab does not refresh by itself; the range changes only when the
                // dialog is confirmed. Reselecting the tab reopens the dialog so another range can
                // be picked without leaving it.
                if (position == 3) {
                    showDateDialog()
                }
            }

            override fun onTabReselect(position: Int) {
                if (position == 3) {
                    showDateDialog()
                }
            }
        })
        // Tab 0 is the default, so only other types need the highlighted tab moved to match the
        // range chosen in onCreate.
        if (type != 0) {
            tab_layout.currentTab = type
        }
    }

    override fun onLoad(isLoadMore: Boolean) {
        // start is the item offset the base class gives for this load. It becomes a 1-based page:
        // with PAGE_NUM 20 and start 40, 40 / 20 + 1 = page 3.
        val start = listData.getPageStart(isLoadMore)
        BillService.collectionRecord(beginDate, endDate, start / Constant.PAGE_NUM + 1, Constant.PAGE_NUM)
            .compose(ResponseTransformer.transform())
            .compose(bindUntilDestroy())
            .subscribe(object : HttpObserver<BillListData>() {
                override fun onSucceed(t: BillListData?) {
                    // The response may be null; onLoadSuccess still receives it, but the header
                    // keeps its old values.
                    t?.setStart(start)
                    billListData = t
                    onLoadSuccess(t)
                    // The header is refreshed after every successful page, load-more included,
                    // from that page's response.
                    initHead()
                }
            })
    }

    /**
     * These views are bound in customLayout, so they can be used only after showDateDialog has
     * built a picker.
     */
    lateinit var mTvStart: TextView
    lateinit var mTvEnd: TextView
    lateinit var mStartLine: View
    lateinit var mEndLine: View
    lateinit var mDateConfirmView: View
    lateinit var mDateCancelView: View
    /**
     * 0 means the start field is being edited and 1 the end field. It decides which field the
     * wheel writes into and which one is highlighted.
     */
    var mCustomerDateIndex = 0
    lateinit var mPickView: TimePickerView

    private fun showDateDialog() {
        // Each opening resets editing to the start field, matching the highlight set in
        // customLayout and the setDate(beginDate) call below.
        mCustomerDateIndex = 0
        val calendar = Calendar.getInstance()
        // Now is passed as the upper bound of setRangDate, so days after today cannot be scrolled
        // to.
        calendar.time = Date()


        mPickView = TimePickerBuilder(this, object : OnTimeSelectListener {
            // This callback is left empty because the result is read from the two text fields when
            // the confirm view is tapped.
            override fun onTimeSelect(date: Date?, v: View?) {}
        })
            .setLayoutRes(com.solsarex.zhifutong.R.layout.dialog_date_select, object :
                com.bigkoo.pickerview.listener.CustomListener {
                override fun customLayout(v: View) {
                    mDateConfirmView = v.findViewById(com.solsarex.zhifutong.R.id.tv_confirm)
                    mDateCancelView = v.findViewById(com.solsarex.zhifutong.R.id.tv_cancel)
                    mTvStart = v.findViewById(com.solsarex.zhifutong.R.id.tv_start_date)
                    mTvEnd = v.findViewById(com.solsarex.zhifutong.R.id.tv_end_date)
                    mStartLine = v.findViewById(R.id.line_start)
                    mEndLine = v.findViewById(R.id.line_end)

                    mTvStart.text = beginDate
                    mTvEnd.text = endDate

                    mTvStart.setTextColor(resources.getColor(R.color.color_26ceb4))
                    mStartLine.setBackgroundColor(resources.getColor(R.color.color_26ceb4))

                    mTvEnd.setTextColor(Color.parseColor("#666666"))
                    mEndLine.setBackgroundColor(Color.parseColor("#666666"))

                    mTvStart.setOnClickListener {
                        // Switching fields moves the wheel to that field's date, so scrolling
                        // continues from the value it already shows.
                        if (mCustomerDateIndex != 0) {
                            mCustomerDateIndex = 0
                            mTvStart.setTextColor(resources.getColor(R.color.color_26ceb4))
                            mStartLine.setBackgroundColor(resources.getColor(R.color.color_26ceb4))

                            mTvEnd.setTextColor(Color.parseColor("#666666"))
                            mEndLine.setBackgroundColor(Color.parseColor("#666666"))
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
                        val startStr = mTvStart.text.toString()
                        val endStr = mTvEnd.text.toString()
                        // Equal dates pass; a start later than the end shows a toast and keeps the
                        // dialog open with both fields as they are.
                        if (DateUtil.dateStr2Stamp(startStr) > DateUtil.dateStr2Stamp(endStr)) {
                            ToastUtils.show("开始时间不能大于结束时间")
                            return@setOnClickListener
                        }
                        mPickView.dismiss()
                        // Only a confirmed, ordered pair replaces the range and reloads the list;
                        // cancel leaves the range unchanged.
                        beginDate = startStr
                        endDate = endStr
                        refresh()
                    }
                    mDateCancelView.setOnClickListener {
                        mPickView.dismiss()
                    }
                }

            })
            .setTimeSelectChangeListener(object : OnTimeSelectChangeListener {
                override fun onTimeSelectChanged(date: Date?) {
                    // Every wheel movement writes the date in yyyy-MM-dd into the active field, so
                    // the fields always show what confirm will use.
                    val sdf = SimpleDateFormat("yyyy-MM-dd")
                    val dateStr = sdf.format(date)
                    if (mCustomerDateIndex == 0) {
                        mTvStart.text = dateStr
                    } else {
                        mTvEnd.text = dateStr
                    }

                }

            })
            .setOutSideCancelable(false)
            .setRangDate(null, calendar).build()
        // The wheel starts at beginDate because the start field is the active one when the dialog
        // opens.
        mPickView.setDate(DateUtil.str2Calendar(beginDate))
        mPickView.show()
    }

    private fun initHead() {
        // No response yet means the header is left as laid out. With total 5, the count line reads
        // "共收款5笔".
        if (billListData == null) return
        tv_money.text = billListData?.makeCollections
        tv_pending_amount.text = billListData?.waitAmount
        tv_settled_amount.text = billListData?.receivedAmount
        tv_num.text = "共收款${billListData?.total}笔"
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // position indexes the adapter's list, and the record's id picks the detail to open.
        BillDetailActivity.start(this, list[position].id)
    }

    companion object {
        /**
         * type picks the starting range and tab, as described for onCreate.
         */
        fun start(context: Context, type: Int) {
            val intent = Intent(context, CollectionRecordActivity::class.java)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }

        fun startNewTask(context: Context, type: Int) {
            val intent = Intent(context, CollectionRecordActivity::class.java)
            intent.putExtra("type", type)
            // Android requires FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, such as
            // an application or service context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}
