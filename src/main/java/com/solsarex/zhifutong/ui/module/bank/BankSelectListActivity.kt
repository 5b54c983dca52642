/*
 * Lets the user pick a bank from a list grouped by first letter. Each load fetches the banks
 * matching the search text and derives pinyin and an index tag for each bank. It then sorts the
 * banks with the "#" group last and inserts a header entity before each new tag. The flat result
 * feeds both the adapter and the side index bar. Tapping a letter on the bar smooth-scrolls to
 * that letter's header. Tapping a bank returns it as "bank_info" with RESULT_OK, while tapping a
 * header does nothing.
 */
package com.solsarex.zhifutong.ui.module.bank

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.toolbar.ListActivity
import cn.solsarex.android.common.util.StatusBarUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.jakewharton.rxbinding2.widget.RxTextView
import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean
import com.mcxtzhang.indexlib.IndexBar.helper.IndexBarDataHelperImpl
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.BankInfo
import com.solsarex.zhifutong.entity.BankInfoMutiEntity
import com.solsarex.zhifutong.entity.ListData
import com.solsarex.zhifutong.service.BankService
import com.solsarex.zhifutong.ui.view.IndexBar
import com.solsarex.zhifutong.ui.widget.BankSelectAdapter
import com.solsarex.zhifutong.utils.HttpObserver

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.Collections

import kotlinx.android.synthetic.main.activity_bank_select_list.*

/**
 * 银行列表选择
 */

class BankSelectListActivity : ListActivity<BankSelectAdapter, BankInfoMutiEntity>() {
    override fun onCreateAdapter(): BankSelectAdapter {
        return BankSelectAdapter(list).apply {
            // The caller's current bank code, passed by start, is handed to the adapter as
            // mSelectCode.
            mSelectCode = intent.getStringExtra("selectCode")
        }
    }

    override fun onCreateContentResId(): Int {
        return R.layout.activity_bank_select_list
    }

    @SuppressLint("CheckResult")
    override fun onInit(savedInstanceState: Bundle?) {
        setToolbarTitle("选择银行")
        StatusBarUtils.setStatusBarTextColor(this, true)
        et_search.hint = "请输入银行名称"
        // Edits after the initial text trigger a full reload with the new search text. Loads are
        // not debounced, so each keystroke sends a request.
        RxTextView.afterTextChangeEvents(et_search).skipInitialValue().observeOn(AndroidSchedulers.mainThread()).subscribe {
            onLoad(false)
        }
    }

    override fun onLoad(isLoadMore: Boolean) {
        // isLoadMore is ignored, and the whole filtered bank list is rebuilt on every load.
        BankService.getBankList(et_search.getText().toString())
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<ListData<BankInfo>>() {
                    override fun onSucceed(t: ListData<BankInfo>?) {
                        var list = t!!.list
                        //索引的数据转换
                        var dataHelper =
                            IndexBarDataHelperImpl()
                        // convert and fillInexTag give each bank the pinyin and index tag that the
                        // sort, the header grouping and the index bar below all read.
                        dataHelper.convert(list)
                        //源数据进行填充
                        dataHelper.fillInexTag(list)

                        //排序
                        Collections.sort(list, object : Comparator<BaseIndexPinyinBean> {
                            override fun compare(
                                o1: BaseIndexPinyinBean,
                                o2: BaseIndexPinyinBean
                            ): Int {
                                //这里主要是用来对官方默认创建的“#”索引为进行最后的排序
                                if (o1.getBaseIndexTag() == "#") {
                                    if (o2.getBaseIndexTag() == "#") {
                                        return 0
                                    } else {
                                        return 1;
                                    }
                                } else if (o2.getBaseIndexTag() == "#") {
                                    if (o1.getBaseIndexTag() == "#") {
                                        return 0;
                                    } else {
                                        return -1
                                    }
                                }
                                return o1.getBaseIndexPinyin().compareTo(o2.getBaseIndexPinyin())
                            }

                        })
                        // Because the list is sorted, equal tags are adjacent, so each tag gets
                        // exactly one header. For example, A-bank1, A-bank2, B-bank3 becomes
                        // header A, bank1, bank2, header B, bank3.
                        var entities = mutableListOf<BankInfoMutiEntity>()
                        // Starting from an empty tag means the first bank always gets a header
                        // before it.
                        var currentIndex = ""
                        list?.forEach{
                            if (it.baseIndexTag!=currentIndex){
                                currentIndex = it.baseIndexTag
                                var tagEntity = BankInfoMutiEntity(currentIndex)
                                entities.add(tagEntity)
                            }
                            var baseBanInfo = BankInfoMutiEntity(it)
                            entities.add(baseBanInfo)
                        }
                        // The list shown includes the header rows, so adapter positions count the
                        // headers too.
                        onLoadSuccess(entities)

                        // The bar is given the sorted bank list, not the entities with headers,
                        // and is told the list is already sorted.
                        index_bar.setNeedRealIndex(true)
                        index_bar.setSourceDatasAlreadySorted(true)
                        index_bar.setmSourceDatas(list)
                        index_bar.invalidate()

                        // A new listener replaces the old one on each load, so it always scans the
                        // current list.
                        index_bar.setmOnIndexPressedListener(object :
                            IndexBar.onIndexPressedListener {
                            override fun onIndexPressed(index: Int, indexStr: String?) {
                                //查找该分组标题在列表中的位置，并平滑滚动到该位置
                                var position = 0
                                // If no header matches indexStr, position stays 0 and the list
                                // scrolls to the top.
                                this@BankSelectListActivity.list.forEachIndexed { i, entity ->
                                    if (entity.isHeader && entity.header == indexStr) {
                                        position = i
                                    }
                                }
                                // SNAP_TO_START brings the header to the top of the view rather
                                // than just scrolling it into sight.
                                val scroller = object : LinearSmoothScroller(this@BankSelectListActivity) {
                                    override fun getVerticalSnapPreference(): Int {
                                        return SNAP_TO_START
                                    }
                                }
                                scroller.targetPosition = position
                                (recycler_view.layoutManager as LinearLayoutManager).startSmoothScroll(scroller)
                            }

                            override fun onMotionEventEnd() {
                            }

                        })
                    }

                    override fun showProgressDialog(): Context {
                        // Gives HttpObserver the activity as the Context for its progress dialog.
                        return activity;

                    }
                })
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {

        var muinfo = list.get(position)
        var bankInfo = muinfo.bankInfo
        // Header entities carry no bankInfo, so a tap on a letter header is ignored and the screen
        // stays open.
        if (bankInfo!=null) {
            val intent = Intent()
            intent.putExtra("bank_info", bankInfo)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    companion object {
        fun start(activity: Activity, selectCode: String?) {
            val intent = Intent(activity, BankSelectListActivity::class.java)
            intent.putExtra("selectCode", selectCode)
            // The caller must match request code 2 to receive the "bank_info" extra.
            activity.startActivityForResult(intent, 2)
        }
    }
}
