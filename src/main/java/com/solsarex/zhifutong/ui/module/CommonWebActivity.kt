/*
 * Shows a web page in a WebView inside a toolbar screen, taking the page address, an optional
 * fixed title and a share flag from the launching intent. onCreate reads the share flag and title
 * first, builds the toolbar, then sets up the WebView, attaches its clients and a script bridge,
 * and finally loads the address. The chrome client fills the title only when none was passed, and
 * it drives the progress bar. The view client sends payment-app links to outside apps and loads
 * every other link in the same WebView. The companion start helpers build the intents whose extras
 * onCreate reads.
 */
package com.solsarex.zhifutong.ui.module

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.StatusBarUtils

import com.blankj.utilcode.util.LogUtils
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.module.authentication.AuthenticationActivity
import com.solsarex.zhifutong.utils.WeChatShareUtils

import kotlinx.android.synthetic.main.activity_web.*

class CommonWebActivity : ToolbarActivity() {

    // Set from the "url" extra in onCreate and read again by the share button when it is clicked.
    lateinit var url: String
    lateinit var tvTitle: TextView
    var isShare: Boolean = false
    private var mTitle: String? = null

    @SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_web)
        // A missing extra gives false, which hides the share button.
        isShare = intent.getBooleanExtra("share", false)
        mTitle = intent.getStringExtra("title")
        // This must run after mTitle and isShare are read, because it uses both. It must also run
        // before the clients are attached, since onReceivedTitle writes to the tvTitle field it
        // sets.
        initToolbar()
        url = intent.getStringExtra("url")
        web.settings.javaScriptEnabled = true
        web.settings.javaScriptCanOpenWindowsAutomatically = true
        web.settings.allowFileAccess = true
        web.settings.domStorageEnabled = true
        web.settings.setSupportMultipleWindows(true)
        val webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                // A passed title always wins. For example, with the extra "Help", page titles are
                // ignored and the toolbar keeps showing "Help".
                if (mTitle.isNullOrEmpty()) {
                    tvTitle.text = title.toString()
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                pro.visibility = View.VISIBLE
                pro.progress = newProgress
                // Resetting to 0 at 100 means the next load starts from an empty bar.
                if (newProgress == 100) {
                    pro.visibility = View.GONE
                    pro.progress = 0
                }
                super.onProgressChanged(view, newProgress)
            }
        }
        val webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                try {
                    // Payment app schemes are handed over to the external app
                    if (url.contains("alipays://")
                        || url.contains("intent://platformapi/startapp?")
                        || url.contains("weixin://")
                        || url.contains("upwrp://")
                    ) {
                        // If no installed app can open the link, startActivity throws. The catch
                        // then returns false, so the WebView tries the link itself.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        return true
                    }
                } catch (e: Exception) {
                    return false
                }
                // Every other link is loaded into this same WebView. Returning true afterwards
                // stops the WebView from also handling the original request.
                web.loadUrl(url)
                LogUtils.i("url----$url");
                return true
            }

        }
        web.setWebChromeClient(webChromeClient)
        web.setWebViewClient(webViewClient)
        // Page script can call the AndroidToJs methods through the name androidProxy.
        web.addJavascriptInterface(AndroidToJs(this), "androidProxy");
        // An empty address leaves the WebView blank.
        if (url.isNotEmpty()) {
            web.loadUrl(url)
        }
    }

    private fun initToolbar() {
        val toolbarView = layoutInflater.inflate(R.layout.toolbar_web, null)
        setToolbarContainer(toolbarView)
        tvTitle = toolbarView.findViewById(R.id.tv_title)
        if (mTitle != null) {
            tvTitle.text = mTitle
        }
        toolbarView.findViewById<View>(R.id.iv_back).setOnClickListener {
            finish()
        }
        val shareButton = toolbarView.findViewById<View>(R.id.iv_share);
        if (isShare) {
            shareButton.visibility = View.VISIBLE;
        } else {
            shareButton.visibility = View.GONE;
        }
        // Shares the current address and whatever title the toolbar shows, with the launcher icon
        // as thumbnail. The ?. skips sharing when getInstance returns null.
        shareButton.setOnClickListener {
            val thumb = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
            WeChatShareUtils.getInstance(this)?.shareUrl(url, tvTitle.text.toString(), thumb, "", 0)
        }
    }

    override fun onBackPressed() {
        // Back walks through the WebView history first and closes the screen only when no history
        // is left.
        if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed()
        }
    }

    // Only the methods marked @JavascriptInterface can be called from page script.
    class AndroidToJs(var activity: Activity) {

        @JavascriptInterface
        fun openAuthentication() {
            AuthenticationActivity.start(activity, 1)
        }

        @JavascriptInterface
        fun close() {
            activity.finish()
        }
    }


    companion object {

        /**
         * No title extra is set here, so the toolbar shows the page's own title. A null isShare
         * reads back as false.
         */
        fun start(activity: Activity, url: String, isShare: Boolean?) {
            val intent = Intent(activity, CommonWebActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("share", isShare)
            activity.startActivity(intent)
        }


        /**
         * No share extra is set here, so the share button stays hidden.
         */
        fun start(activity: Activity, url: String, title: String?) {
            val intent = Intent(activity, CommonWebActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            activity.startActivity(intent)
        }

        fun startNewTask(activity: Context, url: String) {
            val intent = Intent(activity, CommonWebActivity::class.java)
            intent.putExtra("url", url)
            // FLAG_ACTIVITY_NEW_TASK lets the screen start from a Context that is not an Activity.
            // Assigning flags replaces any flags already set.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            activity.startActivity(intent)
        }
    }
}
