/*
 * Groups balance amounts as nullable strings with optional rebate and profit heads; both isShow
 * integers default to zero.
 */
package com.solsarex.zhifutong.entity

class Balance {
    var expensingAmount: String? = null
    var pendingAmount: String? = null
    var frozenSettledAmount: String? = null
    var settledAmount: String? = null
    var rebate: RebateHeadEntity? = null
    var profit: ProfitHeadEntity? = null
    var isShowRebate = 0
    var isShowProfit = 0
}
