/*
 * Shows the outcome of a payment passed in as a PayState extra. start builds and launches the
 * intent, and onCreate reads the extra back, closing at once if it is missing. A state of 1 fills
 * in the payee name and amount over the default layout. Any other value switches to the failure
 * image and text, hides the name, shows the back button and, when a message is present, shows the
 * reason. The back button and the toolbar's back icon both just close the screen.
 */
package com.solsarex.zhifutong.ui.module.collection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.StatusBarUtils

import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.PayState
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView

class PayStateActivity : ToolbarActivity() {

    companion object {
        fun start(context: Context, state:PayState){
            val intent = Intent(context, PayStateActivity::class.java)
            // onCreate reads this with getSerializableExtra under the same "state" key, so the two
            // keys must stay equal.
            intent.putExtra("state",state)
            context.startActivity(intent)
        }
    }

    var state: PayState?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this,true)
        setContentView(R.layout.activity_pay_state)
        initToolbar()
        if (intent.getSerializableExtra("state") != null){
            state = intent.getSerializableExtra("state") as PayState
        }
        if (state == null){
            finish()
            return
        }
        // Every value other than 1 takes the failure branch.
        if (state?.state == 1){
            val name = state?.name
            findViewById<TextView>(R.id.tv_name).text = "您已向商家 $name 支付"
            val money = state?.money
            findViewById<TextView>(R.id.tv_money).text = "￥$money"
        }else{
            findViewById<ImageView>(R.id.iv_state).setImageResource(R.mipmap.pay_state_fail)
            findViewById<TextView>(R.id.tv_state).text = "付款失败"
            findViewById<TextView>(R.id.tv_name).visibility = View.INVISIBLE
            findViewById<RoundTextView>(R.id.tv_back).visibility = View.VISIBLE
            if (!state?.msg.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_reason).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_reason).text = state?.msg
            }
        }
        findViewById<RoundTextView>(R.id.tv_back).setOnClickListener {
            finish()
        }
    }

    private fun initToolbar(){
        // The custom toolbar is inflated without a parent and handed to the base class container,
        // and its back icon closes the screen.
        val view = layoutInflater.inflate(R.layout.toolbar_pay_state,null)
        setToolbarContainer(view)
        view.findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
    }
}
