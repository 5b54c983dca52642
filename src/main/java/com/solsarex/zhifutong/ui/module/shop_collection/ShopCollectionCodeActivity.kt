/*
 * Shows the shop collection code layout, adding nothing beyond what the toolbar base activity
 * already provides.
 */
package com.solsarex.zhifutong.ui.module.shop_collection

import android.os.Bundle

import cn.solsarex.android.common.ui.activity.ToolbarActivity

import com.solsarex.zhifutong.R

class ShopCollectionCodeActivity : ToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_collection_code)
    }
}
