/*
 * Retrofit interface for the bill and transaction endpoints. Each method issues one HTTP call and
 * returns a Flowable that emits the server's ResponseData envelope around a typed payload.
 * BillService builds the JSON bodies for these calls and adds the threading.
 */
package com.solsarex.zhifutong.service

import com.solsarex.zhifutong.entity.BillListData
import com.solsarex.zhifutong.entity.BillTotal
import com.solsarex.zhifutong.entity.IncomeExpandRecord
import com.solsarex.zhifutong.entity.ResponseData
import io.reactivex.rxjava3.core.Flowable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface BillApi {
    /**
     * Shares its path with getHomeBillList, so both return the same BillListData shape. Only the
     * JSON body differs between them.
     */
    @POST("/sys/zftUserTransactionStatements/balanceTransactions")
    fun getBillList(@Body body: RequestBody): Flowable<ResponseData<BillListData>>

    @POST("/sys/zftUserTransactionStatements/statistics")
    fun getBillTotal(@Body body: RequestBody): Flowable<ResponseData<BillTotal>>

    /**
     * Sent as a POST, but the filters and paging go in the query string and there is no body.
     */
    @POST("/sys/zftUserTransactionStatements/collectionRecord")
    fun collectionRecord(
        @Query("startDate") startDate: String,
        @Query("endDate") endDate: String,
        @Query("pageNo") pageNo: String,
        @Query("pageSize") pageSize: String
    ): Flowable<ResponseData<BillListData>>

    @GET("/sys/zftUserTransactionStatements/detail")
    fun getBillDetail(@Query("id") id: String?): Flowable<ResponseData<IncomeExpandRecord>>


    @POST("/sys/order/orderRefund")
    fun refundBill(@Body requestBody: RequestBody): Flowable<ResponseData<Any>>

    /**
     * This path has no leading slash, so Retrofit resolves it against the base URL's path. The
     * other paths here start at the host root.
     */
    @POST("sys/yl/wallet/paymentsRefund")
    fun paymentsRefund(@Body requestBody: RequestBody): Flowable<ResponseData<Any>>

    @POST("/sys/zftUserTransactionStatements/balanceTransactions")
    fun getHomeBillList(@Body body: RequestBody): Flowable<ResponseData<BillListData>>
}
