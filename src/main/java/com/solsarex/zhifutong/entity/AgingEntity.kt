/*
 * Holds a titled option with its aging value, use flag and description lines.
 */
package com.solsarex.zhifutong.entity

import java.util.ArrayList

class AgingEntity {
    var isUse = false
    var title: String? = null
    var aging: String? = null
    var desc: List<String> = ArrayList()
}
