/*
 * Edits the customer's nickname, starting from the value passed as the "name" extra. A custom
 * toolbar supplies back and save actions. Save sends the trimmed nickname through
 * UserService.modifyCusInfo. On success it writes the new name into the application's shared
 * customer info, posts that object on EventBus and closes the screen.
 */
package com.solsarex.zhifutong.ui.module.my

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.utils.HttpObserver

import org.greenrobot.eventbus.EventBus

class ResetNickActivity : ToolbarActivity() {

    /**
     * Prefill value for the nickname field; null when the extra is absent.
     */
    var mName: String? = null

    companion object {
        /**
         * Passes the current nickname under the "name" key read in onCreate.
         */
        fun start(activity: Activity, name: String) {
            val intent = Intent(activity, ResetNickActivity::class.java)
            intent.putExtra("name", name)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_reset_nick)
        mName = intent.getStringExtra("name")
        initToolbar()
        findViewById<EditText>(R.id.edit_nick).setText(mName)
    }

    private fun initToolbar() {
        // 初始化自定义标题
        val headerView: View = layoutInflater.inflate(R.layout.toolbar_mode, null)
        setToolbarContainer(headerView)
        // Back closes the screen without saving.
        headerView.findViewById<View>(R.id.iv_back).setOnClickListener { view: View? -> finish() }
        val tv_title: TextView = headerView.findViewById(R.id.tv_title)
        tv_title.text = "编辑昵称"
        val tv_record = headerView.findViewById<TextView>(R.id.tv_record)
        tv_record.text = "保存"
        tv_record.setTextColor(resources.getColor(R.color.color_ef2505))
        tv_record.setOnClickListener({
            // An empty field, or one of spaces only, is rejected; the nickname is sent trimmed.
            if (findViewById<EditText>(R.id.edit_nick).text.isNullOrBlank()) {
                ToastUtils.showShort("请输入昵称")
                return@setOnClickListener
            } else {
                // The request is sent with the field value trimmed of surrounding spaces.
                UserService.modifyCusInfo(findViewById<EditText>(R.id.edit_nick).text.toString().trim(), null)
                    .compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
                    .subscribe(object : HttpObserver<Any?>() {
                        override fun onSucceed(t: Any?) {
                            val myApplication = application as MyApplication
                            // This is the application's shared instance, so changing it in place
                            // updates every holder of that object.
                            val cusInfoV = myApplication.getCusInfoV()

                            // The field is read again here rather than taken from the request.
                            cusInfoV.nickName = findViewById<EditText>(R.id.edit_nick).text.toString().trim()
                            // Subscribers receive the same, now updated, customer-info object.
                            EventBus.getDefault().post(myApplication.getCusInfoV())

                            ToastUtils.showShort("修改成功")
                            this@ResetNickActivity.finish()
                        }

                    })
            }
        })
    }
}
