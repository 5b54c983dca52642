/*
 * A customer profile bean with display fields, ID-card text and image fields, and license fields,
 * all nullable apart from isAuth.
 */
package com.solsarex.zhifutong.entity

class CusInfo {

    /**
     * Defaults to false until it is set.
     */
    var isAuth: Boolean = false

    var headImage: String? = null

    var nickName: String? = null

    var mobile: String? = null
    // 身份证信息
    var idCardNumber: String? = null
    var idCardName: String? = null
    var idCardValidTime: String? = null
    // 法人身份证正反面
    var idCardCopy: String? = null
    var idCardNational: String? = null
    // 营业执照
    var businessLicenseCompanyName: String? = null
    var businessLicenseCopy: String? = null
}
