/*
 * Renders arrival-mode entries and picks either a pending-change look or a current-mode look for
 * each item. convert first writes default texts into label, time, mode name and state. One of two
 * branches then overwrites the label, the visibility of the time row and both state views, and the
 * mode title and description. Every bound row therefore ends in one complete state, whatever it
 * showed before recycling.
 */
package com.solsarex.zhifutong.ui.widget

import android.graphics.Color
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.ModeEntity
import com.solsarex.zhifutong.utils.SpanUtil

class CurrentModeAdapter(data: MutableList<ModeEntity>) :
    BaseQuickAdapter<ModeEntity, BaseViewHolder>(
        R.layout.item_mode,
        data
    ), LoadMoreModule {


    override fun convert(holder: BaseViewHolder, item: ModeEntity) {
        holder.setText(R.id.tv_label, "当前到账模式")
        holder.setText(R.id.tv_time, "预计生效时间：2022-02-22 00:00:00")
        holder.setText(R.id.tv_mode_name, "T+1到账")
        holder.setText(R.id.tv_state, "待生效")
        val tvTime = holder.getView<TextView>(R.id.tv_time)

        // The pending-change branch runs only when updateTo is null or empty and updateTime has a
        // value; every other combination, including both being empty, falls to the current-mode
        // branch.
        if (item.updateTo.isNullOrEmpty() && !item.updateTime.isNullOrEmpty()) {
            holder.setText(R.id.tv_label, "变更待生效")
            holder.setGone(R.id.tv_time, false)
            holder.setGone(R.id.tv_state, false)
            holder.setGone(R.id.tv_state_1, true)
            // The time text must be set before the span is applied, because SpanUtil colors the
            // text after "：" in the TextView's current content; the other order would color the
            // default text.
            holder.setText(R.id.tv_time, "预计生效时间：" + item.updateTime)
            SpanUtil.setTextColorSpanAfter(
                tvTime, Color.parseColor("#ef2505"), "："
            )
            holder.setText(R.id.tv_mode_name, item.agingTitle)
            holder.setText(R.id.tv_des, item.agingDesc)
        } else {
            holder.setText(R.id.tv_label, "当前到账模式")
            // In the current-mode branch the time row is hidden and tv_state_1 is shown in place
            // of tv_state; the pending branch does the reverse.
            holder.setGone(R.id.tv_time, true)
            holder.setGone(R.id.tv_state_1, false)
            holder.setGone(R.id.tv_state, true)
            holder.setText(R.id.tv_mode_name, item.agingTitle)
            holder.setText(R.id.tv_des, item.agingDesc)

        }


    }
}
