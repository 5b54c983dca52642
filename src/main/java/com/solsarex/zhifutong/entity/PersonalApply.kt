/*
 * Serializable record of a personal application in which every field is a nullable string. It
 * covers identity card details, the settlement bank account, card images, password, phone number
 * and SMS code, and application status with failure messages.
 */
package com.solsarex.zhifutong.entity

import java.io.Serializable

class PersonalApply : Serializable {
    var xwFrontImageId: String? = null
    var xwBackImageId: String? = null
    var applicationStatus: String? = null
    var failureMsgs: String? = null
    var personalApplyId: String? = null
    var cusId: String? = null//平台客户编号
    var idCardName: String? = null//身份证姓名
    var idCardNumber: String? = null//身份证号码
    var idCardValidTime: String? = null//身份证有效期
    var settleAcctName: String? = null//结算账户名
    var settleAcctBankAcctNo: String? = null//结算账户号

    /**
     * These three code fields pair with the display names areaName, bankName and bankBranchName
     * below.
     */
    var settleAcctBankCode: String? = null//银行编码
    var settleAcctBankAddressCode: String? = null//银行所在地区编码
    var settleAcctBankBranchCode: String? = null//联行号

    var areaName: String? = null//省市区
    var bankName: String? = null//银行名称
    var bankBranchName: String? = null//联行号名称
    /**
     * Each card side is kept three ways, as a plain value, a Path variant and a MediaId variant;
     * Copy is always the reverse side and National the front.
     */
    var idCardCopy: String? = null//身份证反面
    var idCardNational: String? = null//身份证正面
    var idCardCopyPath: String? = null//身份证反面
    var idCardNationalPath: String? = null//身份证正面

    var password: String? = null//密码
    var mobileNumber: String? = null//手机号码
    var smsCode: String? = null//短信验证码
    var submitTime: String? = null//提交时间
    var idCardCopyMediaId: String? = null//身份证反面
    var idCardNationalMediaId: String? = null//身份证正面
}
