/*
 * Shows the signed-in customer's profile: avatar, nickname, real name and verification badge, with
 * rows that open settings and account screens. onInit registers with EventBus, requests CusInfo
 * from UserService and wires the click handlers. The response, and any CusInfo posted on the bus,
 * is stored in userInfo and rendered by initView. The version-check row posts an AppVersionEntity
 * on the bus. The class is also Parcelable, writing and reading only avatorUrl and name.
 */
package com.solsarex.zhifutong.ui.module.my

import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.fragment.ProgressFragment
import com.bumptech.glide.Glide
import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.AppVersionEntity
import com.solsarex.zhifutong.entity.CusInfo
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView
import com.solsarex.zhifutong.utils.HttpObserver
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *  我的 fragment
 **/
class MyFragment() : ProgressFragment(),Parcelable{
    override fun onLoad() {
    }

    /**
     * avatorUrl and name are the only state carried through a Parcel; both must be set before
     * writeToParcel reads them, because lateinit properties throw when read uninitialised.
     */
    lateinit var  avatorUrl : String
    lateinit var name : String
    /**
     * Set only by the network response or a bus event; initView reads it, so initView must not run
     * before one of those arrives.
     */
    lateinit var userInfo : CusInfo
    /**
     * Reads in the same order writeToParcel writes, avatorUrl then name; the !! turns a null
     * string into an exception.
     */
    constructor(parcel: Parcel) : this() {
        avatorUrl = parcel.readString()!!
        name = parcel.readString()!!
    }

    override fun onInit(view: View, savedInstanceState: Bundle?) {
        // Registration here is undone in onDestroy; while registered, onShopEvent receives CusInfo
        // posts.
        EventBus.getDefault().register(this)
        getInfo()
        initEvent()

    }
    fun initEvent(){
        val view = requireView().findViewById<TextView>(R.id.tv_setting)
        view.setOnClickListener {
            val intent = Intent(context,SettingActivity::class.java)
            startActivity(intent)
        }
        val tv_info = requireView().findViewById<TextView>(R.id.tv_info)
        tv_info.setOnClickListener {
            val intent = Intent(context,UserInfoActivity::class.java)
            startActivity(intent)
        }
        val rlCer = requireView().findViewById<RelativeLayout>(R.id.rl_certification)
        rlCer.setOnClickListener {
            val intent = Intent(context,AuthenticationInfoActivity::class.java)
            startActivity(intent)
        }
        val tvBank = requireView().findViewById<TextView>(R.id.tv_bankcard)
        tvBank.setOnClickListener {
            val intent = Intent(context,BankCardListActivity::class.java)
            startActivity(intent)
        }
        val rlChange = requireView().findViewById<RelativeLayout>(R.id.rl_change)
        rlChange.setOnClickListener {
            val intent = Intent(context,ChangeModeActivity::class.java)
            startActivity(intent)
        }
        val rlCheck = requireView().findViewById<RelativeLayout>(R.id.rl_check_version)
        // The row does not check the version itself; it only posts an empty AppVersionEntity on
        // the default bus.
        rlCheck.setOnClickListener { 
            //获取新版本
            val entity = AppVersionEntity()
            EventBus.getDefault().post(entity)
        }
    }
    fun initView(){
        val drawable = resources.getDrawable(R.mipmap.personal_icon_certified_blue )
        // setCompoundDrawables draws the drawable using the bounds already set on it, so bounds of
        // 34 by 34 pixels are given first.
        drawable.setBounds(0,0,34,34)
        requireView().findViewById<RoundTextView>(R.id.tv_state).setCompoundDrawables(drawable,null,null,null)
        // Verified users see the badge labelled as certified; for others it is set to GONE, so it
        // takes no layout space.
        if(userInfo.isAuth){
            requireView().findViewById<RoundTextView>(R.id.tv_state).text = "已认证"
            val view = requireView().findViewById<RoundTextView>(R.id.tv_state)
            view.visibility = View.VISIBLE
        }else{
            requireView().findViewById<RoundTextView>(R.id.tv_state).text = "未认证"
            val view = requireView().findViewById<RoundTextView>(R.id.tv_state)
            view.visibility = View.GONE
        }
        val view = requireView().findViewById<TextView>(R.id.tv_real_name)
        view.text = userInfo.idCardName
        // Glide loads headImage cropped to a circle and shows default_portrait_c if the load
        // fails.
        Glide.with(this)
            .load(userInfo.headImage)
            .error(R.mipmap.default_portrait_c)
            .circleCrop()
            .into(requireView().findViewById<ImageView>(R.id.iv_avator))
        val tvName = requireView().findViewById<TextView>(R.id.tv_name)
        tvName.text = userInfo.nickName
    }
    fun getInfo(){
        // ResponseTransformer unwraps the response, and bindUntilDestroy ties the subscription to
        // the fragment so no result is delivered after destruction.
        UserService.getCusInfo().compose(ResponseTransformer.transform()).compose(this.bindUntilDestroy()).subscribe(object :HttpObserver<CusInfo>(){
            override fun onSucceed(t: CusInfo?) {
                // A null result throws here through !!. The info is also handed to MyApplication
                // via setCusInfoV before initView draws it.
                userInfo = t!!
                val application = activity?.application as MyApplication
                application.setCusInfoV(userInfo)
                initView()
            }
        })
    }
    /**
     * Main-thread delivery lets the handler touch views directly; each posted CusInfo replaces
     * userInfo and redraws the profile.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShopEvent(cusInfo: CusInfo){
        userInfo = cusInfo
        initView()
    }
    fun test(){
        avatorUrl = "https://t7.baidu.com/it/u=334080491,3307726294&fm=193&f=GIF"
        name = "最大果蔬"
        val view = requireView().findViewById<TextView>(R.id.tv_real_name)
        view.text = "张三"
    }

    /**
     * The write order must match the Parcel constructor's read order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(avatorUrl)
        parcel.writeString(name)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call in onInit, so the bus keeps no reference to a destroyed
        // fragment.
        EventBus.getDefault().unregister(this)
    }
    /**
     * The companion is named CREATOR so Android's Parcelable mechanism can find it;
     * createFromParcel delegates to the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<MyFragment> {
        override fun createFromParcel(parcel: Parcel): MyFragment {
            return MyFragment(parcel)
        }

        override fun newArray(size: Int): Array<MyFragment?> {
            return arrayOfNulls(size)
        }
    }

    override fun onCreateContentResId(): Int {
        return R.layout.frag_my
    }
}
