/*
 * Shows a list of funds records with a date-range header, income and expenditure totals and a
 * filter popup, by overriding the ListActivity hooks onCreateAdapter, onInit and onLoad. The
 * committed range lives in beginDate and endDate. onInit sets it from the month's first day
 * through today, and showDateDialog lets the user edit it. The date dialog is rebuilt on each open
 * and shares mCustomerDateIndex and the lateinit views with its click handlers, so those handlers
 * depend on the layout callback having run. test() fills the totals and mTypeList, which the
 * filter button hands to FundsFilterPop.
 */
package com.solsarex.zhifutong.ui.module.mywallet

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import cn.solsarex.android.common.ui.activity.toolbar.ListActivity
import cn.solsarex.android.common.util.DateUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.view.TimePickerView
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Account
import com.solsarex.zhifutong.entity.FundsRecordEntity
import com.solsarex.zhifutong.ui.view.pop.FundsFilterPop
import com.solsarex.zhifutong.ui.view.roundview.RoundLinearLayout
import com.solsarex.zhifutong.ui.widget.FundsRecordAdapter
import com.solsarex.zhifutong.utils.DateUtil
import java.text.SimpleDateFormat
import java.util.ArrayList

/**
 * 资金流水列表
 */
class FundsRecordActivity : ListActivity<FundsRecordAdapter, FundsRecordEntity>() {

    /**
     * Marks which field of the date dialog the picker edits: 0 for start, 1 for end. It is reset
     * to 0 each time the dialog opens.
     */
    var mCustomerDateIndex = 0
    /**
     * These views are assigned inside the dialog layout callback in showDateDialog. Reading any of
     * them before the dialog has been built once throws UninitializedPropertyAccessException.
     */
    lateinit var mDateCancelView: View
    lateinit var mDateConfirmView: View
    lateinit var mStartLine: View
    lateinit var mEndLine: View
    lateinit var mPickView: TimePickerView
    lateinit var mTvStart: TextView
    lateinit var mTvEnd: TextView
    /**
     * Holds the filter choices passed to FundsFilterPop. It is cleared and refilled rather than
     * replaced, so the list object stays the same.
     */
    private var mTypeList = ArrayList<Account>()
    /**
     * The committed date range shown in tv_date. The dialog writes back here only after its
     * confirm checks pass.
     */
    var beginDate = DateUtils.getToday()
    var endDate = DateUtils.getToday()

    override fun onCreateContentResId(): Int {
        return R.layout.activity_funds_record
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setToolbarTitle("资金变动明细")
        initEvent()
    }

    override fun onCreateAdapter(): FundsRecordAdapter {
        return FundsRecordAdapter(list)
    }

    override fun onInit(savedInstanceState: Bundle?) {
        //日期
        beginDate = DateUtils.getMonthFirstDay()
        endDate = DateUtils.getToday()
        val tvDate = findViewById<TextView>(R.id.tv_date)
        tvDate.text = "$beginDate 至 $endDate"


        // Fills the totals and filter types once during init.
        test()
    }

    override fun onLoad(isLoadMore: Boolean) {
        // This local list shadows the base-class list. The range 0..5 is inclusive, so each call
        // delivers six default FundsRecordEntity items, the same for a first load and a load-more.
        val list = ArrayList<FundsRecordEntity>()
        for (i in 0..5) {
            list.add(FundsRecordEntity())
        }
        onLoadSuccess(list)
    }


    private fun initEvent() {
        findViewById<LinearLayout>(R.id.view_date).setOnClickListener {
            showDateDialog()
        }
        findViewById<RoundLinearLayout>(R.id.view_filter).setOnClickListener {
            // A new popup is created on each tap with the shared mTypeList and anchored to the
            // v_line view.
            val pop = FundsFilterPop(this@FundsRecordActivity, mTypeList)
            pop.show(findViewById<View>(R.id.v_line))
            pop.setOnClickListener(object : FundsFilterPop.OnClickListener {
                override fun onConfirm() {
                }

            })
        }
    }

    private fun showDateDialog() {
        // Each open starts on the start field, matching the setDate(beginDate) call made just
        // before show.
        mCustomerDateIndex = 0
        // The select callback ignores its arguments. Chosen dates reach the activity only through
        // the confirm handler below.
        mPickView = TimePickerBuilder(this) { _, _ -> }
                .setLayoutRes(R.layout.dialog_date_select) { v ->
                    mDateConfirmView = v.findViewById(R.id.tv_confirm)
                    mDateCancelView = v.findViewById(R.id.tv_cancel)
                    mTvStart = v.findViewById(R.id.tv_start_date)
                    mTvEnd = v.findViewById(R.id.tv_end_date)
                    mStartLine = v.findViewById(R.id.line_start)
                    mEndLine = v.findViewById(R.id.line_end)
                    // Both fields start from the committed range, with the start field highlighted
                    // in the accent color and the end field in grey.
                    mTvStart.text = beginDate
                    mTvEnd.text = endDate
                    mTvStart.setTextColor(resources.getColor(R.color.color_26ceb4))
                    mStartLine.setBackgroundColor(resources.getColor(R.color.color_26ceb4))
                    mTvEnd.setTextColor(Color.parseColor("#666666"))
                    mEndLine.setBackgroundColor(Color.parseColor("#666666"))
                    mTvStart.setOnClickListener {
                        // The guard skips work when this field is already active. Otherwise it
                        // swaps the highlight and moves the wheel to this field's current text, so
                        // further scrolling edits this field.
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
                        // These locals shadow the activity properties, which is why the
                        // assignments further down use this@FundsRecordActivity.
                        val beginDate = mTvStart.text.toString()
                        val endDate = mTvEnd.text.toString()
                        val startDateStamp = DateUtil.dateStr2Stamp(beginDate)
                        val endDateStamp = DateUtil.dateStr2Stamp(endDate)
                        // Compares timestamps from DateUtil.dateStr2Stamp. Equal dates pass, so a
                        // single-day range is accepted.
                        if (startDateStamp > endDateStamp) {
                            ToastUtils.show("开始时间不能大于结束时间")
                            return@setOnClickListener
                        }
                        // A true result from DateCompare with 12 rejects the range and keeps the
                        // dialog open, with a toast about a one-year maximum.
                        val result = DateUtil.DateCompare(beginDate, endDate, 12)
                        if (result) {
                            ToastUtils.show("最大筛选范围为一年")
                            return@setOnClickListener
                        }
                        // Only after both checks pass is the dialog dismissed and the range
                        // committed and shown.
                        mPickView.dismiss()
                        this@FundsRecordActivity.beginDate = beginDate
                        this@FundsRecordActivity.endDate = endDate
                        val tvDate = findViewById<TextView>(R.id.tv_date)
                        tvDate.text = "$beginDate 至 $endDate"
                    }
                    // Cancel dismisses without touching beginDate or endDate, discarding edits in
                    // the two fields. Outside taps are disabled by setOutSideCancelable(false).
                    mDateCancelView.setOnClickListener { mPickView.dismiss() }
                }.setTimeSelectChangeListener { date ->
                    val sdf = SimpleDateFormat("yyyy-MM-dd")
                    // Each wheel change writes the formatted date into whichever field
                    // mCustomerDateIndex marks as active, so the two TextViews hold the
                    // in-progress range.
                    val time = sdf.format(date)
                    if (mCustomerDateIndex == 0) {
                        mTvStart.text = time
                    } else {
                        mTvEnd.text = time
                    }
                }
                .setOutSideCancelable(false)
                .build()
        // The wheel opens on the committed start date because the index was reset to 0.
        mPickView.setDate(DateUtil.str2Calendar(beginDate))
        mPickView.show()
    }



    /**
     * Sets fixed income and expenditure text and rebuilds mTypeList with four named Account
     * entries.
     */
    private fun test(){
        val tvIncome = findViewById<TextView>(R.id.tv_income)
        tvIncome.text = "2380.00"
        val tvExpenditure = findViewById<TextView>(R.id.tv_expenditure)
        tvExpenditure.text = "630.00"


        val list = ArrayList<Account>()
        val accountALL = Account()
        accountALL.setName("全部")
        list.add(accountALL)
        val accountZhuanR = Account()
        accountZhuanR.setName("转入")
        list.add(accountZhuanR)
        val accountZhuanC = Account()
        accountZhuanC.setName("转出")
        list.add(accountZhuanC)
        val accountShouyi = Account()
        accountShouyi.setName("收益")
        list.add(accountShouyi)
        // Clearing and then calling addAll keeps the same list instance, so any holder of
        // mTypeList sees the new entries.
        mTypeList.clear()
        mTypeList.addAll(list)
    }


}
