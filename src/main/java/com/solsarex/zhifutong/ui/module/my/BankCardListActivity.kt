/*
 * Shows the user's bank cards in a list and lets them add a card, change which card is default, or
 * unbind one. onLoad fetches the whole list through BankService and hands it to onLoadSuccess. A
 * tap on an item's tv_menu stores its position in index and opens a bottom dialog whose actions
 * all read list[index]. Default changes end in refresh(), while an unbind result removes the row
 * locally in onActivityResult.
 */
package com.solsarex.zhifutong.ui.module.my

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.toolbar.ListActivity
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.BankCardInfo
import com.solsarex.zhifutong.service.BankService
import com.solsarex.zhifutong.ui.widget.BankCardAdapter
import com.solsarex.zhifutong.utils.BottomDialogUtils
import com.solsarex.zhifutong.utils.HttpObserver

class BankCardListActivity : ListActivity<BankCardAdapter, BankCardInfo>() {
    /**
     * Position of the card whose menu was tapped last. It is -1 until onItemChildClick sets it,
     * and the dialog handlers read list at this position when clicked, so it must still match the
     * list then.
     */
    var index = -1
    override fun onInit(savedInstanceState: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setToolbarTitle("银行卡")
        // Inflated without a parent, which is why the footer needs the explicit layout params set
        // next.
        val view = layoutInflater.inflate(R.layout.btn_add_card, null)
        // MATCH_PARENT width and WRAP_CONTENT height, so the footer spans the list
        // width.
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        adapter.addFooterView(view)
        view.findViewById<RelativeLayout>(R.id.rl_add)
            .setOnClickListener(View.OnClickListener {
                startActivity(
                    Intent(
                        this@BankCardListActivity,
                        AddBankCardActivity::class.java
                    )
                )
            })
        // Registers tv_menu with the adapter so that taps on it are delivered to onItemChildClick.
        adapter.addChildClickViewIds(R.id.tv_menu)
    }

    override fun onCreateContentResId(): Int {
        return R.layout.activity_bank_card_list
    }

    override fun showListEmpty() {
        // Inflated without a parent, so it gets RecyclerView layout params of full width and
        // wrapped height before the adapter takes it as its empty view.
        val emptyView = View.inflate(this, R.layout.bank_card_empty_view, null)
        val layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        emptyView.layoutParams = layoutParams
        emptyView.visibility = View.VISIBLE
        adapter.setEmptyView(emptyView)
    }

    override fun onCreateAdapter(): BankCardAdapter {
        return BankCardAdapter(list)
    }

    /**
     * isLoadMore is not used: every load requests the full card list and passes it, possibly null,
     * to onLoadSuccess.
     */
    override fun onLoad(isLoadMore: Boolean) {
        BankService.bankListByUserId()
            .compose(ResponseTransformer.transform())
            .compose(bindUntilDestroy())
            .subscribe(object : HttpObserver<List<BankCardInfo>?>() {
                override fun onSucceed(t: List<BankCardInfo>?) {
                    onLoadSuccess(t)
                }
            })
    }

    private fun showSetDefaultDialog(isDefault: Int) {
        val dialog = BottomDialogUtils.showDialog(this, R.layout.dialog_set_default)
        val view = dialog.findViewById<View>(android.R.id.content)!!
        val tvSetDefault = view.findViewById<TextView>(R.id.tv_set_default)
        tvSetDefault.text = if (isDefault == 1) "取消默认" else "设为默认"
        view.findViewById<View>(R.id.tv_cancel)
            .setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.tv_reset).setOnClickListener {
            // 解绑
            val data = list[index]
            // Unbinding continues in UnboundActivity with the list position passed along;
            // onActivityResult removes the row named by an "index" extra in an OK result.
            UnboundActivity.start(this@BankCardListActivity, data.settleAcctId!!, index)
            dialog.dismiss()
        }
        tvSetDefault.setOnClickListener {
            val data = list[index]
            // A card that is not default is made default, and a card already default has its
            // default flag removed. Either way, success shows a toast and calls refresh().
            if (data.isDefault != 1) {
                BankService.updateIsDefault(data.settleAcctId!!)
                    .compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
                    .subscribe(object : HttpObserver<Any?>() {
                        override fun onSucceed(t: Any?) {
                            ToastUtils.showShort("设置成功")
                            refresh()
                        }
                    })
            } else {
                BankService.delDefault(data.settleAcctId!!)
                    .compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
                    .subscribe(object : HttpObserver<Any?>() {
                        override fun onSucceed(t: Any?) {
                            ToastUtils.showShort("设置成功")
                            refresh()
                        }
                    })
            }
            // The dialog closes right after the request is sent, without waiting for its result.
            dialog.dismiss()
        }
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        if (view.id == R.id.tv_menu) {
            index = position
            showSetDefaultDialog(list[index].isDefault)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // -1 is the fallback when the extra is absent, and the check below then leaves the
            // list unchanged. For example, index 2 removes the third card and redraws the whole
            // adapter.
            val index = data!!.getIntExtra("index", -1)
            if (index >= 0) {
                list.removeAt(index)
                adapter.notifyDataSetChanged()
            }
        }
    }
}
