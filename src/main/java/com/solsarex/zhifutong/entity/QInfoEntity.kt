package com.solsarex.zhifutong.entity

/**
 * The payee decoded from a collection code; a money above 0 fixes the amount.
 */
class QInfoEntity {
    var userId: String? = null
    var shopName: String? = null
    /**
     * null when the code has no amount. Null and 0 both leave the amount to the payer.
     */
    var money: Float? = null
}
