package backend;

import backend.Model.User;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts and sessions: register, the three logins, forgotten and changed passwords, the
 * payment password, profile, captcha and account cancellation (U01–U09, U15, U17–U24, U49).
 */
final class UserHandler {
    private final Store s;

    UserHandler(Store s) {
        this.s = s;
    }

    void register(Server srv) {
        srv.route("/sys/sms/registerCode", false, this::registerCode);
        srv.route("/sys/user/register", false, this::registerUser);
        srv.route("/sys/user/loginByPwd", false, this::loginByPwd);
        srv.route("/sys/user/loginByPhone", false, this::loginByPhone);
        srv.route("/sys/user/getPhone", false, c -> Store.map("mobile", phoneFromToken(c.str("loginToken"))));
        srv.route("/sys/sms/loginCode", false, this::loginCode);
        srv.route("/sys/user/loginByCode", false, this::loginByCode);
        srv.route("/sys/sms/forgetPwdCode", false, this::forgetPwdCode);
        srv.route("/sys/user/forgetPwd", false, this::forgetPwd);
        srv.route("/sys/user/cusInfo", true, this::cusInfo);
        srv.route("/sys/user/modifyCusInfo", true, this::modifyCusInfo);
        srv.route("/sys/sms/modifyPayPwdCode", true, c -> sms(s.sendSms(applyMobile(c.user), "modifyPayPwd")));
        srv.route("/sys/ylPayPwd/modify", true, this::modifyPayPwd);
        srv.route("/sys/yl/applyMobile", true, c -> Store.map("mobile", applyMobile(c.user)));
        srv.route("/sys/sms/modifyLoginPwdCode", true, c -> sms(s.sendSms(c.user.mobile, "modifyLoginPwd")));
        srv.route("/sys/user/modifyPwd", true, this::modifyPwd);
        srv.route("/sys/sms/cancelAccountCode", true, c -> sms(s.sendSms(c.user.mobile, "cancelAccount")));
        srv.route("/sys/captcha", false, this::captcha);
        srv.route("/sys/user/cancelAccount", true, this::cancelAccount);
    }

    /** The code goes to the log, never into the answer. */
    private static Object sms(String code) {
        return null;
    }

    private Map<String, Object> loginResult(User u, String jpushId) {
        String token = s.login(u, jpushId);
        return Store.map("X-Auth-Token", token,
                "applyStatus", u.app == null ? "" : u.app.status,
                "incomingType", u.app == null ? "" : u.app.type,
                "withdrawalRate", u.withdrawalRate);
    }

    private User existing(String mobile) {
        Store.checkMobile(mobile);
        User u = s.userByMobile(mobile);
        if (u == null) {
            throw new ApiError("20011", "该手机号未注册");
        }
        return u;
    }

    private static String checkPair(String pwd, String confirm) {
        if (pwd == null || !pwd.matches("[0-9a-fA-F]{32}")) {
            throw new ApiError("400", "密码格式不正确");
        }
        if (!pwd.equalsIgnoreCase(confirm)) {
            throw new ApiError("20013", "两次输入的密码不一致");
        }
        return pwd.toLowerCase();
    }

    private Object registerCode(Call c) {
        String mobile = c.need("mobile", "请输入手机号");
        Store.checkMobile(mobile);
        if (s.userByMobile(mobile) != null) {
            throw new ApiError("20010", "该手机号已注册");
        }
        s.sendSms(mobile, "register");
        return null;
    }

    private Object registerUser(Call c) {
        String mobile = c.need("mobile", "请输入手机号");
        Store.checkMobile(mobile);
        User old = s.userByMobile(mobile);
        if (old != null) {
            throw old.cancelled ? new ApiError("20020", "该账号已注销") : new ApiError("20010", "该手机号已注册");
        }
        String pwd = checkPair(c.str("pwd"), c.str("confirmPwd"));
        String invitation = c.need("invitationCode", "请填写邀请码");
        User inviter = s.userByInvitation(invitation);
        if (inviter == null && !s.managerCodes.containsKey(invitation.toUpperCase())) {
            throw new ApiError("20014", "邀请码不存在");
        }
        s.checkSms(mobile, "register", c.str("validateCode"));
        User u = new User();
        u.id = s.nextId();
        u.mobile = mobile;
        u.pwd = pwd;
        u.nickName = "用户" + mobile.substring(7);
        u.invitationCode = s.newInvitationCode();
        u.invitedBy = inviter == null ? 0 : inviter.id;
        s.users.put(u.id, u);
        return null;
    }

    /** An account that may log in: registered and not cancelled. */
    private User active(String mobile) {
        User u = existing(mobile);
        if (u.cancelled) {
            throw new ApiError("20020", "该账号已注销");
        }
        return u;
    }

    private Object loginByPwd(Call c) {
        User u = active(c.need("mobile", "请输入手机号"));
        if (!u.pwd.equalsIgnoreCase(c.str("password", ""))) {
            throw new ApiError("20012", "账号或密码错误");
        }
        return loginResult(u, c.str("jpushId"));
    }

    /**
     * The one-click login token, as this project's JVerification stand-in makes it: "JV" and the
     * device's phone number in URL-safe Base64 without padding.
     */
    private static String phoneFromToken(String token) {
        String mobile = null;
        if (token != null && token.startsWith("JV")) {
            try {
                mobile = new String(Base64.getUrlDecoder().decode(token.substring(2)), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                mobile = null;
            }
        }
        if (!Store.isMobile(mobile)) {
            throw new ApiError("20005", "一键登录认证失败，请使用其他方式登录");
        }
        return mobile;
    }

    private Object loginByPhone(Call c) {
        User u = active(phoneFromToken(c.str("loginToken")));
        return loginResult(u, c.str("jpushId"));
    }

    private Object loginCode(Call c) {
        s.sendSms(existing(c.need("mobile", "请输入手机号")).mobile, "login");
        return null;
    }

    private Object loginByCode(Call c) {
        User u = active(c.need("mobile", "请输入手机号"));
        s.checkSms(u.mobile, "login", c.str("validateCode"));
        return loginResult(u, c.str("jpushId"));
    }

    private Object forgetPwdCode(Call c) {
        s.sendSms(existing(c.need("mobile", "请输入手机号")).mobile, "forgetPwd");
        return null;
    }

    private Object forgetPwd(Call c) {
        User u = existing(c.need("mobile", "请输入手机号"));
        String pwd = checkPair(c.str("pwd"), c.str("confirmPwd"));
        s.checkSms(u.mobile, "forgetPwd", c.str("validateCode"));
        u.pwd = pwd;
        s.dropSessions(u);
        return null;
    }

    private Object modifyPwd(Call c) {
        String pwd = checkPair(c.str("pwd"), c.str("confirmPwd"));
        s.checkSms(c.user.mobile, "modifyLoginPwd", c.str("validateCode"));
        c.user.pwd = pwd;
        s.dropSessions(c.user);
        return null;
    }

    private Object cusInfo(Call c) {
        User u = c.user;
        Map<String, Object> info = Store.map("isAuth", s.verified(u), "headImage", u.headImage,
                "nickName", u.nickName, "mobile", u.mobile);
        info.putAll(KycHandler.identity(u.app, c.base));
        return info;
    }

    private Object modifyCusInfo(Call c) {
        String nick = c.str("nickName", "");
        String head = c.str("headImage", "");
        if (nick.isEmpty() && head.isEmpty()) {
            throw new ApiError("400", "请输入昵称");
        }
        if (nick.length() > 20) {
            throw new ApiError("400", "昵称不能超过20个字");
        }
        if (!nick.isEmpty()) {
            c.user.nickName = nick;
        }
        if (!head.isEmpty()) {
            c.user.headImage = head;
        }
        return null;
    }

    /** The mobile the verification application gave (the payment password's codes go there). */
    static String applyMobile(User u) {
        if (u.app != null) {
            String key = "1".equals(u.app.type) ? "mobileNumber" : "contactMobileNumber";
            if (u.app.body.has(key)) {
                return u.app.body.get(key).getAsString();
            }
        }
        return u.mobile;
    }

    private Object modifyPayPwd(Call c) {
        String pwd = s.decryptPayPwd(c.str("pwd"));
        if (!pwd.equals(s.decryptPayPwd(c.str("confirmPwd")))) {
            throw new ApiError("20013", "两次输入的密码不一致");
        }
        s.checkSms(applyMobile(c.user), "modifyPayPwd", c.str("validateCode"));
        c.user.payPwd = pwd;
        return null;
    }

    private Object captcha(Call c) {
        String uuid = UUID.randomUUID().toString();
        String code = s.digits(4);
        s.captchas.put(uuid, code);
        System.out.println("[captcha] " + uuid + " " + code);
        return Store.map("uuid", uuid, "img", Base64.getEncoder().encodeToString(Images.captcha(code, s.random)));
    }

    private Object cancelAccount(Call c) {
        String uuid = c.str("uuid", "");
        String expected = s.captchas.get(uuid);
        if (expected == null) {
            throw new ApiError("20021", "图片验证码已失效，请重新获取");
        }
        if (!expected.equals(c.str("picCode", ""))) {
            throw new ApiError("20021", "图片验证码错误");
        }
        s.checkSms(c.user.mobile, "cancelAccount", c.str("smsCode"));
        s.captchas.remove(uuid);
        c.user.cancelled = true;
        s.dropSessions(c.user);
        return null;
    }
}
