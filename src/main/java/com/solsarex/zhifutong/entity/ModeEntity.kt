/*
 * Plain mutable holder of nullable string fields and a select flag, which defaults to false.
 */
package com.solsarex.zhifutong.entity

class ModeEntity {
   var agingTitle: String? = null
   var agingDesc: String? = null
   var aging: String? = null
   var updateTime: String? = null
   var updateToTitle: String? = null
   var updateToDesc: String? = null
   var updateTo: String? = null
   var select: Boolean = false
}
