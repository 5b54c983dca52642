/*
 * Shows the user's messages page by page, marks them read one at a time or all at once, and opens
 * the screen that fits each message's type. onLoad turns the list offset into a page number and
 * hands the answer to the base list's onLoadSuccess, while onInit sizes the status-bar spacer and
 * wires the header buttons, including a confirm dialog for marking everything read. A tap first
 * sends the read request for that message and then branches on msgType. Each successful read
 * request posts an empty MessageItem on the default EventBus, and each request passes through
 * bindUntilDestroy().
 */
package com.solsarex.zhifutong.ui.module.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.fragment.ListFragment
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PhoneUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.ListData
import com.solsarex.zhifutong.entity.MessageItem
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.module.CommonWebActivity
import com.solsarex.zhifutong.ui.module.bill.BillDetailActivity
import com.solsarex.zhifutong.ui.module.collection.CollectionRecordActivity
import com.solsarex.zhifutong.ui.module.message.MsgSettingActivity
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import com.solsarex.zhifutong.ui.widget.MessageAdapter
import com.solsarex.zhifutong.utils.BillTypeEnum
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.HttpObserver

import kotlinx.android.synthetic.main.frag_message.*

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * <p>
 * 功能描述: 消息
 */
class MsgFragment : ListFragment<MessageAdapter, MessageItem>() {

    override fun onCreateAdapter(): MessageAdapter {
        return MessageAdapter(list)
    }

    override fun onLoad(isLoadMore: Boolean) {
        // The offset becomes a 1-based page number: with a page size of 10, offset 0 asks for page
        // 1 and offset 20 for page 3.
        val start = listData.getPageStart(isLoadMore)
        UserService.getMsgList(start / Constant.PAGE_NUM + 1, Constant.PAGE_NUM)
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<ListData<MessageItem>?>() {
                    override fun onSucceed(t: ListData<MessageItem>?) {
                        // The requested offset is written back onto the answer, which is passed on
                        // even when it is null.
                        t?.start = start
                        onLoadSuccess(t)
                    }
                })
    }

    override fun onInit(view: View, savedInstanceState: Bundle?) {
        val statusBarHeight = StatusBarUtils.getStatusBarHeight(context)
        // The cast needs view_status to sit in a LinearLayout, or it throws ClassCastException;
        // the spacer takes the status bar's height.
        val layoutParams = view_status.layoutParams as LinearLayout.LayoutParams
        layoutParams.height = statusBarHeight
        img_setting.setOnClickListener {
            startActivity(Intent(context, MsgSettingActivity::class.java))
        }
        rl_phone.setOnClickListener {
            PhoneUtils.dial(getString(R.string.phone_no))
        }
        ll_clear.setOnClickListener {
            // The dialog has an empty title and asks whether to mark every message as read.
            val dialog = CommonConfirmDialog.newInstance("", "是否全部标记已读")
            dialog.show(childFragmentManager, "common")
            // The listener is set right after show(), so the confirm button works only through
            // this callback.
            dialog.setOnClickListener(object : CommonConfirmDialog.OnClickListener {
                override fun onConfirm() {
                    dialog.dismiss()
                    // An empty id with the flag "true" asks for all messages at once, whereas
                    // readMsgById sends an id with an empty flag.
                    UserService.readMsg("", "true")
                            .compose(ResponseTransformer.transform())
                            .compose(bindUntilDestroy())
                            .subscribe(object : HttpObserver<Any?>() {
                                override fun onSucceed(t: Any?) {
                                    ToastUtils.showShort("已将所有消息标记为已读")
                                    // The empty MessageItem tells EventBus subscribers that read
                                    // state changed, and refresh() then reloads the list so the
                                    // rows show the server's state.
                                    EventBus.getDefault().post(MessageItem())
                                    refresh()
                                }

                                // Failures are left to HttpObserver's own handling.
                                override fun onFailed(e: Throwable, errMsg: String) {
                                    super.onFailed(e, errMsg)
                                }
                            })
                }
            })
        }
    }

    override fun onCreateContentResId(): Int = R.layout.frag_message

    /**
     * The read request goes out before navigating, so the message is marked read whatever its
     * type.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        super.onItemClick(adapter, view, position)
        val item = list[position]
        // item.id!! requires every listed message to carry an id, or the tap throws.
        readMsgById(item.id!!, position)
        // Type 1 opens collection records, 2, 3, 5 and 6 open a bill, and 4 opens a link; any
        // other type is only marked read.
        when (item.msgType) {
            // 收款
            1 -> {
                // Maps the "dateType" in extra to the record screen's tab: daily 0, week 1, month
                // 2, and anything unknown falls back to 0.
                // A missing or broken extra reads as no dateType, as the bill branch guards it.
                val dateType = runCatching { JSONObject(item.extra).optString("dateType") }.getOrDefault("")
                val currentItem = when (dateType) {
                    BillTypeEnum.daily.name -> {
                        0
                    }
                    BillTypeEnum.week.name -> {
                        1
                    }
                    BillTypeEnum.month.name -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // activity!! requires the fragment to be attached when the tap arrives.
                CollectionRecordActivity.start(activity!!, currentItem)
            }
            2, 3, 5, 6 -> {
                // An extra that is not valid JSON is caught and logged and nothing opens; a
                // missing billId reads as an empty string and is still passed on.
                try {
                    val billId = JSONObject(item.extra).optString("billId")
                    LogUtils.i("billId:---$billId")
                    BillDetailActivity.start(context!!, billId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            4 -> {
                val link = item.link
                // A null or empty link opens nothing.
                if (!link.isNullOrEmpty()) {
                    CommonWebActivity.start(activity!!, link, true)
                }
            }
        }
    }

    /**
     * 根据消息id已读
     */
    fun readMsgById(id: String, index: Int) {
        // An empty flag marks only this message; the ToastUtils message is shown only for
        // mark-all.
        UserService.readMsg(id, "")
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<Any?>() {
                    override fun onSucceed(t: Any?) {
                        // The row is found again by its id, since the list may have been
                        // refreshed since the click; a message no longer listed is skipped.
                        val i = adapter.data.indexOfFirst { it.id == id }
                        if (i >= 0) {
                            adapter.data[i].read = true
                            adapter.notifyItemChanged(i)
                        }
                        // The same empty MessageItem as mark-all is posted, even when the row was
                        // no longer in the list.
                        EventBus.getDefault().post(MessageItem())
                    }

                    override fun onFailed(e: Throwable, errMsg: String) {
                        super.onFailed(e, errMsg)
                    }
                })
    }
}
