/*
 * Holds one merchant onboarding application as a single Serializable bean. The business-license,
 * settlement-account and legal-person ID details sit in three nested classes, and each of those is
 * also Serializable, so the whole graph can be serialized together. The three nested objects start
 * as null and must be assigned before their fields can be filled. The top-level fields carry
 * contact, verification and status data next to these groups.
 */
package com.solsarex.zhifutong.entity

import java.io.Serializable

/**
 * 入驻
 */
class CompanyApply : Serializable {

    /**
     * Non-null with a default of 1, unlike most fields here, so an unset value reads as 1 rather
     * than null.
     */
    var organizationType: Int = 1

    var shortName: String? = null
    // 营业执照
    var businessLicense: BusinessLicense? = null
    // 结算信息
    var settleAcct: SettleAcct? = null
    // 法人身份证
    var legalPersonIdCard: LegalPersonIdCard? = null

    /**
     * 手机号码
     */
    var contactMobileNumber: String? = null

    var smsCode: String? = null

    var password: String? = null

    var outRequestNo: String? = null

    var mchId: String? = null
    /**
     * 联系人邮箱
     */
    var contactEmail: String? = null

    var transTime: String? = null

    var applicationStatus: String? = null

    var failureMsgs: String? = null

    var defaultHost: String? = null

    /**
     * Stored separately from the media ids in LegalPersonIdCard, and nothing here keeps them in
     * step.
     */
    var xwFrontImageId: String? = null

    var xwBackImageId: String? = null

    // 营业执照
    class BusinessLicense : Serializable {
        //营业执照图片id
        var businessLicenseCopyMediaId: String? = null
        /**
         * 营业执照图片路径
         */
        var businessLicenseCopyPath: String? = null
        /**
         * 注册号
         */
        var businessLicenseNumber: String? = null
        /**
         * 企业名称
         */
        var businessLicenseCompanyName: String? = null
        //地址
        var businessLicenseCompanyAddress: String? = null
        //经营期限
        var businessLicenseValidTime: String? = null
    }

    // 结算信息
    class SettleAcct : Serializable {
        //账户性质
        var settleAcctType: String? = null
        //开户银行编码
        var settleAcctBankCode: String? = null
        //开户名称
        var settleAcctName: String? = null
        //开户地区编码
        var settleAcctBankAddressCode: String? = null

        var settleAcctBankBranchCode: String? = null
        /**
         * 银行卡号
         */
        var settleAcctBankAcctNo: String? = null

        /**
         * Plain text kept beside settleAcctBankCode, and nothing in this class keeps the name and
         * the code consistent.
         */
        var bankName: String? = null

        /**
         * Same as bankName: nothing ties it to settleAcctBankAddressCode.
         */
        var areaName: String? = null
        /**
         * 支行名称
         */
        var bankBranchName: String? = null
    }

    // 法人身份证
    class LegalPersonIdCard : Serializable {
        //持卡人姓名
        var legalPersonIdCardName: String? = null

        /**
         * Non-null and defaults to 1, so an unset card type is never null.
         */
        var legalPersonIdCardType: Int = 1
        //法人身份证正面
        var legalPersonIdCardCopyMediaId: String? = null
        //法人身份证正面路径
        var legalPersonIdCardCopyPath: String? = null
        //法人身份证反面
        var legalPersonIdCardNationalMediaId: String? = null
        //法人身份证反面路径
        var legalPersonIdCardNationalPath: String? = null
        //身份证号
        var legalPersonIdCardNumber: String? = null
        //身份证有效期
        var legalPersonIdCardValidTime: String? = null
    }
}
