/*
 * Bank branch record that the index-bar library groups by the pinyin of its branch name.
 */
package com.solsarex.zhifutong.entity

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean

import java.io.Serializable

class BankBranch : BaseIndexPinyinBean(), Serializable {

    var ylBankBranchCode: String? = null
    var ylBankCode: String? = null
    var ylCityCode: String? = null
    var ylBankBranchName: String? = null
    /**
     * A null name yields an empty string.
     */
    override fun getTarget(): String {
        return ylBankBranchName ?: ""
    }

}
