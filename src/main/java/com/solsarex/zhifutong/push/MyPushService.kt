/*
 * Empty subclass of JPush's JCommonService; all behavior is inherited unchanged.
 */
package com.solsarex.zhifutong.push

import cn.jpush.android.service.JCommonService

class MyPushService : JCommonService()
