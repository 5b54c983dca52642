/*
 * Shows the review result of an authentication application, choosing a personal or company lookup
 * from the "type" extra that start puts on the intent. Each lookup fetches the application through
 * AuthenticationService, maps the response with ResponseTransformer, and ties the subscription to
 * the activity's lifetime with bindUntilDestroy. On success it hides both state panels, then
 * routes by applicationStatus: "succeeded" stores sp_authed and opens MainActivity, "failed" shows
 * the reason and an edit button, and any other value shows the pending panel. onActivityResult
 * repeats the same lookup when request code 5 returns RESULT_OK.
 */
package com.solsarex.zhifutong.ui.module.authentication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.StatusBarUtils

import com.solsarex.zhifutong.MainActivity
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.CompanyApply
import com.solsarex.zhifutong.entity.PersonalApply
import com.solsarex.zhifutong.service.AuthenticationService
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView
import com.solsarex.zhifutong.utils.HttpObserver

/**
 * 审核结果
 */
class ResultActivity : ToolbarActivity() {
    /**
     * Kept as a field so onActivityResult can rerun the same lookup that onCreate chose; the
     * default 0 means the company lookup.
     */
    private var mType: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_result)
        // A missing extra yields 0, so an intent without "type" falls through to the company
        // lookup.
        mType = intent.getIntExtra("type", 0)
        // type 1: personal, otherwise company
        if (mType == 1) {
            getPersonalStatus()
        } else {
            getCompanyStatus()
        }
    }

    private fun getCompanyStatus() {
        AuthenticationService.getCompanyApplyDetail()
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<CompanyApply>() {
                    override fun onSucceed(t: CompanyApply?) {
                        // Both panels are hidden first so that a repeated lookup from
                        // onActivityResult never leaves the earlier panel showing beside the new
                        // one.
                        findViewById<LinearLayout>(R.id.view_state_checking).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.view_state_fail).visibility = View.GONE
                        // Putting the literal on the left keeps this null-safe: a null response or
                        // null status matches neither branch and lands in the pending panel, where
                        // the time then reads "提交时间：null".
                        if ("succeeded" == t?.applicationStatus) {
                            // 审核通过
                            SpUtils.put("sp_authed", true)
                            // finish removes this screen, so pressing back in MainActivity does
                            // not return to the result page.
                            startActivity(Intent(this@ResultActivity, MainActivity::class.java))
                            finish()
                        } else if ("failed" == t?.applicationStatus) {
                            // 审核失败
                            setToolbarTitle("审核失败")
                            findViewById<LinearLayout>(R.id.view_state_fail).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.img_state).setImageResource(R.mipmap.certification_state_02)
                            // failureMsgs is interpolated as it is, so a null value shows up as
                            // the text "null".
                            findViewById<TextView>(R.id.tv_fail_reason).text = "失败原因：${t?.failureMsgs}"
                            // Each failed result sets a new listener that replaces the old one, so
                            // the edit screen always receives the latest application t.
                            findViewById<RoundTextView>(R.id.tv_modify).setOnClickListener {
                                // 去修改
                                AuthenticationActivity.startEditCompany(this@ResultActivity, t)
                            }
                        } else {
                            // 待审核
                            setToolbarTitle("提交成功")
                            findViewById<LinearLayout>(R.id.view_state_checking).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.img_state).setImageResource(R.mipmap.certification_state_01)
                            // The company entity supplies the submit time through transTime, while
                            // the personal one uses submitTime.
                            findViewById<TextView>(R.id.tv_submit_time).text = "提交时间：${t?.transTime}"
                        }
                    }
                })
    }

    /**
     * Same panel logic as getCompanyStatus; only the service call, the entity type, the edit entry
     * point startEditPersonal and the submitTime field differ.
     */
    private fun getPersonalStatus() {
        AuthenticationService.getPersonalApplyStatus()
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<PersonalApply>() {
                    override fun onSucceed(t: PersonalApply?) {
                        findViewById<LinearLayout>(R.id.view_state_checking).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.view_state_fail).visibility = View.GONE
                        if ("succeeded" == t?.applicationStatus) {
                            // 审核通过
                            SpUtils.put("sp_authed", true)
                            startActivity(Intent(this@ResultActivity, MainActivity::class.java))
                            finish()
                        } else if ("failed" == t?.applicationStatus) {
                            // 审核失败
                            setToolbarTitle("审核失败")
                            findViewById<LinearLayout>(R.id.view_state_fail).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.img_state).setImageResource(R.mipmap.certification_state_02)
                            findViewById<TextView>(R.id.tv_fail_reason).text = "失败原因：${t?.failureMsgs}"
                            findViewById<RoundTextView>(R.id.tv_modify).setOnClickListener {
                                // 去修改
                                AuthenticationActivity.startEditPersonal(this@ResultActivity, t)
                            }
                        } else {
                            // 待审核
                            setToolbarTitle("提交成功")
                            findViewById<LinearLayout>(R.id.view_state_checking).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.img_state).setImageResource(R.mipmap.certification_state_01)
                            findViewById<TextView>(R.id.tv_submit_time).text = "提交时间：${t?.submitTime}"
                        }
                    }
                })
    }

    companion object {
        /**
         * A type of 1 selects the personal lookup, and any other value selects the company lookup.
         */
        fun start(context: Context, type: Int) {
            val intent = Intent(context, ResultActivity::class.java)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored, so backing out of the edit screen leaves the
        // current panel as it is.
        if (resultCode != Activity.RESULT_OK) return
        // Only request code 5 triggers a reload, and it reruns whichever lookup mType selected in
        // onCreate.
        if (requestCode == 5) {
            if (mType == 1) {
                getPersonalStatus()
            } else {
                getCompanyStatus()
            }
        }

    }
}
