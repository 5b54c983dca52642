/*
 * User settings; isOpenVoice is a nullable Int, while isShowCapital is a Boolean defaulting to
 * false.
 */
package com.solsarex.zhifutong.entity

class UserConfig {
         var aging: String? = null
         var qrcode: String? = null
         var isOpenVoice: Int? = null

         /**
          * 余额是否显示
          */
         var isShowCapital: Boolean = false
 }
