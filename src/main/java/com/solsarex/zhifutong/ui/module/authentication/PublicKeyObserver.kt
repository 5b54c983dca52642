package com.solsarex.zhifutong.ui.module.authentication

import cn.solsarex.android.common.util.SpUtils
import com.solsarex.zhifutong.entity.PublicKey
import com.solsarex.zhifutong.utils.HttpObserver
import com.solsarex.zhifutong.utils.RsaUtils

class PublicKeyObserver(private val listener: PublicKeyClickListener) :
    HttpObserver<PublicKey>() {
    override fun onSucceed(t: PublicKey?) {
        // The fetched key is cached before encrypting so later code can read it from preferences.
        SpUtils.put("sp_public_key", t)
        // mPwd is encrypted with the freshly fetched public key and the result starts
        // authentication; with no password set, apply gets null and asks for one.
        listener.activity.apply(listener.activity.mPwd?.let { RsaUtils.encryptByPublicKey(it.toByteArray(), t?.publicKey) })//开始认证
    }
}
