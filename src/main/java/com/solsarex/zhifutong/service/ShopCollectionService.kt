/*
 * Wraps ShopCollectionApi for stores, their collection codes and the payments taken on each code,
 * and returns every call as a Flowable. A call passes its arguments on in one of three ways:
 * packed into a JSONObject and sent through jsonBody, handed over as a bare id, or handed over as
 * a whole Shop or ShopCollection entity. Nothing is stored between calls, and as Retrofit
 * Flowables the requests only run once something subscribes.
 */
package com.solsarex.zhifutong.service

import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.entity.ListData
import com.solsarex.zhifutong.entity.OrderListData
import com.solsarex.zhifutong.entity.ResponseData
import com.solsarex.zhifutong.entity.Shop
import com.solsarex.zhifutong.entity.ShopCollection
import com.solsarex.zhifutong.entity.ShopCollectionDetail
import com.solsarex.zhifutong.utils.HttpUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shops and their collection codes, in BankService's pattern: a new proxy per call, work on the IO
 * scheduler, results on the main thread.
 */
object ShopCollectionService {

    /**
     * HttpUtils builds the Retrofit instance from MyApplication.BASE_URL, and create() makes the
     * interface proxy from it.
     */
    private fun api(): ShopCollectionApi =
        HttpUtils.retrofit(MyApplication.BASE_URL).create(ShopCollectionApi::class.java)

    /**
     * All JSON calls go through here, so they all send the same application/json UTF-8 content
     * type with the object's text as the body.
     */
    private fun jsonBody(json: JSONObject): RequestBody =
        RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

    //收款码列表 state: -1 全部 1 收款中 0 停止收款
    fun getShopCollectionList(pageNo: Int, pageSize: Int, state: Int, keyword: String): Flowable<ResponseData<ListData<ShopCollection>>> {
        // The keys must match the server's field names; keyword is a non-null String, so it is
        // sent even when it is empty.
        val json = JSONObject()
        json.put("pageNo", pageNo)
        json.put("pageSize", pageSize)
        json.put("state", state)
        json.put("keyword", keyword)
        // subscribeOn moves the request onto the IO pool, and observeOn then delivers results and
        // errors on the main thread, so subscribers may touch views.
        return api().getShopCollectionList(jsonBody(json))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    //门店列表
    fun getShops(pageNo: Int, pageSize: Int, storeName: String): Flowable<ResponseData<ListData<Shop>>> {
        val json = JSONObject()
        json.put("pageNo", pageNo)
        json.put("pageSize", pageSize)
        // storeName is the only search text sent, and an empty string still goes under the key.
        json.put("storeName", storeName)
        return api().getShops(jsonBody(json))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    //收款码收款明细，payModes 为空表示全部支付方式
    fun orderList(
        pageNo: Int,
        pageSize: Int,
        id: Int,
        beginDate: String,
        endDate: String,
        payModes: ArrayList<String>
    ): Flowable<ResponseData<OrderListData<ShopCollectionDetail>>> {
        val json = JSONObject()
        json.put("pageNo", pageNo)
        json.put("pageSize", pageSize)
        json.put("id", id)
        json.put("beginDate", beginDate)
        json.put("endDate", endDate)
        // JSONArray turns the list into a JSON array, so an empty list is sent as [], which by the
        // comment above stands for every pay mode.
        json.put("payModes", JSONArray(payModes))
        return api().orderList(jsonBody(json))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    //启用/停用收款码
    fun updateIsEnable(id: String): Flowable<ResponseData<Any>> {
        // Only the code's id is sent and no target state goes with it, so the call itself says
        // nothing about which way the code switches.
        return api().updateIsEnable(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    //删除收款码
    fun delCode(id: String): Flowable<ResponseData<Any>> {
        return api().delCode(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    //创建收款码 isEnable: "1" 启用 "0" 停用
    fun createCode(storeId: String, name: String, explain: String, isEnable: String, code: String): Flowable<ResponseData<Any>> {
        val json = JSONObject()
        json.put("storeId", storeId)
        // The name and explanation go under the same keys as the ShopCollection fields; isEnable
        // is text here, while ShopCollection holds it as an Int.
        json.put("collectionCodeName", name)
        json.put("collectionCodeExplain", explain)
        json.put("isEnable", isEnable)
        json.put("code", code)
        return api().createCode(jsonBody(json))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    //修改收款码
    fun editCode(shopCollection: ShopCollection): Flowable<ResponseData<Any>> {
        // Unlike the JSON calls above, no JSONObject is built here: the entity itself goes to the
        // proxy.
        return api().editCode(shopCollection)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    //删除门店
    fun delShop(storeId: String): Flowable<ResponseData<Any>> {
        return api().delShop(storeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    //新建门店
    fun createShop(shop: Shop): Flowable<ResponseData<Any>> {
        // createShop and editShopInfo take the same Shop type and differ only in which proxy
        // method they call.
        return api().createShop(shop)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    //修改门店
    fun editShopInfo(shop: Shop): Flowable<ResponseData<Any>> {
        return api().editShopInfo(shop)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
