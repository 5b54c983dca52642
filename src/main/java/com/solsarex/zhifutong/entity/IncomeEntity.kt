/*
 * One entry of getProfitList's per-month answer, with every field held as nullable text.
 */
package com.solsarex.zhifutong.entity

class IncomeEntity {
    var amount: String? = null
    var title: String? = null
    var remark: String? = null
    var date: String? = null
}
