/*
 * Runs the message settings screen. Each time the screen resumes it fetches the push config from
 * the server, caches it in SpUtils under "sp_push_config" and sets the sv_flag switch to the
 * inverse of isUse. Turning the switch sends the new enabled state and, once the config is loaded,
 * updates and re-caches the shared entity. The clear-all row asks for confirmation before calling
 * clearAllMsg, and every request is bound to the activity's destruction.
 */
package com.solsarex.zhifutong.ui.module.message

import android.os.Bundle

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.MessageItem
import com.solsarex.zhifutong.entity.MsgPushConfigEntity
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import com.solsarex.zhifutong.utils.HttpObserver

import kotlinx.android.synthetic.main.activity_msg_setting.*

import org.greenrobot.eventbus.EventBus

class MsgSettingActivity : ToolbarActivity() {
    /**
     * Assigned only when getConfig succeeds, and replaced on every resume; the handlers below must
     * check isInitialized before reading it.
     */
    lateinit var msgPushConfigEntity: MsgPushConfigEntity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_msg_setting)
        setToolbarTitle("设置")
        view_push_setting.setOnClickListener{
            // Until getConfig has succeeded there is no config to edit, and the tap does nothing.
            if (this@MsgSettingActivity::msgPushConfigEntity.isInitialized) {
                MsgPushSettingActivity.start(this@MsgSettingActivity, msgPushConfigEntity)
            }
        }
        // A checked switch means push is off, so the requested state is always !isChecked.
        sv_flag.setOnCheckedChangeListener { _, isChecked ->
            if(this@MsgSettingActivity::msgPushConfigEntity.isInitialized){
                if (!isChecked == msgPushConfigEntity.isUse) return@setOnCheckedChangeListener
            }
            UserService.isOpenPushMsg(!isChecked).compose(ResponseTransformer.transform()).compose(bindUntilDestroy()).subscribe(object : HttpObserver<Any>(){
                override fun onSucceed(t: Any?) {
                    ToastUtils.showShort("设置成功")
                    // If the config has not loaded yet, the server change still succeeds, but the
                    // local entity and cache stay as they were.
                    if(this@MsgSettingActivity::msgPushConfigEntity.isInitialized){
                        msgPushConfigEntity.isUse = !isChecked
                        SpUtils.put("sp_push_config",msgPushConfigEntity)
                        EventBus.getDefault().post(MessageItem())
                    }
                }
            })
        }
        tv_clear_all.setOnClickListener {
            val dialog = CommonConfirmDialog.newInstance("", "是否清空全部消息")
            dialog.show(supportFragmentManager, "common")
            dialog.setOnClickListener(object : CommonConfirmDialog.OnClickListener {
                override fun onConfirm() {
                    // Dismisses the dialog before the request starts, so a failed clear leaves
                    // nothing on screen but the observer's handling.
                    dialog.dismiss()
                    UserService.clearAllMsg().compose(ResponseTransformer.transform()).compose(bindUntilDestroy()).subscribe(object : HttpObserver<Any>(){
                        override fun onSucceed(t: Any?) {
                            ToastUtils.showShort("清空成功")
                        }
                    })
                }

            })
        }
    }

    private fun getConfig(){
        UserService.getMsgPushConfig().compose(ResponseTransformer.transform()).compose(bindUntilDestroy()).subscribe(object : HttpObserver<MsgPushConfigEntity>(){
            override fun onSucceed(t: MsgPushConfigEntity?) {
                // The non-null assertion throws if a success delivers a null body.
                msgPushConfigEntity = t!!
                SpUtils.put("sp_push_config",t)
                sv_flag.isChecked = !msgPushConfigEntity.isUse
            }
        })
    }

    override fun onResume() {
        super.onResume()
        getConfig()
    }
}
