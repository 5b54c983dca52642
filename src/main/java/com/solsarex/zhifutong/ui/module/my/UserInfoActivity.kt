/*
 * Shows the signed-in customer's profile (nickname, avatar and phone number), lets the user edit
 * it, and offers logout. On create the screen fetches the profile from UserService, stores it on
 * the application through setCusInfoV, posts it on EventBus and draws it. The activity is itself
 * subscribed to CusInfo events, so every such post, its own included, also ends in onShopEvent
 * redrawing the views. Tapping the avatar requests storage and camera permission and opens a
 * single-image picker; the chosen file passes through onActivityResult and getImagePath into
 * uploadImageData. A successful upload is followed by a profile update with the new URL, after
 * which the application's cached profile is patched and reposted.
 */
package com.solsarex.zhifutong.ui.module.my

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.CommonUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.PictureFileUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.CusInfo
import com.solsarex.zhifutong.entity.UploadResult
import com.solsarex.zhifutong.service.CommonService
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.module.login.LoginByPwdActivity
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import com.solsarex.zhifutong.utils.HttpObserver

import io.reactivex.functions.Consumer

import java.io.File

import kotlinx.android.synthetic.main.activity_user_info.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserInfoActivity : ToolbarActivity() {
    /**
     * Set only by a successful profile load or an incoming CusInfo event; reading it before then
     * throws, so the nickname click checks isInitialized first.
     */
    lateinit var userInfo: CusInfo
    lateinit var  avatorUrl : String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this@UserInfoActivity, true)
        setContentView(R.layout.activity_user_info)
        setToolbarTitle("个人信息")
        // Registered before the profile request, so the CusInfo that initData posts on success is
        // delivered back to onShopEvent as well; onDestroy undoes this registration.
        EventBus.getDefault().register(this)
        initData()

        rl_nick.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Until the profile has arrived there is no nickname to edit, and the tap does
                // nothing. An empty string is passed when no nickname is set.
                if (!this@UserInfoActivity::userInfo.isInitialized) return
                ResetNickActivity.start(this@UserInfoActivity, if (userInfo.nickName == null) "" else userInfo.nickName!!)
            }
        })

        iv_avator.setOnClickListener { judgePermission() }

        // Only the dialog's onConfirm callback is handled here, and it is the single path in this
        // screen that clears the cached profile and opens the login screen.
        btn_logout.setOnClickListener {
            var dialog = CommonConfirmDialog.newInstance("", "是否退出登录")
            dialog.show(supportFragmentManager, "common")
            dialog.setOnClickListener(object :CommonConfirmDialog.OnClickListener{
                override fun onConfirm() {
                    dialog.dismiss()
                    (application as MyApplication).setCusInfoV(null)
                    LoginByPwdActivity.startForInvalid(this@UserInfoActivity,null)
                }
            })
        }

    }


    private fun initData() {
        // The request passes through ResponseTransformer.transform() and bindUntilDestroy() before
        // HttpObserver hands the payload to onSucceed.
        UserService.getCusInfo()
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<CusInfo?>() {
                    override fun onSucceed(t: CusInfo?) {
                        // A null success payload throws here; userInfo stays unset until this
                        // runs, and the nickname click waits for it.
                        userInfo = t!!
                        (application as MyApplication).setCusInfoV(userInfo)
                        // Because this activity is subscribed, the post also reaches onShopEvent,
                        // so initView runs once directly below and once more from the event.
                        EventBus.getDefault().post(userInfo)
                        initView()
                    }
                })
    }

    /**
     * Reads userInfo, so it may only run after userInfo is assigned. Glide draws the head image
     * circle-cropped and falls back to default_portrait_c when loading fails; the mobile number is
     * shown as returned by CommonUtils.desensitizeDelectronicsAccountNo.
     */
    private fun initView() {
        tv_name.text = userInfo.nickName
        Glide.with(this)
                .load(userInfo.headImage)
                .error(R.mipmap.default_portrait_c)
                .circleCrop()
                .into(iv_avator)
        tv_phone.text = CommonUtils.desensitizeDelectronicsAccountNo(userInfo.mobile)

    }


    private fun test(){

        tv_name.text = "示例商户"
        tv_phone.text = "100******00"
        avatorUrl = "https://t7.baidu.com/it/u=334080491,3307726294&fm=193&f=GIF"
        Glide.with(this)
                .load(avatorUrl)
                .circleCrop()
                .into(iv_avator)
    }


    /**
     * Receives every CusInfo posted on the default bus on the main thread, including this
     * activity's own posts after loading the profile and after changing the avatar, and redraws
     * from it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShopEvent(cusInfo: CusInfo) {
        userInfo = cusInfo
        initView()
    }



    /**
     * 获取压缩、裁剪、原图任意一张图片
     * 注意：当设置的压缩，裁剪不起作用时，这里还是获取不到值，所以相应的压缩，裁剪需要三选一
     */
    private fun getImagePath(origin: LocalMedia): String {
        // Example: a cropped but uncompressed pick gives cutPath, a compressed pick gives
        // compressPath whether or not it was cropped, and a pick with neither flag gives the
        // original path.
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

    fun uploadImageData( imagePath: String) {
        val file = File(imagePath);
        // A missing file stops here with a toast, and no request is sent.
        if (!file.exists()) {
            ToastUtils.showShort("文件不存在，请修改文件路径")
            return
        }
        // Upload and profile update run in sequence, because the second request needs the URL
        // returned by the first.
        CommonService.uploadImage(file)
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<MutableList<UploadResult>>() {
                    protected override fun onBefore() {
                        super.onBefore()
                        ToastUtils.show("正在上传...")
                    }

                    override fun onSucceed(t: MutableList<UploadResult>?) {
                        ToastUtils.showShort("上传成功")
                        // Only the first UploadResult is used. The avatar view shows it right
                        // away, without the circle crop or error image that initView applies.
                        val imgResult = t!![0]
                        Glide.with(this@UserInfoActivity)
                                .load(imgResult.url)
                                .into(iv_avator)

                        //要修改cusinfo啊
                        UserService.modifyCusInfo(null, imgResult.url)
                                .compose(ResponseTransformer.transform())
                                .compose(bindUntilDestroy())
                                .subscribe(object : HttpObserver<Any?>() {
                                    override fun onSucceed(t: Any?) {
                                        val myApp = application as MyApplication
                                        // Patches the profile cached on the application rather
                                        // than userInfo. The repost then reaches onShopEvent,
                                        // which replaces userInfo with that object and redraws
                                        // with the circle crop.
                                        myApp.getCusInfoV().headImage = imgResult.url
                                        EventBus.getDefault().post(myApp.getCusInfoV())
                                        ToastUtils.showShort("修改成功")
                                    }
                                })
                    }
                })
    }


    /**
     * 注意：当设置的压缩 或者 裁剪 或者同时设置不起作用时
     * 需要采用原图
     *（即：未配置.isCompress(true) 或者未设置 Option UCrop.Options或者没有设置.enableCrop(true) ）
     * 获取.getCutPath() 或者 .getCompressPath());
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results return here before any request code is checked.
        if (resultCode != RESULT_OK) {
            return
        }


        when (requestCode) {
            PictureConfig.CHOOSE_REQUEST -> {
                // Only the first selected item is uploaded; an empty selection does nothing.
                val localMedia = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
                if (null != localMedia && localMedia.size > 0) {
                    val first = localMedia[0]
                    val imagePath = getImagePath(first)
                    //上传头像
                    uploadImageData(imagePath)
                }
            }
        }
    }



    /**
     * 判断是否有权限
     */
    fun judgePermission() {
        // Both permissions are requested together, and the Boolean emitted is true only when all
        // of them are granted; otherwise a toast is shown and the picker stays closed.
        RxPermissions(activity!!).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .subscribe(object : Consumer<Boolean>  {
                    override fun accept(result: Boolean?) {
                        if (result!!) {
                            // Clears the picker's cache directory before opening the picker again.
                            PictureFileUtils.deleteCacheDirFile(activity)
                            // Picker setup: exactly one image from gallery or camera, cropped to
                            // 1:1 and compressed, with images under the minimumCompressSize
                            // threshold left uncompressed. The result returns through
                            // onActivityResult under CHOOSE_REQUEST.
                            PictureSelector.create(activity)
                                    .openGallery(PictureMimeType.ofImage())
                                    .maxSelectNum(1)
                                    .minSelectNum(1)
                                    .selectionMode(PictureConfig.SINGLE)
                                    .previewImage(true)
                                    .isCamera(true)
                                    .enableCrop(true)
                                    .compress(true)
                                    .cropCompressQuality(80)
                                    .glideOverride(100, 100)
                                    .withAspectRatio(1, 1)
                                    .openClickSound(false)
                                    .previewEggs(false)
                                    .minimumCompressSize(100)
                                    .forResult(PictureConfig.CHOOSE_REQUEST)
                        } else {
                            ToastUtils.showShort("读取内存卡权限被拒绝")
                        }
                    }
                })
    }



        override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate so the bus no longer holds a reference to the
        // destroyed activity.
        EventBus.getDefault().unregister(this)
    }



}
