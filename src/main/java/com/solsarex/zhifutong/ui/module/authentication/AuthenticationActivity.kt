/*
 * Drives one form for submitting or editing real-name verification, either as an individual (mType
 * 1) or as a sole proprietorship (any other type). onInit reads the intent extras, reshapes the
 * layout for the type and, in edit mode, copies the passed-in PersonalApply or CompanyApply back
 * into the fields. Image taps set mUploadType before judgePermission. onActivityResult sends the
 * picked file to bank-card OCR or to uploadImageData, whose callback stores media ids and starts
 * ID-card or licence OCR that refills fields. apply copies the fields into the apply object,
 * validates them in a fixed order and picks the apply or renew endpoint.
 */
package com.solsarex.zhifutong.ui.module.authentication

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import cn.solsarex.android.common.http.flowable.ResponseTransformer
import cn.solsarex.android.common.ui.activity.toolbar.ProgressActivity
import cn.solsarex.android.common.util.DateUtils
import cn.solsarex.android.common.util.SpUtils
import cn.solsarex.android.common.util.StatusBarUtils
import cn.solsarex.android.common.util.ToastUtils

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener
import com.bigkoo.pickerview.view.TimePickerView
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.widget.RxTextView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia
import com.tbruyelle.rxpermissions2.RxPermissions
import com.solsarex.zhifutong.R
import com.solsarex.zhifutong.entity.AgreementData
import com.solsarex.zhifutong.entity.BankArea
import com.solsarex.zhifutong.entity.BankBranch
import com.solsarex.zhifutong.entity.BankCardInfoEntity
import com.solsarex.zhifutong.entity.BankInfo
import com.solsarex.zhifutong.entity.BusinessLicenseInfo
import com.solsarex.zhifutong.entity.CompanyApply
import com.solsarex.zhifutong.entity.IdCardInfo
import com.solsarex.zhifutong.entity.LoginResult
import com.solsarex.zhifutong.entity.PersonalApply
import com.solsarex.zhifutong.entity.UploadResult
import com.solsarex.zhifutong.service.AuthenticationService
import com.solsarex.zhifutong.service.BankService
import com.solsarex.zhifutong.service.CommonService
import com.solsarex.zhifutong.service.UserService
import com.solsarex.zhifutong.ui.module.CommonWebActivity
import com.solsarex.zhifutong.ui.module.bank.BankBranchSelectActivity
import com.solsarex.zhifutong.ui.module.bank.BankSelectListActivity
import com.solsarex.zhifutong.ui.view.dialog.CommonConfirmDialog
import com.solsarex.zhifutong.ui.view.roundview.RoundRelativeLayout
import com.solsarex.zhifutong.ui.view.roundview.RoundTextView
import com.solsarex.zhifutong.utils.BottomDialogUtils
import com.solsarex.zhifutong.utils.DateUtil
import com.solsarex.zhifutong.utils.FileUtil
import com.solsarex.zhifutong.utils.HttpObserver
import com.solsarex.zhifutong.utils.SpanUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 身份认证
 */
class AuthenticationActivity : ProgressActivity() {
    /**
     * Only the value 1 takes the personal branches. onInit and apply send every other value down
     * the company path, which always submits organizationType 2.
     */
    private var mType = 1//1:个人 2:企业
    /**
     * Decides the toolbar title and whether onInit prefills from the intent. In apply it also
     * decides whether success goes to the edit endpoints with a toast, or to the first-time
     * endpoints with ResultActivity.
     */
    private var mIsEdit = false//是否修改认证信息
    /**
     * Starts false on every launch, including edit mode, so the agreement row must be tapped once
     * before apply will submit anything.
     */
    private var mProtocolFlag = false

    /**
     * Read only when each later step runs: onActivityResult, the upload callback and ID-card OCR.
     * If a new pick starts before an earlier upload returns, the earlier result lands in the slot
     * of the newer type.
     */
    var mUploadType = 1//1:身份证正面 2:身份证反面 3:营业执照 4:银行卡

    /**
     * Null until getAgreement succeeds. After that, taps on the agreement link open this URL
     * directly without another request.
     */
    private var mAgreementUrl: String? = null

    /**
     * Target of all personal-mode writes: upload ids from uploadImageData and form text from
     * apply. In edit mode onInit replaces it with the intent's object, so stored values such as
     * cusId and earlier media ids stay in it unless a new upload overwrites them.
     */
    private var mPersonApply = PersonalApply()

    /**
     * Company-mode counterpart of mPersonApply. Its nested legalPersonIdCard, settleAcct and
     * businessLicense may be null and are created on first write by uploadImageData or apply.
     */
    private var mCompanyApply = CompanyApply()

    /**
     * Set by a request code 2 result, by the card-number lookup in getBankName, or rebuilt from
     * stored codes in edit mode. It is cleared when the card number is emptied, and its bankCode
     * is what apply submits.
     */
    private var mBankInfo: BankInfo? = null//选择的银行
    /**
     * Set by a request code 3 result or rebuilt in edit mode; apply submits both its code and its
     * name.
     */
    private var mBankBranch: BankBranch? = null//选择的支行
    /**
     * Holds the "pwd" extra returned by SetPayPwdActivity and is handed back to that screen when
     * it is reopened. apply does not read it; it takes its password as a parameter.
     */
    var mPwd: String? = null

    override fun onInit(savedInstanceState: Bundle?) {
        StatusBarUtils.setStatusBarTextColor(this, true)

        // A missing "type" extra defaults to the personal form, and a missing "is_edit" to a
        // first-time application.
        mIsEdit = intent.getBooleanExtra("is_edit", false)
        mType = intent.getIntExtra("type", 1)

        // Only text and visibility change between types. The company-only rows stay in the layout
        // and are merely hidden for individuals.
        if (mType == 1) {
            findViewById<TextView>(R.id.tv_type).text = "认证类型: 个人"
            findViewById<TextView>(R.id.tv_name_label).text = "姓名*"
            findViewById<EditText>(R.id.etv_name).hint = "请填写本人身份证姓名"
            findViewById<EditText>(R.id.etv_identity_card_no).hint = "请填写本人身份证号码"

            findViewById<LinearLayout>(R.id.view_company).visibility = View.GONE
            findViewById<LinearLayout>(R.id.view_business_license_no).visibility = View.GONE
            findViewById<LinearLayout>(R.id.view_email).visibility = View.GONE
            findViewById<LinearLayout>(R.id.view_business_license).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_type).text = "认证类型: 个体工商户"
            findViewById<TextView>(R.id.tv_name_label).text = "法人姓名*"
            findViewById<EditText>(R.id.etv_name).hint = "请填写法人姓名"
            findViewById<EditText>(R.id.etv_identity_card_no).hint = "请填写法人本人身份证号码"

            findViewById<LinearLayout>(R.id.view_company).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.view_business_license_no).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.view_email).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.view_business_license).visibility = View.VISIBLE
        }

        //设置文字颜色
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_name_label), Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_identity_card_no_label), Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_dead_date_label), Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_company_name_label), Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_business_license_no_label), Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_email_label), Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_card_username_label), Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_card_no_label), Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_bank_name_label), Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_area_label), Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_pay_pwd_label), Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_subbranch_label), Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_phone_label), Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_code_label), Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_identity_label), Color.parseColor("#ff0000"), "*")
        SpanUtil.setTextColorSpan(findViewById(R.id.tv_business_license_label), Color.parseColor("#ff0000"), "*")
        // initEvent runs before the edit-mode prefill below, so the card-number watcher is already
        // subscribed when etv_card_no is filled. That text change fires getBankName, and its
        // asynchronous lookup result can later replace the mBankInfo rebuilt a few lines further
        // down.
        initEvent()

        if (mIsEdit) {
            setToolbarTitle("修改认证信息")
            findViewById<TextView>(R.id.tv_pay_pwd).text = "已设置"
            if (mType == 1) {
                // The cast expects a PersonalApply under "person_info", as startEditPersonal puts
                // it. The received object then becomes mPersonApply itself.
                mPersonApply = intent.getSerializableExtra("person_info") as PersonalApply


                findViewById<EditText>(R.id.etv_name).setText(mPersonApply.idCardName)
                findViewById<EditText>(R.id.etv_identity_card_no).setText(mPersonApply.idCardNumber)

                findViewById<EditText>(R.id.etv_card_username).setText(mPersonApply.settleAcctName)
                findViewById<EditText>(R.id.etv_card_no).setText(mPersonApply.settleAcctBankAcctNo)

                findViewById<EditText>(R.id.etv_phone).setText(mPersonApply.mobileNumber)

                // Personal image fields are loaded as they stand, while the company branch below
                // joins stored paths to defaultHost.
                Glide.with(this).load(mPersonApply.idCardCopy).into(findViewById<ImageView>(R.id.img_identity_card_positive))
                Glide.with(this).load(mPersonApply.idCardNational).into(findViewById<ImageView>(R.id.img_identity_card_background))

                // The stored validity is split on the comma. Only an exact two-part split replaces
                // beginDate and endDate; otherwise both keep today's date from their initializers.
                // For example "A,B" gives begin A and end B, while a value with three parts is
                // ignored.
                if (!mPersonApply.idCardValidTime.isNullOrEmpty()) {
                    val array = mPersonApply.idCardValidTime!!.split(",")
                    if (array.size == 2) {
                        beginDate = array[0]
                        endDate = array[1]
                        findViewById<TextView>(R.id.tv_dead_date).text = "$beginDate,$endDate"
                    }
                }

                // Fresh BankInfo and BankBranch objects are built from the stored codes and names
                // only, so the bank and branch pickers start from those codes.
                mBankInfo = BankInfo()
                mBankInfo!!.bankCode = mPersonApply.settleAcctBankCode
                mBankInfo!!.bankName = mPersonApply.bankName
                findViewById<TextView>(R.id.tv_bank_name).text = mBankInfo!!.bankName

                mBankBranch = BankBranch()
                mBankBranch!!.ylBankBranchCode = mPersonApply.settleAcctBankBranchCode
                mBankBranch!!.ylBankBranchName = mPersonApply.bankBranchName
                findViewById<TextView>(R.id.tv_subbranch).text = mBankBranch!!.ylBankBranchName

                mAreaName = mPersonApply.areaName
                findViewById<TextView>(R.id.tv_area).text = mAreaName

                // Only itemNo is restored, and apply submits it as the bank address code. itemName
                // stays null, so the branch picker receives a null city name, and showAreaDialog
                // shows the province prompt until the user picks an area again.
                mCity = BankArea()
                mCity!!.itemNo = mPersonApply.settleAcctBankAddressCode
            } else {
                // Company mode reads the nested legal-person, licence and settlement objects
                // through ?. calls, so a missing nested object leaves its fields empty.
                mCompanyApply = intent.getSerializableExtra("company_info") as CompanyApply

                findViewById<EditText>(R.id.etv_name).setText(mCompanyApply.legalPersonIdCard?.legalPersonIdCardName)
                findViewById<EditText>(R.id.etv_identity_card_no).setText(mCompanyApply.legalPersonIdCard?.legalPersonIdCardNumber)
                val date = mCompanyApply.legalPersonIdCard?.legalPersonIdCardValidTime
                if (!date.isNullOrEmpty()) {
                    val array = date.split(",")
                    if (array.size == 2) {
                        beginDate = array[0]
                        endDate = array[1]
                        findViewById<TextView>(R.id.tv_dead_date).text = "$beginDate,$endDate"
                    }
                }

                findViewById<EditText>(R.id.etv_company_name).setText(mCompanyApply.shortName)
                findViewById<EditText>(R.id.etv_business_license_no).setText(mCompanyApply.businessLicense?.businessLicenseNumber)
                findViewById<EditText>(R.id.etv_email).setText(mCompanyApply.contactEmail)

                // Stored company image paths are joined to defaultHost before loading.
                Glide.with(this).load(mCompanyApply.defaultHost + mCompanyApply.legalPersonIdCard?.legalPersonIdCardCopyPath).into(findViewById<ImageView>(R.id.img_identity_card_positive))
                Glide.with(this).load(mCompanyApply.defaultHost + mCompanyApply.legalPersonIdCard?.legalPersonIdCardNationalPath).into(findViewById<ImageView>(R.id.img_identity_card_background))
                Glide.with(this).load(mCompanyApply.defaultHost + mCompanyApply.businessLicense?.businessLicenseCopyPath).into(findViewById<ImageView>(R.id.img_business_license))

                findViewById<EditText>(R.id.etv_card_username).setText(mCompanyApply.settleAcct?.settleAcctName)
                findViewById<EditText>(R.id.etv_card_no).setText(mCompanyApply.settleAcct?.settleAcctBankAcctNo)

                mBankInfo = BankInfo()
                mBankInfo!!.bankCode = mCompanyApply.settleAcct?.settleAcctBankCode
                mBankInfo!!.bankName = mCompanyApply.settleAcct?.bankName
                findViewById<TextView>(R.id.tv_bank_name).text = mBankInfo!!.bankName

                mBankBranch = BankBranch()
                mBankBranch!!.ylBankBranchCode = mCompanyApply.settleAcct?.settleAcctBankBranchCode
                mBankBranch!!.ylBankBranchName = mCompanyApply.settleAcct?.bankBranchName
                findViewById<TextView>(R.id.tv_subbranch).text = mBankBranch!!.ylBankBranchName

                mAreaName = mCompanyApply.settleAcct?.areaName
                findViewById<TextView>(R.id.tv_area).text = mAreaName

                mCity = BankArea()
                mCity!!.itemNo = mCompanyApply.settleAcct?.settleAcctBankAddressCode

                findViewById<EditText>(R.id.etv_phone).setText(mCompanyApply.contactMobileNumber)
            }
        } else {
            // A new application always starts with the pay password shown as unset. The label
            // changes only after a request code 4 result.
            setToolbarTitle("实名认证")
            findViewById<TextView>(R.id.tv_pay_pwd).text = "未设置"
        }

        // Built last, after the type and prefill are settled; the link text depends on neither.
        initProtocol()
    }

    /**
     * 底部协议
     */
    private fun initProtocol() {
        val content = "已阅读并同意《新网银行好惠通业务服务协议》"
        val span = SpannableString(content)

        val yonghu1 = "《新网银行好惠通业务服务协议》"
        // index1 locates the bracketed title inside content, so the color covers exactly that
        // title. With this text, index1 is 6, right after the six-character prefix, and end1 is
        // 21, the full length of content.
        val index1 = span.indexOf(yonghu1)
        val end1 = index1 + yonghu1.length
        val colorSpan1 = ForegroundColorSpan(Color.parseColor("#c4867c"))
        span.setSpan(colorSpan1, index1, end1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        val clickSpan1: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The first tap with no cached URL fetches the agreement through getAgreement,
                // which opens it on success. Later taps reuse mAgreementUrl.
                if (mAgreementUrl.isNullOrEmpty()) {
                    getAgreement()
                } else {
                    CommonWebActivity.start(this@AuthenticationActivity, mAgreementUrl!!, "新网服务协议")
                }
            }

            // super is not called, so ClickableSpan's default link color and underline are not
            // applied. The ForegroundColorSpan color set above stays visible, with no underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }
        span.setSpan(clickSpan1, index1, index1 + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.tv_protocol).text = span
        // LinkMovementMethod routes touches on the TextView to the ClickableSpan; without it the
        // link would not respond. The transparent highlight hides the selection color left after a
        // tap.
        findViewById<TextView>(R.id.tv_protocol).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.tv_protocol).highlightColor = Color.TRANSPARENT
    }

    /**
     * Wires every tap target once. It is called only from onInit, before any prefill.
     */
    private fun initEvent() {
        findViewById<TextView>(R.id.tv_dead_date).setOnClickListener { showDateDialog() }  //时间选择器
        findViewById<TextView>(R.id.tv_sample).setOnClickListener { showSampleDialog() }  //认证示例

        // Each upload target sets mUploadType first, because onActivityResult and the upload
        // callback read it later to decide where the image goes. The frame and the preview image
        // of each slot set the same type.
        findViewById<RoundRelativeLayout>(R.id.view_identity_card_positive).setOnClickListener {
            mUploadType = 1
            judgePermission()
        }  //身份证人面
        findViewById<ImageView>(R.id.img_identity_card_positive).setOnClickListener {
            mUploadType = 1
            judgePermission()
        }
        findViewById<RoundRelativeLayout>(R.id.view_identity_card_background).setOnClickListener {
            mUploadType = 2
            judgePermission()
        }  //身份证徽标面
        findViewById<ImageView>(R.id.img_identity_card_background).setOnClickListener {
            mUploadType = 2
            judgePermission()
        }
        findViewById<RoundRelativeLayout>(R.id.view_upload_business_license).setOnClickListener {
            mUploadType = 3
            judgePermission()
        }  //营业执照
        findViewById<ImageView>(R.id.img_business_license).setOnClickListener {
            mUploadType = 3
            judgePermission()
        }
        findViewById<LinearLayout>(R.id.view_bank).setOnClickListener {
            // Passes the current bank code or null. onActivityResult reads a request code 2 result
            // as a BankInfo under "bank_info".
            BankSelectListActivity.start(this@AuthenticationActivity, mBankInfo?.bankCode)
        }  //选择银行
        findViewById<LinearLayout>(R.id.view_area).setOnClickListener { showAreaDialog() }     //选择省份、城市
        findViewById<LinearLayout>(R.id.view_subbranch).setOnClickListener {
            // Sends the city name, bank code and current branch code, each possibly null.
            // onActivityResult reads a request code 3 result as the chosen BankBranch under
            // "data".
            BankBranchSelectActivity.start(this, mCity?.itemName, mBankInfo?.bankCode, mBankBranch?.ylBankBranchCode)
        }  //选择开户支行
        // Type 4 is never uploaded. onActivityResult sends that image to getCardInfo, which only
        // fills the card number.
        findViewById<ImageView>(R.id.iv_get_pic).setOnClickListener {
            mUploadType = 4
            judgePermission()
        }  //拍照选择卡号
        // Request code 4 is matched in onActivityResult, which stores the returned "pwd". An
        // earlier value is sent along, so the screen receives it when reopened.
        findViewById<LinearLayout>(R.id.view_pay_pwd).setOnClickListener {
            val intent = Intent(this, SetPayPwdActivity::class.java)
            mPwd?.let {
                intent.putExtra("pwd", mPwd)
            }
            startActivityForResult(intent, 4)
        }
        findViewById<TextView>(R.id.tv_get_code).setOnClickListener(SmsCodeClickListener(this))   //验证码
        // Toggles the agreement flag and swaps the checkbox image. apply checks this flag before
        // anything else.
        findViewById<RelativeLayout>(R.id.view_protocol).setOnClickListener {
            mProtocolFlag = !mProtocolFlag
            if (mProtocolFlag) {
                findViewById<ImageView>(R.id.img_protocol).setImageResource(R.mipmap.button_select_02)
            } else {
                findViewById<ImageView>(R.id.img_protocol).setImageResource(R.mipmap.button_select_01)
            }
        }  //阅读并同意用户协议
        //提交申请按钮
        findViewById<RoundTextView>(R.id.tv_confirm).setOnClickListener(PublicKeyClickListener(this))
        // Every text change after subscription runs getBankName, whether the number is typed,
        // pasted, filled by bank-card OCR or set during edit prefill. skipInitialValue drops only
        // the value emitted on subscription.
        RxTextView.afterTextChangeEvents(findViewById<EditText>(R.id.etv_card_no)).skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread()).subscribe { getBankName() }

    }

    /**
     * Submits the form with encrptPwd as the password; mPwd is not read here. It first overwrites
     * the apply object with the current field text, then checks required values one at a time. The
     * first failure shows a toast and returns without a request. On success the edit path toasts
     * and finishes with RESULT_OK, while the first-time path also updates the stored login result
     * and opens ResultActivity.
     */
    fun apply(encrptPwd: String?) {
        if (mProtocolFlag) {
            if (mType == 1) {
                // Fields are copied before validation, so even a rejected attempt leaves
                // mPersonApply holding the latest text.
                mPersonApply.idCardName = findViewById<EditText>(R.id.etv_name).text.toString()
                mPersonApply.idCardNumber = findViewById<EditText>(R.id.etv_identity_card_no).text.toString()
                mPersonApply.idCardValidTime = "$beginDate,$endDate"
                mPersonApply.settleAcctName = findViewById<EditText>(R.id.etv_card_username).text.toString()
                mPersonApply.settleAcctBankAcctNo = findViewById<EditText>(R.id.etv_card_no).text.toString()
                mPersonApply.settleAcctBankCode = mBankInfo?.bankCode
                mPersonApply.settleAcctBankAddressCode = mCity?.itemNo
                mPersonApply.areaName = mAreaName
                mPersonApply.settleAcctBankBranchCode = mBankBranch?.ylBankBranchCode
                mPersonApply.bankBranchName = mBankBranch?.ylBankBranchName
                mPersonApply.mobileNumber = findViewById<EditText>(R.id.etv_phone).text.toString()
                mPersonApply.smsCode = findViewById<EditText>(R.id.etv_code).text.toString()


                // Order of checks: name, ID number, validity, front and back media ids, card
                // holder, card number, bank code, name match, password, phone and SMS code. A user
                // who filled everything except the back image sees only the back-image toast.
                if (mPersonApply.idCardName.isNullOrEmpty()) {
                    ToastUtils.show("请填写本人身份证姓名")
                    return
                }

                if (mPersonApply.idCardNumber.isNullOrEmpty()) {
                    ToastUtils.show("请填写本人身份证号码")
                    return
                }

                if (mPersonApply.idCardValidTime.isNullOrEmpty()) {
                    ToastUtils.show("请选择身份证有效期")
                    return
                }

                // Media ids come only from a successful upload in uploadImageData or from the
                // object passed in for editing. Typed text cannot satisfy this check.
                if (mPersonApply.idCardCopyMediaId.isNullOrEmpty()) {
                    ToastUtils.show("请上传身份证正面照片")
                    return
                }

                if (mPersonApply.idCardNationalMediaId.isNullOrEmpty()) {
                    ToastUtils.show("请上传身份证反面照片")
                    return
                }

                if (mPersonApply.settleAcctName.isNullOrEmpty()) {
                    ToastUtils.show("请填写持卡人姓名")
                    return
                }

                if (mPersonApply.settleAcctBankAcctNo.isNullOrEmpty()) {
                    ToastUtils.show("请填写卡号")
                    return
                }

                if (mPersonApply.settleAcctBankCode.isNullOrEmpty()) {
                    ToastUtils.show("请选择开户银行")
                    return
                }

                // Exact string comparison. Names that differ only by a trailing space, such as "A"
                // and "A ", still open the mismatch dialog and stop submission.
                if (mPersonApply.idCardName != mPersonApply.settleAcctName) {
                    showTipDialog()
                    return
                }

                // Checked after the name match, and stored into the apply object only once it
                // passes.
                if (encrptPwd.isNullOrEmpty()) {
                    ToastUtils.show("请设置支付密码")
                    return
                }
                mPersonApply.password = encrptPwd

                if (mPersonApply.mobileNumber.isNullOrEmpty()) {
                    ToastUtils.show("请填写手机号")
                    return
                }

                if (mPersonApply.smsCode.isNullOrEmpty()) {
                    ToastUtils.show("请填写验证码")
                    return
                }

                // An edit without a cusId goes to personalApply, the same endpoint as a first-time
                // application; with a cusId it goes to personalRenew. Both successes only toast
                // and finish with RESULT_OK.
                if (mIsEdit) {
                    if (mPersonApply.cusId.isNullOrEmpty()) {
                        AuthenticationService.personalApply(mPersonApply)
                                .compose(ResponseTransformer.transform())
                                .compose(bindUntilDestroy())
                                .subscribe(object : HttpObserver<Any>() {
                                    override fun onSucceed(t: Any?) {
                                        ToastUtils.show("修改成功")
                                        setResult(Activity.RESULT_OK)
                                        finish()
                                    }

                                    override fun showProgressDialog(): Context {
                                        return this@AuthenticationActivity
                                    }

                                })
                    } else {
                        AuthenticationService.personalRenew(mPersonApply)
                                .compose(ResponseTransformer.transform())
                                .compose(bindUntilDestroy())
                                .subscribe(object : HttpObserver<Any>() {
                                    override fun onSucceed(t: Any?) {
                                        ToastUtils.show("修改成功")
                                        setResult(Activity.RESULT_OK)
                                        finish()
                                    }

                                    override fun showProgressDialog(): Context {
                                        return this@AuthenticationActivity
                                    }

                                })
                    }

                } else {
                    // First-time success writes incomingType "1" into the cached "sp_login_result"
                    // before leaving, so later reads of it see the new state. ResultActivity is
                    // started with type 1.
                    AuthenticationService.personalApply(mPersonApply)
                            .compose(ResponseTransformer.transform())
                            .compose(bindUntilDestroy())
                            .subscribe(object : HttpObserver<PersonalApply>() {
                                override fun onSucceed(t: PersonalApply?) {
                                    val result = SpUtils.get("sp_login_result", LoginResult::class.java)
                                    result.incomingType = "1"
                                    SpUtils.put("sp_login_result", result)
                                    ResultActivity.start(this@AuthenticationActivity, 1)
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }

                                override fun showProgressDialog(): Context {
                                    return this@AuthenticationActivity
                                }

                            })
                }
            } else {
                // The company path always submits organizationType 2 and legal-person ID type 1,
                // whatever the type extra held.
                mCompanyApply.organizationType = 2 //2 个体工商户
                mCompanyApply.shortName = findViewById<EditText>(R.id.etv_company_name).text.toString()
                mCompanyApply.contactEmail = findViewById<EditText>(R.id.etv_email).text.toString()

                // Nested objects may be null on a first application. They are created here, or
                // earlier by uploadImageData, before their fields are written.
                if (mCompanyApply.legalPersonIdCard == null) {
                    mCompanyApply.legalPersonIdCard = CompanyApply.LegalPersonIdCard()
                }
                mCompanyApply.legalPersonIdCard!!.legalPersonIdCardName = findViewById<EditText>(R.id.etv_name).text.toString()
                mCompanyApply.legalPersonIdCard!!.legalPersonIdCardType = 1
                mCompanyApply.legalPersonIdCard!!.legalPersonIdCardNumber = findViewById<EditText>(R.id.etv_identity_card_no).text.toString()
                mCompanyApply.legalPersonIdCard!!.legalPersonIdCardValidTime = "$beginDate,$endDate"

                if (mCompanyApply.settleAcct == null) {
                    mCompanyApply.settleAcct = CompanyApply.SettleAcct()
                }
                mCompanyApply.settleAcct!!.settleAcctType = "1"
                mCompanyApply.settleAcct!!.settleAcctName = findViewById<EditText>(R.id.etv_card_username).text.toString()
                mCompanyApply.settleAcct!!.settleAcctBankAcctNo = findViewById<EditText>(R.id.etv_card_no).text.toString()
                mCompanyApply.settleAcct!!.settleAcctBankCode = mBankInfo?.bankCode
                mCompanyApply.settleAcct!!.settleAcctBankAddressCode = mCity?.itemNo
                mCompanyApply.settleAcct!!.areaName = mAreaName
                mCompanyApply.settleAcct!!.settleAcctBankBranchCode = mBankBranch?.ylBankBranchCode
                mCompanyApply.settleAcct!!.bankBranchName = mBankBranch?.ylBankBranchName

                if (mCompanyApply.businessLicense == null) {
                    mCompanyApply.businessLicense = CompanyApply.BusinessLicense()
                }
                // businessLicense is made non-null just above, so this write always reaches it.
                mCompanyApply.businessLicense?.businessLicenseNumber = findViewById<EditText>(R.id.etv_business_license_no).text.toString()

                mCompanyApply.contactMobileNumber = findViewById<EditText>(R.id.etv_phone).text.toString()
                mCompanyApply.smsCode = findViewById<EditText>(R.id.etv_code).text.toString()



                // Company order differs from the personal one: company name, legal-person name, ID
                // number, validity, front and back media ids, bank code, card holder, password,
                // card number, licence media id, then the name match.
                if (mCompanyApply.shortName.isNullOrEmpty()) {
                    ToastUtils.show("请填写公司名称")
                    return
                }

                if (mCompanyApply.legalPersonIdCard?.legalPersonIdCardName.isNullOrEmpty()) {
                    ToastUtils.show("请填写本人身份证姓名")
                    return
                }
                if (mCompanyApply.legalPersonIdCard?.legalPersonIdCardNumber.isNullOrEmpty()) {
                    ToastUtils.show("请填写本人身份证号码")
                    return
                }

                if (mCompanyApply.legalPersonIdCard?.legalPersonIdCardValidTime.isNullOrEmpty()) {
                    ToastUtils.show("请选择身份证有效期")
                    return
                }

                if (mCompanyApply.legalPersonIdCard?.legalPersonIdCardCopyMediaId.isNullOrEmpty()) {
                    ToastUtils.show("请上传身份证正面照片")
                    return
                }

                if (mCompanyApply.legalPersonIdCard?.legalPersonIdCardNationalMediaId.isNullOrEmpty()) {
                    ToastUtils.show("请上传身份证反面照片")
                    return
                }

                if (mCompanyApply.settleAcct?.settleAcctBankCode.isNullOrEmpty()) {
                    ToastUtils.show("请选择开户银行")
                    return
                }

                if (mCompanyApply.settleAcct?.settleAcctName.isNullOrEmpty()) {
                    ToastUtils.show("请填写持卡人姓名")
                    return
                }

                if (encrptPwd.isNullOrEmpty()) {
                    ToastUtils.show("请设置支付密码")
                    return
                }
                mCompanyApply.password = encrptPwd

                if (mCompanyApply.settleAcct?.settleAcctBankAcctNo.isNullOrEmpty()) {
                    ToastUtils.show("请填写卡号")
                    return
                }

                if (mCompanyApply.businessLicense?.businessLicenseCopyMediaId.isNullOrEmpty()) {
                    ToastUtils.show("请上传营业执照")
                    return
                }

                // Same exact comparison as the personal path, between the legal-person name and
                // the card holder. Here it runs last, after the password has been stored.
                if (mCompanyApply.legalPersonIdCard?.legalPersonIdCardName != mCompanyApply.settleAcct?.settleAcctName) {
                    showTipDialog()
                    return
                }

                // mchId plays the role of cusId: without it an edit goes through companyApply,
                // with it through companyRenew.
                if (mIsEdit) {
                    if (mCompanyApply.mchId.isNullOrEmpty()) {
                        AuthenticationService.companyApply(mCompanyApply)
                                .compose(ResponseTransformer.transform())
                                .compose(bindUntilDestroy())
                                .subscribe(object : HttpObserver<Any>() {
                                    override fun onSucceed(t: Any?) {
                                        ToastUtils.show("修改成功")
                                        setResult(Activity.RESULT_OK)
                                        finish()
                                    }
                                })
                    } else {
                        AuthenticationService.companyRenew(mCompanyApply)
                                .compose(ResponseTransformer.transform())
                                .compose(bindUntilDestroy())
                                .subscribe(object : HttpObserver<Any>() {
                                    override fun onSucceed(t: Any?) {
                                        ToastUtils.show("修改成功")
                                        setResult(Activity.RESULT_OK)
                                        finish()
                                    }
                                })
                    }
                } else {
                    // Writes incomingType "2" to the cached login result and opens ResultActivity
                    // with type 2 before finishing.
                    AuthenticationService.companyApply(mCompanyApply)
                            .compose(ResponseTransformer.transform())
                            .compose(bindUntilDestroy())
                            .subscribe(object : HttpObserver<CompanyApply>() {
                                override fun onSucceed(t: CompanyApply?) {
                                    val result = SpUtils.get("sp_login_result", LoginResult::class.java)
                                    result.incomingType = "2"
                                    SpUtils.put("sp_login_result", result)
                                    ResultActivity.start(this@AuthenticationActivity, 2)
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }

                            })
                }
            }
        } else {
            // Shown while the agreement flag is off; nothing is copied from the form in this case.
            ToastUtils.show("请先同意用户协议")
        }
    }

    /**
     * The dialog carries only the mismatch message. Dismissal is handled by
     * TipConfirmListener, and the form stays as it is.
     */
    private fun showTipDialog() {
        val dialog = CommonConfirmDialog.newInstance("", "持卡人姓名和身份证姓名不一致，请重新修改资料", false)
        dialog.show(supportFragmentManager, "common")
        dialog.setOnClickListener(TipConfirmListener(dialog))
    }

    /**
     * Disposed in onDestroy while still active.
     */
    var mTimer: Disposable? = null
    val mTime = 60
    var mIsCountDown = false
    /**
     * Results under this request code carry no image in the intent. onActivityResult reads the
     * file at FileUtil.getSaveFile instead.
     */
    val REQUEST_CODE_BANKCARD = 111

    /**
     * Disposes mTimer before the base class tears down, so it stops after the activity is gone.
     * Network calls are tied to the lifetime separately through bindUntilDestroy.
     */
    override fun onDestroy() {
        mTimer?.let {
            if (!it.isDisposed) {
                it.dispose()
                mTimer = null
            }
        }
        super.onDestroy()
    }


    lateinit var mDateConfirmView: View
    lateinit var mDateCancelView: View
    lateinit var mStartLine: View
    lateinit var mEndLine: View
    /**
     * Rebuilt on every open with the custom date layout. Selection changes are mirrored into
     * mTvStart or mTvEnd, chosen by mCustomerDateIndex. mTvStart and mTvEnd are lateinit, so they
     * must be assigned before the first change callback, or the access throws.
     */
    private fun showDateDialog() {
        // Each opening starts by editing the begin date.
        mCustomerDateIndex = 0
        mPickView = TimePickerBuilder(this, EmptyTimeSelectListener)
                .setLayoutRes(R.layout.dialog_date_select, DateDialogLayout(this))
                .setTimeSelectChangeListener(object : OnTimeSelectChangeListener {
                    override fun onTimeSelectChanged(date: Date?) {
                        // Dates are shown as yyyy-MM-dd, the same form the ID-card OCR writes into
                        // beginDate and endDate.
                        val sdf = SimpleDateFormat("yyyy-MM-dd")
                        val dateStr = sdf.format(date)
                        if (mCustomerDateIndex == 0) {
                            mTvStart.text = dateStr
                        } else {
                            mTvEnd.text = dateStr
                        }
                    }
                })
                .setOutSideCancelable(false)
                .build()
        // The picker opens on beginDate. It is today's date until a prefill, the picker or OCR
        // sets it.
        mPickView.setDate(DateUtil.str2Calendar(beginDate))
        mPickView.show()
    }

    /**
     * Shows the photo-taking sample in a plain dialog, closed through SampleDialogClickListener.
     */
    private fun showSampleDialog() {
        val dialog = AlertDialog.Builder(activity!!).create()
        val view = layoutInflater.inflate(R.layout.dialog_identity_sample, null)
        val tv = view.findViewById<TextView>(R.id.tv_content)
        val content = "大陆公民持有的本人有效二代身份证；拍摄时确保证件边框完整,字体清晰,亮度均匀;"
        val span = SpannableString(content)
        val colorSpan = ForegroundColorSpan(Color.parseColor("#e73146"))
        // Colors from the start of the quoted phrase to the end of content, so the guidance on
        // borders, clarity and brightness appears in red.
        span.setSpan(colorSpan, span.indexOf("边框完整,字体清晰,亮度均匀;"), span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        tv.text = span

        view.findViewById<View>(R.id.img_close).setOnClickListener(SampleDialogClickListener(dialog))
        dialog.setView(view)
        dialog.show()
    }

    /**
     * Requests storage and camera together and hands the outcome to PermissionConsumer. Callers
     * set mUploadType before calling this.
     */
    fun judgePermission() {
        val rxPermissions = RxPermissions(activity!!)
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .subscribe(PermissionConsumer(this))
    }

    /**
     * Every non-OK result is dropped first, so a cancelled screen leaves all state untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return

        // Only the first picked item is used; an empty list does nothing.
        if (requestCode == PictureConfig.CHOOSE_REQUEST) {
            val selectList = PictureSelector.obtainMultipleResult(data)
            if (selectList.size > 0) {
                // Type 4 goes only to bank-card OCR. Types 1 to 3 are uploaded, and their upload
                // callback then runs the matching OCR.
                if (mUploadType == 4) {
                    getCardInfo(getImagePath(selectList[0]))
                } else {
                    uploadImageData(getImagePath(selectList[0]))
                }
            }
        } else if (requestCode == 2) {
            // Request codes 2, 3 and 4 each replace the stored choice and refresh its label.
            mBankInfo = data?.getSerializableExtra("bank_info") as BankInfo
            findViewById<TextView>(R.id.tv_bank_name).text = mBankInfo!!.bankName
        } else if (requestCode == 3) {
            mBankBranch = data?.getSerializableExtra("data") as BankBranch
            findViewById<TextView>(R.id.tv_subbranch).text = mBankBranch!!.ylBankBranchName
        } else if (requestCode == 4) {
            // A null extra still marks the row as set.
            mPwd = data?.getStringExtra("pwd")
            findViewById<TextView>(R.id.tv_pay_pwd).text = "已设置"
        } else if (requestCode == REQUEST_CODE_BANKCARD) {
            // The image is read from the fixed save file rather than the intent, then routed by
            // mUploadType like a picker result.
            val imagePath = FileUtil.getSaveFile(applicationContext).absolutePath
            if (mUploadType == 4) {
                getCardInfo(imagePath)
            } else {
                uploadImageData(imagePath)
            }
        }
    }

    /**
     * Bank-card OCR. CardInfoEmitter emits on the io scheduler, and flatMap sends the path to
     * UserService.getCardInfo, bound to this activity's lifetime. The result is applied on the
     * main thread.
     */
    private fun getCardInfo(filePath: String) {
        Flowable.create(CardInfoEmitter(filePath), BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap { path ->
                    return@flatMap UserService.getCardInfo(path).compose(bindUntilDestroy())
                }
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : HttpObserver<BankCardInfoEntity>() {
                    override fun onSucceed(t: BankCardInfoEntity?) {
                        // Setting the text fires the card-number watcher from initEvent, so a
                        // recognized number also triggers getBankName and may set the bank.
                        findViewById<EditText>(R.id.etv_card_no).setText(t?.card_num)
                    }

                    override fun showProgressDialog(): Context {
                        return activity!!
                    }

                    override fun showToast(): Boolean {
                        return false
                    }

                })
    }

    /**
     * Runs on every change of the card number text. Empty text clears the bank, and lengths 1 to 5
     * keep the current bank. From 6 characters on, each change sends a lookup, so typing "123456"
     * then "1234567" sends two requests.
     */
    private fun getBankName() {
        val cardNo = findViewById<EditText>(R.id.etv_card_no).text.toString()
        if (cardNo.isEmpty()) {
            mBankInfo = null
            findViewById<TextView>(R.id.tv_bank_name).text = ""
        } else if (cardNo.length > 5) {
            BankService.getBankCode(cardNo)
                    .compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
                    .subscribe(object : HttpObserver<BankInfo>() {
                        override fun onSucceed(t: BankInfo?) {
                            // A null body keeps any previously chosen bank.
                            if (t != null) {
                                mBankInfo = t
                                findViewById<TextView>(R.id.tv_bank_name).text = mBankInfo!!.bankName
                            }
                        }

                        override fun showToast(): Boolean {
                            return false
                        }
                    })
        }
    }

    /**
     * Uploads one local image and records the returned ids in the slot chosen by mUploadType when
     * the callback runs. A missing file stops with a toast before any request is made.
     */
    private fun uploadImageData(imagePath: String) {
        val file = File(imagePath)
        if (!file.exists()) {
            ToastUtils.showShort("文件不存在，请修改文件路径")
            return
        }
        LogUtils.d("path:${file.absolutePath}")
        LogUtils.d("size:${file.length()}")

        CommonService.uploadImage(file, true)
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<List<UploadResult>>() {
                    override fun showProgressDialog(): Context {
                        return activity!!
                    }

                    override fun onSucceed(t: List<UploadResult>?) {
                        ToastUtils.showShort("上传成功")
                        // Only the first entry of the list is used. Its path, ylMediaId and
                        // xwFildId fill the slot, and its url is shown in the preview.
                        val result = t!![0]
                        if (mUploadType == 1) {    //身份证人面
                            findViewById<ImageView>(R.id.img_identity_card_positive).visibility = View.VISIBLE
                            if (mType == 1) {
                                mPersonApply.idCardCopyPath = result?.path
                                mPersonApply.idCardCopyMediaId = result?.ylMediaId
                                mPersonApply.xwFrontImageId = result?.xwFildId
                            } else {
                                if (mCompanyApply.legalPersonIdCard == null) {
                                    mCompanyApply.legalPersonIdCard = CompanyApply.LegalPersonIdCard()
                                }
                                mCompanyApply.legalPersonIdCard!!.legalPersonIdCardCopyPath = result?.path
                                mCompanyApply.legalPersonIdCard!!.legalPersonIdCardCopyMediaId = result?.ylMediaId
                                mCompanyApply.xwFrontImageId = result?.xwFildId
                            }
                            Glide.with(this@AuthenticationActivity).load(result?.url).into(findViewById<ImageView>(R.id.img_identity_card_positive))

                            // OCR runs on the local file after the upload succeeds and fills the
                            // name and ID number fields, or the validity for the back side.
                            getIdCardInfo(imagePath)
                        } else if (mUploadType == 2) { //身份证徽标面
                            findViewById<ImageView>(R.id.img_identity_card_background).visibility = View.VISIBLE
                            if (mType == 1) {
                                mPersonApply.idCardNationalPath = result?.path
                                mPersonApply.idCardNationalMediaId = result?.ylMediaId
                                mPersonApply.xwBackImageId = result?.xwFildId
                            } else {
                                if (mCompanyApply.legalPersonIdCard == null) {
                                    mCompanyApply.legalPersonIdCard = CompanyApply.LegalPersonIdCard()
                                }
                                mCompanyApply.legalPersonIdCard!!.legalPersonIdCardNationalPath = result?.path
                                mCompanyApply.legalPersonIdCard!!.legalPersonIdCardNationalMediaId = result?.ylMediaId
                                mCompanyApply.xwBackImageId = result?.xwFildId
                            }
                            Glide.with(this@AuthenticationActivity).load(result?.url).into(findViewById<ImageView>(R.id.img_identity_card_background))

                            getIdCardInfo(imagePath)
                        } else if (mUploadType == 3) {  //营业执照
                            // Type 3 always writes to mCompanyApply, since only the company form
                            // shows the licence slot.
                            findViewById<ImageView>(R.id.img_business_license).visibility = View.VISIBLE
                            if (mCompanyApply.businessLicense == null) {
                                mCompanyApply.businessLicense = CompanyApply.BusinessLicense()
                            }
                            mCompanyApply.businessLicense!!.businessLicenseCopyPath = result?.path
                            mCompanyApply.businessLicense!!.businessLicenseCopyMediaId = result?.ylMediaId
                            Glide.with(this@AuthenticationActivity).load(result?.url).into(findViewById<ImageView>(R.id.img_business_license))

                            // businessLicense was created just above, so the ?. writes in the OCR
                            // callback reach it.
                            getBusinessLicenseInfo(imagePath)
                        }
                    }
                })
    }

    private fun getIdCardInfo(filePath: String) {
        // Same emit-then-flatMap shape as getCardInfo. The side sent to the server, "face" for
        // type 1 and "back" otherwise, is read from mUploadType when the flatMap runs.
        Flowable.create(IdCardInfoEmitter(filePath), BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap { path ->
                    return@flatMap UserService.getIdenticationInfo(path, if (mUploadType == 1) "face" else "back").compose(bindUntilDestroy())
                }
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : HttpObserver<IdCardInfo>() {
                    override fun onSucceed(t: IdCardInfo?) {
                        if (t != null) {
                            if (mUploadType == 1) {
                                // The name goes into both the ID name and the card holder field.
                                // This keeps the name-match check in apply satisfied unless the
                                // user edits one of them.
                                findViewById<EditText>(R.id.etv_name).setText(t.name)
                                findViewById<EditText>(R.id.etv_card_username).setText(t.name)
                                findViewById<EditText>(R.id.etv_identity_card_no).setText(t.num)
                            } else if (mUploadType == 2) {
                                // The back side's dates arrive as yyyyMMdd and are rewritten as
                                // yyyy-MM-dd. An end date of "长期" is kept as it is, so the label
                                // then reads begin,长期.
                                val sdf1 = SimpleDateFormat("yyyyMMdd")
                                val sdf2 = SimpleDateFormat("yyyy-MM-dd")
                                beginDate = sdf2.format(sdf1.parse(t.start_date))
                                endDate = if ("长期" == t.end_date) {
                                    t.end_date
                                } else {
                                    sdf2.format(sdf1.parse(t.end_date))
                                }
                                findViewById<TextView>(R.id.tv_dead_date).text = "$beginDate,$endDate"
                            }
                        }
                    }

                    override fun showProgressDialog(): Context {
                        return activity!!
                    }

                    override fun showToast(): Boolean {
                        return false
                    }

                })
    }

    /**
     * Licence OCR after a type 3 upload. It fills the licence number and company name fields, and
     * stores the number, company name, address and a begin,end validity string in businessLicense.
     */
    private fun getBusinessLicenseInfo(filePath: String) {
        Flowable.create(BusinessLicenseInfoEmitter(filePath), BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap { path ->
                    return@flatMap UserService.getBusinessLicenseInfo(path).compose(bindUntilDestroy())
                }
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : HttpObserver<BusinessLicenseInfo>() {
                    override fun onSucceed(t: BusinessLicenseInfo?) {
                        mCompanyApply.businessLicense?.businessLicenseNumber = t?.reg_num
                        findViewById<EditText>(R.id.etv_business_license_no).setText(mCompanyApply.businessLicense?.businessLicenseNumber)
                        mCompanyApply.businessLicense?.businessLicenseCompanyName = t?.name
                        findViewById<EditText>(R.id.etv_company_name).setText(t?.name)
                        mCompanyApply.businessLicense?.businessLicenseCompanyAddress = t?.address

                        val sdf1 = SimpleDateFormat("yyyyMMdd")
                        val sdf2 = SimpleDateFormat("yyyy-MM-dd")
                        // This local endDate shadows the field, so the ID-card validity in
                        // beginDate and endDate is left unchanged. A valid_period of "29991231"
                        // becomes "长期"; any other yyyyMMdd value is reformatted to yyyy-MM-dd.
                        val endDate = if (t?.valid_period == "29991231") {
                            "长期"
                        } else {
                            sdf2.format(sdf1.parse(t?.valid_period))
                        }

                        // establish_date is reformatted the same way and placed in front, giving
                        // "begin,end".
                        mCompanyApply.businessLicense?.businessLicenseValidTime = "${sdf2.format(sdf1.parse(t?.establish_date))},${endDate}"
                    }

                    override fun showProgressDialog(): Context {
                        return activity!!
                    }
                })
    }

    /**
     * Chooses the file for a picked item. Cut and not compressed gives cutPath, any compressed
     * item gives compressPath, and anything else gives the original path. So an item that is both
     * cut and compressed returns compressPath.
     */
    private fun getImagePath(origin: LocalMedia): String {
        return if (origin.isCut && !origin.isCompressed) {
            origin.cutPath
        } else if (origin.isCompressed || origin.isCut && origin.isCompressed) {
            origin.compressPath
        } else {
            origin.path
        }
    }

    /**
     * mCity drives both the submitted address code (itemNo) and the city name passed to the branch
     * picker (itemName). mAreaName is the label shown and submitted.
     */
    var mProvince: BankArea? = null
    var mCity: BankArea? = null
    var mAreaName: String? = null

    var mTvProvince: TextView? = null
    var mTvCity: TextView? = null
    /**
     * Opens a bottom sheet showing the current province and city. With no province only the
     * province prompt is set; with a province but no city only the city prompt is set.
     */
    private fun showAreaDialog() {
        val dialog = BottomDialogUtils.showDialog(this, R.layout.dialog_bank_area)
        // The TextViews are looked up through the dialog's content view. They are stored in fields
        // that each opening replaces, so they always point at the newest sheet.
        dialog.findViewById<View>(android.R.id.content)!!.run {
            mTvProvince = findViewById(R.id.tv_province)
            mTvCity = findViewById(R.id.tv_city)
        }
        mTvProvince?.text = mProvince?.itemName
        mTvCity?.text = mCity?.itemName
        if (mProvince == null) {
            mTvProvince?.text = "请选择省份"
        } else if (mCity == null) {
            mTvCity?.text = "请选择城市"
        }

        mTvProvince?.setOnClickListener(AreaClickListener(this))
        mTvCity?.setOnClickListener(CityClickListener(this, dialog))

    }

    lateinit var mTvStart: TextView
    lateinit var mTvEnd: TextView
    /**
     * Both start as today's date from DateUtils.getToday, so a validity value exists even before
     * the user picks one.
     */
    var beginDate: String = DateUtils.getToday()
    var endDate: String = DateUtils.getToday()
    /**
     * 0 makes picker changes write the start label, and any other value the end label;
     * showDateDialog resets it to 0.
     */
    var mCustomerDateIndex = 0
    /**
     * Assigned in showDateDialog, so reading it before the first dialog opens throws.
     */
    lateinit var mPickView: TimePickerView

    /**
     * 企业认证申请
     */
    private fun companyApply() {
        AuthenticationService.companyApply(mCompanyApply)
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<CompanyApply>() {
                    override fun onSucceed(t: CompanyApply?) {
                        val result = SpUtils.get("sp_login_result", LoginResult::class.java)
                        result.incomingType = "2"
                        SpUtils.put("sp_login_result", result)
                        ResultActivity.start(this@AuthenticationActivity, 2)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                })
    }

    /**
     * 个人认证申请
     */
    private fun personApply() {
        AuthenticationService.personalApply(mPersonApply)
                .compose(ResponseTransformer.transform())
                .compose(bindUntilDestroy())
                .subscribe(object : HttpObserver<PersonalApply>() {
                    override fun onSucceed(t: PersonalApply?) {
                        val result = SpUtils.get("sp_login_result", LoginResult::class.java)
                        result.incomingType = "1"
                        SpUtils.put("sp_login_result", result)
                        ResultActivity.start(this@AuthenticationActivity, 1)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                })
    }

    /**
     * 获取协议模版
     */
    private fun getAgreement() {
        // The agreement needs the ID number, the name, and both ID images as uploaded (xw ids
        // held in mPersonApply, or mCompanyApply for type 2), and after those the phone number.
        val certNo = findViewById<EditText>(R.id.etv_identity_card_no).text.toString()
        val userName = findViewById<EditText>(R.id.etv_name).text.toString()
        val mobile = findViewById<EditText>(R.id.etv_phone).text.toString()
        val cardFront = if (mType == 1) mPersonApply.xwFrontImageId else mCompanyApply.xwFrontImageId
        val cardBack = if (mType == 1) mPersonApply.xwBackImageId else mCompanyApply.xwBackImageId
        if (!certNo.isEmpty() && !userName.isEmpty() && !cardFront.isNullOrEmpty() && !cardBack.isNullOrEmpty()) {
            if (mobile.isEmpty()) {
                ToastUtils.show("请先填写手机号")
                return
            }
            // All five values are sent, and the response's filePath is used as the agreement URL.
            AuthenticationService.getXwAgreement(certNo, userName, mobile, cardFront, cardBack)
                    .compose(ResponseTransformer.transform())
                    .compose(bindUntilDestroy())
                    .subscribe(object : HttpObserver<AgreementData>() {
                        override fun onSucceed(t: AgreementData?) {
                            // Cached so later taps open the URL without another request. A null
                            // filePath caches nothing and opens nothing.
                            mAgreementUrl = t?.filePath
                            LogUtils.d("url: $mAgreementUrl")
                            mAgreementUrl?.let {
                                CommonWebActivity.start(this@AuthenticationActivity, it, "新网服务协议")
                            }
                        }

                    })

        } else {
            ToastUtils.show("请先填写身份证信息")
        }
    }

    override fun onLoad() {

    }

    /**
     * One layout serves both types; onInit only hides or shows its rows.
     */
    override fun onCreateContentResId(): Int = R.layout.activity_authentication

    companion object {
        /**
         * 开启实名认证
         * @param type 2:企业认证 1:个人认证
         */
        fun start(activity: Activity, type: Int) {
            // First-time launch with request code 4 and no "is_edit" extra, so onInit treats it as
            // a new application.
            val intent = Intent(activity, AuthenticationActivity::class.java)
            intent.putExtra("type", type)
            activity.startActivityForResult(intent, 4)
        }

        /**
         * 修改个人认证信息
         * @param info 认证信息
         */
        fun startEditPersonal(activity: Activity, info: PersonalApply) {
            // Edit launches use request code 5 and put the existing record under "person_info",
            // which onInit casts back to PersonalApply.
            val intent = Intent(activity, AuthenticationActivity::class.java)
            intent.putExtra("is_edit", true)
            intent.putExtra("type", 1)
            intent.putExtra("person_info", info)
            activity.startActivityForResult(intent, 5)
        }

        /**
         * 修改企业认证信息
         * @param info 认证信息
         */
        fun startEditCompany(activity: Activity, info: CompanyApply) {
            // Company counterpart: type 2, with the record under "company_info".
            val intent = Intent(activity, AuthenticationActivity::class.java)
            intent.putExtra("is_edit", true)
            intent.putExtra("type", 2)
            intent.putExtra("company_info", info)
            activity.startActivityForResult(intent, 5)
        }
    }
}
