/*
 * Binds shop rows for a load-more list: the store name, the creation date followed by a fixed
 * suffix, and a contact line that joins the contact name and mobile number with a space after a
 * fixed prefix.
 */
package com.solsarex.zhifutong.ui.widget

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Shop

class ShopAdapter(data: MutableList<Shop>) : BaseQuickAdapter<Shop, BaseViewHolder>(
    R.layout.item_shop,
    data
), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: Shop) {
        holder.setText(R.id.tv_name, item.storeName)
        holder.setText(R.id.tv_create_date, item.createDate + "创建")
        holder.setText(R.id.tv_contacts, "联系人：" + item.contacts + " " + item.contactsMobile)
    }
}
