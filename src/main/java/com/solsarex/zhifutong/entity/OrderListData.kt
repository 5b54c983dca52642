/*
 * Adds count and a float allAmount, both zero by default, to ListData.
 */
package com.solsarex.zhifutong.entity

class OrderListData<T> : ListData<T>() {
   var count: Int = 0
   var allAmount: Float = 0.toFloat()
}
