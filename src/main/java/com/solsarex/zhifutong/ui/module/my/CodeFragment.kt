/*
 * Collects a six-digit verification code by typing into one EditText, edit_code, whose text is
 * mirrored into six TextView boxes. The code is then passed to the constructor callback. onInit
 * wires the views and listeners. Each text change stores the text in mCode and redraws the boxes
 * through codeViewBack. Once six or more characters are present, the keyboard is hidden and
 * inputPwd runs; it clears the field and then invokes onCodeEntered.
 */
package com.solsarex.zhifutong.ui.module.my

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import cn.solsarex.android.common.ui.fragment.ProgressFragment
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.utils.ClickUtils
import com.solsarex.zhifutong.utils.keyboard.KeyboardHelper_Base

/**
 * 获取验证码
 * @param callback 输入满 6 位验证码后的回调
 */
class CodeFragment(callback:(code : String) ->Unit ) : ProgressFragment() {
    override fun onLoad() {

    }

    /**
     * Public and mutable, so a caller may replace the handler after construction; it starts as the
     * constructor callback.
     */
    var onCodeEntered: (String) -> Unit = callback

    /**
     * Box views in display order, so index 0 shows the first character; filled in initPwdView and
     * read by codeViewBack.
     */
    private val mPwdList = ArrayList<TextView>()
    /**
     * Latest full text of edit_code, updated on every change before the boxes are redrawn.
     */
    private var mCode = ""

    /**
     * initPwdView runs first so the listeners exist; test then writes fixed text into tv_phone and
     * tv_time.
     */
    override fun onInit(view: View, savedInstanceState: Bundle?) {
        initPwdView()
        test()
    }

    private fun initPwdView() {
        requireView().findViewById<EditText>(R.id.edit_code).requestFocus()
        forceOpenSoftKeyboard(context)
        // Clearing first keeps the list at exactly six entries if onInit runs again for a new
        // view.
        mPwdList.clear()
        mPwdList.add(requireView().findViewById(R.id.tv_p_1))
        mPwdList.add(requireView().findViewById(R.id.tv_p_2))
        mPwdList.add(requireView().findViewById(R.id.tv_p_3))
        mPwdList.add(requireView().findViewById(R.id.tv_p_4))
        mPwdList.add(requireView().findViewById(R.id.tv_p_5))
        mPwdList.add(requireView().findViewById(R.id.tv_p_6))
        // The boxes only display the EditText's text, so tapping any of them refocuses edit_code
        // and reopens the keyboard.
        requireView().findViewById<TextView>(R.id.tv_p_1).setOnClickListener {
            requireView().findViewById<EditText>(R.id.edit_code).requestFocus()
            forceOpenSoftKeyboard(context)
        }
        requireView().findViewById<TextView>(R.id.tv_p_2).setOnClickListener {
            requireView().findViewById<EditText>(R.id.edit_code).requestFocus()
            forceOpenSoftKeyboard(context)
        }
        requireView().findViewById<TextView>(R.id.tv_p_3).setOnClickListener {
            requireView().findViewById<EditText>(R.id.edit_code).requestFocus()
            forceOpenSoftKeyboard(context)
        }
        requireView().findViewById<TextView>(R.id.tv_p_4).setOnClickListener {
            requireView().findViewById<EditText>(R.id.edit_code).requestFocus()
            forceOpenSoftKeyboard(context)
        }
        requireView().findViewById<TextView>(R.id.tv_p_5).setOnClickListener {
            requireView().findViewById<EditText>(R.id.edit_code).requestFocus()
            forceOpenSoftKeyboard(context)
        }
        requireView().findViewById<TextView>(R.id.tv_p_6).setOnClickListener {
            requireView().findViewById<EditText>(R.id.edit_code).requestFocus()
            forceOpenSoftKeyboard(context)
        }
        requireView().findViewById<TextView>(R.id.tv_time).setOnClickListener {
            val view = requireView().findViewById<TextView>(R.id.tv_time)
            if(ClickUtils.isFastDoubleClick(view.id)){
                return@setOnClickListener
            }
        }
        requireView().findViewById<EditText>(R.id.edit_code).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                mCode = p0.toString()
                codeViewBack()
                // After the sixth character the keyboard is hidden and the code submitted.
                // inputPwd clears the field, which fires this listener again with empty text and
                // resets mCode and every box.
                if(p0?.length!! >= 6){
                    KeyboardHelper_Base.hideSystemSofeKeyboard(context, requireView().findViewById(R.id.edit_code))
                    inputPwd(mCode)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
    }
    private fun forceOpenSoftKeyboard(context: Context?) {
        //切换软键盘显示
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput flips the current keyboard state, so calling it while the keyboard is
        // already showing hides it instead.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS)
    }
    private fun codeViewBack(){
        // i is the index of the next empty box. With mCode "12", box 2 gets shape_ef25 and the
        // other boxes get shape_c5; boxes 0 and 1 show '1' and '2', and the rest are blank. At
        // length 6, no index equals i, so every box gets shape_c5.
        val i = mCode.length
        for ((index,value) in mPwdList.withIndex()){
            if(index == i){
                value.setBackgroundResource(R.drawable.shape_ef25)
            }else{
                value.setBackgroundResource(R.drawable.shape_c5)
            }
            if(index < mCode.length){
                value.text = mCode[index].toString()
            }else{
                value.text = ""
            }
        }
    }
    //调用输入接口
    private fun inputPwd(code: String) {
        // The field is cleared before the callback runs, and the callback still gets the full code
        // because it was passed in as a parameter.
        clearPwd()
        onCodeEntered.invoke(code)
    }

    private fun clearPwd() {
        val code = requireView().findViewById<EditText>(R.id.edit_code)
        code.text.clear()
    }

    override fun onCreateContentResId(): Int {
        return R.layout.frag_code
    }

    private fun test(){
        val tv = requireView().findViewById<TextView>(R.id.tv_phone)
        tv.text = "136******09"
        val time = requireView().findViewById<TextView>(R.id.tv_time)
        time.text = "43秒后重新发送"
    }
}
