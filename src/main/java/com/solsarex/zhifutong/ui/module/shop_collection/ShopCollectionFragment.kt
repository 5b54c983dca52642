/*
 * Lists a shop's collection codes page by page from ShopCollectionService, filtered by the "state"
 * argument and by a search string that is pulled from a supplied function on every load. Tapping a
 * row opens CreateCodeActivity. The row's buttons toggle the code's enabled flag after a confirm
 * dialog, show the QR code, open the collection detail, or share the code's link. savePic builds a
 * poster: Glide loads the background, the item's url becomes a QR bitmap, and combineBitmap draws
 * the QR and the store name onto the background. The poster is then saved to the album and offered
 * to a share chooser. Create the fragment through newInstance, because onLoad calls funGetStr,
 * which only setFunGetSearch assigns.
 */
package com.solsarex.zhifutong.ui.module.shop_collection

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.View

import androidx.core.content.FileProvider

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.fragment.ListFragment
import cn.solsarex.android.common.util.ToastUtils

import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.BaseQuickAdapter
import com.tbruyelle.rxpermissions2.RxPermissions
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.ListData
import com.solsarex.zhifutong.entity.ShopCollection
import com.solsarex.zhifutong.service.ShopCollectionService
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import com.solsarex.zhifutong.ui.widget.ShopCollectionAdapter
import com.solsarex.zhifutong.utils.Constant
import com.solsarex.zhifutong.utils.HttpObserver
import com.solsarex.zhifutong.utils.WeChatShareUtils

import io.reactivex.functions.Consumer

import org.json.JSONObject

class ShopCollectionFragment : ListFragment<ShopCollectionAdapter, ShopCollection>(),ShopCollectionListActivity.SearchListen{
    /**
     * Lateinit and set only through setFunGetSearch, so onLoad throws
     * UninitializedPropertyAccessException if the fragment was built without it.
     */
    lateinit var funGetStr: () -> String
    override fun onCreateAdapter(): ShopCollectionAdapter =ShopCollectionAdapter(list)
    /**
     * Filled from the "state" argument in onInit and mapped in onLoad to the filter value sent to
     * the server.
     */
    var state:String?=null
    var searchStr:String?=null
    /**
     * Shared field: the share button and savePic write it, and combineBitmap reads it to draw the
     * poster title, so it must be set before combineBitmap runs.
     */
    var storeName:String?=null
    /**
     * Holds the last composed poster; bgBitmap keeps the background it was drawn on.
     */
    var qr:Bitmap?=null
    var bgBitmap:Bitmap?=null

    fun setFunGetSearch(getSearchStr: () -> String) {
        funGetStr=getSearchStr
    }

    override fun onLoad(isLoadMore: Boolean) {
        // The page number is start / PAGE_NUM + 1, so with a PAGE_NUM of 10 a start of 20 requests
        // page 3.
        val start = listData.getPageStart(isLoadMore)
        // "1" becomes -1 and "2" becomes 1; null or any other state stays 0.
        var tempState=0
        when(state){
            "1"-> tempState=-1
            "2"-> tempState=1
        }
        // Rereads the search text on every load, so this value replaces whatever searchTxt stored.
        searchStr=funGetStr()
        LogUtils.i("onLoad---searchStr:$searchStr")
        // A null or blank search is sent as an empty string.
        ShopCollectionService.getShopCollectionList(start/Constant.PAGE_NUM+1, Constant.PAGE_NUM,tempState,if (searchStr.isNullOrBlank()) "" else searchStr!!)
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<ListData<ShopCollection>>() {
                    override fun onSucceed(data: ListData<ShopCollection>?) {
                        // The result carries back the start offset it was requested with; null
                        // data is passed on unchanged.
                        data?.start=start
                        onLoadSuccess(data)
                    }

                })
    }


    override fun onInit(view: View, savedInstanceState: Bundle?) {
        // Only these child views reach onItemChildClick.
        adapter.addChildClickViewIds(R.id.tv_code,R.id.tv_share, R.id.tv_collection_detail,R.id.tv_change_state)
        state=arguments?.getString("state")
        LogUtils.i(state)
    }

    override fun onCreateContentResId(): Int=R.layout.layout_recycler_view


    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        super.onItemClick(adapter, view, position)
        // The row's ShopCollection is passed to CreateCodeActivity as is.
        CreateCodeActivity.start(activity!!,list[position])
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        when (view.id) {
            R.id.tv_change_state -> {
              var item=list[position]
                // The confirm text depends on whether isEnable is 1: disable when it is, enable
                // otherwise.
                var str=if (item.isEnable==1) "是否停用收款码？" else  "是否启用收款码？"
                val dialog = CommonConfirmDialog.newInstance ("", str)
                dialog.show(childFragmentManager, "common")
                dialog.setOnClickListener(object : CommonConfirmDialog.OnClickListener{
                    override fun onConfirm() {
                        dialog.dismiss()
                        // The dialog closes first, and the request sends the item id as a string.
                        ShopCollectionService.updateIsEnable(item.id.toString())
                                .compose(ResponseTransformer.transform())
                                .compose(bindUntilDestroy())
                                .subscribe(object : HttpObserver<Any>() {
                                    override fun onSucceed(data: Any?) {
                                        // The local flag flips only after the server reports
                                        // success: 0 becomes 1 and any other value becomes 0, and
                                        // then only that row is redrawn.
                                        if (item.isEnable==0) item.isEnable=1 else item.isEnable=0
                                        adapter.notifyItemChanged(position)
                                        ToastUtils.showShort("修改成功")
                                    }

                                })
                    }

                })
            }

            R.id.tv_code ->{
                // The link sits under the "url" key of urlJson; optString gives an empty string
                // when the key is absent.
                var url=JSONObject(list[position].urlJson).optString("url")
                val storeName=list[position].storeName
               val code=list[position].code
                // The store name must be non-null here, or the !! throws before the activity
                // starts.
                ShowQRCodeActivity.start(activity!!,url,storeName!!,code)
            }
            R.id.tv_collection_detail->{
                val id=list[position].id
                val  storeName=list[position].storeName
                CollectionCodeDetailActivity.start(context!!, id, storeName!!)
            }
            R.id.tv_share->{
               var url=JSONObject(list[position].urlJson).optString("url")
                storeName=list[position].storeName
                // The launcher icon serves as the share thumbnail, and the title is the store name
                // plus a fixed suffix.
                val thumb = BitmapFactory.decodeResource(context?.resources, R.mipmap.ic_launcher)
                WeChatShareUtils.getInstance(context)?.shareUrl(url,"${storeName+"收款链接"}",thumb,"",0)
            }
        }
    }

    companion object {
        /**
         * The state travels in the arguments Bundle, while the search supplier is set directly on
         * the instance.
         */
        fun newInstance ( state: String,getSearchStr: () -> String): ShopCollectionFragment {
            val fragment = ShopCollectionFragment()
            val bundle = Bundle()
            bundle.putString("state", state)
            fragment.arguments = bundle
            fragment.setFunGetSearch(getSearchStr)
            return fragment
        }
    }

    /**
     * Reloads from the first page.
     */
    override fun searchTxt(txt: String) {
        searchStr=txt
        onLoad(false)
    }

    /**
     * savePic runs only when the storage permission is granted; a denial does nothing.
     */
    fun judgePermission(position: Int){
        RxPermissions(activity!!)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(object : Consumer<Boolean> {
                    override fun accept(aBoolean: Boolean?) {
                        if (aBoolean!!) {
                            savePic(position)
                        }
                    }

                })

    }
    /**
     * Glide decodes the background asynchronously, so the poster is built, saved and shared inside
     * onResourceReady.
     */
    fun savePic(position: Int){
        Glide.with(this)
                .asBitmap()
                .load(R.mipmap.pay_bg02).into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val url=JSONObject(list[position].urlJson).optString("url")
                        storeName=list[position].storeName
                        val bgHeight = resource.height
                        val bgWidth = resource.width
                        // An empty url returns before anything is saved or shared, leaving bgBitmap and
                        // qr as they were.
                        if (url.isNullOrEmpty()) return
                        bgBitmap=resource
                       // Encodes the url as a square QR bitmap with 1114-pixel sides;
                       // combineBitmap places it at a fixed offset on the background.
                       var icon= QRCodeEncoder.syncEncodeQRCode(url,1114)
                        // Relies on storeName, assigned a few lines above, for the poster title.
                        qr= combineBitmap(bgBitmap!!, icon)
                        LogUtils.i("----h:$bgHeight;w:$bgWidth")
                      // save2Album returns null on failure, and then there is nothing to share.
                      var file= ImageUtils.save2Album(qr, Bitmap.CompressFormat.JPEG)
                        if (file!=null){
                            ToastUtils.showShort("保存成功")
                        }else{
                            ToastUtils.showShort("保存失败")
                            return
                        }
                        LogUtils.i("path-----"+file?.path)

                        // Shares the saved JPEG file, not the in-memory bitmap.
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.type = "image/jpeg"
                        // The receiving app reads the picture through the app's FileProvider.
                        val imageUri = FileProvider.getUriForFile(requireContext(), "com.solsarex.zhifutong.fileProvider", file)
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivity(Intent.createChooser(shareIntent, "分享"))

                    }

                })
    }
    /**
     * 合并两个Bitmap为一个Bitmap
     *
     * @param background
     * @param foreground
     * @return Bitmap
     */
    fun combineBitmap(background: Bitmap?, foreground: Bitmap): Bitmap? {
        // With no background nothing is drawn, and the caller gets null.
        if (background == null) {
            return null
        }
        val bgWidth = background.width
        val bgHeight = background.height
        val fgWidth = foreground.width
        val fgHeight = foreground.height
        //create the new blank bitmap 创建一个新和背景一样大小的图片
        val newbmp = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888)
        val cv = Canvas(newbmp)
        //draw bg into
        val paint = Paint()
        // The background is drawn first, so the QR drawn next lies on top of it.
        cv.drawBitmap(background, 0f, 0f, paint)//在 0，0坐标开始画入bg
        //draw fg into
        cv.drawBitmap(foreground, 373f, 818f, paint)//在 373，818坐标开始画入fg

        //draw text
        val textPaint = Paint()

        textPaint.style = Paint.Style.FILL
        textPaint.strokeWidth = 8.0f
        textPaint.textSize = 88f
        textPaint.textAlign = Paint.Align.CENTER;
        textPaint.color = Color.WHITE
        // Equals textSize; lineFeed adds 10 to it, so wrapped lines are 98 pixels apart.
        val textHeight = 88f
        // CENTER alignment centers each line on half the background width, with the first baseline
        // at y 2070 and a 1594-pixel wrap width; a second line would sit at y 2168.
        lineFeed(cv, "${storeName!!+"收款码"}", 2070f, textPaint, 1594f, background.width / 2f, textHeight);
        cv.save()
        cv.restore();
        return newbmp
    }

    /**
     * 换行字符串
     *
     * @param canvas
     * @param str
     * @param heigth 传入距离顶部的高度
     * @param textPaint
     * @param lineWidth
     * @param x  X轴
     * @param textSize 字体大小
     */
    private fun lineFeed(canvas: Canvas, str: String, heigth: Float, textPaint: Paint,
                                 lineWidth: Float, x: Float, textSize: Float) {
        var heigth = heigth
        val length = str.length
        // breakText measures forward and returns how many leading characters fit within lineWidth.
        val size = textPaint.breakText(str, 0, length, true, lineWidth, null)
        val s1 = str.substring(0, size)
        canvas.drawText(s1, x, heigth, textPaint)
        // The remainder is drawn by the recursive call below one line lower, until nothing is
        // left.
        val s2 = str.substring(size, length)
        if (s2.length > 0) {
            heigth = heigth + textSize + 10
            lineFeed(canvas, s2, heigth, textPaint, lineWidth, x, textSize)
        }
    }



}
