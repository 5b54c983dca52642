/*
 * Handles JPush callbacks. Custom messages are only logged, arriving notifications become EventBus
 * events, and opened notifications launch a screen. Both notification paths read
 * notificationExtras as a JSON object: msgType picks the case, and a nested extra string holds the
 * details (voiceContent, billId, link or dateType). arrivedEvent and toOpen parse the same extras
 * independently and keep no state between calls. A missing or unparsable extra ends in a caught
 * exception that is only printed.
 */
package com.solsarex.zhifutong.push

import android.content.Context

import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.blankj.utilcode.util.LogUtils
import com.solsarex.zhifutong.entity.BaseEvent
import com.solsarex.zhifutong.entity.MessageItem
import com.solsarex.zhifutong.entity.VoiceEvent
import com.solsarex.zhifutong.ui.module.CommonWebActivity
import com.solsarex.zhifutong.ui.module.bill.BillDetailActivity
import com.solsarex.zhifutong.ui.module.collection.CollectionRecordActivity
import com.solsarex.zhifutong.utils.BillTypeEnum

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class MyMessageReceiver : JPushMessageReceiver() {

    override fun onMessage(context: Context?, customMessage: CustomMessage?) {
        super.onMessage(context, customMessage)
        LogUtils.i("onMessage---:$customMessage")
    }

    /**
     * Calls the JPush base handler first, then posts app events for the same notification.
     */
    override fun onNotifyMessageArrived(context: Context?, notificationMessage: NotificationMessage?) {
        super.onNotifyMessageArrived(context, notificationMessage)
        LogUtils.i("onNotifyMessageArrived---:$notificationMessage")
        arrivedEvent(context, notificationMessage)
    }

    override fun onNotifyMessageOpened(context: Context?, notificationMessage: NotificationMessage?) {

        toOpen(context, notificationMessage)
    }

    /**
     * Posts a MessageItem for every notification with non-empty extras, before and regardless of
     * parsing, so listeners see the arrival even when the JSON is bad.
     */
    fun arrivedEvent(context: Context?, notificationMessage: NotificationMessage?) {
        val notificationExtras: String? = notificationMessage?.notificationExtras
        if (notificationExtras.isNullOrEmpty()) return
        val item = MessageItem()
        EventBus.getDefault().post(item)

        try {
            val obj = JSONObject(notificationExtras)
            val msgType = obj.optString("msgType")
            // If extra is absent, optString returns an empty string and JSONObject throws, so
            // neither the VoiceEvent nor the type-2 BaseEvent is posted.
            val voiceContent = JSONObject(obj.optString("extra")).optString("voiceContent")
            if (voiceContent.isNotEmpty()) {
                EventBus.getDefault().post(VoiceEvent(voiceContent))
            }
            // Types 2, 3 and 5, which toOpen also sends to the bill detail screen, all collapse
            // into one BaseEvent with type 2.
            if (msgType == "2" || msgType == "3" || msgType == "5") {
                val event = BaseEvent()
                event.type = 2
                EventBus.getDefault().post(event)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Routes an opened notification by msgType, and unknown types do nothing. A null context makes
     * the !! calls throw into the catch blocks.
     */
    fun toOpen(context: Context?, notificationMessage: NotificationMessage?) {
        LogUtils.i("onNotifyMessageOpened:---$notificationMessage")
        val notificationExtras = notificationMessage?.notificationExtras
        if (notificationExtras.isNullOrEmpty()) return
        try {
            val obj = JSONObject(notificationExtras)
            val msgType = obj.optString("msgType")
            when (msgType) {
                "2", "3", "5" -> {
                    try {
                        val billId = JSONObject(obj.optString("extra")).optString("billId")
                        LogUtils.i("billId:---$billId")
                        BillDetailActivity.startNewTask(context!!, billId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                "4" -> {
                    val link = JSONObject(obj.optString("extra")).optString("link")
                    CommonWebActivity.startNewTask(context!!, link)
                }
                "1" -> {
                    //按 dateType 打开收款记录对应的页签
                    val dateType = JSONObject(obj.optString("extra")).optString("dateType")
                    var currentPosition = 0
                    // Maps dateType to a tab index: "month" gives 2 and "week" gives 1, while
                    // "daily", a missing value or anything else gives 0.
                    currentPosition = when (dateType) {
                        BillTypeEnum.daily.name -> 0
                        BillTypeEnum.week.name -> 1
                        BillTypeEnum.month.name -> 2
                        else -> 0
                    }
                    CollectionRecordActivity.startNewTask(context!!, currentPosition)
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
