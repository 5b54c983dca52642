/*
 * Retrofit interface for stores and their collection codes. Listing calls send a prebuilt JSON
 * RequestBody and get paged ListData or OrderListData back. Delete and toggle calls pass a single
 * id in the query string. Create and edit calls for stores send the Shop entity, which Retrofit's
 * converter serializes. Every method returns a Flowable of the ResponseData envelope.
 */
package com.solsarex.zhifutong.service

import com.solsarex.zhifutong.entity.ListData
import com.solsarex.zhifutong.entity.OrderListData
import com.solsarex.zhifutong.entity.ResponseData
import com.solsarex.zhifutong.entity.Shop
import com.solsarex.zhifutong.entity.ShopCollection
import com.solsarex.zhifutong.entity.ShopCollectionDetail
import io.reactivex.rxjava3.core.Flowable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ShopCollectionApi {

    @POST("/sys/zmdUserCollection/page")
    fun getShopCollectionList(@Body body: RequestBody): Flowable<ResponseData<ListData<ShopCollection>>>

    @POST("/sys/zmdUserStore/page")
    fun getShops(@Body body: RequestBody): Flowable<ResponseData<ListData<Shop>>>

    @POST("/sys/zmdUserCollection/orderList")
    fun orderList(@Body body: RequestBody): Flowable<ResponseData<OrderListData<ShopCollectionDetail>>>

    /**
     * The Kotlin parameter is named id, but it goes out as the storeId query parameter.
     */
    @GET("/sys/zmdUserStore/del")
    fun delShop(@Query("storeId") id: String): Flowable<ResponseData<Any>>


    /**
     * A GET carrying only the record id. The server decides the new enabled state.
     */
    @GET("/sys/zmdUserCollection/updateIsEnable")
    fun updateIsEnable(@Query("id") id: String): Flowable<ResponseData<Any>>

    @GET("/sys/zmdUserCollection/del")
    fun delCode(@Query("id") id: String): Flowable<ResponseData<Any>>

    @POST("/sys/zmdUserCollection/orderGroupBy")
    fun orderGroupBy(@Body body: RequestBody): Flowable<ResponseData<Any>>

    @POST("/sys/zmdUserStore/add")
    fun createShop(@Body body: Shop): Flowable<ResponseData<Any>>

    @POST("/sys/zmdUserStore/edit")
    fun editShopInfo(@Body body: Shop): Flowable<ResponseData<Any>>

    /**
     * Takes a prebuilt RequestBody, while editCode takes a ShopCollection that the converter
     * serializes.
     */
    @POST("/sys/zmdUserCollection/add")
    fun createCode(@Body body: RequestBody): Flowable<ResponseData<Any>>

    @POST("/sys/zmdUserCollection/edit")
    fun editCode(@Body body: ShopCollection): Flowable<ResponseData<Any>>


}
