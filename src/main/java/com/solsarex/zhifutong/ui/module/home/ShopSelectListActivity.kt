/*
 * Lets the user pick a store from a list they can search, and hands the choice back to the caller.
 * The caller's current store id arrives in the "id" extra and goes to the adapter. Each edit of
 * the search box reloads the whole list filtered by name, with a "全部" entry at the top whose
 * storeId is null. A tap both posts the chosen Shop on the default EventBus and returns it as the
 * "shop" extra with RESULT_OK, then closes.
 */
package com.solsarex.zhifutong.ui.module.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.toolbar.ListActivity
import cn.solsarex.android.common.util.StatusBarUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.ListData
import com.solsarex.zhifutong.entity.Shop
import com.solsarex.zhifutong.service.ShopCollectionService
import com.solsarex.zhifutong.ui.widget.ShopSelectAdapter
import com.solsarex.zhifutong.utils.HttpObserver

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_shop_select_list.*

import org.greenrobot.eventbus.EventBus

class ShopSelectListActivity : ListActivity<ShopSelectAdapter, Shop>() {

    override fun onCreateAdapter(): ShopSelectAdapter {
        return ShopSelectAdapter(list)
    }

    /**
     * Null when the caller passed no "id" extra.
     */
    private var mSelectId: String? = null

    override fun onInit(savedInstanceState: Bundle?) {
        setToolbarTitle("选择门店")
        StatusBarUtils.setStatusBarTextColor(this, true)
        mSelectId = intent.getStringExtra("id")
        adapter.selectId = mSelectId
        et_search.hint = "搜索门店名称"
        // skipInitialValue means only real edits reload, and each edit calls onLoad(false), so the
        // list restarts from the top.
        RxTextView.afterTextChangeEvents(et_search)
                .skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<TextViewAfterTextChangeEvent> {
                    override fun accept(t: TextViewAfterTextChangeEvent?) {
                        onLoad(false)
                    }
                })
    }

    override fun onLoad(isLoadMore: Boolean) {
        val name = et_search.text.toString()
        // Asking for page 1 with a size of Integer.MAX_VALUE fetches every match in one request,
        // so isLoadMore plays no part.
        ShopCollectionService.getShops(1, Integer.MAX_VALUE, name)
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<ListData<Shop>?>() {
                    override fun onSucceed(t: ListData<Shop>?) {
                        // An answer for text that has since changed is dropped; the request for
                        // the current text brings its own.
                        if (name != et_search.text.toString()) return
                        val list = arrayListOf<Shop>()
                        // The synthetic "全部" entry always sits at index 0, so a null answer still
                        // yields a list holding just that entry.
                        val shop = Shop()
                        shop.storeName = "全部"
                        shop.storeId = null
                        list.add(shop)
                        t?.list?.let {
                            list.addAll(it)
                        }
                        onLoadSuccess(list)
                    }
                })
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Picking "全部" hands back a Shop whose storeId is null.
        EventBus.getDefault().post(list[position])
        val intent = Intent()
        intent.putExtra("shop", list[position])
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreateContentResId(): Int {
        return R.layout.activity_shop_select_list
    }
}
