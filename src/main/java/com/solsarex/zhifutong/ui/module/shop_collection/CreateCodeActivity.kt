/*
 * Shows a form that creates a new shop collection code, or edits or deletes an existing one. The
 * mode depends on whether a "shopCollection" extra arrives. Without it, the user picks a store
 * through ShopListActivity and the choice comes back in onActivityResult. With it, the form is
 * prefilled, the store is locked and delete is shown. Confirm runs checkPara, then calls
 * createCode or editCode on ShopCollectionService. The shop and mShopCollection fields carry the
 * state between these steps.
 */
package com.solsarex.zhifutong.ui.module.shop_collection

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.Shop
import com.solsarex.zhifutong.entity.ShopCollection
import com.solsarex.zhifutong.service.ShopCollectionService
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.HttpObserver
import com.solsarex.zhifutong.utils.SpanUtil
import kotlinx.android.synthetic.main.activity_create_code.*

class CreateCodeActivity : ToolbarActivity() {
    // The chosen store, null until one is picked or initView builds it from the collection;
    // checkPara refuses to submit while it is null.
    var shop: Shop? = null
    // Non-null means edit mode: it locks the store row, enables delete and sends confirm to
    // editCode instead of createCode.
    var mShopCollection: ShopCollection? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_create_code)
        setToolbarTitle("创建收款码")
        // The red asterisks mark the two fields that checkPara requires: the name and the store.
        SpanUtil.setTextColorSpan(tv_name_label, Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(tv_label_shop, Color.parseColor("#ff0000"), "*")
        initEvent()

        // The start() helper below puts this extra; a launch without it leaves mShopCollection
        // null and the screen in create mode.
        val serializableExtra = intent.getSerializableExtra("shopCollection")
        if (serializableExtra != null) {//修改
            mShopCollection = serializableExtra as ShopCollection
            tv_del.visibility = View.VISIBLE
            setToolbarTitle("修改收款码")
            // Hiding the arrow and greying the store name match the click handler, which ignores
            // taps on the store row in edit mode.
            iv_more.visibility = View.GONE
            tv_shop_name.setTextColor(Color.parseColor("#888888"))
            initView()
        }
    }

    fun initView() {
        mShopCollection?.let {
            etv_name.setText(it.collectionCodeName)
            etv_remark.setText(it.collectionCodeExplain)
            tv_shop_name.text = it.storeName
            // Building a Shop from the collection lets the edit path pass checkPara's store check
            // and resend storeId without visiting the store list.
            shop = Shop().apply {
                storeName = it.storeName
                storeId = it.storeId
            }
            // Only isEnable == 1 shows the switch on; 0 or any other value shows it off.
            sv_enable.isChecked = it.isEnable == 1
            etv_qr.setText(it.code)
        }
    }

    private fun initEvent() {
        ll_shop.setOnClickListener {
            // The store of an existing code cannot be changed.
            if (mShopCollection != null) return@setOnClickListener
            val intent = Intent(this, ShopListActivity::class.java)
            intent.action = Constant.ACTION_SELECT
            // The request code 0x123 must match the check in onActivityResult, or the picked store
            // is dropped.
            startActivityForResult(intent, 0x123)
        }
        tv_del.setOnClickListener {
            val dialog = CommonConfirmDialog.newInstance("", "确定删除收款码：${mShopCollection?.collectionCodeName}？")
            dialog.show(supportFragmentManager, "common")
            dialog.setOnClickListener(object : CommonConfirmDialog.OnClickListener {
                override fun onConfirm() {
                    dialog.dismiss()
                    // On success the screen closes after a toast but, unlike create and edit, sets
                    // no RESULT_OK.
                    ShopCollectionService.delCode(mShopCollection?.id.toString())
                            .compose(ResponseTransformer.transform())
                            .compose(bindUntilDestroy())
                            .subscribe(object : HttpObserver<Any>() {
                                override fun onSucceed(body: Any?) {
                                    ToastUtils.showShort("删除成功")
                                    finish()
                                }
                            })
                }
            })
        }
        tv_confirm.setOnClickListener {
            if (checkPara()) {
                if (mShopCollection == null) {
                    // checkPara has already ensured shop is non-null.
                    val storeId = shop!!.storeId!!
                    val name = etv_name.text.toString()
                    val explain = etv_remark.text.toString()
                    // Create sends the enabled flag as the string "1" or "0", while the edit path
                    // sets an Int 1 or 0 on the entity.
                    val enable: String = if (sv_enable.isChecked) "1" else "0"
                    val code = etv_qr.text.toString()
                    ShopCollectionService.createCode(storeId, name, explain, enable, code)
                            .compose(ResponseTransformer.transform())
                            .compose(bindUntilDestroy())
                            .subscribe(object : HttpObserver<Any>() {
                                override fun onSucceed(body: Any?) {
                                    ToastUtils.showShort("创建成功")
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }
                            })
                } else {
                    // Edit changes the passed-in collection in place and sends the whole object,
                    // so any fields not on this form keep their loaded values.
                    val param = mShopCollection!!
                    param.collectionCodeName = etv_name.text.toString()
                    param.collectionCodeExplain = etv_remark.text.toString()
                    param.isEnable = if (sv_enable.isChecked) 1 else 0
                    param.storeId = shop?.storeId
                    param.code = etv_qr.text.toString()
                    ShopCollectionService.editCode(param)
                            .compose(ResponseTransformer.transform())
                            .compose(bindUntilDestroy())
                            .subscribe(object : HttpObserver<Any>() {
                                override fun onSucceed(body: Any?) {
                                    ToastUtils.showShort("修改成功")
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }
                            })

                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0x123 && resultCode == Activity.RESULT_OK) {
            // Replaces any earlier choice with the Shop returned under Constant.PARA_DATA; a
            // cancelled pick leaves shop unchanged.
            shop = data?.getSerializableExtra(Constant.PARA_DATA) as Shop
            tv_shop_name.text = shop?.storeName
        }
    }

    // Checks the name first, then the store, and shows a toast only for the first missing one. A
    // name of spaces passes because only null or empty is rejected. Remark and QR code are
    // optional.
    fun checkPara(): Boolean {
        if (etv_name.text.isNullOrEmpty()) {
            ToastUtils.showShort("请输入收款码名称")
            return false
        }
        if (shop == null) {
            ToastUtils.showShort("请选择门店")
            return false
        }
        return true

    }

    companion object {
        /**
         * Opens the screen in edit mode with startActivity, so the caller gets no result callback.
         */
        fun start(activity: Activity, shopCollection: ShopCollection) {
            val intent = Intent(activity, CreateCodeActivity::class.java)
                    .apply {
                        putExtra("shopCollection", shopCollection)
                    }
            activity.startActivity(intent)
        }
    }
}
