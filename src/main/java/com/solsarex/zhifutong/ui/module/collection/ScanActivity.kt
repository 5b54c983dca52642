/*
 * Scans QR codes from the live camera or from one picture picked from the gallery, then routes the
 * decoded text to a payment or web screen. judgePermission asks for storage and camera access.
 * Once access is granted it either opens the gallery picker (type "img") or starts the camera
 * preview and recognition. onStart calls it, so scanning resumes each time the screen becomes
 * visible, and onStop stops the camera. A picked image is decoded by the same scan view in
 * onActivityResult, so both sources end in onScanQRCodeSuccess, where payDecodeStr acts on only
 * the first result and closes this screen after launching the next one.
 */
package com.solsarex.zhifutong.ui.module.collection

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout

import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.solsarex.android.common.ui.activity.BaseActivity
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.blankj.utilcode.util.LogUtils
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.PictureFileUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.module.CommonWebActivity

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_scan.*

class ScanActivity : BaseActivity(), QRCodeView.Delegate{

    // Set by the first handled result so that later scan callbacks are ignored; nothing resets it.
    var isReturn: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        StatusBarUtils.translucentStatusBar(this, true)

        findViewById<RelativeLayout>(R.id.view_back).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.iv_img).setOnClickListener {
            //打开相册
            judgePermission("img")
        }

        findViewById<ImageView>(R.id.iv_light).setOnClickListener {
            // The view's tag records the flashlight: null means off and the string "state" means
            // on, and each tap flips both the light and the icon.
            val state = iv_light.tag
            if (state == null) {
                zxingview.openFlashlight() // 打开闪光灯
                iv_light.tag = "state"
                iv_light.setImageResource(R.mipmap.scan_flashlight_open)
            } else {
                if ("state" == iv_light.tag.toString()) {
                    zxingview.closeFlashlight() //关闭闪光灯
                    iv_light.tag = null
                    iv_light.setImageResource(R.mipmap.scan_flashlight_close)
                }
            }
        }

        zxingview.setDelegate(this)
    }

    override fun onStart() {
        super.onStart()
        // An empty type means any value but "img", so this starts the camera preview and
        // recognition once permission is granted.
        judgePermission("")
    }

    override fun onStop() {
        // This pairs with the restart in onStart, so the camera is stopped whenever the screen
        // stops, for example while the gallery picker is open.
        zxingview.stopCamera() // 关闭摄像头预览，并且隐藏扫描框
        super.onStop()
    }

    override fun onDestroy() {
        zxingview.onDestroy()  // 销毁二维码扫描控件
        super.onDestroy()
    }

    private fun vibrate() {
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(200)
    }

    override fun onScanQRCodeSuccess(result: String?) {
        LogUtils.i("qr_result:-------$result")
        // A picture without a readable code gives null: the user is told, and scanning goes on.
        result ?: return ToastUtils.showShort("未识别到二维码")
        payDecodeStr(result)
        vibrate()
    }

    override fun onScanQRCodeOpenCameraError() {
        Log.e("javaClass", "打开相机出错")
    }

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {

    }

    @SuppressLint("CheckResult")
    fun judgePermission(type:String){
        activity ?: throw NullPointerException()
        RxPermissions(activity!!)
            .request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            )
            .subscribe(Consumer<Boolean> { aBoolean ->
                aBoolean ?: throw NullPointerException()
                // RxPermissions emits true only when every requested permission is granted; on a
                // refusal nothing happens, so the camera stays off.
                if (aBoolean) {
                    if ("img" == type) {
                        // The picker cache is cleared before each pick. The picker allows exactly
                        // one image with no crop, compression or in-picker camera, and its result
                        // comes back under CHOOSE_REQUEST.
                        PictureFileUtils.deleteCacheDirFile(activity);
                        PictureSelector.create(activity)
                            .openGallery(PictureMimeType.ofImage())
                            .maxSelectNum(1)
                            .minSelectNum(1)
                            .selectionMode(PictureConfig.SINGLE)
                            .previewImage(true)
                            .isCamera(false)
                            .enableCrop(false)
                            .compress(false)
                            .cropCompressQuality(80)
                            .glideOverride(100, 100)
                            .withAspectRatio(1, 1)
                            .openClickSound(false)
                            .previewEggs(false)
                            .minimumCompressSize(100)
                            .forResult(PictureConfig.CHOOSE_REQUEST);
                    }else{
                        zxingview.startCamera() // 打开后置摄像头开始预览，但是并未开始识别
                        zxingview.startSpotAndShowRect() // 显示扫描框，并且开始识别
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Recognition is restarted before the result is checked, so scanning resumes even when the
        // pick was cancelled.
        zxingview.startSpotAndShowRect()
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    val selectList = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
                    // An empty selection does nothing; otherwise only the first image is decoded,
                    // and its result arrives through onScanQRCodeSuccess.
                    if (selectList.size > 0) {
                        val imgPath: String = getImagePath(selectList[0])
                        LogUtils.i("imgpath:----$imgPath")
                        zxingview.decodeQRCode(imgPath)
                    }
                }
            }
        }

    }

    private fun getImagePath(origin: LocalMedia): String {
        // For example, an image with both isCut and isCompressed true skips the first branch and
        // takes compressPath.
        return if (origin.isCut && !origin.isCompressed) {
            // 裁剪过
            origin.cutPath
        } else if (origin.isCompressed || origin.isCut && origin.isCompressed) {
            // 压缩过,或者裁剪同时压缩过,以最终压缩过图片为准
            origin.compressPath
        } else {
            // 原图
            origin.path
        }
    }

    fun payDecodeStr(code: String){
        if (isReturn){
            return
        }
        isReturn = true
        // Text that is not an http or https link is treated as a raw payment code and passed to
        // PayCheckActivity unchanged.
        if(!code.startsWith("http://") && !code.startsWith("https://")){
            PayCheckActivity.start(this, code)
            finish()
            return
        }
        // For example, a link containing /getcode.php? with the query id=42 opens PayCheckActivity
        // with "42".
        if(code.contains("/getcode.php?")){
            val uri = Uri.parse(code)
            // Without an "id" the link is no collection code, and opens in the web screen below.
            val id: String? = uri.getQueryParameter("id")
            if (id != null) {
                PayCheckActivity.start(this, id)
                finish()
                return
            }
        }
        // Every other link opens in CommonWebActivity, and this screen closes.
        CommonWebActivity.start(this,code,false)
        finish()
    }
}
