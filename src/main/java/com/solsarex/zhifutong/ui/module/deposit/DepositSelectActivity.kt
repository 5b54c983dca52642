/*
 * Lists the accounts returned by BankService.getYlRelAcctList in the list screen supplied by
 * ListActivity, and opens a dialog with one account's details when a row is tapped. onLoad sends
 * the request, and each successful result goes to the inherited onLoadSuccess. onItemClick gets
 * the Account from the typed adapter and passes it to showDialog. showDialog fills in the bank
 * name, account name and account number, and offers a copy button for the account number.
 */
package com.solsarex.zhifutong.ui.module.deposit

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.toolbar.ListActivity
import cn.solsarex.android.common.util.CommonUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Account
import com.solsarex.zhifutong.service.BankService
import com.solsarex.zhifutong.ui.widget.DepositAdapter
import com.solsarex.zhifutong.utils.HttpObserver

class DepositSelectActivity : ListActivity<DepositAdapter, Account>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StatusBarUtils.setStatusBarTextColor(this, true)
    }

    override fun onCreateAdapter(): DepositAdapter {
        // The adapter is built over the inherited list field, which is the list ListActivity works
        // with.
        return DepositAdapter(list)
    }

    override fun onInit(savedInstanceState: Bundle?) {
        initToolbar()
    }

    private fun initToolbar() {
        // The toolbar is inflated with a null parent, so any root layout params in the XML apply
        // only once setToolbarContainer attaches it.
        val toolbar: View = layoutInflater.inflate(R.layout.toolbar_deposit_select, null)
        toolbar.findViewById<View>(R.id.toolbar_back_btn).setOnClickListener { finish() }
        toolbar.findViewById<View>(R.id.tv_record).setOnClickListener  {

        }
        setToolbarContainer(toolbar)
    }

    /**
     * The request takes no paging argument, so a load-more call fetches the same full account list
     * as a first load.
     */
    override fun onLoad(isLoadMore: Boolean) {
        BankService.getYlRelAcctList()
            .compose(ResponseTransformer.transform())
            .compose(bindUntilDestroy())
            .subscribe(object : HttpObserver<List<Account>>() {
                override fun onSucceed(t: List<Account>) {
                    onLoadSuccess(t)
                }

                override fun onFailed(e: Throwable, errMsg: String?) {

                }

            })
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Reads through the activity's typed adapter field rather than the untyped lambda
        // parameter, so getItem returns an Account? that showDialog can take.
        showDialog(this.adapter.getItem(position))
    }

    private fun showDialog(account: Account?) {
        // A null item returns before any dialog is built.
        account ?: return
        val dialog = AlertDialog.Builder(this).create()
        val view = layoutInflater.inflate(R.layout.dialog_deposit, null)
        view.findViewById<View>(R.id.view_close).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.tv_bank_name).text = account.bankName
        view.findViewById<TextView>(R.id.tv_name).text = account.acctName
        view.findViewById<TextView>(R.id.tv_no).text = account.acctNo
        view.findViewById<View>(R.id.tv_copy).setOnClickListener {
            CommonUtils.copyToBoard(this, account.acctNo)
            ToastUtils.show("复制成功")
        }
        // AlertDialog installs its own content view during show, so the custom layout is set after
        // show; setting it before would be replaced.
        dialog.show()
        dialog.setContentView(view)
        // Layout and background are set on the window after show, once it exists, so the dialog
        // spans the full width and is only as tall as its content.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // AlertDialog sets this flag when it finds no text input view; clearing it lets the dialog
        // window interact with the soft keyboard.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
    }

    override fun onCreateContentResId(): Int {
        return R.layout.activity_deposit_select
    }
}
