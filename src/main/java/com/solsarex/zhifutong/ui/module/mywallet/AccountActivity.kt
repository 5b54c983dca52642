/*
 * Shows an AccountFragment under a translucent status bar. onCreate styles the bar and sets the
 * layout before initFragment runs, because fl_container must exist before the fragment is added to
 * it.
 */
package com.solsarex.zhifutong.ui.module.mywallet

import android.os.Bundle

import cn.solsarex.android.common.ui.activity.BaseActivity
import cn.solsarex.android.common.util.StatusBarUtils

import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.ui.module.home.AccountFragment

class AccountActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.translucentStatusBar(this,true)
        StatusBarUtils.setStatusBarTextColor(this,false)
        setContentView(R.layout.activity_account)

        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            initFragment()
        }
    }

    fun initFragment(){
        val accountFragment=AccountFragment()
        val bundle=Bundle()
        // The arguments are attached before the add is committed, so they are in place from the
        // fragment's first lifecycle call.
        bundle.putInt("type",1)
        accountFragment.arguments=bundle
        val transaction=supportFragmentManager.beginTransaction()
        transaction.add(R.id.fl_container,accountFragment)
        transaction.commit()
    }

}
