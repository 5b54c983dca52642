/*
 * On click, fetches the server's public key, ties the request to the activity's lifetime and hands
 * the result to PublicKeyObserver.
 */
package com.solsarex.zhifutong.ui.module.authentication

import android.view.View
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import com.solsarex.zhifutong.entity.PublicKey
import com.solsarex.zhifutong.service.CommonService

class PublicKeyClickListener(val activity: AuthenticationActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        CommonService.getPublicKey()
            .compose(ResponseTransformer.transform<PublicKey>())
            .compose(activity.bindUntilDestroy())
            .subscribe(PublicKeyObserver(this))
    }
}
