package com.solsarex.zhifutong.entity

class ShopCollectionDetail {
    /**
     * A PayMode name: ZFB, WX, CU or YE
     */
    var payMode: String? = null
    var transTime: String? = null
    /**
     * A Float carries binary rounding; NumberUtils.toString gives the 2-decimal text.
     */
    var receivedMoney: Float? = null
}
