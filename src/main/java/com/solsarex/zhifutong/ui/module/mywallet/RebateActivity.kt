/*
 * Shows the user's rebate totals and a paged list of rebate records limited to a date range. The
 * header totals are fetched once on creation and do not depend on the range. The list range starts
 * as the first of the current month through today. Each page request sends the current beginDate
 * and endDate to UserService. The date dialog edits the range: its wheel writes into the start or
 * end field that mCustomerDateIndex selects, and confirming stores both dates and reloads the list
 * from the first page.
 */
package com.solsarex.zhifutong.ui.module.mywallet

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
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.ListData
import com.solsarex.zhifutong.entity.RebateEntity
import com.solsarex.zhifutong.entity.RebateHeadEntity
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.widget.RebateAdapter
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.DateUtil
import com.solsarex.zhifutong.utils.HttpObserver
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class RebateActivity: ListActivity<RebateAdapter, RebateEntity>() {


    /**
     * These dialog views are bound only inside the picker's custom layout callback, so reading
     * them before showDateDialog has run throws UninitializedPropertyAccessException.
     */
    lateinit var mTvStart: TextView

    lateinit var mTvEnd: TextView

    lateinit var mStartLine: View

    lateinit var mEndLine: View

    lateinit var mDateConfirmView: View

    lateinit var mDateCancelView: View

    /**
     * Set to 0 when the wheel edits the start field and 1 when it edits the end field; it is reset
     * to 0 each time the dialog opens.
     */
    var mCustomerDateIndex = 0
    var PATERN_MONTH = "yyyy-MM"
    private var show = true

    /**
     * 时间选择器
     */
    lateinit var mPickView: TimePickerView

    /**
     * This query range is passed to getRebateList and shown in tv_date; onInit overwrites it, and
     * the dialog's confirm button replaces it with the edited field texts.
     */
    var beginDate = DateUtils.getToday()
    var endDate = DateUtils.getToday()

    override fun onCreateContentResId(): Int {
        return R.layout.activity_rebate
    }

    /**
     * The header is loaded only here, so changing the date range later refreshes the list but not
     * the totals.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        initToolbar()
        initEvent()
        getHead()
    }

    override fun onCreateAdapter(): RebateAdapter {
        return RebateAdapter(list)
    }

    /**
     * If today is the 15th, the initial range runs from the 1st to the 15th of the same month.
     */
    override fun onInit(savedInstanceState: Bundle?) {
        beginDate = DateUtils.getMonthFirstDay()
        endDate = DateUtils.getToday()
        findViewById<TextView>(R.id.tv_date).text = "${beginDate} 至 ${endDate}"
    }

    /**
     * This converts the item offset into a 1-based page number. If PAGE_NUM were 10, an offset of
     * 0 requests page 1 and an offset of 20 requests page 3.
     */
    override fun onLoad(isLoadMore: Boolean) {
        val start = listData.getPageStart(isLoadMore)
        UserService.getRebateList((start / Constant.PAGE_NUM + 1), Constant.PAGE_NUM, beginDate, endDate)
            .compose(ResponseTransformer.transform())
            .compose(bindUntilDestroy())
            .subscribe(object: HttpObserver<ListData<RebateEntity>>() {
                override fun onSucceed(t: ListData<RebateEntity>?) {
                    // The offset is stamped onto the result before it reaches the base class; a
                    // null body is passed on without one.
                    t?.setStart(start)
                    onLoadSuccess(t)
                }
            })
    }


    private fun initEvent() {
        findViewById<LinearLayout>(R.id.view_date).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                showDateDialog()
            }
        })
    }

    private fun initToolbar() {
        setToolbarTitle("累计优惠")
    }

    private fun getHead() {
        UserService.getRebateHead()
            .compose(ResponseTransformer.transform())
            .compose(bindUntilDestroy())
            .subscribe(object: HttpObserver<RebateHeadEntity>() {
                override fun onSucceed(t: RebateHeadEntity?) {
                    findViewById<TextView>(R.id.tv_money).text = NumberUtils.toStringDecimal(t?.allRebate)
                    findViewById<TextView>(R.id.tv_yesterday).text = "+" + NumberUtils.toStringDecimal(t?.yesterdayRebate)
                    findViewById<TextView>(R.id.tv_rate).text = "" + NumberUtils.toStringDecimal(t?.rebateRatio) + "%"
                }
            })
    }

    private fun showDateDialog() {
        mCustomerDateIndex = 0
        // "Now" is the picker's upper bound, so no date after today can be chosen, while the null
        // lower bound leaves earlier dates open.
        val startDate = Calendar.getInstance()
        startDate.time = Date()
        // The select listener is empty because the custom layout supplies its own confirm button,
        // and the fields are filled by the change listener below.
        mPickView = TimePickerBuilder(this,
            OnTimeSelectListener { date, v -> })
            .setLayoutRes(
                R.layout.dialog_date_select
            ) { view ->
                mDateConfirmView = view.findViewById(R.id.tv_confirm)
                mDateCancelView = view.findViewById(R.id.tv_cancel)
                mTvStart = view.findViewById(R.id.tv_start_date)
                mTvEnd = view.findViewById(R.id.tv_end_date)
                mStartLine = view.findViewById(R.id.line_start)
                mEndLine = view.findViewById(R.id.line_end)
                // The dialog opens with the start field highlighted, which matches index 0.
                mTvStart.setText(beginDate)
                mTvEnd.setText(endDate)
                mTvStart.setTextColor(resources.getColor(R.color.color_26ceb4))
                mStartLine.setBackgroundColor(resources.getColor(R.color.color_26ceb4))
                mTvEnd.setTextColor(Color.parseColor("#666666"))
                mEndLine.setBackgroundColor(Color.parseColor("#666666"))
                // Switching fields recolours both tabs and moves the wheel to the tapped field's
                // date, so scrolling then edits only that field.
                mTvStart.setOnClickListener {
                    if (mCustomerDateIndex != 0) {
                        mCustomerDateIndex = 0
                        mTvStart.setTextColor(resources.getColor(R.color.color_26ceb4))
                        mStartLine.setBackgroundColor(resources.getColor(R.color.color_26ceb4))
                        mTvEnd.setTextColor(Color.parseColor("#666666"))
                        mEndLine.setBackgroundColor(Color.parseColor("#666666"))
                        mPickView.setDate(DateUtil.str2Calendar(mTvStart.getText().toString()))
                    }
                }
                mTvEnd.setOnClickListener {
                    if (mCustomerDateIndex != 1) {
                        mCustomerDateIndex = 1
                        mTvEnd.setTextColor(resources.getColor(R.color.color_26ceb4))
                        mEndLine.setBackgroundColor(resources.getColor(R.color.color_26ceb4))
                        mTvStart.setTextColor(Color.parseColor("#666666"))
                        mStartLine.setBackgroundColor(Color.parseColor("#666666"))
                        mPickView.setDate(DateUtil.str2Calendar(mTvEnd.getText().toString()))
                    }
                }
                //控制时间弹框确认，取消按钮事件
                mDateConfirmView.setOnClickListener {
                    val startDateStr = mTvStart.getText().toString()
                    val endDateStr = mTvEnd.getText().toString()
                    // Equal dates pass this check, so a single-day range is allowed. A start of
                    // 2024-03-10 with an end of 2024-03-09 stays in the dialog with a toast.
                    if(DateUtil.dateStr2Stamp(startDateStr) > DateUtil.dateStr2Stamp(endDateStr)) {
                        ToastUtils.show("开始时间不能大于结束时间")
                        return@setOnClickListener
                    }

                    // The dialog is dismissed only after validation, so an invalid range stays
                    // open for correction.
                    mPickView.dismiss()
                    beginDate = startDateStr
                    endDate = endDateStr
                    findViewById<TextView>(R.id.tv_date).text = "${beginDate} 至 ${endDate}"
                    // Passing false reloads from the first page with the new range instead of
                    // appending to the old results.
                    onLoad(false)
                }
                mDateCancelView.setOnClickListener {
                    mPickView.dismiss()
                }
            }.setTimeSelectChangeListener { date ->
                val selectDate = SimpleDateFormat("yyyy-MM-dd").format(date)
                // Each wheel movement is written as yyyy-MM-dd into the field that
                // mCustomerDateIndex selects; confirm later reads these texts back.
                if (mCustomerDateIndex == 0) {
                    mTvStart.setText(selectDate)
                } else {
                    mTvEnd.setText(selectDate)
                }
            }.setOutSideCancelable(false)
            .setRangDate(null, startDate).build()
        // The wheel opens on the current start date, matching the start field highlighted by
        // default.
        mPickView.setDate(DateUtil.str2Calendar(beginDate))
        mPickView.show() //弹出时间控件
    }

    private fun test() {
        findViewById<TextView>(R.id.tv_money).text = "1000.00"
        findViewById<TextView>(R.id.tv_yesterday).text = "+12.88"
        findViewById<TextView>(R.id.tv_rate).text = "0.20%"
        findViewById<TextView>(R.id.tv_time).text = DateUtils.getMonth()
    }

    private fun setView() {
    }

}
