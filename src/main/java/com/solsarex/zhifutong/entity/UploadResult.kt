/*
 * Holds an upload's answer: a url, a path and two further identifiers, all nullable.
 */
package com.solsarex.zhifutong.entity

class UploadResult {
    var url: String? = null
    var path: String? = null
    var ylMediaId: String? = null
    var xwFildId: String? = null
}
