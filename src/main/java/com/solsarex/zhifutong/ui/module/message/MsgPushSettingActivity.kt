/*
 * Shows and edits the daily, weekly and monthly bill push settings, sending each change to the
 * server. The config arrives as a Serializable intent extra, and initView copies it into the three
 * switches and time labels while isInit is true, so the switch listeners do not open a picker
 * then. After that, turning a switch on opens a bottom-dialog time picker, whose confirm handler
 * saves the choice with setPush and fills the label. Dismissing the picker with the label still
 * empty turns the switch back off, and that off-switch path sends a disable request through the
 * same setPush.
 */
package com.solsarex.zhifutong.ui.module.message

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.NumberUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.bigkoo.pickerview.adapter.NumericWheelAdapter
import com.contrarywind.view.WheelView
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.MsgPushConfigEntity
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.utils.BottomDialogUtils
import com.solsarex.zhifutong.utils.HttpObserver

import kotlinx.android.synthetic.main.activity_msg_push_setting.*

class MsgPushSettingActivity : ToolbarActivity() {
    // True only while initView is setting the switches, so their listeners show the rows without
    // opening the picker.
    var isInit = false
    // Stays null when the activity is started without a "config" extra, in which case every switch
    // starts off.
    var msgPushConfigEntity: MsgPushConfigEntity? = null
    // Display prefixes indexed by the picker's first wheel: one entry for daily, seven for weekly,
    // thirty-one for monthly, filled once by initList.
    private val dayFirstList = ArrayList<String>()
    private val weekFirstList = ArrayList<String>()
    private val monthFirstList = ArrayList<String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_msg_push_setting)
        setToolbarTitle("账单推送设置")
        // The extra is written by start in the companion object under the same "config" key.
        if (intent.getSerializableExtra("config") != null) {
            msgPushConfigEntity = intent.getSerializableExtra("config") as MsgPushConfigEntity?
        }
        // Must run before initView, which indexes these lists to build the labels.
        initList()
        view_day!!.setOnClickListener { showTimeSelectDialog(1) }
        view_week!!.setOnClickListener { showTimeSelectDialog(2) }
        view_month!!.setOnClickListener { showTimeSelectDialog(3) }
        // Listeners are attached before initView sets isChecked, so the listeners still run during
        // setup; that is what makes the rows visible for enabled settings.
        initEvent()
        initView()
    }

    private fun initView() {
        isInit = true
        if (msgPushConfigEntity == null) {
            return
        }
        if (msgPushConfigEntity!!.isPushDailyBill) {
            sv_day_enable!!.isChecked = true
            // The daily value is a bare time, so "08:30" shows as 每天08:30.
            tv_day_time!!.text = dayFirstList[0] + msgPushConfigEntity?.dailyBillSendDate
        }
        if (msgPushConfigEntity!!.isPushWeekBill) {
            sv_week_enable!!.isChecked = true
            // The stored week value has the form "day,HH:mm", for example "3,08:30", which shows
            // as 每周三08:30; an empty value is skipped and the time label stays blank.
            if (!msgPushConfigEntity!!.weekBillSendDate.isNullOrEmpty()) {
                val split = msgPushConfigEntity!!.weekBillSendDate!!.split(",")
                val day = NumberUtils.toInt(split[0])
                // The stored day is one-based, so it is shifted down to an index; a stored 0 is
                // left as index 0.
                val i = if (day > 0) day - 1 else day
                tv_week_time!!.text = weekFirstList[i] + split[1]
            }
        }
        if (msgPushConfigEntity!!.isPushMonthBill) {
            sv_month_enable!!.isChecked = true
            // As in the week branch, an empty month value is skipped and the time label stays
            // blank.
            if (!msgPushConfigEntity!!.monthBillSendDate.isNullOrEmpty()) {
                val split = msgPushConfigEntity!!.monthBillSendDate!!.split(",")
                val day = NumberUtils.toInt(split[0])
                val i = if (day > 0) day - 1 else day
                tv_month_time!!.text = monthFirstList[i] + split[1]
            }
        }
        // Cleared so later user toggles open the picker.
        isInit = false
    }

    private fun initEvent() {
        sv_day_enable!!.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                view_day!!.visibility = View.VISIBLE
                if (isInit) {
                    return@setOnCheckedChangeListener
                }
                showTimeSelectDialog(1)
            } else {
                view_day!!.visibility = View.GONE
                // Type codes are "1" daily, "2" weekly and "3" monthly; disabling sends an empty
                // date. Clearing the label also runs when the picker's dismiss handler unchecks
                // the switch.
                setPush("1", false, "")
                tv_day_time!!.text = ""
            }
        }
        sv_week_enable!!.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                view_week!!.visibility = View.VISIBLE
                if (isInit) {
                    return@setOnCheckedChangeListener
                }
                showTimeSelectDialog(2)
            } else {
                view_week!!.visibility = View.GONE
                setPush("2", false, "")
                tv_week_time!!.text = ""
            }
        }
        sv_month_enable!!.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                view_month!!.visibility = View.VISIBLE
                if (isInit) {
                    return@setOnCheckedChangeListener
                }
                showTimeSelectDialog(3)
            } else {
                view_month!!.visibility = View.GONE
                setPush("3", false, "")
                tv_month_time!!.text = ""
            }
        }
    }

    // Sends the setting and shows a toast only on success; failures are passed to HttpObserver's
    // default handling. bindUntilDestroy ties the request to this activity's lifetime.
    private fun setPush(type: String, isPush: Boolean, pushDate: String) {
        UserService.setPushBillConfig(type, isPush, pushDate)
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<Any?>() {
                    override fun onSucceed(t: Any?) {
                        if (isPush) {
                            ToastUtils.showShort("设置成功")
                        } else {
                            ToastUtils.showShort("关闭成功")
                        }
                    }

                    override fun onFailed(e: Throwable, errMsg: String) {
                        super.onFailed(e, errMsg)
                    }
                })
    }

    private fun initList() {
        dayFirstList.addAll(arrayListOf("每天"))
        weekFirstList.addAll(arrayListOf("每周一", "每周二", "每周三", "每周四", "每周五", "每周六", "每周日"))
        // Month entries run 每月1号 through 每月31号, so index 14 is 每月15号.
        for (i in 1..31) {
            monthFirstList.add("每月" + i + "号");
        }
    }

    /**
     * 推送时间选择器
     * @param type 1 每天 2 每周 3 每月
     */
    private fun showTimeSelectDialog(type: Int) {
        val dialog: AlertDialog
        dialog = BottomDialogUtils.showDialog(this, R.layout.dialog_day_push_time_select)
        // The dialog's content root is used to find its wheels and buttons.
        val dialogView = dialog.findViewById<View>(android.R.id.content)!!
        dialogView.findViewById<View>(R.id.tv_cancel).setOnClickListener { dialog.dismiss() }
        // Cancel or back leaves the label empty for a setting that was just switched on, so the
        // switch is reverted. The unchecked listener then sends a disable request. A setting that
        // already had a time keeps its label and stays on.
        dialog.setOnDismissListener(DialogInterface.OnDismissListener {
            if (type == 1) {
                if (tv_day_time!!.text.isNullOrEmpty()) {
                    sv_day_enable!!.isChecked = false
                }
            } else if (type == 2) {
                if (tv_week_time!!.text.isNullOrEmpty()) {
                    sv_week_enable!!.isChecked = false
                }
            } else {
                if (tv_month_time!!.text.isNullOrEmpty()) {
                    sv_month_enable!!.isChecked = false
                }
            }
        })
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_title)
        val whFirst = dialogView.findViewById<WheelView>(R.id.wh_first)
        val whHour = dialogView.findViewById<WheelView>(R.id.min)
        val whMinute = dialogView.findViewById<WheelView>(R.id.second)
        // Confirm always saves and then dismisses; the label is set first so the dismiss handler
        // sees text and does not turn the switch off.
        dialogView.findViewById<View>(R.id.view_confirm).setOnClickListener {
            if (type == 1) {
                // The two wheels hold hour (0–23) and minute (0–59) despite their ids min and
                // second; each is padded to two digits, for example 8 and 5 give "08:05".
                val hour = whHour.adapter.getItem(whHour.currentItem) as Int
                val minute = whMinute.adapter.getItem(whMinute.currentItem) as Int
                val hourStr = StringBuilder()
                val minuteStr = StringBuilder()
                if (hour < 10) {
                    hourStr.append("0")
                }
                hourStr.append(hour)
                if (minute < 10) {
                    minuteStr.append("0")
                }
                minuteStr.append(minute)
                val dayTime = "$hourStr:$minuteStr"
                setPush("1", true, dayTime)
                tv_day_time!!.text = dayFirstList[0] + dayTime
            } else {
                val hour = whHour.adapter.getItem(whHour.currentItem) as Int
                val minute = whMinute.adapter.getItem(whMinute.currentItem) as Int
                // Converts the zero-based wheel position to the stored one-based day, for example
                // 每周日 at index 6 gives 7.
                val day = whFirst.currentItem + 1
                val hourStr = StringBuilder()
                val minuteStr = StringBuilder()
                if (hour < 10) {
                    hourStr.append("0")
                }
                hourStr.append(hour)
                if (minute < 10) {
                    minuteStr.append("0")
                }
                minuteStr.append(minute)
                val time = "$hourStr:$minuteStr"
                // Weekly and monthly values are sent as "day,HH:mm", for example 每月15号 at 20:00
                // gives "15,20:00", which initView later splits on the comma.
                val contentStr = "$day,$time"
                setPush(type.toString(), true, contentStr)
                // The label joins the wheel's own text with the time, such as 每月15号20:00.
                val showTime = whFirst.adapter.getItem(whFirst.currentItem).toString() + time
                if (type == 2) {
                    tv_week_time!!.text = showTime
                } else {
                    tv_month_time!!.text = showTime
                }
            }
            dialog.dismiss()
        }
        //小时
        whHour.adapter = NumericWheelAdapter(0, 23)
        // NumericWheelAdapter(0, 23) maps position to value directly, so the picker starts at hour
        // 1 and, with position 11 below, minute 11.
        whHour.currentItem = 1 //初始化时显示的数据
        whHour.gravity = Gravity.CENTER
        whHour.isCyclic = false
        whHour.setTextSize(18f)
        whHour.setTextColorCenter(Color.parseColor("#ef2505"))
        whMinute.adapter = NumericWheelAdapter(0, 59)
        whMinute.currentItem = 11 //初始化时显示的数据
        whMinute.gravity = Gravity.CENTER
        whMinute.isCyclic = false
        whMinute.setTextSize(18f)
        whMinute.setTextColorCenter(Color.parseColor("#ef2505"))
        //天、周、月
        if (type == 1) {
            whFirst.adapter = ArrayWheelAdapter(dayFirstList)
            tvTitle.text = "每天推送时间"
        } else if (type == 2) {
            whFirst.adapter = ArrayWheelAdapter(weekFirstList)
            tvTitle.text = "每周推送时间"
        } else {
            whFirst.adapter = ArrayWheelAdapter(monthFirstList)
            tvTitle.text = "每月推送时间"
        }
        // For weekly and monthly pickers this starts on the second entry, 每周二 or 每月2号.
        whFirst.currentItem = 1 //初始化时显示的数据
        whFirst.gravity = Gravity.CENTER
        whFirst.isCyclic = false
        whFirst.setTextSize(18f)
        whFirst.setTextColorCenter(Color.parseColor("#ef2505"))
    }

    companion object {
        /**
         * Pass a config so the screen opens showing the current settings; onCreate reads it back
         * from the "config" extra.
         */
        fun start(activity: Activity, msgPushConfigEntity: MsgPushConfigEntity) {
            val intent = Intent(activity, MsgPushSettingActivity::class.java)
            intent.putExtra("config", msgPushConfigEntity)
            activity.startActivity(intent)
        }
    }
}
