package com.solsarex.zhifutong.ui.module.shop_collection

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.StatusBarUtils

import com.flyco.tablayout.listener.CustomTabEntity
import com.jakewharton.rxbinding2.widget.RxTextView
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.TabEntity
import com.solsarex.zhifutong.utils.Constant

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_shop_collection_list.*

/**
 * 门店收款码：全部、收款中、已停止三个列表共用一个搜索框，并可进入门店管理和创建收款码
 */
class ShopCollectionListActivity : ToolbarActivity() {

    // The order matches the tabs: index 0 is all, 1 is collecting and 2 is stopped.
    private val mFragments = ArrayList<Fragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_shop_collection_list)
        setToolbarTitle("门店收款码")
        et_search.hint = "搜索收款码名称"

        val tabs = arrayListOf<CustomTabEntity>(TabEntity("全部"), TabEntity("收款中"), TabEntity("已停止"))
        // ShopCollectionFragment asks the server for state -1 (every code) on tab "1", for isEnable 1
        // (collecting) on "2" and for isEnable 0 (stopped) on any other. Each list asks for the
        // search text whenever it loads.
        listOf("1", "2", "3").forEach {
            // The lambda reads the field each time a list loads, so paging and reloading use the
            // text as it is then, not as it was when the fragment was made.
            mFragments.add(ShopCollectionFragment.newInstance(it) { et_search.text.toString() })
        }
        tab_layout.setTabData(tabs, this, R.id.fl_container, mFragments)

        // Constant.TEXT_CHANGE_TIME_SPAN milliseconds must pass without a change before one search
        // runs. debounce emits off the main thread, so observeOn brings the call back before it
        // touches views.
        RxTextView.afterTextChangeEvents(et_search).skipInitialValue() //禁止触发首次搜索
                .debounce(Constant.TEXT_CHANGE_TIME_SPAN, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    search()
                }
        tv_shop_manage.setOnClickListener {
            startActivity(Intent(this, ShopListActivity::class.java))
        }
        tv_create_code.setOnClickListener {
            startActivity(Intent(this, CreateCodeActivity::class.java))
        }
    }

    /**
     * Every list reloads from its first page with the current text, so the tabs stay in step.
     */
    private fun search() {
        val txt = et_search.text.toString()
        // Every fragment in mFragments must implement SearchListen, or this cast throws.
        mFragments.forEach { (it as SearchListen).searchTxt(txt) }
    }

    /**
     * Back from a screen that may have created, edited or deleted a code (or renamed its shop): the
     * lists show what the server holds now.
     */
    override fun onRestart() {
        super.onRestart()
        search()
    }

    interface SearchListen {
        fun searchTxt(txt: String)
    }
}
