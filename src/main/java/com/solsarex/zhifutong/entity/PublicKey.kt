/*
 * Serializable holder of a public key string and its validity time.
 */
package com.solsarex.zhifutong.entity

import java.io.Serializable

class PublicKey : Serializable {
    /**
     * 公钥
     */
    var publicKey: String? = null
    /**
     * 公钥有效时间
     */
    var effectiveTime: String? = null
}
