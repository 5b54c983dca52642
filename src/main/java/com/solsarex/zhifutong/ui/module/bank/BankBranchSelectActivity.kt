/*
 * Lets the user pick one branch of a bank. The city name, bank code and currently selected id come
 * from the launching Intent and are set before the base class is created. Each load sends the
 * city, the bank code and the current search text to BankService and shows the returned list.
 * Tapping a row returns that branch to the caller as the "data" extra with RESULT_OK.
 */
package com.solsarex.zhifutong.ui.module.bank

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.mvp.IPageView
import cn.solsarex.android.common.ui.activity.toolbar.ListActivity
import cn.solsarex.android.common.util.StatusBarUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.jakewharton.rxbinding2.widget.RxTextView
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.BankBranch
import com.solsarex.zhifutong.entity.ListData
import com.solsarex.zhifutong.service.BankService
import com.solsarex.zhifutong.ui.widget.BankBranchAdapter
import com.solsarex.zhifutong.utils.HttpObserver

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_bank_branch_select.*

/**
 * 银行的各个支行选择
 */
class BankBranchSelectActivity : ListActivity<BankBranchAdapter, BankBranch>() {
    private var cityName: String? = null
    private var bankCode: String? = null
    private var mSelectId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extras are read before super.onCreate, so they are already set if the base class's
        // setup calls onCreateAdapter or onLoad during it.
        cityName = intent.getStringExtra("city_name")
        bankCode = intent.getStringExtra("bank_code")
        mSelectId = intent.getStringExtra("select_id")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateAdapter(): BankBranchAdapter {
        return BankBranchAdapter(list).apply {
            // Passes the preselected id to the adapter before any rows are bound.
            mselectId = mSelectId
        }
    }

    override fun onCreateContentResId(): Int {
        return R.layout.activity_bank_branch_select
    }

    @SuppressLint("CheckResult")
    override fun onInit(savedInstanceState: Bundle?) {
        setToolbarTitle("支行选择")
        StatusBarUtils.setStatusBarTextColor(this, true)
        et_search.hint = "请输入支行名称"
        // skipInitialValue stops a load for the text already in the box, and every later edit
        // reloads from the start. The subscription result is not kept.
        RxTextView.afterTextChangeEvents(et_search).skipInitialValue().observeOn(AndroidSchedulers.mainThread()).subscribe {
            onLoad(false)
        }
    }

    override fun onLoad(isLoadMore: Boolean) {
        // isLoadMore is ignored, so every call fetches the whole filtered list. bindUntilDestroy
        // drops the response if the activity has already been destroyed.
        BankService.getBankBranchList(cityName, bankCode, et_search.getText().toString())
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<ListData<BankBranch>>() {
                    override fun onSucceed(t: ListData<BankBranch>?) {
                        // A successful response with a null body throws here because of the !!
                        // operator.
                        onLoadSuccess(t!!.list)
                    }

                    override fun showPageView(): IPageView {
                        return this@BankBranchSelectActivity;
                    }

                })
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val intent = Intent()
        // Indexes this.list directly, which holds exactly the rows the adapter shows.
        intent.putExtra("data", list[position])
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    companion object {

        fun start(
            activity: Activity, cityName: String?, bankCode: String?,
            selectId: String?
        ) {
            val intent = Intent(activity, BankBranchSelectActivity::class.java)
            intent.putExtra("city_name", cityName)
            intent.putExtra("bank_code", bankCode)
            intent.putExtra("select_id", selectId)
            // The caller must match request code 3 in onActivityResult to receive the "data"
            // extra.
            activity.startActivityForResult(intent, 3)
        }
    }
}
