/*
 * On click, fetches the areas under the chosen province's shortNo and passes them to
 * CityListObserver, which shows a city picker.
 */
package com.solsarex.zhifutong.ui.module.authentication

import android.view.View
import androidx.appcompat.app.AlertDialog
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import com.solsarex.zhifutong.service.BankService

/**
 * dialog is the enclosing area dialog, which the city observer closes after a pick.
 */
class CityClickListener(val activity: AuthenticationActivity, val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        val mProvince = activity.mProvince?.shortNo
        // A null or empty shortNo means no province has been chosen, so the click does nothing.
        if (mProvince.isNullOrEmpty()) {
            return
        }
        BankService.getBankAreaList(mProvince)
            .compose(ResponseTransformer.transform())
            .compose(activity.bindUntilDestroy())
            .subscribe(CityListObserver(this))
    }
}
