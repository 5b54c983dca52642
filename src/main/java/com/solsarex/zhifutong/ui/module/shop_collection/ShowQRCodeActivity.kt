/*
 * Builds a payment-code image for one shop and lets the user save it to the photo album. start
 * puts the url, shop name and optional ID into the intent, and onCreate reads them back. Glide
 * loads the background image, and in its callback the url is encoded as a QR code. combineBitmap
 * then paints the QR code and the caption onto a copy of the background. The result is kept in qr
 * and shown with rounded corners. The save button writes that same qr bitmap once storage
 * permission is granted.
 */
package com.solsarex.zhifutong.ui.module.shop_collection

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.widget.ImageView

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.tbruyelle.rxpermissions2.RxPermissions
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.view.roundview.RoundRelativeLayout

class ShowQRCodeActivity : ToolbarActivity() {

    /**
     * Filled from the extras written by start: url is the QR content, while storeName and code are
     * drawn as text beneath it.
     */
    var url: String? = null
    var code: String? = null
    var storeName: String? = null

    /**
     * bgBitmap holds the loaded background and qr the composed image; qr stays null until the
     * Glide callback has run, and it is what the save button writes.
     */
    var bgBitmap: Bitmap? = null
    var qr: Bitmap? = null

    companion object {

        /**
         * code may be null, which selects the one-line caption in combineBitmap.
         */
        fun start(activity: Activity, url: String, storeName: String, code: String?) {
            val intent = Intent(activity, ShowQRCodeActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("storeName", storeName)
            intent.putExtra("code", code)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StatusBarUtils.setStatusBarTextColor(this, true)

        setContentView(R.layout.activity_show_qr)

        setToolbarTitle("收款码")

        url = intent.getStringExtra("url")
        storeName = intent.getStringExtra("storeName")
        code = intent.getStringExtra("code")

        // Loaded as a Bitmap with no disk cache; composing happens in onResourceReady once the
        // image is decoded.
        Glide.with(this)
                .asBitmap()
                .load(R.mipmap.pay_bg02)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                        val h = resource.height
                        val w = resource.width

                        // Returns before the background is stored, so with no url nothing is
                        // composed or shown and qr stays null.
                        if (url.isNullOrEmpty()) return// 如果这个时候生成二维码的参数为null就结束

                        bgBitmap = resource
                        // The url is encoded at 1014 px and drawn at that size, not scaled to fit
                        // the background.
                        val bitmap = QRCodeEncoder.syncEncodeQRCode(url, 1014)
                        qr = combineBitmap(bgBitmap!!, bitmap)

                        // RoundedCorners(30) rounds the composed image's corners by 30 px, and
                        // default_portrait is shown if the load fails.
                        Glide.with(this@ShowQRCodeActivity)
                                .load(qr)
                                .error(R.mipmap.default_portrait)
                                .apply(RequestOptions().transform(RoundedCorners(30)))
                                .into(findViewById(R.id.iv) as ImageView)

                        LogUtils.i("----h:$h;w:$w")
                    }
                })

        findViewById<RoundRelativeLayout>(R.id.rl_commit).setOnClickListener { judgePermission() }

    }


    @SuppressLint("CheckResult")
    fun judgePermission() {
        // Saves only after WRITE_EXTERNAL_STORAGE is granted; a denial ends the flow with no
        // message.
        RxPermissions(activity!!)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe { aBoolean: Boolean ->
                    if (aBoolean) {
                        // save2Album returns null when writing fails, and that result picks the
                        // toast.
                        val file = ImageUtils.save2Album(qr, Bitmap.CompressFormat.JPEG) //保存到图库
                        if (file != null) {
                            ToastUtils.showShort("保存成功")
                        } else {
                            ToastUtils.showShort("保存失败")
                        }
                        LogUtils.i("path-----" + file?.path)
                    }
                }
    }

    /**
     * Returns null only for a null background. Otherwise it returns a new ARGB_8888 bitmap the
     * size of the background, so the fixed pixel positions below line up only on a background of
     * the expected size.
     */
    fun combineBitmap(background: Bitmap?, foreground: Bitmap): Bitmap? {

        if (background == null) {
            return null
        } else {
            val bgWidth = background.width
            val bgHeight = background.height
            val fgWidth = foreground.width
            val fgHeight = foreground.height
            val newmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(newmap)
            val paint = Paint()
            canvas.drawBitmap(background, 0f, 0f, paint)//底图
            // The QR code's top-left corner sits at (425, 664) in background pixels.
            canvas.drawBitmap(foreground, 425f, 664f, paint) // 二维码
            //画店铺名称
            val textPaint = Paint()
            textPaint.style = Paint.Style.FILL
            textPaint.strokeWidth = 8f
            textPaint.textSize = 88f
            // With CENTER alignment and x at width / 2, each line is centred horizontally; the y
            // values passed to lineFeed are text baselines.
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.color = Color.WHITE
            val nickName = "${storeName!!}收款码"
            // With no ID, the name is one 88 px caption at baseline 1960. With an ID, the name
            // shrinks to 66 px at 1900 and the ID goes at 2000 in 44 px. Both wrap at 1594 px.
            if (code.isNullOrEmpty()) {
                lineFeed(canvas, nickName, 1960f, textPaint, 1594f, background.width / 2f, 88f)
            } else {
                lineFeed(canvas, nickName, 1960f - 60, textPaint, 1594f, background.width / 2f, 66f)
                lineFeed(canvas, "ID:$code", 1960f + 40, textPaint, 1594f, background.width / 2f, 44f)
            }
            canvas.save()
            canvas.restore()
            return newmap
        }
    }

    /**
     * 换行写字
     */
    @SuppressLint("ResourceAsColor")
    private fun lineFeed(canvas: Canvas, str: String, heigth: Float, textPaint: Paint, lineWidth: Float, x: Float, textSize: Float) {
        // Draws at textSize and finds how many characters fit in lineWidth. The rest is drawn on
        // further lines, each textSize + 10 px lower, so a long name can run past the area planned
        // for it.
        textPaint.textSize = textSize
        // breakText measures forward from index 0 and returns how many characters fit in
        // lineWidth; a result of 12 draws str[0, 12) on this line.
        val endIndex = textPaint.breakText(str, 0, str.length, true, lineWidth, null)
        val text = str.substring(0, endIndex)
        canvas.drawText(text, x, heigth, textPaint)

        val remainText = str.substring(endIndex, str.length)
        // The recursion ends once a call uses up the whole string, and an empty str draws nothing
        // visible and stops at once.
        if (remainText.isNotEmpty()) {
            lineFeed(canvas, remainText, heigth + textSize + 10, textPaint, lineWidth, x, textSize)
        }
    }

}
