/*
 * Shows the customer's identity-card images and, for type "2", a business-licence image, all read
 * from the customer info held by the application. Tapping any of these images opens it enlarged in
 * a dialog. The screen type comes from the "type" extra, but initView replaces it with the
 * incomingType of a stored login result when one exists. Images load through Glide.
 */
package com.solsarex.zhifutong.ui.module.my

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.StatusBarUtils

import com.bumptech.glide.Glide
import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.LoginResult

class PicsActivity : ToolbarActivity() {

    /**
     * Set from the "type" extra in onCreate, then possibly replaced in initView; only "1" and "2"
     * change the layout.
     */
    private var mType: String? = null

    companion object {
        /**
         * Puts the type under the "type" key that onCreate reads back.
         */
        fun start(activity: Activity, type: String) {
            val intent = Intent(activity, PicsActivity::class.java)
            intent.putExtra("type", type)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_pics)
        setToolbarTitle("证件照片")
        // Must be set before initView, which may override it.
        mType = intent.getStringExtra("type")
        initView()
    }

    private fun initView() {
        // One customer-info object backs both the initial loads and the tap handlers below.
        val cusInfo = (application as MyApplication).getCusInfoV()
        val result = SpUtils.get("sp_login_result", LoginResult::class.java)
        // A stored login result wins over the extra, even when its incomingType is null. In that
        // case neither branch below runs, and the licence row keeps its layout visibility.
        if (result != null) {
            mType = result.incomingType
        }
        // Example: extra "2" with a stored incomingType of "1" hides the licence row and loads no
        // licence image.
        when (mType) {
            "1" -> {
                val llCp = findViewById<LinearLayout>(R.id.ll_cp)
                llCp.visibility = View.GONE
            }
            "2" -> {
                val llCp = findViewById<LinearLayout>(R.id.ll_cp)
                llCp.visibility = View.VISIBLE
                Glide.with(this)
                    .load(cusInfo.businessLicenseCopy)
                    .into(findViewById(R.id.iv_license))
            }
        }
        // Both ID-card images load whatever the type.
        Glide.with(this)
            .load(cusInfo.idCardCopy)
            .into(findViewById(R.id.iv_id_1))
        Glide.with(this)
            .load(cusInfo.idCardNational)
            .into(findViewById(R.id.iv_id_2))
        // The URLs are read when the image is tapped; an image with no URL opens nothing.
        findViewById<ImageView>(R.id.iv_id_1).setOnClickListener {
            cusInfo.idCardCopy?.let { showDalig(it) }
        }
        findViewById<ImageView>(R.id.iv_id_2).setOnClickListener {
            cusInfo.idCardNational?.let { showDalig(it) }
        }
        // The listener is attached even when the row is GONE; a GONE view receives no taps.
        findViewById<ImageView>(R.id.iv_license).setOnClickListener {
            cusInfo.businessLicenseCopy?.let { showDalig(it) }
        }
    }

    /**
     * Opens a borderless, full-width dialog that shows the image at url. Tapping outside the
     * dialog or on the image closes it.
     */
    fun showDalig(url: String) {
        var view: View = View.inflate(this, R.layout.dialog_img, null)
        val build = AlertDialog.Builder(this).create()

        // Window features can only be requested before show() installs the dialog's content.
        build.requestWindowFeature(Window.FEATURE_NO_TITLE)
        build.show()
        // Called after show(), so this layout replaces the alert layout built while showing.
        build.setContentView(view)
        build.window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        // Transparent, so only the inflated image layout is visible.
        build.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        build.window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        build.setCanceledOnTouchOutside(true)



        val imageView = view.findViewById<ImageView>(R.id.iv)
        Glide.with(this).load(url).into(imageView)
        imageView.setOnClickListener { build.dismiss() }
    }

    private fun test() {
        // Loads fixed remote images into the same three views that initView fills.
        Glide.with(this).load("https://gimg2.baidu.com/image_search/src=http%3A%2F%2Fwww.legaldaily.com.cn%2Finternational%2Fimages%2Fattachement%2Fjpg%2Fsite4%2F20121127%2Feca86b6a6ad8121e6ae225.jpg&refer=http%3A%2F%2Fwww.legaldaily.com.cn&app=2002&size=f9999,10000&q=a80&n=0&g=0n&fmt=jpeg?sec=1647756405&t=5a2f8d4a875dcbfb6a8ae20de455e424")
            .into(findViewById(R.id.iv_id_1))
        Glide.with(this)
            .load("https://img0.baidu.com/it/u=294111154,556453996&fm=253&fmt=auto&app=138&f=JPEG?w=771&h=500")
            .into(findViewById(R.id.iv_id_2))
        Glide.with(this).load("https://gimg2.baidu.com/image_search/src=http%3A%2F%2Fp8.itc.cn%2Fimages01%2F20210201%2Fb18add1806744a33b8def75dfedc9194.jpeg&refer=http%3A%2F%2Fp8.itc.cn&app=2002&size=f9999,10000&q=a80&n=0&g=0n&fmt=jpeg?sec=1647756480&t=8c52194186bd1333657dcda9ae86d0be")
            .into(findViewById(R.id.iv_license))
    }
}
