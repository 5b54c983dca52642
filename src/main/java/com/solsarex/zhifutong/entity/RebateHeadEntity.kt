/*
 * Holds three float rebate figures, each zero until assigned, mirroring ProfitHeadEntity's layout.
 */
package com.solsarex.zhifutong.entity

class RebateHeadEntity {
    /**
     * 昨日返利
     */
    var yesterdayRebate: Float = 0.toFloat()
    /**
     * 昨日返利占比
     */
    var rebateRatio: Float = 0.toFloat()
    /**
     * 总返利
     */
    var allRebate: Float = 0.toFloat()
}
