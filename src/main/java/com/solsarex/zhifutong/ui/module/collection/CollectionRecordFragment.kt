/*
 * Lists IncomeExpandRecord items with the same adapter as the activity, but onLoad builds the data
 * locally instead of calling a service.
 */
package com.solsarex.zhifutong.ui.module.collection

import android.os.Bundle
import android.view.View

import cn.solsarex.android.common.ui.fragment.ListFragment

import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.IncomeExpandRecord
import com.solsarex.zhifutong.ui.widget.IncomExpandRecordAdapter

class CollectionRecordFragment : ListFragment<IncomExpandRecordAdapter, IncomeExpandRecord>() {

    override fun onCreateAdapter(): IncomExpandRecordAdapter {
        return IncomExpandRecordAdapter(list)
    }

    override fun onLoad(isLoadMore: Boolean) {
        val list = arrayListOf<IncomeExpandRecord>()
        // 0..10 is inclusive, so every load, load-more included, reports eleven
        // default-constructed records.
        for (i in 0..10) {
            list.add(IncomeExpandRecord())
        }
        onLoadSuccess(list)
    }

    override fun onCreateContentResId(): Int {
        return R.layout.frag_collection_record
    }

    override fun onInit(view: View, savedInstanceState: Bundle?) {
    }
}
