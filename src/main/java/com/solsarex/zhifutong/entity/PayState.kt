package com.solsarex.zhifutong.entity

import java.io.Serializable

/**
 * The outcome of a payment, posted on the EventBus and shown by PayStateActivity.
 */
class PayState : Serializable {
    /**
     * 1 成功，其他为失败
     */
    var state: Int = 0
    /**
     * state starts at 0, which counts as failure. These text fields stay null unless set.
     */
    var name: String? = null
    var money: String? = null
    var msg: String? = null
}
