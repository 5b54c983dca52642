/*
 * Holds income, expenditure and count totals as nullable strings.
 */
package com.solsarex.zhifutong.entity

class BillTotal {
   var income:String?=null
   var expenditure:String?=null
   var count:String?=null
}
