/*
 * Lets the user create a shop or, when started with the edit action, edit or delete the Shop
 * passed in the intent. onCreate reads the intent action into action. In edit mode it fills the
 * form from the intent's Shop through initData, and only then do initView and initEvent set up the
 * screen. The confirm button checks the input with checkPara. It then either copies the form back
 * into the shared shop field and sends an edit request, or builds a new Shop and sends a create
 * request. Each request goes through ResponseTransformer and bindUntilDestroy, and a successful
 * create or edit sets RESULT_OK before finishing.
 */
package com.solsarex.zhifutong.ui.module.shop_collection

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Shop
import com.solsarex.zhifutong.service.ShopCollectionService
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.HttpObserver
import com.solsarex.zhifutong.utils.SpanUtil

class CreateShopActivity : ToolbarActivity() {

    /**
     * Intent action taken in onCreate and compared with Constant.ACTION_EDIT in both onCreate and
     * the confirm handler to choose between edit and create.
     */
    var action: String? = null

    /**
     * Shop being edited; only initData sets it, and only in edit mode, and the confirm handler
     * then changes this same object and sends it.
     */
    var shop : Shop? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_ceate_shop)
        intent.also {
            action = it.action
            // Edit mode shows the enable row and the delete button, and calls initData so shop is
            // set before any click handler dereferences it.
            if (Constant.ACTION_EDIT == action){
                setToolbarTitle("修改门店")
                findViewById<RelativeLayout>(R.id.rl_enable).visibility = View.VISIBLE
                findViewById<RoundTextView>(R.id.tv_del).visibility = View.VISIBLE
                initData()
            }else{
                findViewById<RelativeLayout>(R.id.rl_enable).visibility = View.GONE
                setToolbarTitle("创建门店")
            }
        }

        initView()
        initEvent()

    }

    fun initView(){
        // Colours the "*" in the name label, matching checkPara, which requires only the name.
        SpanUtil.setTextColorSpan(findViewById<TextView>(R.id.tv_name_label), Color.parseColor("#ef2505"), "*")

    }

    /**
     * Copies the Shop from the PARA_DATA extra into the form; the switch is checked only when
     * isEnable equals "1", so "0", null or any other value leaves it off.
     */
    fun initData(){
        shop = intent.getSerializableExtra(Constant.PARA_DATA) as Shop
        findViewById<EditText>(R.id.etv_name).setText(shop?.storeName)
        findViewById<EditText>(R.id.etv_contact_name).setText(shop?.contacts)
        findViewById<EditText>(R.id.etv_contact_phone).setText(shop?.contactsMobile)
        findViewById<EditText>(R.id.etv_remark).setText(shop?.remark)
        if("1" == shop?.isEnable){
            findViewById<Switch>(R.id.sv_enable).isChecked = true
        }else{
            findViewById<Switch>(R.id.sv_enable).isChecked = false
        }
    }

    fun initEvent(){
        findViewById<RoundTextView>(R.id.tv_del).setOnClickListener {
            // The delete request is sent only from onConfirm, after this dialog is dismissed, so
            // cancelling sends nothing.
            val dialog = CommonConfirmDialog.newInstance("" ,"确定删除门店：" + shop?.storeName + "？")
            dialog.show(supportFragmentManager ,"common")
            dialog.setOnClickListener(object : CommonConfirmDialog.OnClickListener{
                override fun onConfirm() {
                    dialog.dismiss()
                    // Needs both shop and its storeId to be non-null, which holds only after
                    // initData has run in edit mode.
                    ShopCollectionService.delShop(shop!!.storeId!!)
                            .compose(ResponseTransformer.transform())
                            .compose(bindUntilDestroy())
                            .subscribe(object : HttpObserver<Any>() {
                                override fun onSucceed(t: Any?) {
                                    ToastUtils.showShort("删除成功")
                                    finish()
                                }

                            })
                }

            })
        }

        findViewById<RoundTextView>(R.id.tv_confirm).setOnClickListener {
            if(checkPara()){
                if(Constant.ACTION_EDIT == action){
                    // Writes the form values into the same Shop received through the intent, so
                    // fields not on the form, such as storeId, are sent unchanged with the edit.
                    shop!!.apply {
                        storeName = findViewById<EditText>(R.id.etv_name).text.toString()
                        contacts = findViewById<EditText>(R.id.etv_contact_name).text.toString()
                        contactsMobile = findViewById<EditText>(R.id.etv_contact_phone).text.toString()
                        remark = findViewById<EditText>(R.id.etv_remark).text.toString()
                        // Maps the switch back to the "1"/"0" strings that initData reads.
                        isEnable = if(findViewById<Switch>(R.id.sv_enable).isChecked) "1" else "0"
                    }
                    ShopCollectionService.editShopInfo(shop!!)
                            .compose(ResponseTransformer.transform())
                            .compose(bindUntilDestroy())
                            .subscribe(object : HttpObserver<Any>() {
                                override fun onSucceed(t: Any?) {
                                    ToastUtils.showShort("修改成功")
                                    // RESULT_OK tells the caller the shop changed; the delete
                                    // success path finishes without setting a result.
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }

                            })

                }else{
                    // This local Shop shadows the field, so create mode builds a new object
                    // holding only the four text fields and never sets isEnable.
                    val shop = Shop()
                    shop.apply {
                        storeName = findViewById<EditText>(R.id.etv_name).text.toString()
                        contacts = findViewById<EditText>(R.id.etv_contact_name).text.toString()
                        contactsMobile = findViewById<EditText>(R.id.etv_contact_phone).text.toString()
                        remark = findViewById<EditText>(R.id.etv_remark).text.toString()
                    }
                    ShopCollectionService.createShop(shop)
                            .compose(ResponseTransformer.transform())
                            .compose(bindUntilDestroy())
                            .subscribe(object : HttpObserver<Any>() {
                                override fun onSucceed(t: Any?) {
                                    ToastUtils.showShort("创建成功")
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }

                            })

                }
            }

        }

    }

    /**
     * Only the shop name is required: an empty name shows a toast and returns false, which stops
     * the request, while contact, phone and remark may be blank.
     */
    fun checkPara() : Boolean{
        findViewById<EditText>(R.id.etv_name).also {
            if(TextUtils.isEmpty(it.text.toString())){
                ToastUtils.showShort("请输入门店名称")
                return false
            }

        }
        return true
    }
}
