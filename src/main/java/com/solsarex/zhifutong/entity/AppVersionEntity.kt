/*
 * Holds version-check fields, including a force-update flag, all as nullable strings.
 */
package com.solsarex.zhifutong.entity

class AppVersionEntity {
    var haveNew: String? = null
    var forceUpdate:String?=null
    var version: String? = null
    var updateText: String? = null
    var url: String? = null
}
