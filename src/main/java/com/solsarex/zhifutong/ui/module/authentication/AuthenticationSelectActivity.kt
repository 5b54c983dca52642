/*
 * Lets the user pick one of two authentication types and opens AuthenticationActivity with the
 * matching type code. Each of the two rows in activity_authentication_select starts that activity
 * with a fixed code. An OK result for request code 4 closes this screen, and back navigation opens
 * LoginByPwdActivity instead of returning to the previous screen.
 */
package com.solsarex.zhifutong.ui.module.authentication

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.StatusBarUtils
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.module.login.LoginByPwdActivity

class AuthenticationSelectActivity : ToolbarActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, true)
        setContentView(R.layout.activity_authentication_select)
        setToolbarTitle("选择认证类型")
        // The view_type_person row passes type 1 and the view_type_company row passes type 2, and
        // these codes are the only difference between the two flows here.
        findViewById<LinearLayout>(R.id.view_type_person).setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                AuthenticationActivity.start(this@AuthenticationSelectActivity, 1)
            }
        })
        findViewById<LinearLayout>(R.id.view_type_company).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                AuthenticationActivity.start(this@AuthenticationSelectActivity, 2)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a result that is not OK, keeps this screen open so another
        // type can be chosen.
        if (resultCode == RESULT_OK && requestCode == 4) {
            finish()
        }
    }

    /**
     * super is not called, so the default back behaviour is replaced: the password login screen is
     * started and this one is finished.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, LoginByPwdActivity::class.java))
        finish()
    }
}
