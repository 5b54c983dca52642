package backend;

import backend.Model.User;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * The other parties' side, for a person (a browser or curl on this machine) or a test
 * (Server.admin(..)). Parameters come as query or form fields; answers use the usual wrapper.
 *
 *   /admin                      this list
 *   /admin/users                accounts with balances, invitation codes and verification state
 *   /admin/approve?mobile=      the reviewer approves the pending verification
 *   /admin/reject?mobile=&reason=   ... or rejects it with a reason
 *   /admin/payCollection?code=&amount=&payType=2|3|4&payer=&remark=
 *                               a customer pays a collection code (the QR text: URL, id or plate
 *                               id) by WeChat 2, Alipay 3 or bank card 4; amount may be left out
 *                               when the code carries one
 *   /admin/scanPaymentCode?code=&amount=&payee=
 *                               the merchant with mobile payee scans a user's payment code (the
 *                               QR text of U37): an order waits for the user (U38)
 *   /admin/notifyPaid?orderNo=  the payment channel reports an order awaiting payment as paid
 *   /admin/deposit?mobile=&amount=  money arrives in the user's related account (a transfer in)
 *   /admin/billSummary?mobile=&dateType=daily|week|month  sends the bill summary message now
 *   /admin/notice?mobile=&title=&content=&link=  a system message (type 4); no mobile: everyone
 *   /admin/pushes?jpushId=      takes the push notifications queued for that registration id
 *   /admin/expireSessions?mobile=   ends the account's sessions (its token turns stale: 401)
 *   /admin/restore?mobile=      customer service restores a cancelled account
 *   /admin/inviteCode?name=     issues a customer manager's invitation code
 *   /admin/version?version=&updateText=&forceUpdate=1   publishes a newer app version
 *   /admin/advanceClock?minutes=    moves the server's clock forward (code expiry, closing
 *                               unpaid orders after 30 minutes, settlement the next day, the
 *                               bill summaries due at the new time)
 */
final class AdminHandler {
    private final Store s;
    private final KycHandler kyc;
    private final WalletHandler wallet;
    private final MessageHandler messages;

    AdminHandler(Store s, KycHandler kyc, WalletHandler wallet, MessageHandler messages) {
        this.s = s;
        this.kyc = kyc;
        this.wallet = wallet;
        this.messages = messages;
    }

    void register(Server srv) {
        srv.route("/admin", false, c -> List.of("/admin/users", "/admin/approve", "/admin/reject", "/admin/payCollection",
                "/admin/scanPaymentCode", "/admin/notifyPaid", "/admin/deposit", "/admin/billSummary", "/admin/notice",
                "/admin/pushes", "/admin/expireSessions", "/admin/restore", "/admin/inviteCode", "/admin/version",
                "/admin/advanceClock"));
        srv.route("/admin/users", false, c -> users());
        srv.route("/admin/approve", false, c -> kyc.approve(c.need("mobile", "mobile?")));
        srv.route("/admin/reject", false, c -> kyc.reject(c.need("mobile", "mobile?"), c.str("reason")));
        srv.route("/admin/payCollection", false, c -> wallet.customerPays(qrText(c.need("code", "code?")),
                c.str("amount", "").isEmpty() ? null : c.money("amount"), payType(c), c.str("payer", ""), c.str("remark", "")));
        srv.route("/admin/scanPaymentCode", false, c -> wallet.merchantScans(c.need("code", "code?"), c.money("amount"), user(c, "payee")));
        srv.route("/admin/notifyPaid", false, c -> wallet.channelPaid(c.need("orderNo", "orderNo?")));
        srv.route("/admin/deposit", false, c -> wallet.deposit(user(c, "mobile"), c.money("amount")));
        srv.route("/admin/billSummary", false, c -> messages.summary(user(c, "mobile"), c.str("dateType", "daily")));
        srv.route("/admin/notice", false, this::notice);
        srv.route("/admin/pushes", false, c -> {
            Deque<Map<String, Object>> queue = s.pushes.remove(c.need("jpushId", "jpushId?"));
            return queue == null ? new ArrayDeque<>() : queue;
        });
        srv.route("/admin/expireSessions", false, c -> {
            s.dropSessions(user(c, "mobile"));
            return null;
        });
        srv.route("/admin/restore", false, c -> {
            user(c, "mobile").cancelled = false;
            return null;
        });
        srv.route("/admin/inviteCode", false, c -> {
            String code = s.newInvitationCode();
            s.managerCodes.put(code, c.str("name", "客户经理"));
            System.out.println("[invite] " + code);
            return Store.map("invitationCode", code);
        });
        srv.route("/admin/version", false, this::version);
        srv.route("/admin/advanceClock", false, c -> {
            s.clockOffset += c.integer("minutes", 0) * Store.MINUTE;
            s.tick();
            messages.sendDueSummaries();
            return Store.map("now", Store.time(s.now()));
        });
    }

    private User user(Call c, String key) {
        User u = s.userByMobile(c.need(key, key + "?"));
        if (u == null) {
            throw new ApiError("20011", "该手机号未注册");
        }
        return u;
    }

    /** Accepts the scanned text as it is: a collection URL gives its id. */
    private static String qrText(String code) {
        int at = code.indexOf("id=");
        return code.contains("/getcode.php?") && at >= 0 ? code.substring(at + 3).split("&")[0] : code;
    }

    private static int payType(Call c) {
        int t = c.integer("payType", 2);
        if (t < 2 || t > 4) {
            throw new ApiError("400", "payType 只能是 2（微信）、3（支付宝）或 4（银行卡）");
        }
        return t;
    }

    private Object users() {
        List<Object> list = new ArrayList<>();
        for (User u : s.users.values()) {
            list.add(Store.map("id", u.id, "mobile", u.mobile, "nickName", u.nickName, "invitationCode", u.invitationCode,
                    "cancelled", u.cancelled, "incomingType", u.app == null ? "" : u.app.type,
                    "applicationStatus", u.app == null ? "" : u.app.status, "settledAmount", Store.money(u.settled),
                    "pendingAmount", Store.money(u.pending), "aging", u.aging, "jpushId", u.jpushId));
        }
        return list;
    }

    private Object notice(Call c) {
        String title = c.need("title", "title?");
        String content = c.str("content", title);
        String mobile = c.str("mobile", "");
        int sent = 0;
        for (User u : s.users.values()) {
            if (!u.cancelled && (mobile.isEmpty() || u.mobile.equals(mobile))) {
                s.addMessage(u, 4, title, content, Store.map(), c.str("link", ""), null);
                sent++;
            }
        }
        return Store.map("sent", sent);
    }

    private Object version(Call c) {
        String v = c.need("version", "version?");
        if (!v.matches("\\d+(\\.\\d+)*")) {
            throw new ApiError("400", "版本号格式不正确");
        }
        s.version = v;
        s.versionText = c.str("updateText", "");
        s.forceUpdate = "1".equals(c.str("forceUpdate"));
        return Store.map("version", v);
    }
}
