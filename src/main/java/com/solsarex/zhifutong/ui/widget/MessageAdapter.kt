/*
 * Renders message rows whose layout depends on msgType. Each bind first resets the shared views,
 * then one branch sets the icon, the type label and up to three label/value rows, mostly from JSON
 * held in content. Title, time and the unread marker are set after the branch for every type.
 * Types 1, 2, 3, 5 and 6 parse content as JSON, while type 4 shows it as plain text.
 */
package com.solsarex.zhifutong.ui.widget

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.MessageItem

import org.json.JSONObject

class MessageAdapter(data: MutableList<MessageItem>) : BaseQuickAdapter<MessageItem, BaseViewHolder>(R.layout.item_message, data),LoadMoreModule{
    override fun convert(holder: BaseViewHolder, item: MessageItem) {
        // Rows are recycled, so the icon and type text are cleared, all three detail rows are
        // hidden and the first label shown before each branch; without this a row could keep an
        // icon, rows or labels left over from another message type.
        holder.setImageDrawable(R.id.img_type,null)
        holder.setText(R.id.tv_type,"")
        holder.setGone(R.id.ll_1,true)
        holder.setGone(R.id.ll_2,true)
        holder.setGone(R.id.ll_3,true)
        holder.setGone(R.id.tv_1_label,false)
        // A msgType outside 1 to 6 matches no branch, so the row keeps the reset state: no icon,
        // empty type text and all three rows hidden.
        when(item.msgType){
            // Types 1 and 4 share the system icon and label. Type 1 fills three rows from
            // tradeNums, income and payout, while type 4 shows content raw in row one with its
            // label hidden.
            1,4->{
                holder.setImageResource(R.id.img_type, R.mipmap.message_icon_system)
                holder.setText(R.id.tv_type,"系统消息")
                if(item.msgType==1){
                    holder.setGone(R.id.ll_1,false)
                    holder.setGone(R.id.ll_2,false)
                    holder.setGone(R.id.ll_3,false)
                    holder.setText(R.id.tv_1_label,"交易笔数")
                    holder.setText(R.id.tv_2_label,"收入")
                    holder.setText(R.id.tv_3_label,"支出")
                    // JSONObject throws JSONException if content is not valid JSON, and optString
                    // returns an empty string for a missing key, so absent fields show as blank
                    // instead of failing.
                    val json = JSONObject(item.content)
                    holder.setText(R.id.tv_1,json.optString("tradeNums"))
                    holder.setText(R.id.tv_2,json.optString("income"))
                    holder.setText(R.id.tv_3,json.optString("payout"))
                } else {
                    holder.setGone(R.id.ll_1,false)
                    holder.setGone(R.id.tv_1_label,true)
                    holder.setText(R.id.tv_1,item.content)
                }
            }
            // Row three stays hidden from the reset, and its label is not set in this branch.
            2->{
                holder.setImageResource(R.id.img_type, R.mipmap.message_icon_shoukuan)
                holder.setText(R.id.tv_type,"收款提醒")
                holder.setGone(R.id.ll_1,false)
                holder.setText(R.id.tv_1_label,"收款金额")
                holder.setText(R.id.tv_2_label,"收款来自")
                val json = JSONObject(item.content)
                holder.setText(R.id.tv_1,json.optString("amount"))
                val from = json.optString("from")
                // optString never returns null, so this hides the sender row when the key is
                // absent or empty; for example, content {"amount":"10.00"} shows only the amount
                // row.
                if(from.isNullOrEmpty())
                    holder.setGone(R.id.ll_2,true)
                else {
                    holder.setGone(R.id.ll_2,false)
                    holder.setText(R.id.tv_2,from)
                }


            }
            3->{
                holder.setImageResource(R.id.img_type, R.mipmap.message_icon_pay)
                holder.setText(R.id.tv_type,"付款提醒")
                holder.setGone(R.id.ll_1,false)
                holder.setGone(R.id.ll_2,false)
                holder.setGone(R.id.ll_3,false)
                holder.setText(R.id.tv_1_label,"付款金额")
                holder.setText(R.id.tv_2_label,"付款给")
                holder.setText(R.id.tv_3_label,"支付方式")
                val json = JSONObject(item.content)
                holder.setText(R.id.tv_1,json.optString("amount"))
                holder.setText(R.id.tv_2,json.optString("receiver"))
                holder.setText(R.id.tv_3,json.optString("payType"))
            }
            // Types 5 and 6 share one refund layout; type 5 reads the other party from "from" and
            // type 6 from "receiver", with the row-two label switching the same way.
            5,6->{
                holder.setImageResource(R.id.img_type, R.mipmap.message_icon_pay)
                holder.setText(R.id.tv_type,"退款成功")
                holder.setGone(R.id.ll_1,false)
                holder.setGone(R.id.ll_2,false)
                holder.setGone(R.id.ll_3,false)
                holder.setText(R.id.tv_1_label,"退款金额")
                holder.setText(R.id.tv_2_label,if(item.msgType==5) "退款来自" else "退款给")
                holder.setText(R.id.tv_3_label,"支付方式")
                val json = JSONObject(item.content)
                holder.setText(R.id.tv_1,json.optString("amount"))
                holder.setText(R.id.tv_2,json.optString(if(item.msgType==5) "from" else "receiver"))
                holder.setText(R.id.tv_3,json.optString("payType"))
            }
        }
        holder.setText(R.id.tv_title,item.title)
        holder.setText(R.id.tv_time,item.createTime)
        holder.setText(R.id.tv_title,item.title)
        // The unread marker is shown only while isRead is false.
        holder.setVisible(R.id.tv_state,!item.isRead)
    }
}
