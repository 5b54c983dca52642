/*
 * On click, fetches the area list for "0", ties the request to the activity's lifetime and hands
 * the result to AreaListObserver, which offers it as provinces.
 */
package com.solsarex.zhifutong.ui.module.authentication

import android.view.View
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import com.solsarex.zhifutong.service.BankService

class AreaClickListener(val activity: AuthenticationActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        BankService.getBankAreaList("0")
            .compose(ResponseTransformer.transform())
            .compose(activity.bindUntilDestroy())
            .subscribe(AreaListObserver(this))
    }
}
