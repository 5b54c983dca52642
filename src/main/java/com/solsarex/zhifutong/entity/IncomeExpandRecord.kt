package com.solsarex.zhifutong.entity

import java.io.Serializable

/**
 * -------------------------
 * 收益开支记录
 * -------------------------
 */
class IncomeExpandRecord : Serializable {
    //公共部分-------------------
    /**
     * id
     */
    var id :String? = null
    /**
     * 创建时间
     */
    var createTime :String? = null

    /**
    流水号(提现流水号)
     */
    var balanceTxnId : String? = null
    /**
    交易类型 0收入 1提现
     */
    var txnType : String? = null
    //收入/提现 内容 1 其他 2预售 3秤账
    var remark: String? = null

/**
    待入账不用处理,已入账显示入账时间
 */
    var succeededAt : String? = null

/**
    收入/提现编号
 */
    var tradeId : String?= null
/**
    收入/提现类型
 */
    var tradeType : String? = null
/**
    订单编号(h5专用)
 */
    var orderNo : String? = null

/**
    收入/提现类型(h5专用)
 */
    var tradeTypeStr : String?=null

/**
    业务id类型
 */
    var bizType : Int?= null

/**
    业务id类型显示
 */
    var bizTypeText : String? = null
/**
    业务id名称: 聚优VIP充值/知了短信充值/知了硬件充值/买鼠充值(h5)/终身版充值(h5)
 */
    var bizName : String?= null
/**
    交易用户id
 */
    var userId : String?= null
/**
    支付用户id
 */
    var tradeUserId : String?= null

    //-----------------------------------收益部分-----------------
/**
    总金额
 */
    var amount : String? = null
/**
    交易费率
 */
    var rate : String? = null
/**
    交易费用
 */
    var rateAmount : String?= null
/**
    费率 & 费用 四舍五入小数点后两位
 */
    var rateAmountText : String?= null
/**
    费率 & 费用 格式化 ####.######
 */
    var rateText : String?= null
    /**
     * 原来的字段
     */
    var oldRateAmountText : String?= null
    /**
     * Holds the older rate text, kept beside rateText so both forms stay available.
     */
    var oldRateText : String?= null

/**
    是否是待入账订单
 */
    var isPending : Boolean = false

/**
    支付类型 1账户余额支付 2微信支付 3支付宝支付 4银行卡支付
 */
    var payType: Int = 0
//微信 余额 支付宝 银行卡
    var payTypeText : String? =null

    /**
     * Trade user fields are display data and are never filled in from userId here.
     */
    var tradeUserName : String? = null

    var tradeUserNameHead : String? = null

    var tradeUserRemark : String? = null

    var productTypeName: String? = null

    /**
     * A string amount like the other money fields, so any sum must parse it first.
     */
    var receivedMoney: String? = null

    ///订单状态
    var applicationStatus: String? = null
//A0：待支付 订单待支付，用户发起创建订单及支付
//
//A1：出窑中 结算交易支付成功统计完成，等待交易完成
//
//A2：等待支付入账 出窑结束调用出窑结束接口，进入等待支付入账状态
//
//A3：入账完成 支付完成，款项已经入账
//
//A4：订单支付超时 创建订单30分钟未进行支付，则订单超时关（定时任务）
//
//A5：停止装窑 取消订单
//
//A6：订单关闭 第一步：退款申请成功，发起退款
    var applicationStatusText: String? = null
    /**
     * Status text is kept separately from the code, so the two can differ if only one is updated.
     */
    var storeName : String? = null
/**
    记录内容: 结算账户/银行卡(中国工商银行 | 尾号1234 | 储蓄卡
 */
    var content : String? = null
/**
    单据状态
 */
    var bizStatus : String? = null
/**
    单据状态描述
 */
    var bizStatusText : String? = null
/**
    预售付款购买收益状态 1预售付款(1001) 2购买收益(1002)
 */
    var tradeStatus : String? = null

/**
    当前拥有的退款实体id
 */
    var currentRefundId : String?=null
/**
    当前拥有的退款实体
 */
    var currentRefundStatusText : String?= null
/**
    收益退款原因 3其它
 */
    var refundReason : String?= null
/**
    源交易id
 */
    var originallyId : String? = null
/**
    字段-支付未完成收益 是否可以退款 1可以 0 不可以
 */
    var isRefund: Int = 0
/**
    成功时间(入账时间)
 */
    var successAt: String? = null
/**
    出窑时间
 */
    var finishedAt: String? = null
/**
    账龄
 */
    var aging: String? = null
/**
    账龄（多少天）
 */
    var agingText: String? = null

    // 显示支付方式
    companion object {

        // 1账户余额支付 2微信支付 3支付宝支付 4银行卡支付

        fun getPayType(payType: Int) : String{
            // Only 1, 2 and 3 are matched; 0, 4 or any unknown code all fall through to bank card,
            // so an unset payType shows as bank card.
            return if (payType == 1) {
                "余额"
            }
            else if (payType == 2) {
                "微信"
            }
            else if (payType == 3){
                "支付宝"
            }else {
                "银行卡"
            }
        }
    }
}
