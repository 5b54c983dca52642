package com.solsarex.zhifutong.entity

import java.io.Serializable

/**
 * A shop's collection code with its takings.
 */
class ShopCollection : Serializable {
    /**
     * An Int here, and orderList takes it as an Int, while updateIsEnable and delCode take the id
     * as a String.
     */
    var id: Int = 0
    var storeId: String? = null
    var storeName: String? = null
    var collectionCodeName: String? = null
    var collectionCodeExplain: String? = null
    var code: String? = null
    /**
     * 1 收款中 0 停止收款
     */
    var isEnable: Int = 0
    /**
     * JSON text {"url": ...}, the content of the code
     */
    var urlJson: String? = null
    var createDate: String? = null
    var count: Int = 0
    /**
     * null, not 0, when the answer has no total.
     */
    var allAmount: Float? = null
}
