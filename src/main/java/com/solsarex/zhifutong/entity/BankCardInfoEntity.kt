/*
 * Holds a card lookup response as nullable strings.
 */
package com.solsarex.zhifutong.entity

class BankCardInfoEntity {



    var card_type:String? = null
    var valid_date:String? = null
    var request_id:String? = null
    var bank_name:String? = null
    var card_num:String? = null
   /**
    * The private is_fake field is read and written only through is_fake() and set_fake().
    */
   fun is_fake():String?  {
       return is_fake
    }

    fun set_fake(is_fake:String?) {
         this.is_fake = is_fake;
     }
    private var is_fake:String? = null
    var success:String? = null
}
