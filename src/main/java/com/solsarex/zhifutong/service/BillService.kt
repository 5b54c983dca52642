/*
 * Wraps BillApi calls behind plain Kotlin parameters. It turns the arguments into a JSON or query
 * request, creates the API from HttpUtils.retrofit(MyApplication.BASE_URL), and returns the
 * Flowable. Each call subscribes on the IO scheduler and delivers results on the Android main
 * thread, so callers can update views directly in their subscriber. Nothing runs until the
 * returned Flowable is subscribed.
 */
package com.solsarex.zhifutong.service

import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.entity.BillListData
import com.solsarex.zhifutong.entity.BillTotal
import com.solsarex.zhifutong.entity.IncomeExpandRecord
import com.solsarex.zhifutong.entity.ResponseData
import com.solsarex.zhifutong.utils.HttpUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

object BillService {

    /**
     * Builds the filtered, paged bill-list request. With org.json, putting a null value removes
     * the key, so null dates, storeId or keyWord are simply left out of the body.
     */
    fun getBillList(
        pageNo: Int,
        pageSize: Int,
        startDate: String?,
        endDate: String?,
        storeId: String?,
        type: String?,
        receiptType: String?,
        dealType: String?,
        keyWord: String?
    ): Flowable<ResponseData<BillListData>> {
        val json = JSONObject()
        json.put("pageNo", pageNo)
        json.put("pageSize", pageSize)
        json.put("startDate", startDate)
        json.put("endDate", endDate)
        json.put("storeId", storeId)
        json.put("keyWord", keyWord)
        // The single type is wrapped in a one-element array. For example, type "3" becomes
        // "bizType":["3"]. Null or empty types add no bizType key.
        if (!type.isNullOrEmpty()) {
            val typeArr = JSONArray()
            typeArr.put(type)
            json.put("bizType", typeArr)
        }
        // The filter parameters are sent under server names: receiptType as tradeStatus and
        // dealType as bizStatus. Empty strings are skipped, just like nulls.
        if (!receiptType.isNullOrEmpty()) {
            json.put("tradeStatus", receiptType)
        }
        if (!dealType.isNullOrEmpty()) {
            json.put("bizStatus", dealType)
        }
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            json.toString()
        )
        // subscribeOn moves the network work off the main thread. observeOn then brings emissions
        // and errors back to the main thread.
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(BillApi::class.java).getBillList(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getBillTotal(startDate: String?, endDate: String?): Flowable<ResponseData<BillTotal>> {
        val json = JSONObject()
        json.put("startDate", startDate)
        json.put("endDate", endDate)
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            json.toString()
        )
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(BillApi::class.java).getBillTotal(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getBillDetail(id: String?): Flowable<ResponseData<IncomeExpandRecord>> {
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(BillApi::class.java).getBillDetail(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The body carries only orderNo and pwd, sent as given, to the orderRefund endpoint.
     */
    fun refund(orderNo: String?, pwd: String?, payType: Int?): Flowable<ResponseData<Any>> {
        val json = JSONObject()
        json.put("orderNo", orderNo)
        json.put("pwd", pwd)

        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            json.toString()
        )
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(BillApi::class.java).refundBill(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Uses the same endpoint as getBillList, but the body is only {"type": type}, with no paging
     * or date filters.
     */
    fun getHomeBillList(type: Int): Flowable<ResponseData<BillListData>> {
        val json = JSONObject()
        json.put("type", type)

        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            json.toString()
        )
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(BillApi::class.java)
            .getHomeBillList(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Retrofit receives the paging integers as strings because the API declares all four query
     * parameters as String. For example, pageNo 2 becomes "pageNo=2".
     */
    fun collectionRecord(startDate: String, endDate: String, pageNo: Int, pageSize: Int): Flowable<ResponseData<BillListData>> {
        return HttpUtils.retrofit(MyApplication.BASE_URL).create(BillApi::class.java)
            .collectionRecord(startDate, endDate, pageNo.toString(), pageSize.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
