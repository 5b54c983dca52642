/*
 * Shows the user's collection QR code and lets them save a printable poster of it. getCode asks
 * UserService for the QR payload, using the optional amount and remark. It stores the returned url
 * in qrString and draws it into iv_qr, with the user's avatar as the centre logo, or the default
 * portrait if the avatar fails to load. The amount screen (request 1) sets amount, remark and
 * isSetMoney, and getCode runs again. savePic later reads the same fields to build the poster, so
 * it saves nothing until a getCode call has stored a url.
 */
package com.solsarex.zhifutong.ui.module.collection

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.TextView

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.internal.LinkedTreeMap
import com.tbruyelle.rxpermissions2.RxPermissions
import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.CusInfo
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.utils.HttpObserver

import io.reactivex.functions.Consumer

import java.io.File

import kotlinx.android.synthetic.main.activity_collection_qrcode.*

import org.json.JSONObject

class CollectionQrcodeActivity : ToolbarActivity() {

    /**
     * qr holds the last composed poster and bgBitmap the background it was drawn on; savePic sets
     * both.
     */
    var qr:Bitmap? = null
    var bgBitmap:Bitmap? = null
    /**
     * Written only by getCode's success callback, and read both for the on-screen code and by
     * savePic.
     */
    var qrString:String? = null

    /**
     * Chooses one of two poster layouts: with an amount the saved code is 880px, drawn at
     * (494,811), with the amount text above it; without one it is 1014px, drawn at (425,664).
     */
    var isSetMoney:Boolean = false
    var amount:String? = null

    var remark:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#ef2505"))
        setContentView(R.layout.activity_collection_qrcode)
        initToolbar()

        view_pay.setOnClickListener {
            val intent = Intent(this, PayQrcodeActivity::class.java)
            startActivityForResult(intent,7)
        }

        // The button toggles. When an amount is shown, it resets amount and remark to empty
        // strings and regenerates a code without money. Otherwise it opens the amount screen with
        // request code 1.
        tv_set_amount.setOnClickListener {
            if(tv_default_amount.visibility == View.VISIBLE){
                tv_set_amount.text = "设置金额"
                amount = ""
                remark = ""
                tv_default_amount.visibility = View.GONE
                tv_default_amount.text = ""
                isSetMoney = false
                getCode()
                return@setOnClickListener
            }
            val intent = Intent(this, SetCollectionAmountActivity::class.java)
            startActivityForResult(intent,1)
        }

        view_record.setOnClickListener {
            val intent = Intent(this, CollectionRecordActivity::class.java)
            startActivity(intent)
        }

        tv_save.setOnClickListener {
            judgePermission()
        }

        // Missing cached info, or info without a mobile, triggers getInfo. getCode still runs
        // right away, so the code can be built twice: first with no avatar, then again once the
        // info arrives.
        val cusInfo = (application as MyApplication).getCusInfoV()
        if(null == cusInfo || cusInfo.mobile.isNullOrEmpty()){
            getInfo()
        }

        getCode()


    }

    /**
     * On success it caches the customer info on the application and regenerates the code so the
     * new headImage becomes the logo; a null result leaves everything unchanged.
     */
    fun getInfo() {
        UserService.getCusInfo()
                .compose(ResponseTransformer.transform<CusInfo>())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<CusInfo>() {
                    override fun onSucceed(t: CusInfo?) {

                        t?.let {
                            (activity?.application as MyApplication).setCusInfoV(it)

                            getCode()
                        }

                    }
                })
    }

    private fun getCode() {

        // Null and empty both become "", so the server always receives a string for money and
        // remark.
        val amount = if (amount.isNullOrEmpty()) "" else amount!!
        val remark = if (remark.isNullOrEmpty()) "" else remark!!
        UserService.encrQrCodeData(money = amount,remark = remark)
                .compose(ResponseTransformer.transform<Any>())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<Any?>() {
                    override fun onSucceed(t: Any?) {
                        // The untyped response may arrive as a Gson LinkedTreeMap, or otherwise be
                        // reparsed from its toString as JSON. Either way only the "url" field is
                        // kept. In the JSON branch a missing key yields "" through optString.
                        if(t is LinkedTreeMap<*,*>){
                            val url = t["url"] as String?
                            qrString = url
                        }else{
                            val jObject = JSONObject(t.toString())
                            val url = jObject.optString("url")
                            qrString = url
                        }

                        val cusInfo = (application as MyApplication).getCusInfoV()

                        // A null headImage gives Glide no model to load, which sends control to
                        // onLoadFailed and the default portrait.
                        Glide.with(this@CollectionQrcodeActivity)
                                .asBitmap()
                                .load(cusInfo?.headImage)
                                .into(object : SimpleTarget<Bitmap>(){
                                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                                        // The logo is scaled to 85x85 and rounded, then placed at
                                        // the centre of a 400px black code for display.
                                        val logoBitmap = ImageUtils.scale(resource, 85, 85)

                                        val logoRound = ImageUtils.toRound(logoBitmap)
                                        logoRound.width = 85
                                        logoRound.height = 85

                                        val scanBarCode = QRCodeEncoder.syncEncodeQRCode(qrString,400,Color.BLACK, logoRound)

                                        iv_qr.setImageBitmap(scanBarCode)


                                    }

                                    override fun onLoadFailed(errorDrawable: Drawable?) {
                                        super.onLoadFailed(errorDrawable)
                                        val logoBitmap = ImageUtils.scale(BitmapFactory.decodeResource(resources, R.mipmap.default_portrait), 85, 85)

                                        val logoRound = ImageUtils.toRound(logoBitmap)
                                        logoRound.width = 85
                                        logoRound.height = 85

                                        val scanBarCode = QRCodeEncoder.syncEncodeQRCode(qrString,400,Color.BLACK, logoRound)

                                        iv_qr.setImageBitmap(scanBarCode)

                                    }
                                })
                    }
                })
    }

    private fun initToolbar(){
        val toolbarContainer = layoutInflater.inflate(R.layout.toolbar_collection, null)
        setToolbarContainer(toolbarContainer)

        toolbarContainer.findViewById<View>(R.id.ivBack).setOnClickListener { finish() }

        val tvTitle = toolbarContainer.findViewById<TextView>(R.id.tv_title)
        tvTitle.text = "收款码"

        toolbar.setBackgroundColor(Color.parseColor("#ef2505"))
    }

    /**
     * Any result other than RESULT_OK is ignored. For request 1, an empty amount leaves the
     * current state and code untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode != Activity.RESULT_OK) return
        if(requestCode == 1){
            amount = data?.getStringExtra("amount")
            remark = data?.getStringExtra("remark")
            if(!amount.isNullOrEmpty()){
                tv_default_amount.visibility = View.VISIBLE
                tv_default_amount.text = "¥ $amount"
                tv_set_amount.text = "清除金额"
                isSetMoney = true
                getCode()
            }
        }else if(requestCode == 7){
             UserService.delRedisPaymentQrcode()
                     .compose(ResponseTransformer.transform<Any>())
                     .compose(bindUntilDestroy())
                     .subscribe(object : HttpObserver<Any?>(){
                         override fun onSucceed(t: Any?) {

                         }

                     })
        }

    }

    @SuppressLint("CheckResult")
    fun judgePermission(){
        // The poster is saved only when storage permission is granted; a denial does nothing.
        RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(object : Consumer<Boolean>{
            override fun accept(t: Boolean?) {
                if(t!!){
                    savePic()
                }
            }

        })
    }

    fun savePic() {
        // The background skips the memory and disk caches, so each save decodes a fresh bitmap,
        // which is then drawn into a new canvas.
        Glide.with(this)
                .asBitmap()
                .load(R.mipmap.pay_bg02)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val h = resource.height
                        val w = resource.width
                        // Until getCode has produced a url, the save quietly does nothing and
                        // shows no toast.
                        val qrUrl = if (qrString.isNullOrEmpty()) "" else qrString!!
                        if (qrUrl.isEmpty()) return
                        bgBitmap = resource

                        // The saved code is encoded without a logo, at a size matched to the
                        // layout's offsets in combineBitmap.
                        val scanBarCode = if(isSetMoney) QRCodeEncoder.syncEncodeQRCode(qrUrl,880) else QRCodeEncoder.syncEncodeQRCode(qrUrl,1014)

                        qr = combineBitmap(bgBitmap!!, scanBarCode)
                        LogUtils.i("----h:$h;w:$w")
                        // save2Album returns null when writing fails, and that null picks the
                        // failure toast.
                        val path: File? = ImageUtils.save2Album(qr, Bitmap.CompressFormat.JPEG)
                        if (path != null) {
                            ToastUtils.showShort("保存成功")
                        } else {
                            ToastUtils.showShort("保存失败")
                        }

                        LogUtils.i("path-----${path?.path}")

                    }
                })

    }

    /**
     * Composites onto a new ARGB_8888 bitmap the size of the background. The code and text use
     * fixed pixel coordinates, so they line up only with a background of the intended resolution.
     * Example: with an amount, the 880px code covers x 494–1374 and y 811–1691.
     */
    fun combineBitmap(background: Bitmap?, foreground: Bitmap): Bitmap? {
        if (background == null) {
            return null
        }
        val bgWidth: Int = background.width
        val bgHeight: Int = background.height
        val fgWidth = foreground.width
        val fgHeight = foreground.height
//创建一个新的和SRC长度宽度一样的位图
        val newmap: Bitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888)
        val cv = Canvas(newmap)
        var paint = Paint()

        cv.drawBitmap(background, 0f, 0f, paint)
        if(isSetMoney){
            cv.drawBitmap(foreground, 494f, 811f, paint)
        }else{
            cv.drawBitmap(foreground, 425f, 664f, paint)
        }


        var textPaint: Paint = Paint()
        textPaint.style = Paint.Style.FILL
        textPaint.strokeWidth = 8f
        textPaint.textSize = 88f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.color = Color.WHITE
        // A missing nickname leaves just the "收款码" title.
        val name = (application as MyApplication).getCusInfoV()?.nickName?:""

        val paye = name + "收款码"
        val qrcode = (MyApplication.mContext as MyApplication).userConfig?.qrcode?:""

        // Without an ID, the title's baseline is at y 1960. With one, the title moves up to 1900
        // and the ID is drawn at 2000. The paint stays at 88px in every case: the last lineFeed
        // argument only sets the spacing of wrapped lines.
        if(qrcode.isNullOrEmpty()){

            lineFeed(cv, paye, 1960.toFloat(),textPaint,1594.toFloat(),(background.width/2f),88.toFloat())

        }else{
            lineFeed(cv, paye, (1960 - 60).toFloat(),textPaint,1594.toFloat(),(background.width/2f),66.toFloat())
            lineFeed(cv, "ID:$qrcode", (1960 + 40).toFloat(),textPaint,1594.toFloat(),(background.width/2f),44.toFloat())
        }

        // The amount is switched to black and drawn at y 790, just above the code's top edge at
        // 811. It comes after the white title text, since that text needs the earlier colour.
        if(isSetMoney){
            val money = "¥ $amount"
            textPaint.color = Color.BLACK
            lineFeed(cv, money, 790.toFloat(),textPaint,1594.toFloat(),(background.width/2f),88.toFloat())
        }



        cv.save()
        cv.restore()
        return newmap
    }
    /**
     * String str - 输出的文本
     * float heigth - 输出到画布上的起始高度
     * Paint textPaint - 画笔
     * float lineWidth - 画布宽度
     *
     */
    private fun lineFeed(canvas:Canvas,str:String, heigth:Float, textPaint:Paint, lineWidth:Float, x:Float,textSize:Float){
        // breakText counts how many leading characters fit within lineWidth (1594px here). That
        // part is drawn centred on x, and the rest recurses one line lower. Example: a title too
        // wide for one line puts its remainder at 1960 + 88 + 10 = 2058.
        val count = textPaint.breakText(str, 0, str.length, true, lineWidth, null);
        var strTemp = str.substring(0, count);

        canvas.drawText(strTemp, x, heigth, textPaint);//先把本行取出的字符写到画布上；

        strTemp = str.substring(count, str.length);
        if (strTemp.length > 0) {
            lineFeed(canvas, strTemp, (heigth + textSize + 10),textPaint,lineWidth,x,textSize);
        }
    }
}
