/*
 * Wraps either a section header or a BankInfo for a sectioned list; isHeader is true only when the
 * header text is non-empty.
 */
package com.solsarex.zhifutong.entity

import android.text.TextUtils
import com.chad.library.adapter.base.entity.SectionEntity

class BankInfoMutiEntity : SectionEntity {


    var bankInfo: BankInfo? = null
    var header: String? = null

    constructor(header: String) {
        this.header = header
    }

    constructor(info: BankInfo) {
        bankInfo = info
    }

    override val isHeader: Boolean get() {
        return !TextUtils.isEmpty(header)
    }
}
