package backend;

import backend.Model.Application;
import backend.Model.Upload;
import backend.Model.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Verification (KYC): the SMS code, personal and company applications with their status, and
 * the XW bank agreement page (A01–A08). Review is the other side's act: approve and reject are
 * called from AdminHandler.
 */
final class KycHandler {
    private final Store s;

    KycHandler(Store s) {
        this.s = s;
    }

    void register(Server srv) {
        srv.route("/sys/yl/cusApplicationSmsCodes", true, c -> {
            s.sendSms(c.need("mobile", "请输入手机号"), "apply");
            return null;
        });
        srv.route("/sys/yl/personalApply", true, c -> apply(c, "1", false));
        srv.route("/sys/yl/personalRenew", true, c -> apply(c, "1", true));
        srv.route("/sys/yl/personalApplyDeatil", true, c -> view(c.user, "1", c.base));
        srv.route("/sys/yl/mchApplications", true, c -> apply(c, "2", false));
        srv.route("/sys/yl/mchApplicationsRenew", true, c -> apply(c, "2", true));
        srv.route("/sys/yl/mchApplicationsDetail", true, c -> view(c.user, "2", c.base));
        srv.route("/sys/yl/xwAgreement", true, this::agreement);
        srv.route("/pages/xw-agreement.html", false, this::agreementPage);
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString().trim();
    }

    private static String need(JsonObject o, String key, String msg) {
        String v = text(o, key);
        if (v.isEmpty()) {
            throw new ApiError("20083", msg);
        }
        return v;
    }

    private static void checkIdNumber(String number) {
        if (!number.matches("\\d{17}[\\dXx]")) {
            throw new ApiError("20084", "身份证号码格式不正确");
        }
    }

    /** A02/A03 (type "1") and A05/A06 (type "2"). */
    private Object apply(Call c, String type, boolean renew) {
        User u = c.user;
        JsonObject body = c.json == null ? new JsonObject() : c.json.deepCopy();
        Application old = u.app;
        if (renew) {
            if (old == null || !type.equals(old.type)) {
                throw new ApiError("20082", "没有可修改的认证申请");
            }
            if ("pending".equals(old.status)) {
                throw new ApiError("20081", "认证申请审核中，请勿重复提交");
            }
        } else if (old != null && !"failed".equals(old.status)) {
            throw new ApiError("20081", "认证申请已提交，请勿重复提交");
        }
        String name, idNumber, holder, mobile;
        JsonObject settle;
        if ("1".equals(type)) {
            name = need(body, "idCardName", "请填写本人身份证姓名");
            idNumber = need(body, "idCardNumber", "请填写本人身份证号码");
            need(body, "idCardValidTime", "请选择身份证有效期");
            need(body, "idCardCopyPath", "请上传身份证正面照片");
            need(body, "idCardNationalPath", "请上传身份证反面照片");
            settle = body;
            holder = need(body, "settleAcctName", "请填写持卡人姓名");
            mobile = need(body, "mobileNumber", "请填写手机号");
        } else {
            need(body, "shortName", "请填写公司名称");
            JsonObject legal = body.has("legalPersonIdCard") ? body.getAsJsonObject("legalPersonIdCard") : null;
            name = need(legal, "legalPersonIdCardName", "请填写本人身份证姓名");
            idNumber = need(legal, "legalPersonIdCardNumber", "请填写本人身份证号码");
            need(legal, "legalPersonIdCardCopyPath", "请上传身份证正面照片");
            need(legal, "legalPersonIdCardNationalPath", "请上传身份证反面照片");
            JsonObject license = body.has("businessLicense") ? body.getAsJsonObject("businessLicense") : null;
            need(license, "businessLicenseCopyPath", "请上传营业执照");
            settle = body.has("settleAcct") ? body.getAsJsonObject("settleAcct") : null;
            holder = need(settle, "settleAcctName", "请填写持卡人姓名");
            mobile = need(body, "contactMobileNumber", "请填写手机号");
        }
        checkIdNumber(idNumber);
        String acctNo = need(settle, "settleAcctBankAcctNo", "请填写卡号");
        BankData.Bank bank = BankData.bank(need(settle, "settleAcctBankCode", "请选择开户银行"));
        if (bank == null) {
            throw new ApiError("20060", "不支持的开户银行");
        }
        if (!acctNo.matches("\\d{12,19}")) {
            throw new ApiError("20063", "银行卡号格式不正确");
        }
        if (!holder.equals(name)) {
            throw new ApiError("20085", "持卡人姓名和身份证姓名不一致，请重新修改资料");
        }
        Store.checkMobile(mobile);
        String password = text(body, "password");
        String payPwd = password.isEmpty() && renew ? u.payPwd : s.decryptPayPwd(password);
        s.checkSms(mobile, "apply", text(body, "smsCode"));

        body.remove("password");
        body.remove("smsCode");
        settle.addProperty("bankName", bank.name);
        Application a = renew ? old : new Application();
        if (!renew) {
            a.id = ("1".equals(type) ? "C" : "M") + s.nextId();
        }
        a.type = type;
        a.body = body;
        a.status = "pending";
        a.failureMsgs = "";
        a.submitTime = Store.time(s.now());
        u.app = a;
        u.payPwd = payPwd;
        return view(u, type, c.base);
    }

    /** The application as A04 (PersonalApply) or A07 (CompanyApply) answers it; null when none. */
    static Map<String, Object> viewOf(Application a, String base) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : a.body.entrySet()) {
            v.put(e.getKey(), e.getValue());
        }
        v.put("applicationStatus", a.status);
        v.put("failureMsgs", a.failureMsgs);
        if ("1".equals(a.type)) {
            v.put("cusId", a.id);
            v.put("personalApplyId", a.id);
            v.put("submitTime", a.submitTime);
            v.put("idCardCopy", base + text(a.body, "idCardCopyPath"));
            v.put("idCardNational", base + text(a.body, "idCardNationalPath"));
        } else {
            v.put("mchId", a.id);
            v.put("outRequestNo", "OR" + a.id);
            v.put("transTime", a.submitTime);
            v.put("defaultHost", base);
        }
        return v;
    }

    private Object view(User u, String type, String base) {
        return u.app == null || !type.equals(u.app.type) ? null : viewOf(u.app, base);
    }

    /** The identity fields of CusInfo (U15) taken from the application; empty strings before one. */
    static Map<String, Object> identity(Application a, String base) {
        JsonObject b = a == null ? new JsonObject() : a.body;
        boolean company = a != null && "2".equals(a.type);
        JsonObject legal = company && b.has("legalPersonIdCard") ? b.getAsJsonObject("legalPersonIdCard") : b;
        JsonObject license = company && b.has("businessLicense") ? b.getAsJsonObject("businessLicense") : new JsonObject();
        String p = company ? "legalPersonIdCard" : "idCard";
        String front = text(legal, p + "CopyPath"), back = text(legal, p + "NationalPath");
        String licenseCopy = text(license, "businessLicenseCopyPath");
        return Store.map("idCardName", text(legal, p + "Name"),
                "idCardNumber", text(legal, p + "Number"),
                "idCardValidTime", text(legal, p + "ValidTime"),
                "idCardCopy", front.isEmpty() ? "" : base + front,
                "idCardNational", back.isEmpty() ? "" : base + back,
                "businessLicenseCompanyName", company ? text(b, "shortName") : "",
                "businessLicenseCopy", licenseCopy.isEmpty() ? "" : base + licenseCopy);
    }

    private Application pending(String mobile) {
        User u = s.userByMobile(mobile);
        if (u == null || u.app == null || !"pending".equals(u.app.status)) {
            throw new ApiError("20082", "该账号没有待审核的认证申请");
        }
        return u.app;
    }

    /** The reviewer approves: the account is verified and its settlement account becomes its default card. */
    Object approve(String mobile) {
        Application a = pending(mobile);
        User u = s.userByMobile(mobile);
        a.status = "succeeded";
        a.failureMsgs = "";
        JsonObject settle = "1".equals(a.type) ? a.body : a.body.getAsJsonObject("settleAcct");
        BankHandler.addCard(s, u, text(settle, "settleAcctBankCode"), text(settle, "settleAcctBankAcctNo"),
                text(settle, "settleAcctName"), UserHandler.applyMobile(u));
        s.addMessage(u, 4, "实名认证审核通过", "您的实名认证已审核通过，现在可以开始收款了。", Store.map(), "", null);
        return Store.map("mobile", mobile, "applicationStatus", a.status);
    }

    /** The reviewer rejects with a reason, which the app shows as 失败原因. */
    Object reject(String mobile, String reason) {
        if (reason == null || reason.trim().isEmpty()) {
            throw new ApiError("400", "请填写驳回原因");
        }
        Application a = pending(mobile);
        a.status = "failed";
        a.failureMsgs = reason.trim();
        s.addMessage(s.userByMobile(mobile), 4, "实名认证审核未通过", "审核未通过：" + a.failureMsgs, Store.map(), "", null);
        return Store.map("mobile", mobile, "applicationStatus", a.status);
    }

    private boolean uploadedToBank(String xwId) {
        for (Upload up : s.uploads.values()) {
            if (up.toBanks && ("XW" + up.id).equals(xwId)) {
                return true;
            }
        }
        return false;
    }

    private Object agreement(Call c) {
        String number = c.need("idCardNumber", "请先填写身份证信息");
        String name = c.need("idCardName", "请先填写身份证信息");
        String mobile = c.need("mobileNumber", "请先填写手机号");
        checkIdNumber(number);
        if (!uploadedToBank(c.str("xwFrontImageId")) || !uploadedToBank(c.str("xwBackImageId"))) {
            throw new ApiError("20086", "请先上传身份证照片");
        }
        long id = s.nextId();
        s.agreements.put(id, Map.of("name", name, "number", number, "mobile", mobile, "date", Store.date(s.now())));
        return Store.map("filePath", c.base + "/pages/xw-agreement.html?id=" + id);
    }

    private Object agreementPage(Call c) {
        Map<String, String> a = s.agreements.get((long) c.integer("id", 0));
        if (a == null) {
            return Raw.notFound();
        }
        String number = a.get("number");
        String mobile = a.get("mobile");
        return Raw.html("新网银行好惠通业务服务协议",
                "<p>甲方：" + escape(a.get("name")) + "（身份证号 " + number.substring(0, 4) + "**********"
                        + number.substring(14) + "，手机号 " + mobile.substring(0, 3) + "****" + mobile.substring(7) + "）</p>"
                        + "<p>乙方：新网银行</p>"
                        + "<p>甲方申请开通好惠通收款业务，同意乙方为其开立结算账户，收款资金按甲方选择的到账模式结算至其绑定的银行卡。"
                        + "甲方应保证所提交身份证明材料真实有效。</p><p>签署日期：" + a.get("date") + "</p>");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
