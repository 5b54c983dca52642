/*
 * Shows the result of a refund. start puts a refund id, amount and name into intent extras, and
 * onCreate reads them back under the same keys. The detail button opens the bill detail for that
 * refund id, and the back view only closes this screen.
 */
package com.solsarex.zhifutong.ui.module.bill

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import cn.solsarex.android.common.ui.activity.BaseActivity
import cn.solsarex.android.common.util.NumberUtils
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView

class RefundResultActivity : BaseActivity() {
    private var mRefundId: String? = null
    private var mAmount: String? = null
    private var mName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refund_result)
        // These keys must match the ones start writes. A missing extra comes back as null.
        mRefundId = intent.getStringExtra("refundId")
        mAmount = intent.getStringExtra("amount")
        mName = intent.getStringExtra("name")
        val tvDesc = findViewById<TextView>(R.id.tv_desc)
        tvDesc.text = "金额将原路退回至对方账户，退款金额为"
        val tvAmount = findViewById<TextView>(R.id.tv_amount)
        tvAmount.text = "￥" + NumberUtils.toString(mAmount, 2)
        val btSeeDetail = findViewById<RoundTextView>(R.id.tv_see_detail)
        btSeeDetail.setOnClickListener {
            // The stored refund id is passed on as it is, even if it is null.
            BillDetailActivity.start(this@RefundResultActivity, mRefundId)
            // Finishing here takes this screen off the back stack, so pressing back from the
            // detail screen skips it.
            finish()
        }
        val viewBack = findViewById<RelativeLayout>(R.id.view_back)
        viewBack.setOnClickListener { finish() }
    }

    companion object {
        /**
         * Any argument may be null. A null value is stored as a null extra and read back as null
         * in onCreate.
         */
        fun start(context: Context, refundId: String?, amount: String?, name: String?) {
            val intent = Intent(context, RefundResultActivity::class.java)
            intent.putExtra("refundId", refundId)
            intent.putExtra("amount", amount)
            intent.putExtra("name", name)
            context.startActivity(intent)
        }
    }
}
