/*
 * Lists the account mode and lets the user start a mode switch. One getAging response gives the
 * rows: the current mode, plus a second row for the target mode when a switch is already pending.
 * A footer holds a tip line and the switch button, which opens SelectModeActivity with the current
 * mode's aging. The custom toolbar offers back and a link to the mode rules page.
 */
package com.solsarex.zhifutong.ui.module.my

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.toolbar.ListActivity
import cn.solsarex.android.common.util.StatusBarUtils

import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.ModeEntity
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.module.CommonWebActivity
import com.solsarex.zhifutong.ui.module.my.SelectModeActivity
import com.solsarex.zhifutong.ui.widget.CurrentModeAdapter
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.HttpObserver

/**
 * The list rows come from the base class's list, which onLoadSuccess fills and CurrentModeAdapter
 * renders.
 */
class ChangeModeActivity : ListActivity<CurrentModeAdapter, ModeEntity>() {
    /**
     * Set from the footer in onCreate, before initEvent wires its click handler.
     */
    lateinit var btn: Button
    lateinit var tvTips: TextView

    override fun onCreateAdapter(): CurrentModeAdapter {
        return CurrentModeAdapter(list)
    }

    override fun onInit(savedInstanceState: Bundle?) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)

        initToolbar()
        // Inflating with a null parent drops the root's layout params, so width and height are set
        // here before the view is added as the adapter footer.
        var v = layoutInflater.inflate(R.layout.foot_change_mode, null)
        v.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        tvTips = v.findViewById(R.id.tv_tips)
        btn = v.findViewById(R.id.btn)
        adapter.addFooterView(v)

        initEvent()

        test()
    }

    /**
     * isLoadMore is ignored, and each call builds a fresh list from one response; a null response
     * yields an empty list.
     */
    override fun onLoad(isLoadMore: Boolean) {
        val mList = java.util.ArrayList<ModeEntity>()

        UserService.getAging()
            .compose(ResponseTransformer.transform())
            .compose(this@ChangeModeActivity.bindUntilDestroy())
            .subscribe(object : HttpObserver<ModeEntity>() {
                override fun onSucceed(t: ModeEntity?) {
                    if (t != null) {
                        mList.add(t)

                        if (!TextUtils.isEmpty(t.updateTo)) {
                            // The pending switch is shown as a second row copied from the update
                            // fields, so row 0 is always the current mode.
                            val entity = ModeEntity()
                            entity.aging = t.updateTo
                            entity.updateTime = t.updateTime
                            entity.agingTitle = t.updateToTitle
                            entity.agingDesc = t.updateToDesc
                            mList.add(entity)

                            //切换按钮不可点
                            this@ChangeModeActivity.btn.isEnabled = false
                        }
                    }

                    onLoadSuccess(mList)
                }
            })
    }

    private fun initToolbar() {
        var v = layoutInflater.inflate(R.layout.toolbar_mode, null)

        setToolbarContainer(v)

        v.findViewById<View>(R.id.iv_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@ChangeModeActivity.finish()
            }
        })

        v.findViewById<View>(R.id.tv_record).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                CommonWebActivity.start(
                    this@ChangeModeActivity,
                    Constant.ACCOUNT_MODE_RULE_URL,
                    false
                )
            }
        })
    }

    override fun onCreateContentResId(): Int {
        return R.layout.activity_change_mode
    }

    private fun initEvent() {
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var aging = ""
                // Row 0 is the current mode, and its aging must be non-null; with no rows an empty
                // string is passed.
                if (list.size > 0) {
                    aging = list.get(0).aging!!
                }
                SelectModeActivity.start(this@ChangeModeActivity, aging)
            }
        })
    }

    private fun test() {
        tvTips.visibility = View.VISIBLE
    }
}
