/*
 * One rebate record: an integer type, a float amount defaulting to zero, and nullable text for the
 * title, times and remark.
 */
package com.solsarex.zhifutong.entity

class RebateEntity {
    /**
     * 返利类型
     */
    var type: Int = 0
    /**
     * 返利名称
     */
    var title: String? = null
    /**
     * 返利完成时间
     */
    var finishedAt: String? = null
    /**
     * 返利成功时间
     */
    var successAt: String? = null
    /**
     * 返利金额
     */
    var rebate: Float = 0.toFloat()
    /**
     * 备注
     */
    var remark: String? = null
}
