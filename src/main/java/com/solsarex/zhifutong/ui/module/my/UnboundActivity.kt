/*
 * Removes a settlement account once the user types a six-character password on a custom keyboard.
 * The hidden input etv_pwd receives keys from KeyboardHelper_Base, and a TextWatcher mirrors each
 * character into one of six RoundTextView boxes. When all six are filled, onDone fetches a public
 * key, encrypts the password with it and sends the deletion request. On success the index passed
 * to start is returned to the caller; on failure the input is cleared so the user can retry.
 */
package com.solsarex.zhifutong.ui.module.my

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.service.BankService
import com.solsarex.zhifutong.service.CommonService
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView
import com.solsarex.zhifutong.utils.HttpObserver
import com.solsarex.zhifutong.utils.RsaUtils
import com.solsarex.zhifutong.utils.keyboard.KeyboardHelper_Base

import kotlinx.android.synthetic.main.activity_unbound.*

/**
 * @Description: 解绑
 */
class UnboundActivity : ToolbarActivity() {

    companion object {
        /**
         * Launches the screen for a result with request code 5202; index is handed back in the
         * result data on success.
         */
        fun start(activity: Activity, settleAcctId: String, index: Int) {
            val intent = Intent(activity, UnboundActivity::class.java)
            intent.putExtra("settleAcctId", settleAcctId)
            intent.putExtra("index", index)
            activity.startActivityForResult(intent, 5202)
        }
    }

    private lateinit var keyboardHelperBase: KeyboardHelper_Base
    private var mPwdList: ArrayList<RoundTextView> = ArrayList()

    private var settleAcctId: String? = null
    // -1 means no index was passed, and in that case no result data is set.
    private var index = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_unbound)
        settleAcctId = intent.getStringExtra("settleAcctId")
        index = intent.getIntExtra("index", -1)
        setToolbarTitle("")
        initKeyboard()
    }


    private fun initKeyboard() {
        keyboardHelperBase = KeyboardHelper_Base(this, keyboard_view)
        keyboardHelperBase.setXml(R.xml.keyboard_pwd)
        keyboardHelperBase.attachTo(etv_pwd)
        mPwdList.clear()
        mPwdList.add(tv_pwd1)
        mPwdList.add(tv_pwd2)
        mPwdList.add(tv_pwd3)
        mPwdList.add(tv_pwd4)
        mPwdList.add(tv_pwd5)
        mPwdList.add(tv_pwd6)
        etv_pwd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // pwd holds the entered text itself, not a count.
                val pwd = etv_pwd.text.toString()
                // Each box shows the character at its own position or is blanked, so deleting or
                // clearing input also empties the trailing boxes.
                mPwdList.forEachIndexed { index, roundTextView ->
                    if (index < pwd.length) {
                        roundTextView.text = pwd[index].toString()
                    } else {
                        roundTextView.text = ""
                    }
                }
                // Fires only when the length equals the box count exactly. The watcher runs after
                // every change, including the clear on failure, which drops the length to 0.
                if (pwd.length == mPwdList.size) {
                    onDone(pwd)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    fun onDone(code: String) {
        CommonService.getPublicKey()
            .compose(ResponseTransformer.transform())
            .compose(bindUntilDestroy())
            .flatMap {
                SpUtils.put("sp_public_key", it)
                // The password is encrypted as its UTF-8 bytes with the freshly fetched key, and
                // the key object is also cached under sp_public_key.
                val encryptByPublicKey = RsaUtils.encryptByPublicKey(code.toByteArray(), it?.publicKey)
                BankService.settleAcctsDel(settleAcctId!!, encryptByPublicKey)
                    .compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
            }
            .subscribe(object : HttpObserver<Any>() {
                override fun onSucceed(t: Any?) {
                    ToastUtils.showShort("删除成功")
                    if (index != -1) {
                        val intent = Intent()
                        intent.putExtra("index", index)
                        setResult(Activity.RESULT_OK, intent)
                    }
                    // finish runs whether or not a result was set. With index -1 the caller gets
                    // the default canceled result.
                    finish()
                }

                override fun onFailed(e: Throwable?, errMsg: String?) {
                    super.onFailed(e, errMsg)
                    etv_pwd.text.clear()
                }
            })
    }
}
