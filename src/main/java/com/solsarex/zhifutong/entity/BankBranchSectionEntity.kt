/*
 * Wraps either a section header or a BankBranch for a sectioned list; each constructor sets only
 * one of the two.
 */
package com.solsarex.zhifutong.entity

import android.text.TextUtils
import com.chad.library.adapter.base.entity.SectionEntity

class BankBranchSectionEntity : SectionEntity {


    var bankInfo: BankBranch? = null
    var header: String? = null

    constructor(header: String) {
        this.header = header
    }

    constructor(info: BankBranch) {
        bankInfo = info
    }

    /**
     * True only for non-empty header text, so the branch constructor always yields an item row.
     */
    override val isHeader: Boolean get() {
        return !TextUtils.isEmpty(header)
    }
}
