/*
 * Lists modes, showing each one's title, a state tag only when isUse is true, and its first
 * description line.
 */
package com.solsarex.zhifutong.ui.widget

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.AgingEntity

class SelectModeAdapter(data: MutableList<AgingEntity>) : BaseQuickAdapter<AgingEntity, BaseViewHolder>(R.layout.item_select_mode,data), LoadMoreModule {

    private var stateActivity: String? = null

    fun setStateActivity(state: String) {
        stateActivity = state
    }

    override fun convert(holder: BaseViewHolder, item: AgingEntity) {
        holder.setText(R.id.tv_mode_name,item.title)
        holder.setGone(R.id.tv_state, !item.isUse)
        // aging must be non-null and desc non-empty, or this throws. Uppercasing makes "t+1" match
        // as well, and such modes keep desc[0] whole while others drop a fixed prefix string.
        if (item.aging!!.uppercase().contains("T+1")) {
            holder.setText(R.id.tv_desc, item.desc[0])
        } else {
            holder.setText(R.id.tv_desc, item.desc[0].replace("标准费率：", ""))
        }
    }
}
