/*
 * Drives one screen that changes either the login password or the pay password, picked by the
 * "Type" intent extra ("1" for login, anything else for pay). onCreate reads that type first,
 * because the toolbar title, the input rules and the click handlers all branch on it. The user
 * requests an SMS code, which starts a 60-second countdown guarded by mIsCountDown. Three text
 * watchers enable the commit button once every field has text. Commit checks that the two
 * passwords match and meet the length rule, then calls the matching service: login passwords go in
 * plain form, and pay passwords are RSA-encrypted with a freshly fetched public key.
 */
package com.solsarex.zhifutong.ui.module.my

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText

import cn.solsarex.android.common.http.flowable.ResponseTransformer.transform
import cn.solsarex.android.common.ui.activity.ToolbarActivity
import cn.solsarex.android.common.util.CommonUtils
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.jakewharton.rxbinding2.widget.RxTextView
import com.solsarex.zhifutong.MyApplication
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.service.CommonService
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.utils.HttpObserver
import com.solsarex.zhifutong.utils.RsaUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.frag_reset.*

import org.json.JSONObject

import java.util.concurrent.TimeUnit

class ResetPwdActivity : ToolbarActivity() {

    private lateinit var mCodeFragment: CodeFragment
    private lateinit var mResetFragment: ResetFragment
    val TypeLoginPwd = "1"
    val TypePayPwd = "2"
    /**
     * Holds TypeLoginPwd or TypePayPwd; the default is replaced in onCreate before any branch
     * reads it.
     */
    var type = "1"
    /**
     * True while a code request is in flight or the countdown runs, so extra taps on tv_get_code
     * do nothing.
     */
    var mIsCountDown = false
    /**
     * Countdown length in seconds, counted against the ticks from Observable.interval.
     */
    private val mTime = 60
    private var mTimer: Disposable? = null

    /**
     * Swaps fl_container to mResetFragment and pushes it on the back stack as "f1", so back() pops
     * it rather than finishing the activity.
     */
    fun getCode(code: String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fl_container, mResetFragment).addToBackStack("f1").commit()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frag_reset)
        // Must run before initToolbar and initView, which both compare type with TypeLoginPwd.
        type = intent.getStringExtra("Type")
        StatusBarUtils.setStatusBarTextColor(this, true)
        initToolbar()
        initView()
        initEvent()
    }

    private fun initToolbar() {
        if (TypeLoginPwd == type){
            setToolbarTitle("修改登录密码")
        }else{
            setToolbarTitle("修改支付密码")
        }
    }

    fun initEvent() {

        // skipInitialValue stops the check from running at subscribe time, so the button keeps its
        // layout state until the first edit in any of the three fields.
        RxTextView.afterTextChangeEvents(findViewById<EditText>(R.id.edit_code)).skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        checkConfirmBtn()
                    }
        RxTextView.afterTextChangeEvents(findViewById<EditText>(R.id.edit_pwd)).skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    checkConfirmBtn()
                }
        RxTextView.afterTextChangeEvents(findViewById<EditText>(R.id.edit_pwd_re)).skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    checkConfirmBtn()
                }
        tv_get_code.setOnClickListener {
            if (mIsCountDown) {
                return@setOnClickListener
            }
            // The flag is set before the request so a second tap during the network call is
            // ignored; onFailed clears it so the user can retry.
            mIsCountDown = true
            if (TypeLoginPwd == type){
                UserService.sendValidateCodeToModifyAccountPwd().compose(transform())
                        .compose(bindUntilDestroy())
                        .subscribe(object : HttpObserver<Any>() {
                            override fun onSucceed(t: Any?) {
                                // The countdown starts only after the server accepts the request.
                                setGetCodeView()
                            }

                            override fun onFailed(e: Throwable?, errMsg: String?) {
                                mIsCountDown = false
                            }
                        })
            }else{
                UserService.sendValidateCodeToModifyPwd().compose(transform())
                        .compose(bindUntilDestroy())
                        .subscribe(object : HttpObserver<Any>() {
                            override fun onSucceed(t: Any?) {
                                setGetCodeView()
                            }

                            override fun onFailed(e: Throwable?, errMsg: String?) {
                                mIsCountDown = false
                            }
                        })
            }

        }
        btn_commit.setOnClickListener {
            // The match check runs first, so a mismatch shows its toast before any length rule is
            // checked.
            if (edit_pwd_re.text.toString() == edit_pwd.text.toString()){
            if (TypeLoginPwd == type){
                // Together with the LengthFilter(16) from initView, this gives 8 to 16 characters.
                if (edit_pwd.text.length < 8 ){
                    ToastUtils.showShort("至少需要8位")
                    return@setOnClickListener
                }
                UserService.modifyAccountPwdByUserId(edit_pwd.text.toString(),edit_pwd_re.text.toString(),edit_code.text.toString()).compose(transform())
                        .compose(bindUntilDestroy())
                        .subscribe(object : HttpObserver<Any>() {
                            override fun onSucceed(t: Any?) {
                                ToastUtils.showShort("修改成功")
                                // A login-password change opens SuccessActivity, while a
                                // pay-password change just finishes.
                                startActivity(Intent(this@ResetPwdActivity,SuccessActivity::class.java))
                                finish()
                            }
                        })
            }else{
                // The filter caps input at 6, so this check passes only when exactly 6 digits were
                // typed.
                if (edit_pwd.text.length <6){
                    ToastUtils.showShort("请设置6位支付密码")
                    return@setOnClickListener
                }
                    // The pay password is sent RSA-encrypted with the server's public key
                    CommonService.getPublicKey().compose(transform())
                            .compose(bindUntilDestroy())
                            .flatMap {
                                // flatMap holds back the modify request until the key arrives, and
                                // the key is also cached in preferences.
                                SpUtils.put("sp_public_key",it)
                                val encryptByPublicKey = RsaUtils.encryptByPublicKey(edit_pwd.text.toString().toByteArray(), it?.publicKey)
                                // The same ciphertext is passed as both the new and the confirm
                                // argument.
                                UserService.acctPasswordsModify(encryptByPublicKey,encryptByPublicKey,edit_code.text.toString()).compose(transform())
                                        .compose(bindUntilDestroy())
                            }.subscribe(object : HttpObserver<Any>(){
                                override fun onSucceed(t: Any?) {
                                    ToastUtils.showShort("修改成功")
                                    finish()
                                }
                            })
            }
            }else{
                ToastUtils.show("两次输入密码不一致")
            }

        }
    }

    fun setGetCodeView() {
        tv_get_code.setTextColor(Color.parseColor("#999999"))
        // The first tick arrives after one second with value 0, so the label shows 60 and counts
        // down to 1; at tick 60, i is 0 and the reset branch runs about 61 seconds after the
        // request succeeded.
        mTimer = Observable.interval(1, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val i = mTime - it
                    if (i > 0) {
                        tv_get_code.text = "${i}秒后重新获取"
                    } else {
                        // Clearing the flag and disposing the timer stop the ticks and let the
                        // next tap request a new code.
                        mIsCountDown = false
                        mTimer?.dispose()
                        tv_get_code.setTextColor(Color.parseColor("#F03314"))
                        tv_get_code.text = "获取验证码"
                    }
                })

    }

    fun initView() {
        if (TypeLoginPwd == type){
            edit_pwd.hint = "请输入新的登录密码(8-16位字符)"
            edit_pwd_re.hint = "请再次确认登录密码"
            // The class and variation constants use separate bits, so adding them gives the same
            // value as or-ing them.
            edit_pwd.inputType = (InputType.TYPE_CLASS_TEXT)+(InputType.TYPE_TEXT_VARIATION_PASSWORD)
            edit_pwd_re.inputType = (InputType.TYPE_CLASS_TEXT)+(InputType.TYPE_TEXT_VARIATION_PASSWORD)
            edit_pwd.filters = arrayOf(InputFilter.LengthFilter(16))
            edit_pwd_re.filters = arrayOf(InputFilter.LengthFilter(16))
            // The login branch masks the mobile number from the customer info cached in
            // MyApplication, while the pay branch fetches it from the server.
            tv_phone.text = CommonUtils.desensitizeDelectronicsAccountNo((application as MyApplication).getCusInfoV().mobile)
        }else{
            edit_pwd.hint = "请输入新的支付密码(6位数字)"
            edit_pwd_re.hint = "请再次确认支付密码"
            edit_pwd.inputType = (InputType.TYPE_CLASS_NUMBER)+(InputType.TYPE_NUMBER_VARIATION_PASSWORD)
            edit_pwd_re.inputType = (InputType.TYPE_CLASS_NUMBER)+(InputType.TYPE_NUMBER_VARIATION_PASSWORD)
            edit_pwd.filters = arrayOf(InputFilter.LengthFilter(6))
            edit_pwd_re.filters = arrayOf(InputFilter.LengthFilter(6))
            UserService.getApplyMobile().compose(transform())
                    .compose(bindUntilDestroy())
                    .subscribe(object : HttpObserver<Any>() {
                        override fun onSucceed(t: Any?) {
                            // The response is read as JSON through toString; optString gives an
                            // empty string if "mobile" is absent.
                            val data = JSONObject(t.toString()).optString("mobile")
                            tv_phone.text = CommonUtils.desensitizeDelectronicsAccountNo(data)
                        }
                    })
        }
    }

    private fun checkConfirmBtn() {
        // Only non-empty fields are checked here; the match and length rules wait until commit.
        if (edit_pwd.text.toString().isNotEmpty() && edit_pwd_re.text.toString().isNotEmpty() && edit_code.text.toString().isNotEmpty()){
            btn_commit.isEnabled = true
        }else {
            btn_commit.isEnabled = false
        }
    }

    override fun onDestroy() {
        // The countdown ends with the screen.
        mTimer?.dispose()
        super.onDestroy()
    }

    private fun back() {
        // Pops a pushed fragment if there is one, and otherwise closes the screen.
        if (supportFragmentManager.backStackEntryCount <= 0) {
            finish()
        } else {
            supportFragmentManager.popBackStack()
        }
    }
}
