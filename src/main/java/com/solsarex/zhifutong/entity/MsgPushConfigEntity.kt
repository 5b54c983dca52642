/*
 * Serializable holder pairing three bill-push flags with nullable send-date strings, plus isUse;
 * all four flags default to false.
 */
package com.solsarex.zhifutong.entity

import java.io.Serializable

class MsgPushConfigEntity : Serializable {
   var isUse: Boolean = false
   var isPushWeekBill: Boolean = false
   var weekBillSendDate: String? = null
   var isPushMonthBill: Boolean = false
   var monthBillSendDate: String? = null
   var isPushDailyBill: Boolean = false
   var dailyBillSendDate: String? = null
}
