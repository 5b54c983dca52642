/*
 * Lists shops from ShopCollectionService one page at a time, filtered by what is typed in the
 * search box. Tapping a shop does one of two things. In pick mode (intent action
 * Constant.ACTION_SELECT), it returns the shop to the caller and finishes. Otherwise it opens
 * CreateShopActivity to edit the shop, and the create button opens the same screen empty. The
 * debounced search listener writes searchStr and every onLoad reads it. Any result coming back
 * from the create or edit screen triggers refresh().
 */
package com.solsarex.zhifutong.ui.module.shop_collection

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import cn.solsarex.android.common.ui.activity.toolbar.ListActivity
import cn.solsarex.android.common.ui.view.ClearEditText
import cn.solsarex.android.common.util.StatusBarUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.jakewharton.rxbinding2.widget.RxTextView
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.ListData
import com.solsarex.zhifutong.entity.Shop
import com.solsarex.zhifutong.service.ShopCollectionService
import com.solsarex.zhifutong.ui.view.roundview.RoundRelativeLayout
import com.solsarex.zhifutong.ui.widget.ShopAdapter
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.HttpObserver

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import cn.solsarex.android.common.http.flowable.ResponseTransformer

class ShopListActivity : ListActivity<ShopAdapter, Shop>() {

    /**
     * Written by the debounced search listener and read by every onLoad, so paging and refresh
     * keep the current filter; it stays empty until the user types.
     */
    var searchStr = ""//存储搜索的字符串
    /**
     * Copied from the launching intent; only Constant.ACTION_SELECT puts the screen in pick mode,
     * and any other value, including null, means manage mode.
     */
    var action: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StatusBarUtils.setStatusBarTextColor(this, true)

        initEvent()

        action = intent.action
    }

    override fun onCreateAdapter() = ShopAdapter(list)

    override fun onInit(savedInstanceState: Bundle?) {
        setToolbarTitle("门店管理")

        val et_search = findViewById<ClearEditText>(R.id.et_search)
        et_search.hint = "搜索门店名称"

        findViewById<RoundRelativeLayout>(R.id.view_create).setOnClickListener {
            val intent = Intent(this, CreateShopActivity::class.java)
            startActivityForResult(intent, REQUEST_SHOP)
        }
    }

    private fun initEvent() {
        // Needs the layout inflated by super.onCreate. skipInitialValue stops the initial empty
        // text from firing a load, and the debounce waits Constant.TEXT_CHANGE_TIME_SPAN ms of
        // quiet so a burst of typing sends one request.
        RxTextView.afterTextChangeEvents(findViewById<ClearEditText>(R.id.et_search)).skipInitialValue() //禁止触发首次搜索
                .debounce(Constant.TEXT_CHANGE_TIME_SPAN, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    searchStr = findViewById<ClearEditText>(R.id.et_search).text.toString()
                    // Passes false so the filtered result loads as a first page instead of being
                    // appended to the current list.
                    onLoad(false)
                }
    }

    override fun onLoad(isLoadMore: Boolean) {
        val start = listData.getPageStart(isLoadMore)
        // The service is page-based, so the item offset becomes a 1-based page number: with
        // PAGE_NUM 10 and start 20, 20 / 10 + 1 gives page 3.
        ShopCollectionService.getShops(start / Constant.PAGE_NUM + 1, Constant.PAGE_NUM, searchStr)
                .compose(ResponseTransformer.transform())
                .compose(this.bindUntilDestroy())
                .subscribe(object : HttpObserver<ListData<Shop>>() {
                    override fun onSucceed(data: ListData<Shop>?) {
                        data?.let {
                            // The offset is stamped on the result so onLoadSuccess knows where
                            // this page belongs; a null result is passed on as null.
                            it.start = start
                        }
                        onLoadSuccess(data)
                    }
                })
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        super.onItemClick(adapter, view, position)
        // The constant is on the left, so a null action simply falls through to the edit branch.
        if(Constant.ACTION_SELECT==action){
            val intent = Intent()
            intent.putExtras(Bundle().also{
                // The picked shop goes back under Constant.PARA_DATA for the caller's
                // onActivityResult.
                it.putSerializable(Constant.PARA_DATA,this.adapter.getItem(position))
            })
            setResult(Activity.RESULT_OK,intent)
            this.finish()
        }else{
            val intent = Intent(this, CreateShopActivity::class.java)
            intent.action = Constant.ACTION_EDIT
            intent.putExtra(Constant.PARA_DATA, this.adapter.getItem(position))
            startActivityForResult(intent, REQUEST_SHOP)
        }
    }

    // A shop was created, edited or deleted: the list shows what the server holds now.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Refreshes for this request code whatever resultCode is, so a cancelled create or edit
        // also reloads the list.
        if (requestCode == REQUEST_SHOP) refresh()
    }

    override fun onCreateContentResId() = R.layout.activity_shop_list

    companion object {
        /**
         * Create and edit both launch with this one code, so a single check in onActivityResult
         * covers both.
         */
        private const val REQUEST_SHOP = 0x125
    }

}
