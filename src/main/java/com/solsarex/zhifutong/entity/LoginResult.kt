/*
 * Holds the login response fields; Gson maps the JSON key X-Auth-Token onto auth.
 */
package com.solsarex.zhifutong.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LoginResult : Serializable {
   @SerializedName("X-Auth-Token") var auth: String? = null
   var applyStatus: String? = null
   var incomingType: String? = null
   var withdrawalRate: String? = null
}
