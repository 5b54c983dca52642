/*
 * Collects a six-character payment password typed twice on a custom on-screen keyboard and returns
 * it to the caller as a "pwd" result extra. onCreate can prefill both fields from an incoming
 * "pwd" extra, wires the confirm and show/hide buttons, then calls initKeyboard. initKeyboard
 * points one shared keyboard helper at whichever field row was last touched and subscribes to text
 * changes. Each change trims the field, updates its hint and calls checkConfirm, which sets the
 * mConfirmEnabled flag that the confirm click handler reads.
 */
package com.solsarex.zhifutong.ui.module.authentication

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View

import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.jakewharton.rxbinding2.widget.RxTextView
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.utils.keyboard.KeyboardHelper_Base

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_set_pay_pwd.*

class SetPayPwdActivity : ToolbarActivity() {
    // True while both fields show their characters in plain text, false while masked.
    private var mSeeFlag: Boolean = false

    // Written only by checkConfirm and read by the confirm click handler, so clicks count only
    // when both fields hold exactly six characters.
    private var mConfirmEnabled: Boolean = true

    private lateinit var keyboardHelperBase: KeyboardHelper_Base

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_set_pay_pwd)
        setToolbarTitle("设置支付密码")
        val pwd = intent.getStringExtra("pwd")
        if (!pwd.isNullOrEmpty()) {
            etv_pwd.setText(pwd)
            etv_pwd2.setText(pwd)
        }
        // Hints show only when nothing was prefilled, since a prefilled field already has text.
        tv_pwd_hint.visibility = if (pwd.isNullOrEmpty()) View.VISIBLE else View.GONE
        tv_pwd_hint2.visibility = if (pwd.isNullOrEmpty()) View.VISIBLE else View.GONE
        initKeyboard()
        tv_confirm.setOnClickListener {
            // Clicks are ignored while checkConfirm reports a field that is not exactly six
            // characters long.
            if (!mConfirmEnabled) return@setOnClickListener
            val confirmPwd =  etv_pwd.text.toString()
            // A mismatch only shows a toast and leaves the screen open, so the user can correct
            // either field.
            if (confirmPwd != etv_pwd2.text.toString()) {
                ToastUtils.show("支付密码不一致")
                return@setOnClickListener
            }
            val intent = Intent()
            intent.putExtra("pwd", confirmPwd)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        img_see.setOnClickListener {
            // One flag drives both fields, so they are always masked or unmasked together.
            mSeeFlag = !mSeeFlag
            if (mSeeFlag) {
                img_see.setImageResource(R.mipmap.wallet_icon_visible)
                etv_pwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                etv_pwd2.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                img_see.setImageResource(R.mipmap.wallet_icon_invisible)
                etv_pwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                etv_pwd2.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
        }
    }

    private fun initKeyboard() {
        // A single helper serves both fields, and attachTo switches which field receives its keys.
        keyboardHelperBase = KeyboardHelper_Base(this, keyboard_view)
        keyboardHelperBase.setXml(R.xml.keyboard_pwd)
        keyboardHelperBase.attachTo(etv_pwd)
        // The first field starts as the active one, marked by the highlighted underline.
        v_line_1.setBackgroundResource(R.color.color_ef2505)
        v_line_2.setBackgroundResource(R.color.gray_dd)

        // Returning true consumes the touch, so only this handler reacts; it moves the keyboard to
        // the first field and swaps the underline colours.
        view_pwd.setOnTouchListener { _, _ ->
            keyboardHelperBase.attachTo(etv_pwd)
            v_line_1.setBackgroundResource(R.color.color_ef2505)
            v_line_2.setBackgroundResource(R.color.gray_dd)
            true
        }
        view_pwd2.setOnTouchListener { _, _ ->
            keyboardHelperBase.attachTo(etv_pwd2)
            v_line_2.setBackgroundResource(R.color.color_ef2505)
            v_line_1.setBackgroundResource(R.color.gray_dd)
            true
        }
        // Passwords are limited to 6 characters
        RxTextView.afterTextChangeEvents(etv_pwd)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val pwd = etv_pwd.text.toString()
                    val len = pwd.length
                    // Trimming calls setText, which fires a second event. For example, "1234567"
                    // becomes "123456", and the next pass sees length 6 and leaves it alone.
                    if (len > 6) {
                        etv_pwd.setText(pwd.substring(0, 6))
                    }
                    tv_pwd_hint.visibility = if (pwd.isEmpty()) View.VISIBLE else View.GONE
                    checkConfirm()
                }
        RxTextView.afterTextChangeEvents(etv_pwd2)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val pwd2 = etv_pwd2.text.toString()
                    val len2 = pwd2.length
                    if (len2 > 6) {
                        etv_pwd2.setText(pwd2.substring(0, 6))
                    }
                    tv_pwd_hint2.visibility = if (pwd2.isEmpty()) View.VISIBLE else View.GONE
                    checkConfirm()
                }
    }

    private fun checkConfirm() {
        val pwd = etv_pwd.text.toString()
        val pwd2 = etv_pwd2.text.toString()
        // Both fields must be exactly six characters. For example, "12345" and "123456" disable
        // the button.
        if (pwd.length == 6 && pwd2.length == 6) {
            mConfirmEnabled = true
            tv_confirm.setRvBackgroundColor(Color.parseColor("#ef2505"))
        } else {
            mConfirmEnabled = false
            // The same red with an added alpha byte draws the button translucent, showing that it
            // is disabled.
            tv_confirm.setRvBackgroundColor(Color.parseColor("#4def2505"))
        }
    }
}
