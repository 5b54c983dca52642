/*
 * Carries one nullable address field, which stays null until set.
 */
package com.solsarex.zhifutong.entity

class AgreementData {
    /**
     * 协议地址，在网页中打开
     */
    var filePath: String? = null
}
