/*
 * Wires the custom layout of a date-range picker so the user can edit the ID-card validity period
 * held by the owning AuthenticationActivity. customLayout stores the layout's views in the
 * activity's fields. It then attaches listeners that share the activity's mCustomerDateIndex, 0
 * for start and 1 for end, to decide which date is highlighted and loaded into mPickView. When
 * confirm accepts the two texts, it writes beginDate and endDate back to the activity and shows
 * them in tv_dead_date, while cancel only dismisses the picker.
 */
package com.solsarex.zhifutong.ui.module.authentication

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.TextView
import cn.solsarex.android.common.util.ToastUtils
import com.bigkoo.pickerview.listener.CustomListener
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.utils.DateUtil
import java.text.SimpleDateFormat

@SuppressLint("SetTextI18n")
internal class DateDialogLayout(private val activity: AuthenticationActivity) :
    CustomListener {
    override fun customLayout(v: View) {
        //自定义时间选择器布局
        activity.mDateConfirmView = v.findViewById<View>(R.id.tv_confirm)
        activity.mDateCancelView = v.findViewById<View>(R.id.tv_cancel)

        activity.mTvStart = v.findViewById<TextView>(R.id.tv_start_date)
        activity.mTvEnd = v.findViewById<TextView>(R.id.tv_end_date)

        activity.mStartLine = v.findViewById<View>(R.id.line_start)
        activity.mEndLine = v.findViewById<View>(R.id.line_end)

        // Each layout starts from the activity's stored dates and draws the start field as the
        // selected one.
        activity.mTvStart?.text = activity.beginDate
        activity.mTvEnd?.text = activity.endDate
        activity.mTvStart?.setTextColor(activity.resources.getColor(R.color.color_26ceb4))
        activity.mStartLine?.setBackgroundColor(activity.resources.getColor(R.color.color_26ceb4))
        activity.mTvEnd?.setTextColor(Color.parseColor("#666666"))
        activity.mEndLine?.setBackgroundColor(Color.parseColor("#666666"))

        activity.mTvStart?.setOnClickListener {
            // Selecting the start field recolours both fields and moves the picker to the date
            // parsed from the start text, while tapping the field that is already selected does
            // nothing.
            if (activity.mCustomerDateIndex != 0) {
                activity.mCustomerDateIndex = 0
                activity.mTvStart?.setTextColor(activity.resources.getColor(R.color.color_26ceb4))
                activity.mStartLine?.setBackgroundColor(activity.resources.getColor(R.color.color_26ceb4))
                activity.mTvEnd?.setTextColor(Color.parseColor("#666666"))
                activity.mEndLine?.setBackgroundColor(Color.parseColor("#666666"))
                activity.mPickView?.setDate(DateUtil.str2Calendar(activity.mTvStart?.text.toString()))
            }
        }
        activity.mTvEnd?.setOnClickListener {
            if (activity.mCustomerDateIndex != 1) {
                activity.mCustomerDateIndex = 1
                activity.mTvEnd?.setTextColor(activity.resources.getColor(R.color.color_26ceb4))
                activity.mEndLine?.setBackgroundColor(activity.resources.getColor(R.color.color_26ceb4))
                activity.mTvStart?.setTextColor(Color.parseColor("#666666"))
                activity.mStartLine?.setBackgroundColor(Color.parseColor("#666666"))
                activity.mPickView?.setDate(DateUtil.str2Calendar(activity.mTvEnd?.text.toString()))
            }
        }
        // A long press selects the end field and sets the end to the "长期" marker, which confirm
        // accepts without any range checks.
        activity.mTvEnd?.setOnLongClickListener {
            if (activity.mCustomerDateIndex != 1) {
                activity.mCustomerDateIndex = 1
                activity.mTvEnd?.setTextColor(activity.resources.getColor(R.color.color_26ceb4))
                activity.mEndLine?.setBackgroundColor(activity.resources.getColor(R.color.color_26ceb4))
                activity.mTvStart?.setTextColor(Color.parseColor("#666666"))
                activity.mStartLine?.setBackgroundColor(Color.parseColor("#666666"))
            }
            activity.endDate = "长期"
            activity.mTvEnd?.text = activity.endDate
            // Returning false leaves the press unconsumed, so the click listener may still run
            // afterwards, and it then finds index 1 already set and changes nothing.
            false
        }
        // Both dates are read from the text views, not from the picker, so only what the fields
        // display is validated.
        activity.mDateConfirmView?.setOnClickListener(View.OnClickListener {
            val startDate = activity.mTvStart?.text.toString()
            val endDate = activity.mTvEnd?.text.toString()
            val startDateLong = DateUtil.dateStr2Stamp(startDate)
            val endDateLong = DateUtil.dateStr2Stamp(endDate)
            // An end text exactly equal to "长期" skips the order and span checks and is saved as it
            // stands, so tv_dead_date shows the start text, a comma, and "长期".
            if ("长期".equals(
                    endDate,
                    false
                )
            ) {
                activity.mPickView?.dismiss()
                activity.beginDate = startDate
                activity.endDate = endDate
                val tvDeadTime = activity.findViewById<TextView>(R.id.tv_dead_date)
                tvDeadTime.text = "${activity.beginDate},${activity.endDate}"
                return@OnClickListener
            }
            // A start later than the end is rejected with a toast, and the picker stays open for
            // correction.
            if (startDateLong > endDateLong) {
                ToastUtils.show("开始时间不能大于结束时间")
                return@OnClickListener
            }
            // parse throws if either text does not match yyyy-MM-dd, and a span that is not long
            // enough keeps the picker open with a toast.
            val format = SimpleDateFormat("yyyy-MM-dd")
            // the validity span must exceed this many milliseconds
            if ((format.parse(endDate).time - format.parse(startDate).time) > 889032704
            ) {
                // An accepted range is written back to the activity and shown joined by a comma,
                // the same format as the "长期" branch.
                activity.mPickView?.dismiss()
                activity.beginDate = startDate
                activity.endDate = endDate
                val tvDeadTime = activity.findViewById<TextView>(R.id.tv_dead_date)
                tvDeadTime.text = "${activity.beginDate},${activity.endDate}"
            } else {
                ToastUtils.show("请输入真实的身份证有效期时间")
            }
        })
        // Cancel only dismisses the picker, so beginDate and endDate keep their last saved values,
        // including a "长期" already set by a long press.
        activity.mDateCancelView?.setOnClickListener(View.OnClickListener {
            activity.mPickView?.dismiss()
        })
    }

}
