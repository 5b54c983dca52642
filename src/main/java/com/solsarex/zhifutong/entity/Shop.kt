/*
 * A store record that is Serializable and is passed whole to createShop and editShopInfo.
 */
package com.solsarex.zhifutong.entity

import java.io.Serializable

class Shop : Serializable {
    /**
     * null 表示全部门店
     */
    var storeId: String? = null
    var storeName: String? = null
    var createDate: String? = null
    var contacts: String? = null
    var contactsMobile: String? = null
    var remark: String? = null
    /**
     * "1" 启用 "0" 停用
     */
    var isEnable: String? = null
}
