package com.solsarex.zhifutong.entity

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean

import java.io.Serializable

/**
 * The index base class holds the pinyin fields; this class only supplies the text they come from.
 */
class BankInfo : BaseIndexPinyinBean(), Serializable {

    var bankCode: String? = null
    var bankName: String? = null

    /**
     * The index groups banks by the pinyin of their name; a missing name sorts as an empty string.
     */
    override fun getTarget(): String {
        return bankName ?: ""
    }
}
