/*
 * Lists payments received on one collection code. Each row gets a pay-method icon chosen from
 * payMode, the transaction time, the received amount with a plus sign in front, and a caption
 * built from the store name. The store name is passed once to the constructor and shared by all
 * rows.
 */
package com.solsarex.zhifutong.ui.widget

import cn.solsarex.android.common.util.NumberUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.ShopCollectionDetail
import com.solsarex.zhifutong.utils.PayMode

class ShopCollectionDetailAdapter(data: MutableList<ShopCollectionDetail>,storeName:String?) : BaseQuickAdapter<ShopCollectionDetail, BaseViewHolder>(R.layout.item_shop_collection_detail,data),LoadMoreModule{
    /**
     * Public and mutable, so a change affects only rows bound after it; a null name prints as
     * "null" in the caption template.
     */
    var mStoreName:String?=null
    init {
        this.mStoreName=storeName
    }
    override fun convert(holder: BaseViewHolder, item: ShopCollectionDetail) {
        val code = item.payMode
       // payMode is matched against enum constant names; an unmatched code clears the icon, so a
       // recycled row never keeps the previous row's icon.
       holder.setImageDrawable(R.id.iv_icon, null)
       if(code== PayMode.ZFB.name){
           holder.setImageResource(R.id.iv_icon, R.mipmap.icon_pay_alipay)
        }else if(code== PayMode.WX.name){
            holder.setImageResource(R.id.iv_icon, R.mipmap.icon_pay_wechat)
       }else if(code== PayMode.CU.name)
            holder.setImageResource(R.id.iv_icon,R.mipmap.icon_pay_yunshanfu)
       else if(code== PayMode.YE.name)
            holder.setImageResource(R.id.iv_icon, R.mipmap.icon_pay_wallet)

        holder.setText(R.id.tv_create_date,item.transTime)
        // The amount is formatted by toStringDecimal, and the plus sign is added unconditionally.
        holder.setText(R.id.tv_amount,"+"+NumberUtils.toStringDecimal(item.receivedMoney))
        holder.setText(R.id.tv_shop_name,"收款-$mStoreName")
    }
}
