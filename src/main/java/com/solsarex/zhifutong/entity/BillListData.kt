/*
 * Adds summary amount strings to a ListData page of IncomeExpandRecord items.
 */
package com.solsarex.zhifutong.entity

class BillListData : ListData<IncomeExpandRecord>() {
   var income:String?=null
   var expenditure:String?=null
   var makeCollections:String?=null
   var waitAmount:String?=null
   var receivedAmount:String?=null
}
