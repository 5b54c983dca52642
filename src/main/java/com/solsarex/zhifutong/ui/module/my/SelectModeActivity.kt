/*
 * Lists the settlement modes returned by UserService.getAgingList and lets the user switch to one
 * of them. onLoad fills the inherited list through onLoadSuccess. A row tap opens a confirm dialog
 * that sends updateAging and closes the screen on success. A tap on a row's iv_info view opens a
 * dialog showing that mode's title and first two descriptions. Both requests are bound with
 * bindUntilDestroy.
 */
package com.solsarex.zhifutong.ui.module.my

import android.app.Activity
import android.content.Intent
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
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.AgingEntity
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.widget.SelectModeAdapter
import com.solsarex.zhifutong.utils.HttpObserver

/**
 * 选择到账模式
 */
class SelectModeActivity : ListActivity<SelectModeAdapter, AgingEntity>() {
    /**
     * Holds the value passed by start under "aging"; it is null when the extra is missing.
     */
    var mAging: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setToolbarTitle("选择到账模式")
        mAging = intent.getStringExtra("aging")
    }

    override fun onCreateContentResId(): Int {
        return R.layout.activity_select_mode
    }

    override fun onCreateAdapter(): SelectModeAdapter {
        return SelectModeAdapter(list)
    }

    override fun onInit(savedInstanceState: Bundle?) {
        // Registers iv_info as a child click target, so taps on it reach onItemChildClick and open
        // the info dialog.
        adapter.addChildClickViewIds(R.id.iv_info)
    }

    /**
     * isLoadMore is ignored, so every call fetches the whole list; a null body skips onLoadSuccess
     * and leaves the list unchanged.
     */
    override fun onLoad(isLoadMore: Boolean) {
        UserService.getAgingList()
                .compose(ResponseTransformer.transform())
                .compose<List<AgingEntity>>(bindUntilDestroy())
                .subscribe(object : HttpObserver<List<AgingEntity>>() {
                    override fun onSucceed(t: List<AgingEntity>?) {
                        if (t != null) {
                            onLoadSuccess(t)
                        }
                    }
                })
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        super.onItemClick(adapter, view, position)
        // The position travels as text and is parsed back in showDialog, so row 2 becomes "2" and
        // then 2 again.
        showDialog(position.toString())
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        super.onItemChildClick(adapter, view, position)
        showDialogInfo(position)
    }

    /**
     * Both aging and title of the chosen entity are asserted non-null with !!, so a null in either
     * field throws when the confirm button is tapped or the dialog is built.
     */
    private fun showDialog(position: String) {
        val mDialog = AlertDialog.Builder(this).create()
        val view = layoutInflater.inflate(R.layout.dialog_change_mode, null)
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener { mDialog.dismiss() }
        // Confirm does not dismiss the dialog; on success the activity finishes, and any error is
        // left to HttpObserver.
        view.findViewById<View>(R.id.tv_ok).setOnClickListener {
            val aging = list[Integer.parseInt(position)].aging
            UserService.updateAging(aging!!)
                    .compose(ResponseTransformer.transform())
                    .compose<Any>(bindUntilDestroy())
                    .subscribe(object : HttpObserver<Any>() {
                        override fun onSucceed(t: Any?) {
                            ToastUtils.showShort("设置成功")
                            finish()
                        }
                    })
        }
        val title = list[Integer.parseInt(position)].title!!
        view.findViewById<TextView>(R.id.tv_title)
                .setText("确认将到账模式变更为【" + title + "】？每天只能更换一次，更换后不可撤销，请谨慎操作！")
        // show() runs before setContentView and the window calls, because AlertDialog installs its
        // own content when it is first shown; setting the view earlier would be replaced.
        mDialog.show()
        mDialog.setContentView(view)
        // The dialog spans the full width and wraps its height. The transparent background lets
        // the inflated layout's own background show. Clearing FLAG_ALT_FOCUSABLE_IM lets the soft
        // keyboard appear for the dialog.
        mDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

    }

    /**
     * Expects desc to hold at least two entries; a shorter list throws IndexOutOfBoundsException,
     * and a null title throws at the !!.
     */
    private fun showDialogInfo(position: Int) {
        val entity = list[position]
        val mDialog = AlertDialog.Builder(this).create()
        val view = layoutInflater.inflate(R.layout.dialog_change_info, null)
        view.findViewById<View>(R.id.tv_ok).setOnClickListener { mDialog.dismiss() }
        val title = entity.title!!
        val desc0 = entity.desc[0]
        val desc1 = entity.desc[1]
        view.findViewById<TextView>(R.id.tv_title).text = title
        view.findViewById<TextView>(R.id.tv_des1).text = desc0
        view.findViewById<TextView>(R.id.tv_des2).text = desc1
        mDialog.show()
        mDialog.setContentView(view)
        mDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

    }

    companion object {

        /**
         * The aging argument is read back into mAging in onCreate.
         */
        fun start(activity: Activity, aging: String) {
            val intent = Intent(activity, SelectModeActivity::class.java)
            intent.putExtra("aging", aging)
            activity.startActivity(intent)
        }

    }
}
