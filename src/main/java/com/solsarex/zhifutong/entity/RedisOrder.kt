/*
 * Four nullable strings describing an order's status, pay type and identifiers.
 */
package com.solsarex.zhifutong.entity

class RedisOrder {
    var status: String? = null
    var payType: String? = null
    var amesOrderId: String? = null
    var qrCodeDataId: String? = null
}
