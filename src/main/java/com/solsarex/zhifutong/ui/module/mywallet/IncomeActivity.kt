/*
 * Shows the accumulated-income screen: a header with total profit, yesterday's profit and profit
 * ratio, plus a list of income entries for one month. The selected month is kept in `time` as a
 * PATERN_MONTH string. onLoad sends `time` to UserService.getProfitList and hands the result to
 * onLoadSuccess. Choosing a month in the wheel picker rewrites `time` and the label, then calls
 * refresh() so the list is requested again. The header comes from a separate request started in
 * onInit; both requests pass through ResponseTransformer and bindUntilDestroy before their
 * HttpObserver.
 */
package com.solsarex.zhifutong.ui.module.mywallet

import android.graphics.Color
import android.os.Bundle
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.toolbar.ListActivity
import cn.solsarex.android.common.util.DateUtils
import cn.solsarex.android.common.util.NumberUtils
import cn.solsarex.android.common.util.StatusBarUtils
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.IncomeEntity
import com.solsarex.zhifutong.entity.ProfitHeadEntity
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.widget.IncomeAdapter
import com.solsarex.zhifutong.utils.HttpObserver
import kotlinx.android.synthetic.main.activity_income.*
import java.util.Calendar

class IncomeActivity: ListActivity<IncomeAdapter, IncomeEntity>() {

    lateinit var mPickView: TimePickerView
    private var show: Boolean = true
    /**
     * The same pattern builds the initial `time` and the value written by the picker, so changing
     * it changes the request format in both places.
     */
    var PATERN_MONTH = "yyyy-MM"
    /**
     * Month key sent to getProfitList: a four-digit year, a dash and a two-digit month; it is
     * replaced whenever the user confirms a month in the picker.
     */
    var time: String = DateUtils.getMonthFirstDay(PATERN_MONTH)
    private var beginDate = DateUtils.getToday()

    override fun onCreateContentResId(): Int {
        return R.layout.activity_income
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StatusBarUtils.setStatusBarTextColor(this, true)
        initToolbar()
        initEvent()
        // Initial month label only; the picker later overwrites it in the "yyyy年MM月" form, which
        // differs from the request format.
        tv_time.text = (DateUtils.getMonth())
    }

    override fun onCreateAdapter(): IncomeAdapter {
        return IncomeAdapter(list)
    }

    override fun onInit(savedInstanceState: Bundle?) {
        getHead()
    }

    /**
     * isLoadMore is not consulted: each call requests the whole list for the current `time`, and
     * the possibly null result goes straight to onLoadSuccess.
     */
    override fun onLoad(isLoadMore: Boolean) {
        UserService
                .getProfitList(time)
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<List<IncomeEntity>>() {
                    override fun onSucceed(t: List<IncomeEntity>?) {
                        onLoadSuccess(t)
                    }
                })
    }

    private fun initToolbar() {
        setToolbarTitle("累计收益")
    }

    private fun initEvent() {
        ll_time.setOnClickListener {
            showDateDialog()
        }
    }

    private fun showDateDialog() {
        val startDate = Calendar.getInstance()
        val endDate = Calendar.getInstance()
        // The lower bound of the range is fixed here. The upper bound and initial selection are
        // the current moment, so months after the present cannot be picked.
        startDate.set(2013, Calendar.JANUARY, 1)

        // `time` is assigned before refresh() so the reload uses the newly chosen month; the label
        // and the request key use different formats of the same date.
        val pvTime = TimePickerBuilder(this, OnTimeSelectListener { date, v ->
            tv_time.text = (DateUtils.toString(date.time, "yyyy年MM月"))
            time = DateUtils.toString(date.time, PATERN_MONTH)
            refresh()
        })
                .setType(booleanArrayOf(true, true, false, false, false, false))//分别对应年月日时分秒，默认全部显示
                .setCancelText("取消")//取消按钮文字
                .setSubmitText("确定")//确认按钮文字
                .setTitleSize(20)//标题文字大小
                .setTitleText("选择月份")//标题文字
                .setOutSideCancelable(false)//点击屏幕，点在控件外部范围时，是否取消显示
                .isCyclic(true)//是否循环滚动
                .setTitleColor(Color.BLACK)//标题文字颜色
                .setSubmitColor(Color.BLUE)//确定按钮文字颜色
                .setCancelColor(Color.BLUE)//取消按钮文字颜色
                .setTitleBgColor(Color.WHITE)//标题背景颜色
                .setBgColor(Color.WHITE)//滚轮背景颜色
                .setDate(endDate)// 如果不设置的话，默认是系统时间
                .setRangDate(startDate, endDate)//起始终止年月日设定
                .setLabel("年", "月", "日", "时", "分", "秒")//默认设置为年月日时分秒
                .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .isDialog(false)//是否显示为对话框样式
                .build()
        // A new picker is built on every click and replaces the previous one in mPickView.
        mPickView = pvTime
        mPickView.show()
    }

    private fun test() {
        tv_money.text = "1000.00"
        tv_time.text = DateUtils.getMonth()
        tv_yesterday.text = "+4.25"
        tv_rate.text = "2.00%"
    }

    private fun getHead() {
        UserService
                .getProfitHead()
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<ProfitHeadEntity>() {

                    // t may be null; the safe calls pass null on to NumberUtils.toStringDecimal
                    // rather than failing here.
                    override fun onSucceed(t: ProfitHeadEntity?) {
                        tv_money.text = NumberUtils.toStringDecimal(t?.allProfit)
                        // A plus sign is always prefixed, so a formatted value of 4.25 shows as
                        // "+4.25".
                        tv_yesterday.text = StringBuilder()
                                .append("+")
                                .append(NumberUtils.toStringDecimal(t?.yesterdayProfit))
                                .toString()
                        // The ratio is shown as received with "%" appended, not multiplied by 100;
                        // 2.00 displays as "2.00%".
                        tv_rate.text = StringBuilder()
                                .append(NumberUtils.toStringDecimal(t?.profitRatio))
                                .append("%")
                                .toString()
                    }
                })
    }
}
