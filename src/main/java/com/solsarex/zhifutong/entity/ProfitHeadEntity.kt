/*
 * Holds three float profit figures, each zero until assigned.
 */
package com.solsarex.zhifutong.entity

class ProfitHeadEntity {
    /**
     * 昨日分润
     */
    var yesterdayProfit: Float = 0.toFloat()
    /**
     * 昨日分润占比
     */
    var profitRatio: Float = 0.toFloat()
    /**
     * 总分润
     */
    var allProfit: Float = 0.toFloat()
}
