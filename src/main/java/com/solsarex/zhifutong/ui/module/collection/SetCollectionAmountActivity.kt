/*
 * Lets the user enter a collection amount through a custom number keyboard attached to the amount
 * field, and an optional remark through a dialog. Pressing the keyboard's finish key checks the
 * amount. If the amount passes, the screen returns it with the remark to the caller through
 * setResult and closes. The remark text shown on screen is what both the dialog and the returned
 * result read.
 */
package com.solsarex.zhifutong.ui.module.collection

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.NumberUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.FloorValueFilter
import com.solsarex.zhifutong.utils.keyboard.KeyboardHelper_Base

/**
 * 设置金额
 */
class SetCollectionAmountActivity : ToolbarActivity() {

    private lateinit var keyboardHelperBase: KeyboardHelper_Base
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this,true)
        setContentView(R.layout.activity_set_collection_amount)
        setToolbarTitle("设置金额")
        // Assigning a new array replaces any filters set on the field in the layout, so this one
        // filter is the only one applied.
        val filters = arrayOfNulls<InputFilter>(1)
        filters[0] = FloorValueFilter().setDigits(2)
        findViewById<EditText>(R.id.etv_amount).filters = filters
        
        findViewById<TextView>(R.id.tv_add_remark).setOnClickListener { 
            showRemarkDialog()
        }
        initKeyBoard()
    }


    private fun showRemarkDialog() {
        val dialog = AlertDialog.Builder(this).create()
        val view = layoutInflater.inflate(R.layout.dialog_collection_remark,null)
        val etvContent = view.findViewById<EditText>(R.id.etv_content)
        // The current remark pre-fills the dialog, with the cursor placed at its end, so editing
        // starts from what is already shown.
        if (findViewById<TextView>(R.id.tv_remark).text.toString().isNotEmpty()){
            etvContent.setText(findViewById<TextView>(R.id.tv_remark).text.toString())
            etvContent.setSelection(etvContent.text.toString().length)
        }
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener { 
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.tv_confirm).setOnClickListener { 
            findViewById<TextView>(R.id.tv_remark).text = etvContent.text.toString()
            // An emptied remark hides the remark line and resets the link to its add label;
            // otherwise the line shows and the link becomes an edit action.
            if (etvContent.text.toString().isEmpty()){
                findViewById<TextView>(R.id.tv_remark).visibility = View.GONE
                findViewById<TextView>(R.id.tv_add_remark).text = "添加收款备注"
            }else{
                findViewById<TextView>(R.id.tv_remark).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_add_remark).text = "修改"
            }
            dialog.dismiss()
        }

        dialog.setView(view)
        
        dialog.show()
    }

    private fun initKeyBoard() {
        keyboardHelperBase = KeyboardHelper_Base(this, findViewById(R.id.keyboard_view))
        keyboardHelperBase.setXml(R.xml.keyboardnumber)
        keyboardHelperBase.attachTo(findViewById(R.id.etv_amount))
        keyboardHelperBase.setOnClickListener(object : KeyboardHelper_Base.OnClickListener {
            override fun onFinish() {
                val value: String = findViewById<EditText>(R.id.etv_amount).text.toString()
                val remark: String = findViewById<TextView>(R.id.tv_remark).text.toString()
                // Any parsed value below 0.01 is rejected, so 0, 0.005 or a negative amount all
                // show the toast and the screen stays open.
                if(NumberUtils.toFloat(value) == 0f || NumberUtils.toFloat(value) < 0.01f){
                    ToastUtils.showShort("请输入有效值")
                    return
                }
                // A value equal to Constant.MONEY_LIMIT_MAX still passes, because only greater
                // values are refused.
                if(NumberUtils.toFloat(value) > Constant.MONEY_LIMIT_MAX){
                    ToastUtils.show("最大金额不超过${Constant.MONEY_LIMIT_MAX}")
                    return
                }
                val intent = Intent()
                // The amount is returned as the typed text, not the parsed float, under the keys
                // the caller reads: "amount" and "remark".
                intent.putExtra("amount", value)
                intent.putExtra("remark", remark)
                setResult(RESULT_OK,intent)
                finish()
            }

            // The keyboard's other keys have no effect on this screen.
            override fun onSub() {}
            override fun onAdd() {}
            override fun onMul() {}
            override fun onNext() {}
        })
    }
}
