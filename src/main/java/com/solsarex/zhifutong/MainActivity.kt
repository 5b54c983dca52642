package com.solsarex.zhifutong

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentTransaction
import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.BaseActivity
import cn.solsarex.android.common.util.AppUtils
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils
import com.blankj.utilcode.util.LogUtils
import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SynthesizerListener
import com.iflytek.cloud.util.ResourceUtil
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.OnClickListener
import com.orhanobut.dialogplus.ViewHolder
import com.tbruyelle.rxpermissions2.RxPermissions
import com.solsarex.zhifutong.entity.AppVersionEntity
import com.solsarex.zhifutong.entity.DownloadInfo
import com.solsarex.zhifutong.entity.LoginResult
import com.solsarex.zhifutong.entity.MessageItem
import com.solsarex.zhifutong.entity.MsgPushConfigEntity
import com.solsarex.zhifutong.entity.UserConfig
import com.solsarex.zhifutong.entity.VoiceEvent
import com.solsarex.zhifutong.service.CommonService
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.module.CommonWebActivity
import com.solsarex.zhifutong.ui.module.authentication.AuthenticationSelectActivity
import com.solsarex.zhifutong.ui.module.authentication.ResultActivity
import com.solsarex.zhifutong.ui.module.bill.BillDetailActivity
import com.solsarex.zhifutong.ui.module.collection.CollectionRecordActivity
import com.solsarex.zhifutong.ui.module.home.AccountFragment
import com.solsarex.zhifutong.ui.module.home.HomeFragment
import com.solsarex.zhifutong.ui.module.home.MsgFragment
import com.solsarex.zhifutong.ui.module.login.LoginByPwdActivity
import com.solsarex.zhifutong.ui.module.my.MyFragment
import com.solsarex.zhifutong.utils.BillTypeEnum
import com.solsarex.zhifutong.utils.HttpObserver
import io.reactivex.functions.Consumer
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class MainActivity : BaseActivity() {

    private val mHomeFragment = HomeFragment()
    private val mAccountFragment = AccountFragment()
    private val mMsgFragment = MsgFragment()
    private val mMeFragment = MyFragment()

    private var mCurrentIndex = 0
    var showCheckVersion = false
    private var updateUrl: String? = null

    private var forceUpdate: String? = null

    var type: String? = null

    private var llMessage: LinearLayout? = null
    private var llProgress: LinearLayout? = null
    private var progressBar: ProgressBar? = null
    private var tvDownloadPercent: TextView? = null
    private var tvConfirm: TextView? = null
    private var tvCancel: TextView? = null
    private var dialog: DialogPlus? = null
    private var mDownload: Disposable? = null

    var unread = 0
    var msgPushConfigEntity: MsgPushConfigEntity? = null

    companion object {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity Context. The "type" extra is
         * read in onCreate and parsed as JSON by toPushIntent.
         */
        fun start(activity: Context, type: String) {
            val intent = Intent(activity, MainActivity::class.java)
            intent.putExtra("type", type)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.translucentStatusBar(this, true)
        StatusBarUtils.setStatusBarTextColor(this, false)
        setContentView(R.layout.activity_main)
        // Registered before the authentication check so that onDestroy, which always unregisters,
        // also finds it registered when this screen finishes at once.
        EventBus.getDefault().register(this)
        // Loading runs only for a signed-in, authenticated user. Otherwise checkAuthentication has
        // already started another screen and called finish(), and the tab listeners below are
        // still set on the finishing activity.
        if (checkAuthentication()) {
            getMsgUnReadInfo()
            initFragment(savedInstanceState)
            checkVersion()
            getConfig()
        }

        // Selecting the tab that is already current does nothing. Home uses the false status-bar
        // text setting and the other three tabs use true.
        view_home.setOnClickListener {
            if (mCurrentIndex != 0) {
                mCurrentIndex = 0
                setFragmentSelected(0)
                normalTab()
                img_home.setImageResource(R.mipmap.tabbar_home_02)
                tv_home.setTextColor(Color.parseColor("#ef2505"))
                StatusBarUtils.setStatusBarTextColor(this, false)
            }
        }

        view_account.setOnClickListener {
            if (mCurrentIndex != 1) {
                mCurrentIndex = 1
                setFragmentSelected(1)
                normalTab()
                img_account.setImageResource(R.mipmap.tabbar_bill_02)
                tv_account.setTextColor(Color.parseColor("#ef2505"))
                StatusBarUtils.setStatusBarTextColor(this, true)
            }
        }

        view_msg.setOnClickListener {
            if (mCurrentIndex != 2) {
                mCurrentIndex = 2
                setFragmentSelected(2)
                normalTab()
                img_msg.setImageResource(R.mipmap.tabbar_message_02)
                tv_msg.setTextColor(Color.parseColor("#ef2505"))
                StatusBarUtils.setStatusBarTextColor(this, true)
            }
        }
        view_me.setOnClickListener {
            if (mCurrentIndex != 3) {
                mCurrentIndex = 3
                setFragmentSelected(3)
                normalTab()
                img_me.setImageResource(R.mipmap.tabbar_personal_02)
                tv_me.setTextColor(Color.parseColor("#ef2505"))
                StatusBarUtils.setStatusBarTextColor(this, true)
            }
        }
        // toPushIntent parses this value, so it must be read before toPushIntent runs.
        type = intent.getStringExtra("type")
        initVoice()
    }

    private var mTts: SpeechSynthesizer? = null

    private fun initVoice() {
        mTts = SpeechSynthesizer.createSynthesizer(this, mTtsInitListener)
    }

    /**
     * Runs only from a successful init callback. Clearing PARAMS first drops earlier settings, so
     * only the values below apply. Synthesis uses the local engine with the assets named by
     * resourcePath.
     */
    private fun setParam() {
        // 清空参数
        mTts!!.setParameter(SpeechConstant.PARAMS, null)
        // 根据合成引擎设置相应参数
        mTts!!.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_LOCAL)
        // 设置本地合成资源路径
        mTts!!.setParameter("tts_res_path", resourcePath)
        // 设置本地合成发音人
        mTts!!.setParameter(SpeechConstant.VOICE_NAME, voicerLocal)
        //设置合成语速
        mTts!!.setParameter(SpeechConstant.SPEED, "50")

        //设置合成音调
        mTts!!.setParameter(SpeechConstant.PITCH, "50")

        //设置合成音量
        mTts!!.setParameter(SpeechConstant.VOLUME, "100")

        // 设置播放器音频流类型
        mTts!!.setParameter(SpeechConstant.STREAM_TYPE, "3")
        // 设置播放合成音频打断音乐播放
        mTts!!.setParameter(SpeechConstant.KEY_REQUEST_FOCUS, "true")
        // 设置音频保存路径
        mTts!!.setParameter(SpeechConstant.AUDIO_FORMAT, "wav")
        mTts!!.setParameter(SpeechConstant.TTS_AUDIO_PATH, getExternalFilesDir("msc").absolutePath + "/tts.pcm")
    }

    var voicerLocal = "xiaoyan"

    //获取发音人资源路径
    private val resourcePath: String
        get() {
            val tempBuffer = StringBuffer()
            //合成通用资源
            tempBuffer.append(ResourceUtil.generateResourcePath(this, ResourceUtil.RESOURCE_TYPE.assets, "tts" + "/common.jet"))
            // The two asset paths are joined by ";", common resource first, then the voice. With
            // voicerLocal "xiaoyan" the assets are "tts/common.jet" and "tts/xiaoyan.jet", so a
            // new voicerLocal needs a matching .jet under assets/tts.
            tempBuffer.append(";")
            //发音人资源
            tempBuffer.append(ResourceUtil.generateResourcePath(this, ResourceUtil.RESOURCE_TYPE.assets, "tts/" + voicerLocal + ".jet"))
            return tempBuffer.toString()
        }

    private val mTtsListener = object : SynthesizerListener {
        override fun onSpeakBegin() {
            LogUtils.d("开始播放")
        }

        override fun onSpeakPaused() {
            LogUtils.d("暂停播放")
        }

        override fun onSpeakResumed() {
            LogUtils.d("继续播放")
        }

        override fun onBufferProgress(percent: Int, beginPos: Int, endPos: Int, info: String) {
            //合成进度
        }

        override fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int) {
            //播放进度
        }

        override fun onCompleted(error: SpeechError?) {
            LogUtils.d("播放完成")
        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle) {
            if (20001 == eventType) {
                obj.getString("audio_url")
            }
        }
    }

    private val mTtsInitListener = object : InitListener {
        // setParam runs only when code equals ErrorCode.SUCCESS. On any other code the synthesizer
        // keeps no parameters from here.
        override fun onInit(code: Int) {
            LogUtils.d("code:" + code)
            if (code != ErrorCode.SUCCESS) {
                LogUtils.d("初始化失败,错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案")
            } else {
                // 初始化成功，之后可以调用startSpeaking方法
                setParam()
            }
        }
    }

    /**
     * type is a JSON object whose "msgType" picks the screen. "1" opens collection records, with
     * extra.dateType daily/week/month mapped to 0/1/2 and anything else to 0. "2" and "3" open the
     * bill given by extra.billId. "4" opens extra.link in a web page. Other types do nothing.
     * "extra" is a JSON string nested inside, so it is parsed a second time. Each branch catches
     * its own parse errors, so a bad "extra" only skips that navigation.
     */
    fun toPushIntent() {
        if (type.isNullOrEmpty()) {
            return
        }
        try {
            val json = JSONObject(type)
            when (json.optString("msgType")) {
                "1" -> {
                    try {
                        val extra = JSONObject(json.optString("extra"))
                        val typeStr = extra.optString("dateType")
                        val dateType = when (typeStr) {
                            BillTypeEnum.daily.name -> 0
                            BillTypeEnum.week.name -> 1
                            BillTypeEnum.month.name -> 2
                            else -> 0
                        }
                        CollectionRecordActivity.start(this, dateType)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                "2", "3" -> {
                    try {
                        val billId = JSONObject(json.optString("extra")).optString("billId")
                        LogUtils.i("billId:---$billId")
                        BillDetailActivity.start(this, billId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                "4" -> {
                    try {
                        val link = JSONObject(json.optString("extra")).optString("link")
                        CommonWebActivity.start(this, link, false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true only when "sp_auth" is non-empty and "sp_authed" is true. An empty token leads
     * to password login. An unauthenticated user with incomingType "1" goes to ResultActivity with
     * 1, and any other non-empty type except "0" goes there with 2. A null result, or a type of
     * "0" or empty, leads to AuthenticationSelectActivity. Every false path finishes this
     * activity.
     */
    private fun checkAuthentication(): Boolean {
        val sp_auth = SpUtils.getString("sp_auth")
        if (sp_auth.isNullOrEmpty()) {
            startActivity(Intent(this, LoginByPwdActivity::class.java))
            finish()
            return false
        }
        val sp_authed = SpUtils.getBoolean("sp_authed", false)
        if (!sp_authed) {
            val loginResult = SpUtils.get("sp_login_result", LoginResult::class.java)
            if (loginResult != null && loginResult.incomingType != "0" && !loginResult.incomingType.isNullOrEmpty()) {
                ResultActivity.start(this, if (loginResult.incomingType == "1") 1 else 2)
                finish()
                return false
            } else {
                startActivity(Intent(this, AuthenticationSelectActivity::class.java))
                finish()
                return false
            }
        }
        return true
    }


    private fun initFragment(savedInstanceState: Bundle?) {
        val mFragmentManager = supportFragmentManager
        val fragmentTransaction = mFragmentManager.beginTransaction()
        if (savedInstanceState != null) {
            // getInt yields 0 when "index" is absent, so home is then shown.
            mCurrentIndex = savedInstanceState.getInt("index")
            // The fragments the system restored give way to this screen's own, which are added
            // below, so the two sets never overlap in the container.
            mFragmentManager.fragments.filter { it.id == R.id.fl_container }.forEach { fragmentTransaction.remove(it) }
        }
        // Everything is hidden before the one selected fragment is shown, so only one is visible
        // at a time.
        hideAllFragment(fragmentTransaction)
        if (0 == mCurrentIndex) {
            if (mHomeFragment.isAdded) {
                fragmentTransaction.show(mHomeFragment)
            } else {
                fragmentTransaction.add(R.id.fl_container, mHomeFragment)
            }
        } else if (1 == mCurrentIndex) {
            if (mAccountFragment.isAdded) {
                fragmentTransaction.show(mAccountFragment)
            } else {
                fragmentTransaction.add(R.id.fl_container, mAccountFragment);
            }
        } else if (2 == mCurrentIndex) {
            if (mMsgFragment.isAdded) {
                fragmentTransaction.show(mMsgFragment)
            } else {
                fragmentTransaction.add(R.id.fl_container, mMsgFragment)
            }
        }
        fragmentTransaction.commit()
    }


    /**
     * A fragment is added on its first selection and only shown afterwards, so each tab keeps its
     * fragment state across switches. An index outside 0–3 just hides all of them.
     */
    private fun setFragmentSelected(index: Int) {
        val mFragmentManager = supportFragmentManager
        val fragmentTransaction = mFragmentManager.beginTransaction()
        hideAllFragment(fragmentTransaction)
        when (index) {
            0 ->
                if (mHomeFragment.isAdded) {
                    fragmentTransaction.show(mHomeFragment)
                } else {
                    fragmentTransaction.add(R.id.fl_container, mHomeFragment)
                }
            1 ->
                if (mAccountFragment.isAdded) {
                    fragmentTransaction.show(mAccountFragment)
                } else {
                    fragmentTransaction.add(R.id.fl_container, mAccountFragment)
                }
            2 ->
                if (mMsgFragment.isAdded) {
                    fragmentTransaction.show(mMsgFragment)
                } else {
                    fragmentTransaction.add(R.id.fl_container, mMsgFragment)
                }
            3 ->
                if (mMeFragment.isAdded) {
                    fragmentTransaction.show(mMeFragment)
                } else {
                    fragmentTransaction.add(R.id.fl_container, mMeFragment)
                }
        }
        fragmentTransaction.commit()
    }

    /**
     * Only fragments that are already added are hidden, so the transaction never refers to one
     * that was never attached.
     */
    private fun hideAllFragment(transcation: FragmentTransaction) {
        if (mHomeFragment.isAdded) {
            transcation.hide(mHomeFragment)
        }
        if (mAccountFragment.isAdded) {
            transcation.hide(mAccountFragment)
        }
        if (mMsgFragment.isAdded) {
            transcation.hide(mMsgFragment)
        }
        if (mMeFragment.isAdded) {
            transcation.hide(mMeFragment)
        }
    }

    /**
     * Puts all four tabs back to the grey, unselected look. Callers then highlight the selected
     * tab, so this has to run first.
     */
    private fun normalTab() {
        img_home.setImageResource(R.mipmap.tabbar_home_01)
        tv_home.setTextColor(Color.parseColor("#888888"))

        img_account.setImageResource(R.mipmap.tabbar_bill_01)
        tv_account.setTextColor(Color.parseColor("#888888"))

        img_msg.setImageResource(R.mipmap.tabbar_message_01)
        tv_msg.setTextColor(Color.parseColor("#888888"))

        img_me.setImageResource(R.mipmap.tabbar_personal_01)
        tv_me.setTextColor(Color.parseColor("#888888"))
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // index is null for a null intent and 0 when the extra is absent, so a new intent without
        // "index" switches to home. Asking for the current tab changes nothing.
        val index = intent?.getIntExtra("index", 0)
        if (index == 0 && mCurrentIndex != 0) {
            mCurrentIndex = 0
            setFragmentSelected(0)
            normalTab()
            img_home.setImageResource(R.mipmap.tabbar_home_02)
            tv_home.setTextColor(Color.parseColor("#ef2505"))
            StatusBarUtils.setStatusBarTextColor(this, false)
        } else if (index == 1 && mCurrentIndex != 1) {
            mCurrentIndex = 1
            setFragmentSelected(1)
            normalTab()
            img_account.setImageResource(R.mipmap.tabbar_bill_02)
            tv_account.setTextColor(Color.parseColor("#ef2505"))
            StatusBarUtils.setStatusBarTextColor(this, true)
        } else if (index == 2 && mCurrentIndex != 2) {
            mCurrentIndex = 2
            setFragmentSelected(2)
            normalTab()
            img_msg.setImageResource(R.mipmap.tabbar_message_02)
            tv_msg.setTextColor(Color.parseColor("#ef2505"))
            StatusBarUtils.setStatusBarTextColor(this, true)
        } else if (index == 3 && mCurrentIndex != 3) {
            mCurrentIndex = 3
            setFragmentSelected(3)
            normalTab()
            img_me.setImageResource(R.mipmap.tabbar_personal_02)
            tv_me.setTextColor(Color.parseColor("#ef2505"))
            StatusBarUtils.setStatusBarTextColor(this, true)
        }
    }

    /**
     * Unlike the tab clicks, this re-selects the account tab even when it is already current.
     */
    fun navigateToAccount() {
        mCurrentIndex = 1
        setFragmentSelected(1)
        normalTab()
        img_account.setImageResource(R.mipmap.tabbar_bill_02)
        tv_account.setTextColor(Color.parseColor("#ef2505"))
        StatusBarUtils.setStatusBarTextColor(this, true)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShopEvent(appVersionEntity: AppVersionEntity) {
        // A version entity on the bus marks the check as user-requested, so the "already latest"
        // toast can appear.
        showCheckVersion = true
        checkVersion()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShopEvent(msg: MessageItem) {
        getMsgUnReadInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVoiceEvent(voiceEvent: VoiceEvent) {
        LogUtils.d("content:" + voiceEvent.voiceContent)
        mTts?.startSpeaking(voiceEvent.voiceContent, mTtsListener)
    }


    private fun checkVersion() {
        UserService.checkVersion(AppUtils.getVersionName())
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<AppVersionEntity>() {
                    override fun onSucceed(t: AppVersionEntity?) {
                        t?.let {
                            // Stored before the dialog opens because the download's onComplete
                            // reads it. showCheckVersion is reset only on the no-update path.
                            forceUpdate = t.forceUpdate
                            if (t.haveNew == "1") {
                                updateUrl = t.url
                                showUpdateVersionDialog(t)
                            } else {
                                if (showCheckVersion) ToastUtils.showShort("已是最新版本")
                                showCheckVersion = false
                            }
                        }
                    }
                })
    }


    /**
     * The push config is fetched once and cached under "sp_push_config". Later calls fetch only
     * the unread count. The count is read from "count" in the response's string form and is 0 when
     * that field is absent.
     */
    private fun getMsgUnReadInfo() {
        val mPushConfig = SpUtils.get("sp_push_config", MsgPushConfigEntity::class.java)
        val unreadCountFlowable = UserService.getUnReadMsgCount().compose(ResponseTransformer.transform()).compose(bindUntilDestroy())
        if (mPushConfig == null) {
            val pushConfigFlowable = UserService.getMsgPushConfig().compose(ResponseTransformer.transform()).compose(bindUntilDestroy())

            // zip waits for both responses, so the badge refreshes only when both succeed, and
            // either failure is just printed. The "" result is discarded because only the side
            // effects matter.
            Flowable.zip<Any, MsgPushConfigEntity, Any>(
                    unreadCountFlowable, pushConfigFlowable, BiFunction { t1, t2 ->
                unread = JSONObject(t1.toString()).optInt("count")
                msgPushConfigEntity = t2
                SpUtils.put("sp_push_config", t2)
                ""
            }).observeOn(AndroidSchedulers.mainThread()).subscribe({
                refreshUnreadUi()
            }, { it.printStackTrace() })
        } else {
            msgPushConfigEntity = mPushConfig
            unreadCountFlowable.subscribe(object : HttpObserver<Any>() {
                override fun onSucceed(t: Any?) {
                    t?.let {
                        unread = JSONObject(t.toString()).optInt("count")
                        refreshUnreadUi()
                    }
                }
            })
        }
    }


    private fun getConfig() {
        UserService.getConfig().compose(ResponseTransformer.transform()).compose(bindUntilDestroy()).subscribe(object : HttpObserver<UserConfig>() {
            override fun onSucceed(t: UserConfig?) {
                (MyApplication.mContext as MyApplication).userConfig = t
            }
        })
    }

    /**
     * Nothing changes while msgPushConfigEntity is null. With isUse the numeric badge shows, e.g.
     * 5 → "5" and 100 → "99+". Otherwise a dot marks any unread count above 0.
     */
    private fun refreshUnreadUi() {
        msgPushConfigEntity?.run {
            if (isUse) {
                tv_point.visibility = View.GONE
                tv_num.visibility = if (unread > 0) View.VISIBLE else View.GONE
                tv_num.text = if (unread > 99) "99+" else unread.toString()
            } else {
                tv_num.visibility = View.GONE
                tv_point.visibility = if (unread > 0) View.VISIBLE else View.GONE
            }
        }

    }

    /**
     * The dialog views are kept in fields so the permission and download callbacks can swap the
     * message area for the progress area. With forceUpdate "1" Cancel is hidden and the dialog is
     * not cancelable, so it cannot be closed without updating.
     */
    private fun showUpdateVersionDialog(t: AppVersionEntity) {
        var view = LayoutInflater.from(this).inflate(R.layout.layout_update_version_dialog, null)
        val tvVersionName = view.findViewById<TextView>(R.id.tv_version_name)
        llMessage = view.findViewById(R.id.ll_message)
        val tvMessage = view.findViewById<TextView>(R.id.tv_message)
        llProgress = view.findViewById(R.id.ll_progress)
        progressBar = view.findViewById(R.id.progress_bar)
        tvDownloadPercent = view.findViewById(R.id.tv_download_percent)
        tvConfirm = view.findViewById(R.id.tv_confirm)
        tvCancel = view.findViewById(R.id.tv_cancel)

        tvVersionName.text = "V" + t.version
        tvMessage.text = t.updateText
        tvCancel?.visibility = if (t.forceUpdate == "1") View.GONE else View.VISIBLE
        dialog = DialogPlus.newDialog(this)
                .setContentHolder(ViewHolder(view))
                .setGravity(Gravity.CENTER)
                .setCancelable(false)
                .setBackgroundColorResId(ContextCompat.getColor(this, R.color.transparent))
                .setOnClickListener(OnClickListener { dialog, view ->
                    if (view.id == R.id.tv_cancel) {
                        dialog.dismiss()
                    } else if (view.id == R.id.tv_confirm) {
                        checkPermission()
                    }
                })
                .create()
        dialog?.show()
    }

    /**
     * The download starts only when the permission is granted and updateUrl is non-empty. A
     * refusal leaves the dialog as it is.
     */
    private fun checkPermission() {
        RxPermissions(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(Consumer {
                    if (it == true) {
                        if (!updateUrl.isNullOrEmpty()) {
                            llMessage?.visibility = View.GONE
                            llProgress?.visibility = View.VISIBLE
                            tvConfirm?.visibility = View.GONE
                            tvCancel?.visibility = View.GONE
                            downloadNewApp()
                        }
                    }
                })
    }

    /**
     * The package is always written to the same name in the app's download folder, so each
     * download replaces the previous file. The body is copied on the io scheduler in 8192-byte
     * chunks. One DownloadInfo instance is re-emitted after every chunk.
     */
    private fun downloadNewApp() {
        val filesDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val file = File(filesDir, "zhifutong.apk")
        updateUrl?.let { url ->
            CommonService.download(url)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .flatMap { responseBody ->
                        val downloadInfo = DownloadInfo()
                        Observable.create(object : ObservableOnSubscribe<DownloadInfo?> {
                            override fun subscribe(emitter: ObservableEmitter<DownloadInfo?>) {
                                var fileOutputStream: FileOutputStream? = null
                                var bis: InputStream? = null
                                try {
                                    var currentLength: Long = 0
                                    val totalLength = responseBody.contentLength()
                                    val buf = ByteArray(8192)
                                    var len = 0
                                    bis = responseBody.byteStream()
                                    fileOutputStream = FileOutputStream(file)
                                    while ((bis.read(buf).also({ len = it })) != -1) {
                                        fileOutputStream.write(buf, 0, len)
                                        currentLength += len.toLong()
                                        downloadInfo.totalLength = totalLength
                                        downloadInfo.currentLength = currentLength
                                        emitter.onNext(downloadInfo)
                                    }
                                    fileOutputStream.flush()
                                    emitter.onComplete()
                                } catch (e: Exception) {
                                    emitter.onError(e)
                                } finally {
                                    // Both streams are closed on success and on failure alike.
                                    fileOutputStream?.close()
                                    bis?.close()
                                }
                            }
                        })
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<DownloadInfo?> {
                        // Ended in onDestroy, so no download updates a destroyed screen.
                        override fun onSubscribe(d: Disposable) {
                            // Ended in onDestroy, so no download updates a destroyed screen.
                            mDownload = d
                        }

                        override fun onNext(downloadInfo: DownloadInfo?) {
                            downloadInfo ?: return
                            // Multiplying by 100 before the float division keeps the fraction. For
                            // example, 4,096,000 of 8,192,000 bytes gives 50.0, shown as "50%".
                            val percent = downloadInfo.currentLength * 100 / downloadInfo.totalLength.toFloat()
                            tvDownloadPercent?.text = "${percent.toInt()}%"
                            progressBar?.progress = percent.toInt()
                        }

                        override fun onError(e: Throwable) {
                            dialog?.dismiss()
                            ToastUtils.show("下载失败")
                        }

                        override fun onComplete() {
                            // With a forced update the dialog returns to its message and confirm
                            // button, so the install can be started again if the installer is
                            // left. An optional update closes the dialog instead.
                            if ("1" == forceUpdate) {
                                llMessage?.visibility = View.VISIBLE
                                llProgress?.visibility = View.GONE
                                progressBar?.progress = 0
                                tvDownloadPercent?.text = "0%"
                                tvConfirm?.visibility = View.VISIBLE
                                tvCancel?.visibility = View.GONE
                            } else {
                                if (dialog != null && dialog!!.isShowing) {
                                    dialog!!.dismiss()
                                }
                            }
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            val uri: Uri
                            // From Android N a file: URI cannot be handed to another app, so a
                            // FileProvider content URI with a read grant is used. The authority
                            // string must match the provider declared for this app.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(this@MainActivity, "com.solsarex.zhifutong.fileProvider", file)
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                            } else {
                                uri = Uri.parse("file:" + file.absolutePath)
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                            }
                            startActivity(intent)
                        }
                    })
        }
    }

    /**
     * The download is disposed first so no callback touches views after destruction. The
     * synthesizer is stopped before it is destroyed, and the EventBus registration from onCreate
     * is removed.
     */
    override fun onDestroy() {
        mDownload?.dispose()
        mTts?.let {
            it.stopSpeaking()
            it.destroy()
        }
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

}
