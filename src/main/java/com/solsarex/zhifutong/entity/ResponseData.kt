package com.solsarex.zhifutong.entity

import cn.solsarex.android.common.http.flowable.BaseResponse

/**
 * The server's wrapper around every answer: code ("200" means success), msg and the payload in
 * data, all declared by BaseResponse so that ResponseTransformer can unwrap it.
 */
open class ResponseData<T> : BaseResponse<T>()
