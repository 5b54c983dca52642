/*
 * Describes one settlement bank card for a user, with account, bank, verification and display
 * fields; isDefault and isRecommend are integers defaulting to zero.
 */
package com.solsarex.zhifutong.entity

class BankCardInfo {


    var settleAcctId: String? = null
    var userId = 0
    var mchId: String? = null
    var bankAcctType: String? = null
    var bankCode: String? = null
    var bankBranchCode: String? = null
    var bankAcctNo: String? = null
    var verifyStatus: String? = null
    var bankLogo: String? = null
    var bankColor: String? = null
    var isDefault = 0
    var bankName: String? = null
    var remark: String? = null
    var isRecommend = 0
}
