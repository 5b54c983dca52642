/*
 * Holds one area record: its codes, parent short code and name.
 */
package com.solsarex.zhifutong.entity

class BankArea {
    var shortNo: String? = null
    var itemNo: String? = null
    var parentShortNo: String? = null
    var itemName: String? = null
}
