/*
 * Shows the user's real-name verification details. initView reads a LoginResult from SpUtils and
 * customer info from MyApplication.getCusInfoV. It fills the views: a company row that depends on
 * incomingType, a masked ID number, the validity text after the first comma, and a Glide-loaded
 * avatar. initEvent runs first, but its click handler reads loginResult only when tapped, after
 * initView has assigned it.
 */
package com.solsarex.zhifutong.ui.module.my

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.StatusBarUtils

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.LoginResult

import kotlinx.android.synthetic.main.activity_authentication_info.*

class AuthenticationInfoActivity : ToolbarActivity() {
    private var mType = 1
    lateinit var loginResult: LoginResult
    lateinit var avatorUrl: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_authentication_info)
        setToolbarTitle("实名认证信息")
        initEvent()
        initView()
    }

    private fun initView() {
        loginResult = SpUtils.get("sp_login_result", LoginResult::class.java)
        var cusInfoV = (application as MyApplication).getCusInfoV()
        // "2" shows the company row, and "1" hides it; any other value leaves the layout's default
        // visibility.
        if ("2" == loginResult?.incomingType) {
            rl_cp.visibility = View.VISIBLE
            v_line_cp.visibility = View.VISIBLE
            tv_company_name.text = cusInfoV.businessLicenseCompanyName
        } else if ("1" == loginResult?.incomingType) {
            rl_cp.visibility = View.GONE
            v_line_cp.visibility = View.GONE
        }

        var drawable = resources.getDrawable(R.mipmap.personal_icon_certified_white);
        // setCompoundDrawables draws nothing without bounds, so they are fixed at 34×34 pixels
        // here.
        drawable.setBounds(0, 0, 34, 34);
        tv_state.setCompoundDrawables(drawable, null, null, null);
        tv_name.text = cusInfoV.idCardName
        // Throws if idCardNumber is null.
        tv_id.text = getIDNo(cusInfoV.idCardNumber!!)

        if (!TextUtils.isEmpty(cusInfoV.idCardValidTime)) {
            // indexOf returns -1 when there is no comma, giving 0, so the whole string is shown;
            // "start,end" gives index 6 and shows "end".
            val index = cusInfoV.idCardValidTime!!.indexOf(",")+1
            val split = cusInfoV.idCardValidTime!!.substring(index)
            tv_validity.text = split
        }
        // Falls back to default_portrait if loading fails, center-crops, then rounds the corners
        // with radius 6.
        Glide.with(this)
                .load(cusInfoV.headImage)
                .error(R.mipmap.default_portrait)
                .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(6)))
                .into(iv_avator)
    }

    private fun initEvent() {
        rl_pic.setOnClickListener {
            // Throws if incomingType is null.
            PicsActivity.start(this,loginResult?.incomingType!!)
        }
    }

    // Fills the same views with fixed sample values and a remote image instead of the cached data.
    private fun test() {
        avatorUrl = "https://t7.baidu.com/it/u=334080491,3307726294&fm=193&f=GIF"
        Glide.with(this)
                .load(avatorUrl)
                .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(6)))
                .into(iv_avator)
        tv_name.text = "测试用户"
        tv_id.text = "4419************18"
        tv_company_name.text = "示例公司"
        tv_validity.text = "2048年01月24日"
    }

    // Only 18-character values are masked, as four characters, twelve asterisks and two
    // characters, so the length stays 18. Other lengths are returned unchanged, and so is any
    // value containing non-word characters, since the regex then does not match.
    fun getIDNo(idNo: String): String {

        //规则： 保留身份证前四位和后两位，中间替换成*
        if (TextUtils.isEmpty(idNo)) {
            return "";
        } else if (idNo.length == 18) {
            return idNo.replace("(\\w{4})\\w*(\\w{2})".toRegex(),
                    "\$1************\$2");
        }
        return idNo
    }
}
