/*
 * Shows an interest-record list for a month, with summary labels and a month picker. onInit resets
 * beginDate and fills the totals and month label with fixed text via test(). onLoad builds the
 * list locally, without a network request, and hands it to onLoadSuccess. Confirming a month in
 * the picker only rewrites the tv_time label.
 */
package com.solsarex.zhifutong.ui.module.mywallet

import android.graphics.Color
import android.os.Bundle
import cn.solsarex.android.common.ui.activity.toolbar.ListActivity
import cn.solsarex.android.common.util.DateUtils
import cn.solsarex.android.common.util.StatusBarUtils
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.InterestEntity
import com.solsarex.zhifutong.ui.widget.InterestRecordAdapter
import kotlinx.android.synthetic.main.activity_income_list.*
import java.util.ArrayList
import java.util.Calendar

class IncomeListActivity: ListActivity<InterestRecordAdapter, InterestEntity>() {

    override fun onCreateContentResId(): Int {
        return R.layout.activity_income_list
    }

    lateinit var mPickView: TimePickerView
    private var beginDate=DateUtils.getToday()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StatusBarUtils.setStatusBarTextColor(this,true)
        setToolbarTitle("累计收益")
        initEvent()
    }

    override fun onCreateAdapter(): InterestRecordAdapter {
        return InterestRecordAdapter(list)
    }

    override fun onInit(savedInstanceState: Bundle?) {
        beginDate=DateUtils.getMonthFirstDay()
        test()
    }

    /**
     * isLoadMore is ignored; the inclusive range 0..3 yields four default-constructed entries on
     * every call.
     */
    override fun onLoad(isLoadMore: Boolean) {
        val list:ArrayList<InterestEntity> = ArrayList()
        for(index in 0..3){
            list.add(InterestEntity())
        }

        onLoadSuccess(list)
    }

    fun initEvent(){
        ll_time.setOnClickListener {
            showDateDialog()
        }
    }

    /**
     * The picker is limited to year and month, and its range runs from a fixed start up to the
     * current moment.
     */
    private fun showDateDialog(){
        val startDate = Calendar.getInstance()
        val endDate = Calendar.getInstance()
        startDate.set(2013,Calendar.JANUARY,1)

        // The callback only formats the chosen month into the label. It does not change what
        // onLoad produces or trigger a reload.
        val pvTime = com.bigkoo.pickerview.builder.TimePickerBuilder(this, OnTimeSelectListener { date, v ->
            tv_time.text=(DateUtils.toString(date.time,"yyyy年MM月"))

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
                .setLabel("年", "月", "日", "时", "分","秒")//默认设置为年月日时分秒
                .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .isDialog(false)//是否显示为对话框样式
                .build()
        // A new picker is built on each click and replaces the one held in mPickView.
        mPickView=pvTime
        mPickView.show()

    }

    /**
     * Fills the totals with constant strings and sets the month label from DateUtils.getMonth().
     */
    private fun test(){
        tv_all.text="210.00"
        tv_income.text="200.00"
        un_received.text="200.0"
        tv_time.text=(DateUtils.getMonth())
    }
}
