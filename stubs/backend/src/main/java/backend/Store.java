package backend;

import backend.Model.Bill;
import backend.Model.Card;
import backend.Model.Code;
import backend.Model.Message;
import backend.Model.Order;
import backend.Model.Rebate;
import backend.Model.Shop;
import backend.Model.Upload;
import backend.Model.User;
import backend.Model.Waiting;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All state of the backend replacement, in memory, with the rules more than one area uses:
 * the clock, accounts, sessions, SMS codes, bills, messages and balances. Every request runs
 * while holding this object's monitor (see Server), so nothing here locks on its own.
 */
final class Store {
    static final long MINUTE = 60_000L;
    static final long SMS_LIFETIME = 5 * MINUTE;
    static final long ORDER_LIFETIME = 30 * MINUTE;

    final SecureRandom random = new SecureRandom();
    final Crypto crypto = new Crypto();
    final Gson gson = new Gson();

    /** Added to the system clock; the admin side moves it forward (/admin/advanceClock). */
    long clockOffset;
    private long seq = 1000;

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    /** Customer managers' invitation codes (code to manager name). */
    final Map<String, String> managerCodes = new LinkedHashMap<>();
    final Map<String, Sms> sms = new HashMap<>();
    final Map<String, String> lastSms = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    final List<Bill> bills = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final List<Card> cards = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<Long, Waiting> waiting = new HashMap<>();
    final Map<Long, Shop> shops = new LinkedHashMap<>();
    final Map<Integer, Code> codes = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final List<Rebate> rebates = new ArrayList<>();
    final Map<Long, Map<String, String>> agreements = new HashMap<>();
    final Map<String, Deque<Map<String, Object>>> pushes = new HashMap<>();
    /** The app version this server offers (U10); the admin side publishes newer ones. */
    String version = "1.0.0";
    String versionText = "";
    boolean forceUpdate;

    static final class Sms {
        String code;
        long sentAt;
    }

    // ---- clock and formats ----

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    /** Midnight at the start of the day holding millis, plus the given number of days. */
    static long dayStart(long millis, int plusDays) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, plusDays);
        return c.getTimeInMillis();
    }

    /** Reads "yyyy-MM-dd" (anything after the tenth character is ignored); -1 when it is no date. */
    static long parseDate(String s) {
        if (s == null || s.length() < 10) {
            return -1;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            f.setLenient(false);
            return f.parse(s.substring(0, 10)).getTime();
        } catch (java.text.ParseException e) {
            return -1;
        }
    }

    static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    long nextId() {
        return ++seq;
    }

    String orderNo(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now())) + nextId();
    }

    String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(random.nextInt(10));
        }
        return b.toString();
    }

    String letters(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(abc.charAt(random.nextInt(abc.length())));
        }
        return b.toString();
    }

    // ---- accounts and sessions ----

    User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    User userByInvitation(String code) {
        for (User u : users.values()) {
            if (u.invitationCode.equalsIgnoreCase(code)) {
                return u;
            }
        }
        return null;
    }

    String newInvitationCode() {
        String code;
        do {
            code = letters(6);
        } while (userByInvitation(code) != null || managerCodes.containsKey(code));
        return code;
    }

    String login(User u, String jpushId) {
        if (u.cancelled) {
            throw new ApiError("20020", "该账号已注销");
        }
        if (jpushId != null && !jpushId.isEmpty()) {
            u.jpushId = jpushId;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.id);
        return token;
    }

    User sessionUser(String token) {
        Long id = token == null ? null : sessions.get(token);
        User u = id == null ? null : users.get(id);
        if (u == null || u.cancelled) {
            throw new ApiError("401", "登录已失效，请重新登录");
        }
        return u;
    }

    void dropSessions(User u) {
        sessions.values().removeIf(id -> id == u.id);
    }

    static boolean isMobile(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    static void checkMobile(String s) {
        if (!isMobile(s)) {
            throw new ApiError("20015", "手机号格式不正确");
        }
    }

    /** The name others see for this user as a merchant: the company name once applied, else the nickname. */
    static String merchantName(User u) {
        if (u.app != null && "2".equals(u.app.type) && u.app.body.has("shortName")) {
            return u.app.body.get("shortName").getAsString();
        }
        return u.nickName;
    }

    boolean verified(User u) {
        return u.app != null && "succeeded".equals(u.app.status);
    }

    // ---- SMS codes (written to stdout instead of an SMS gateway) ----

    String sendSms(String mobile, String purpose) {
        checkMobile(mobile);
        Sms s = new Sms();
        s.code = digits(6);
        s.sentAt = now();
        sms.put(mobile + "|" + purpose, s);
        lastSms.put(mobile, s.code);
        System.out.println("[sms] " + mobile + " " + purpose + " " + s.code);
        return s.code;
    }

    /** Checks a code sent to mobile for purpose and uses it up. */
    void checkSms(String mobile, String purpose, String code) {
        if (code == null || code.isEmpty()) {
            throw new ApiError("20001", "请输入验证码");
        }
        Sms s = sms.get(mobile + "|" + purpose);
        if (s == null) {
            throw new ApiError("20001", "请先获取验证码");
        }
        if (now() - s.sentAt > SMS_LIFETIME) {
            sms.remove(mobile + "|" + purpose);
            throw new ApiError("20003", "验证码已过期，请重新获取");
        }
        if (!s.code.equals(code)) {
            throw new ApiError("20002", "验证码错误");
        }
        sms.remove(mobile + "|" + purpose);
    }

    // ---- payment passwords ----

    /** Decrypts an RSA-OAEP payment password from the app; it must be six digits. */
    String decryptPayPwd(String encrypted) {
        String plain = encrypted == null ? null : crypto.decrypt(encrypted);
        if (plain == null || !plain.matches("\\d{6}")) {
            throw new ApiError("20033", "支付密码格式不正确，请重新输入");
        }
        return plain;
    }

    void checkPayPwd(User u, String encrypted) {
        if (u.payPwd == null) {
            throw new ApiError("20032", "请先设置支付密码");
        }
        if (!u.payPwd.equals(decryptPayPwd(encrypted))) {
            throw new ApiError("20030", "支付密码错误");
        }
    }

    // ---- bills ----

    static final String[] BIZ_TYPE_TEXT = {"", "销售", "采购", "转出", "转入", "收益", "其他", "退款"};

    Bill addBill(User owner, int bizType, String bizName, BigDecimal amount) {
        Bill b = new Bill();
        b.id = String.valueOf(nextId());
        b.ownerId = owner.id;
        b.userId = String.valueOf(owner.id);
        b.createdAt = now();
        b.createTime = time(b.createdAt);
        b.bizType = bizType;
        b.bizTypeText = BIZ_TYPE_TEXT[bizType];
        b.bizName = bizName;
        b.amount = money(amount);
        b.receivedMoney = money(amount.abs());
        bills.add(b);
        return b;
    }

    static void setStatus(Bill b, String status) {
        b.bizStatus = status;
        int t = b.bizType;
        if (t == 1 || t == 2) {
            b.bizStatusText = "3".equals(status) ? (t == 1 ? "待收款" : "待付款")
                    : "4".equals(status) ? (t == 1 ? "已收款" : "已付款") : "交易关闭";
        } else if (t == 3 || t == 4) {
            b.bizStatusText = "1".equals(status) ? "处理中"
                    : "2".equals(status) ? (t == 3 ? "转出成功" : "转入成功") : (t == 3 ? "转出失败" : "转入失败");
        } else if (t == 7) {
            b.bizStatusText = "1".equals(status) ? "退款中" : "2".equals(status) ? "退款成功" : "退款失败";
        } else {
            b.bizStatusText = "已到账";
        }
    }

    Bill bill(User owner, String id) {
        for (Bill b : bills) {
            if (b.id.equals(id) && b.ownerId == owner.id) {
                return b;
            }
        }
        throw new ApiError("20054", "账单不存在");
    }

    static String payTypeText(int payType) {
        switch (payType) {
            case 1: return "余额";
            case 2: return "微信";
            case 3: return "支付宝";
            default: return "银行卡";
        }
    }

    // ---- messages and pushes ----

    /**
     * Records a message (MessageItem) for u and, when u has push on, queues the matching push
     * notification for the JPush registration id u logged in with (drained by /admin/pushes).
     */
    Message addMessage(User u, int type, String title, Object content, Map<String, Object> extra, String link, String voice) {
        Message m = new Message();
        m.id = String.valueOf(nextId());
        m.userId = u.id;
        m.msgType = type;
        m.title = title;
        m.content = content instanceof String ? (String) content : gson.toJson(content);
        m.extra = gson.toJson(extra);
        m.link = link == null ? "" : link;
        m.createTime = time(now());
        messages.add(m);
        if (u.pushOn && !u.jpushId.isEmpty()) {
            Map<String, Object> pushExtra = new LinkedHashMap<>(extra);
            if (voice != null && u.openVoice) {
                pushExtra.put("voiceContent", voice);
            }
            if (!m.link.isEmpty()) {
                pushExtra.put("link", m.link);
            }
            Map<String, Object> push = new LinkedHashMap<>();
            push.put("msgType", String.valueOf(type));
            push.put("title", title);
            push.put("extra", pushExtra);
            pushes.computeIfAbsent(u.jpushId, k -> new ArrayDeque<>()).add(push);
        }
        return m;
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    // ---- what time does on its own ----

    /**
     * Runs before every request and on the server's timer: closes orders left unpaid for 30
     * minutes, moves pending money whose settlement time came into the settled balance, and
     * applies a scheduled change of the settlement mode.
     */
    void tick() {
        long now = now();
        for (Order o : orders.values()) {
            if ("3".equals(o.status) && now - o.createdAt > ORDER_LIFETIME) {
                o.status = "-2";
                setStatus(o.payeeBill, "-2");
                if (o.payerBill != null) {
                    setStatus(o.payerBill, "-2");
                }
            }
        }
        for (Bill b : bills) {
            if (b.isPending && b.settleAt <= now) {
                User u = users.get(b.ownerId);
                u.pending = u.pending.subtract(b.net);
                u.settled = u.settled.add(b.net);
                b.isPending = false;
                b.tradeStatus = "2";
            }
        }
        for (User u : users.values()) {
            if (!u.agingTo.isEmpty() && u.agingAt <= now) {
                u.aging = u.agingTo;
                u.agingTo = "";
            }
        }
    }
}
