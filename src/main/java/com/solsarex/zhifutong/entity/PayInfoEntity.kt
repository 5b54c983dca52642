package com.solsarex.zhifutong.entity

/**
 * Being URL-safe Base64, it needs a URL-safe decoder, because the standard alphabet has no '-' or
 * '_'.
 */
class PayInfoEntity {
    /**
     * 银联下单数据，URL 安全的 Base64
     */
    var pay_url: String? = null
}
