/*
 * Shows a fixed page of settlement-mode rules in a WebView, with the title set to the fixed text
 * 规则. onCreate first sets the content view, then configures the WebView, then loads the rules HTML
 * that is built in code as one string. The url extra put in by start and startNewTask is not read
 * by the code shown here. The back button walks back through the WebView's history before the
 * activity closes.
 */
package com.solsarex.zhifutong.ui.module.my

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.StatusBarUtils

import com.solsarex.zhifutong.R

import kotlinx.android.synthetic.main.activity_web.*

class RuleWebActivity : ToolbarActivity() {

    lateinit var url: String
    // Set by initToolbar from the inflated toolbar_web layout; as a lateinit, reading it before
    // that assignment throws.
    lateinit var tvTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_web)
        // The progress view is hidden up front, and nothing in this class shows it again.
        pro.visibility = View.GONE
        setToolbarTitle("规则")

        // These settings are applied before loading, so they hold for the page loaded below and
        // for any page the WebView opens later; the embedded HTML itself contains no script.
        web.settings.javaScriptEnabled = true
        web.settings.javaScriptCanOpenWindowsAutomatically = true
        web.settings.allowFileAccess = true
        web.settings.domStorageEnabled = true
        web.settings.setSupportMultipleWindows(true)
        // Static rules page: general rules, then one section per mode with its rate. As a worked
        // case for D+1, Friday is 0.25% + 2 × 0.03% = 0.31% and Saturday is 0.25% + 0.03% = 0.28%.
        // T+0 follows the same pattern from a 0.28% base, giving 0.34% and 0.31%.
        val strs = "<p>\n" +
                "\t<ul style=\"line-height: 1.5em;\">\n" +
                "\t\t<li>\n" +
                "\t\t\t<span style=\"font-size:14px;color:#2f2f2f;\">到账模式分为以下三种：T+1 交易日到账、D+1自然日到账、T+0 当天到账，用户可根据自己需要更换到账模式；</span>\n" +
                "\t\t</li>\n" +
                "\t\t<li>\n" +
                "\t\t\t<span style=\"font-size:14px;color:#2f2f2f;\">更换到账模式后，第二天才可生效；</span>\n" +
                "\t\t</li>\n" +
                "\t\t<li>\n" +
                "\t\t\t<span style=\"font-size:14px;color:#2f2f2f;\">到账模式每天只能更换一次，请谨慎操作；</span>\n" +
                "\t\t</li>\n" +
                "\t\t<li>\n" +
                "\t\t\t<span style=\"font-size:14px;color:#2f2f2f;\">具体费率以银行实际政策为准。</span>\n" +
                "\t\t</li>\n" +
                "\t</ul>\n" +
                "<span style=\"font-size:14px;\"></span>\n" +
                "</p>\n" +
                "<p>\n" +
                "\t<span style=\"font-size:14px;\"><br />\n" +
                "</span>\n" +
                "\t<p style=\"text-align:center;\">\n" +
                "\t\t<span style=\"font-size:22px;\">- 到账模</span><span style=\"font-size:22px;\">式说明 -</span>\n" +
                "\t</p>\n" +
                "\t<p style=\"text-align:left;\">\n" +
                "\t\t<span style=\"font-size:22px;\"><br />\n" +
                "</span>\n" +
                "\t</p>\n" +
                "\t<p style=\"text-align:left;\">\n" +
                "\t\t<span style=\"font-size:22px;\">&nbsp;&nbsp;  【T+1交易日到账】</span>\n" +
                "\t</p>\n" +
                "\t<p style=\"text-align:left;\">\n" +
                "\t\t<ul style=\"line-height: 1.5em;\">\n" +
                "\t\t\t<li>\n" +
                "\t\t\t\t<span style=\"font-size:22px;color:#2f2f2f;\"><span style=\"font-size:14px;color:#2f2f2f;\">标准费率：0.25%</span></span>\n" +
                "\t\t\t</li>\n" +
                "\t\t\t<li>\n" +
                "\t\t\t\t<span style=\"font-size:22px;color:#2f2f2f;\"><span style=\"font-size:14px;color:#2f2f2f;\">到账时间：结算款在下一个交易日的上午到账，周五、周六、周日的结算款将于下周一到账，国家法定节日的结算款将于休假结束后的第一个交易日到账。</span></span>\n" +
                "\t\t\t</li>\n" +
                "\t\t</ul>\n" +
                "<span style=\"font-size:14px;\"></span>\n" +
                "\t</p>\n" +
                "\t<p style=\"text-align:left;\">\n" +
                "\t\t<span style=\"font-size:22px;\">&nbsp;&nbsp;  【D+1自然日到账】</span>\n" +
                "\t</p>\n" +
                "\t<p style=\"text-align:left;\">\n" +
                "\t\t<ul style=\"line-height: 1.5em;\">\n" +
                "\t\t\t<li>\n" +
                "\t\t\t\t<span style=\"font-size:22px;color:#2f2f2f;\"><span style=\"font-size:14px;color:#2f2f2f;\">标准费率：0.25%+0.03%/天（周末节假日）</span></span>\n" +
                "\t\t\t</li>\n" +
                "\t\t\t<li>\n" +
                "\t\t\t\t<span style=\"font-size:22px;color:#2f2f2f;\"><span style=\"font-size:14px;color:#2f2f2f;\">到账时间：结算款在下一个自然日的上午到账，节假日与周末的结算款都将于第二天到账（节假日与周末每天每笔加收0.03%，周日至周四0.25%，周五0.31%，周六0.28%）。</span></span>\n" +
                "\t\t\t</li>\n" +
                "\t\t</ul>\n" +
                "\t<p style=\"text-align:left;\">\n" +
                "\t\t<span style=\"font-size:22px;\">&nbsp;&nbsp;  【T+0当天到账】</span>\n" +
                "\t</p>\n" +
                "\t\t<p>\n" +
                "\t\t\t<ul style=\"line-height: 1.5em;\">\n" +
                "\t\t\t\t<li>\n" +
                "\t\t\t\t\t<span><span style=\"font-size:14px;\">标准费率：0.28%+0.03%/天（周末节假日）</span></span>\n" +
                "\t\t\t\t</li>\n" +
                "\t\t\t\t<li>\n" +
                "\t\t\t\t\t<span><span style=\"font-size:14px;\">到账时间：结算款在当天2个小时内逐笔到账（节假日与周末每天每笔加收0.03%，周日至周四0.28%，周五0.34%，周六0.31%）</span></span>\n" +
                "\t\t\t\t</li>\n" +
                "\t\t\t</ul>\n" +
                "<span><span style=\"font-size:14px;\"><br />\n" +
                "</span></span>\n" +
                "\t\t</p>\n" +
                "<span style=\"font-size:22px;\"><br />\n" +
                "</span>\n" +
                "\t</p>\n" +
                "</p>\n" +
                "<p>\n" +
                "\t<br />\n" +
                "</p>"
        // Loaded as UTF-8 text/html with no base URL, so the Chinese text and any '#' or '%' in
        // the page (such as the color values) reach WebView as written.
        web.loadDataWithBaseURL(null, strs, "text/html", "UTF-8", null) //加载本地资源

    }

    // Inflates toolbar_web and hands it to the inherited toolbarContainer, keeps its title view in
    // tvTitle, and wires the close icon to finish the activity.
    private fun initToolbar() {
        val toolbar = layoutInflater.inflate(R.layout.toolbar_web, null)
        toolbarContainer = toolbar

        tvTitle = toolbar.findViewById(R.id.tv_title)

        toolbar.findViewById<View>(R.id.iv_toolbar_close).setOnClickListener { finish() }

        toolbar.findViewById<View>(R.id.iv_share).setOnClickListener { }

    }

    // The history starts at the page loaded by loadDataWithBaseURL. The first back press therefore
    // closes the activity unless the user has followed a link inside the page.
    override fun onBackPressed() {
        if (web.canGoBack()) {
            web.goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object {

        /**
         * Starts the page in the caller's task, passing url under the "url" key.
         */
        fun start(activity: Activity, url: String) {
            val intent = Intent(activity, RuleWebActivity::class.java)
            intent.putExtra("url", url)
            activity.startActivity(intent)
        }

        /**
         * Accepts any Context rather than only an Activity, so it can be called from non-activity
         * code.
         */
        fun startNewTask(activity: Context, url: String) {
            val intent = Intent(activity, RuleWebActivity::class.java)
            intent.putExtra("url", url)
            // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
            // non-Activity context such as the application context; without it the call throws.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }

    }

}
