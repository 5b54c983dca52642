/*
 * Today's income, income count and trade amount, each kept as nullable text.
 */
package com.solsarex.zhifutong.entity

class TodayTrading {
    var income: String? = null
    var incomeNums: String? = null
    var tradeAmount: String? = null
}
