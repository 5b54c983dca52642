package com.solsarex.zhifutong.entity

/**
 * 营业执照信息
 */
class BusinessLicenseInfo {
    /**
     * 注册号
     */
    var reg_num: String? = null
    /**
     * 企业名称
     */
    var name: String? = null
    /**
     * 法定代表人姓名
     */
    var person: String? = null
    /**
     * 成立日期
     */
    var establish_date: String? = null
    /**
     * 营业期限
     */
    var valid_period: String? = null
    /**
     * 地址
     */
    var address: String? = null
}
