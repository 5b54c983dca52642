/*
 * Configures one two-field password form either for a login password (type "1") or for a payment
 * password (any other type). Login mode takes text of up to 16 characters and hides the payment
 * tip. Payment mode takes up to 6 digits and shows the tip. The type lives in the fragment
 * arguments. onInit applies it once the view exists.
 */
package com.solsarex.zhifutong.ui.module.my

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView

import cn.solsarex.android.common.ui.fragment.ProgressFragment

import com.solsarex.zhifutong.R

class ResetFragment() : ProgressFragment() {

    /**
     * Goes through the property setter, so the type ends up in the arguments.
     */
    constructor(type: String) : this() {
        resetType = type
    }

    /**
     * Kept in the arguments, so a fragment that the system recreates (through the empty
     * constructor) gets it back.
     */
    var resetType: String
        get() = arguments?.getString("type").orEmpty()
        set(value) {
            // Replaces the whole arguments bundle, so any other argument set earlier is dropped.
            arguments = Bundle().apply { putString("type", value) }
        }

    /**
     * Nothing is fetched; the form is set up entirely in onInit.
     */
    override fun onLoad() {
    }

    /**
     * The view exists by now, which initView needs because requireView throws without one.
     */
    override fun onInit(view: View?, savedInstanceState: Bundle?) {
        initView()
    }

    fun initView() {
        // A missing type reads as "", which selects the payment form below.
        if ("1" == resetType) {
            requireView().findViewById<TextView>(R.id.tv_pay_pwd_tips).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.edit_pwd).hint = "请输入新的登录密码(8-16位字符)"
            requireView().findViewById<EditText>(R.id.edit_pwd_re).hint = "请再次确认登录密码"

            requireView().findViewById<EditText>(R.id.edit_pwd).inputType = (InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD)
            requireView().findViewById<EditText>(R.id.edit_pwd_re).inputType = (InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD)

            // This caps the length only; the 8-character minimum in the hint is not enforced here.
            requireView().findViewById<EditText>(R.id.edit_pwd).filters = arrayOf(InputFilter.LengthFilter(16))
            requireView().findViewById<EditText>(R.id.edit_pwd_re).filters = arrayOf(InputFilter.LengthFilter(16))

        } else {
            requireView().findViewById<TextView>(R.id.tv_pay_pwd_tips).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.edit_pwd).hint = "请输入新的支付密码"
            requireView().findViewById<EditText>(R.id.edit_pwd_re).hint = "请再次确认支付密码"

            requireView().findViewById<EditText>(R.id.edit_pwd).inputType = (InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD)
            requireView().findViewById<EditText>(R.id.edit_pwd_re).inputType = (InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD)

            // Six digits matches the numeric-password input type set above.
            requireView().findViewById<EditText>(R.id.edit_pwd).filters =
                arrayOf(InputFilter.LengthFilter(6))
            requireView().findViewById<EditText>(R.id.edit_pwd_re).filters = arrayOf(InputFilter.LengthFilter(6))
        }
    }


    /**
     * The layout must contain the tip and both password fields looked up in initView.
     */
    override fun onCreateContentResId(): Int {
        return R.layout.frag_reset
    }

}
