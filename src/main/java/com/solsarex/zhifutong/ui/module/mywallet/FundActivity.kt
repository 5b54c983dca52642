/*
 * Shows a wallet screen with a header of figures above a list of FundsRecordEntity rows handled by
 * ListActivity. onCreate colours the status bar, builds the toolbar, wires the header clicks and
 * fills in sample figures. Tapping ll_label flips the show flag, and setView then either shows
 * figures or masks them with asterisks. ll_money opens IncomeListActivity and ll_all opens
 * FundsRecordActivity.
 */
package com.solsarex.zhifutong.ui.module.mywallet

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.solsarex.android.common.ui.activity.toolbar.ListActivity
import cn.solsarex.android.common.util.StatusBarUtils

import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.FundsRecordEntity
import com.solsarex.zhifutong.ui.widget.FundsRecordAdapter

class FundActivity : ListActivity<FundsRecordAdapter, FundsRecordEntity>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#ffbf8b57"))
        initToolbar()
            initEvent()
        // This runs after initEvent. It writes the header text directly and leaves the eye icon
        // and the show flag unchanged.
        test()
    }
    override fun onCreateAdapter(): FundsRecordAdapter {
        return FundsRecordAdapter(list)
    }

    override fun onLoad(isLoadMore: Boolean) {
        val list=ArrayList<FundsRecordEntity>()
        // The range 0..5 is inclusive, so each call passes six placeholder entries, whether
        // isLoadMore is true or false.
        for (i in 0..5){
            list.add(FundsRecordEntity())
        }
        onLoadSuccess(list)
    }

    override fun onInit(savedInstanceState: Bundle?) {
    }

    private fun initToolbar() {
        val view = layoutInflater.inflate(R.layout.toolbar_wallet, null)
        setToolbarContainer(view)
        view.findViewById<View>(R.id.tv_left).setOnClickListener { finish() }
        toolbar!!.setBackgroundColor(Color.parseColor("#ffbf8b57"))
        val textView = findViewById<TextView>(R.id.tv_title)
        textView.text = "商户优享权益"
    }

    /**
     * The flag starts true, so the first tap masks the figures. Each tap toggles it before setView
     * reads it.
     */
    private var show = true
    private fun initEvent(){
        findViewById<LinearLayout>(R.id.ll_label)!!.setOnClickListener {
            show=!show
            setView()
        }
        findViewById<LinearLayout>(R.id.ll_money)!!.setOnClickListener {
            startActivity(Intent(this,IncomeListActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.ll_all)!!.setOnClickListener {
            startActivity(Intent(this,FundsRecordActivity::class.java))
        }
    }

    /**
     * The visible branch writes its own fixed figures. After a hide and a show, the header reads
     * 8888.88 and +4.25 in place of the values test set.
     */
    private fun setView() {
        if (show){
            findViewById<ImageView>(R.id.iv_visable)!!.setImageResource(R.mipmap.wallet_icon_visible)
            findViewById<TextView>(R.id.tv_money)!!.text="8888.88"
            findViewById<TextView>(R.id.tv_yesterday)!!.text="+4.25"
        }else{
            findViewById<ImageView>(R.id.iv_visable)!!.setImageResource(R.mipmap.wallet_icon_invisible)
            findViewById<TextView>(R.id.tv_money)!!.text="****"
            findViewById<TextView>(R.id.tv_yesterday)!!.text="****"
        }
    }

    // Fills the header with sample figures
    private fun test(){
        findViewById<TextView>(R.id.tv_money)!!.text="100.00"
        findViewById<TextView>(R.id.tv_yesterday)!!.text="+20.0"
        findViewById<TextView>(R.id.tv_interest_rate)!!.text="2.00%"
        findViewById<TextView>(R.id.tv_rate)!!.text="2.00%"

    }

    override fun onCreateContentResId(): Int = R.layout.activity_fund

}
