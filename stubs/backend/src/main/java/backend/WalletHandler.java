package backend;

import backend.Model.Bill;
import backend.Model.Card;
import backend.Model.Code;
import backend.Model.Order;
import backend.Model.Rebate;
import backend.Model.Shop;
import backend.Model.User;
import backend.Model.Waiting;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Money: collection and payment QR codes, paying by balance, orders waiting for a channel,
 * refunds, withdrawals, the bills and their totals, rebates and income (U16, U32–U46, L01–L05,
 * L07). Every movement records bills for the users involved and a message for each.
 *
 * Contents of the QR codes this server makes (sealed by Crypto, so only U39 reads them back):
 * the collection code is the URL {base}/getcode.php?id={token} (ScanActivity hands the id to the
 * payment screen); the payment code is the bare token. A shop code's QR, and a bound plate, carry
 * the plate id in place of the token.
 */
final class WalletHandler {
    /** The market's standard collection fee (percent); the user's mode costs less, the difference is the rebate. */
    static final BigDecimal STANDARD_RATE = new BigDecimal("0.38");
    /** Share (percent) of a collection's fee paid to the user whose invitation code the payee used. */
    static final BigDecimal PROFIT_SHARE = new BigDecimal("10");

    private final Store s;

    WalletHandler(Store s) {
        this.s = s;
    }

    void register(Server srv) {
        srv.route("/sys/qrcode/encrQrCodeData", true, this::collectionCode);
        srv.route("/sys/qrcode/paymentEncrQrCodeData", true, this::paymentCode);
        srv.route("/sys/qrcode/decrQrCodeData", true, this::decode);
        srv.route("/getcode.php", false, this::codePage);
        srv.route("/sys/payment/redisPaymentQrcode", true, this::waitingOrder);
        srv.route("/sys/payment/delRedisPaymentQrcode", true, c -> {
            s.waiting.remove(c.user.id);
            return null;
        });
        srv.route("/sys/order/zfbApp", true, this::alipayOrder);
        srv.route("/sys/yl/wallet/payments", true, this::payByBalance);
        srv.route("/sys/yl/wallet/amesPayments", true, this::payWaiting);
        srv.route("/sys/order/orderRefund", true, this::refund);
        srv.route("/sys/yl/wallet/rateAmount", true, this::withdrawQuote);
        srv.route("/sys/yl/wallet/withdrawals", true, this::withdraw);
        srv.route("/sys/yl/wallet/balance", true, this::balance);
        srv.route("/sys/trading/today", true, this::today);
        srv.route("/sys/zftUserTransactionStatements/balanceTransactions", true, this::bills);
        srv.route("/sys/zftUserTransactionStatements/statistics", true, this::statistics);
        srv.route("/sys/zftUserTransactionStatements/collectionRecord", true, this::collectionRecord);
        srv.route("/sys/zftUserTransactionStatements/detail", true, c -> s.bill(c.user, c.str("id", "")));
        srv.route("/sys/rebate/head", true, c -> rebateHead(c.user));
        srv.route("/sys/rebate/page", true, this::rebateList);
        srv.route("/sys/profit/head", true, c -> profitHead(c.user));
        srv.route("/sys/profit/list", true, this::profitList);
    }

    // ---- QR codes ----

    /** Whom a scanned code pays: the payee, a fixed amount (or null), its remark and shop code. */
    static final class Payee {
        User user;
        BigDecimal money;
        String remark = "";
        Code code;
    }

    String collectionToken(User payee, BigDecimal money, String remark, String orderNo) {
        JsonObject t = new JsonObject();
        t.addProperty("k", "C");
        t.addProperty("u", payee.id);
        t.addProperty("m", money == null ? "" : Store.money(money));
        t.addProperty("r", remark);
        t.addProperty("o", orderNo);
        return s.crypto.seal(t.toString());
    }

    /** Reads a collection token, a shop code's plate id or a plate bound with U56. */
    Payee resolve(String qr) {
        Payee p = new Payee();
        String opened = qr == null ? null : s.crypto.open(qr);
        JsonObject t = opened == null ? null : JsonParser.parseString(opened).getAsJsonObject();
        if (t != null && "C".equals(t.get("k").getAsString())) {
            p.user = s.users.get(t.get("u").getAsLong());
            String m = t.get("m").getAsString();
            p.money = m.isEmpty() ? null : new BigDecimal(m);
            p.remark = t.get("r").getAsString();
        } else if (qr != null && !qr.isEmpty()) {
            for (Code code : s.codes.values()) {
                if (code.code.equals(qr)) {
                    p.code = code;
                    p.user = s.users.get(code.userId);
                }
            }
            for (User u : s.users.values()) {
                if (p.user == null && u.plate.equals(qr)) {
                    p.user = u;
                }
            }
        }
        if (p.user == null) {
            throw new ApiError("20050", "无法识别的收款码");
        }
        if (p.user.cancelled) {
            throw new ApiError("20055", "收款方账户不可用");
        }
        if (p.code != null && p.code.isEnable != 1) {
            throw new ApiError("20103", "该收款码已停用");
        }
        return p;
    }

    String payeeName(Payee p) {
        return p.code != null ? s.shops.get(p.code.storeId).storeName : Store.merchantName(p.user);
    }

    private Object collectionCode(Call c) {
        String money = c.str("money", "");
        BigDecimal amount = money.isEmpty() ? null : c.money("money");
        String token = collectionToken(c.user, amount, c.str("remark", ""), "");
        return Store.map("url", c.base + "/getcode.php?id=" + token);
    }

    private Object paymentCode(Call c) {
        String payType = c.str("payType", "3");
        if (!payType.matches("[123]")) {
            throw new ApiError("400", "不支持的付款方式");
        }
        JsonObject t = new JsonObject();
        t.addProperty("k", "P");
        t.addProperty("u", c.user.id);
        t.addProperty("p", payType);
        t.addProperty("t", s.now());
        return Store.map("qrCodeData", s.crypto.seal(t.toString()));
    }

    private Object decode(Call c) {
        Payee p = resolve(c.need("qrCodeData", "请扫描收款码"));
        return Store.map("userId", String.valueOf(p.user.id), "money", p.money == null ? BigDecimal.ZERO : p.money,
                "shopName", payeeName(p));
    }

    /** What a phone's own camera app opens for a collection code. */
    private Object codePage(Call c) {
        Payee p;
        try {
            p = resolve(c.str("id", ""));
        } catch (ApiError e) {
            return Raw.html("收款码", "<p>" + e.getMessage() + "</p>");
        }
        return Raw.html("向" + KycHandler.escape(payeeName(p)) + "付款",
                (p.money == null ? "" : "<p>金额：¥" + Store.money(p.money) + "</p>") + "<p>请使用支付通App扫一扫付款。</p>");
    }

    private Object waitingOrder(Call c) {
        Waiting w = s.waiting.get(c.user.id);
        return w == null ? null : Store.map("status", "DZF", "payType", w.payType, "qrCodeDataId", w.token, "amesOrderId", w.orderNo);
    }

    /** The other side's act: a merchant (payee) scans this user's payment code for amount. */
    Object merchantScans(String paymentCode, BigDecimal amount, User payee) {
        String opened = paymentCode == null ? null : s.crypto.open(paymentCode);
        JsonObject t = opened == null ? null : JsonParser.parseString(opened).getAsJsonObject();
        if (t == null || !"P".equals(t.get("k").getAsString())) {
            throw new ApiError("20050", "无效的付款码");
        }
        User payer = s.users.get(t.get("u").getAsLong());
        if (payer == null || payer.cancelled || payer == payee) {
            throw new ApiError("20052", "付款码不可用");
        }
        Waiting w = new Waiting();
        w.payer = payer;
        w.payee = payee;
        w.amount = amount;
        w.payType = t.get("p").getAsString();
        w.orderNo = s.orderNo("FK");
        w.token = collectionToken(payee, amount, "", w.orderNo);
        s.waiting.put(payer.id, w);
        return Store.map("orderNo", w.orderNo, "qrCodeDataId", w.token, "payer", payer.mobile);
    }

    // ---- orders ----

    Order newOrder(User payer, String payerName, Payee p, BigDecimal amount, String memo, int payType, String orderNo) {
        Order o = new Order();
        o.orderNo = orderNo != null ? orderNo : s.orderNo("ZF");
        o.payer = payer;
        o.payerName = payerName;
        o.payee = p.user;
        o.amount = amount;
        o.memo = memo == null ? "" : memo;
        o.codeRemark = p.remark;
        o.code = p.code;
        o.payType = payType;
        o.createdAt = s.now();
        Shop shop = p.code == null ? null : s.shops.get(p.code.storeId);
        String payeeName = payeeName(p);

        Bill b = s.addBill(p.user, 1, "收款", amount);
        b.tradeId = o.orderNo;
        b.orderNo = o.orderNo;
        b.tradeUserId = payer == null ? "" : String.valueOf(payer.id);
        b.tradeUserName = payerName;
        b.tradeUserNameHead = payer == null ? "" : payer.headImage;
        b.tradeUserRemark = o.memo;
        b.remark = o.codeRemark;
        b.content = o.memo;
        b.storeName = shop == null ? "" : shop.storeName;
        b.storeId = shop == null ? 0 : shop.storeId;
        b.productTypeName = p.code != null ? "门店收款码" : orderNo != null ? "付款码收款" : "个人收款码";
        b.aging = p.user.aging;
        b.agingText = p.user.aging;
        b.tradeStatus = "1";
        Store.setStatus(b, "3");
        o.payeeBill = b;
        if (payer != null) {
            Bill pb = s.addBill(payer, 2, "付款", amount.negate());
            pb.tradeId = o.orderNo;
            pb.orderNo = o.orderNo;
            pb.tradeUserId = String.valueOf(p.user.id);
            pb.tradeUserName = payeeName;
            pb.tradeUserNameHead = p.user.headImage;
            pb.tradeUserRemark = o.codeRemark;
            pb.remark = o.memo;
            pb.content = o.memo;
            pb.storeName = b.storeName;
            pb.productTypeName = "扫码付款";
            Store.setStatus(pb, "3");
            o.payerBill = pb;
        }
        for (Bill x : new Bill[]{o.payeeBill, o.payerBill}) {
            if (x != null) {
                x.payType = payType;
                x.payTypeText = Store.payTypeText(payType);
            }
        }
        s.orders.put(o.orderNo, o);
        return o;
    }

    /** The collection fee rate (percent) of the payee's settlement mode today. */
    BigDecimal rate(User payee) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(s.now());
        int day = cal.get(Calendar.DAY_OF_WEEK);
        boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        switch (payee.aging) {
            case "T+0": return new BigDecimal("0.31");
            case "D+1": return new BigDecimal(weekend ? "0.28" : "0.25");
            default: return new BigDecimal("0.25");
        }
    }

    private static BigDecimal percent(BigDecimal amount, BigDecimal rate) {
        return amount.multiply(rate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
    }

    /** The order was paid (payType: 1 balance, 2 WeChat, 3 Alipay, 4 bank card): credit the payee. */
    void paid(Order o, int payType) {
        long now = s.now();
        o.status = "4";
        o.payType = payType;
        User payee = o.payee;
        BigDecimal rate = rate(payee);
        o.fee = percent(o.amount, rate);
        BigDecimal old = percent(o.amount, STANDARD_RATE);
        BigDecimal net = o.amount.subtract(o.fee);
        for (Bill x : new Bill[]{o.payeeBill, o.payerBill}) {
            if (x != null) {
                x.payType = payType;
                x.payTypeText = Store.payTypeText(payType);
                x.successAt = Store.time(now);
                Store.setStatus(x, "4");
            }
        }
        Bill b = o.payeeBill;
        b.rate = rate.toPlainString();
        b.rateAmount = Store.money(o.fee);
        b.rateText = rate.toPlainString() + "%";
        b.rateAmountText = "¥" + Store.money(o.fee);
        if (old.compareTo(o.fee) > 0) {
            b.oldRateText = " 原" + STANDARD_RATE.toPlainString() + "%";
            b.oldRateAmountText = " 原¥" + Store.money(old);
            Rebate r = new Rebate();
            r.userId = payee.id;
            r.orderNo = o.orderNo;
            r.amount = old.subtract(o.fee);
            r.title = "手续费优惠";
            r.remark = "订单" + o.orderNo + "按" + payee.aging + "费率" + b.rateText + "收取";
            r.at = now;
            r.successAt = Store.time(now);
            s.rebates.add(r);
        }
        b.net = net;
        if ("T+0".equals(payee.aging)) {
            payee.settled = payee.settled.add(net);
            b.tradeStatus = "2";
        } else {
            payee.pending = payee.pending.add(net);
            b.isPending = true;
            b.settleAt = Store.dayStart(now, 1);
        }
        User inviter = s.users.get(payee.invitedBy);
        BigDecimal share = percent(o.fee, PROFIT_SHARE);
        if (inviter != null && share.signum() > 0) {
            Bill pb = s.addBill(inviter, 5, "推荐收益", share);
            pb.rate = PROFIT_SHARE.toPlainString();
            pb.tradeId = o.orderNo;
            pb.orderNo = o.orderNo;
            pb.tradeUserName = Store.merchantName(payee);
            pb.content = "来自" + pb.tradeUserName + "的交易手续费分润";
            pb.successAt = Store.time(now);
            Store.setStatus(pb, "2");
            inviter.settled = inviter.settled.add(share);
        }
        String amount = Store.money(o.amount);
        s.addMessage(payee, 2, "收款到账通知", Store.map("amount", amount, "from", o.payerName),
                Store.map("billId", b.id), "", "支付通收款" + amount + "元");
        if (o.payer != null) {
            s.addMessage(o.payer, 3, "付款成功通知", Store.map("amount", amount, "receiver", o.payerBill.tradeUserName,
                    "payType", Store.payTypeText(payType)), Store.map("billId", o.payerBill.id), "", null);
        }
    }

    private Order openOrder(User payer, String orderNo, BigDecimal amount) {
        Order o = s.orders.get(orderNo);
        if (o == null || o.payer != payer) {
            throw new ApiError("20050", "订单不存在");
        }
        if ("4".equals(o.status)) {
            throw new ApiError("20051", "订单已支付");
        }
        if ("-2".equals(o.status)) {
            throw new ApiError("20053", "订单已关闭");
        }
        if (amount != null && amount.compareTo(o.amount) != 0) {
            throw new ApiError("20056", "支付金额与订单金额不一致");
        }
        return o;
    }

    private void debit(User u, String password, BigDecimal amount) {
        s.checkPayPwd(u, password);
        if (u.settled.compareTo(amount) < 0) {
            throw new ApiError("20031", "账户余额不足");
        }
        u.settled = u.settled.subtract(amount);
    }

    private Payee payeeFor(Call c, BigDecimal amount) {
        Payee p = resolve(c.need("qrCodeDataId", "请扫描收款码"));
        if (p.user == c.user) {
            throw new ApiError("20052", "不能向自己付款");
        }
        String recv = c.str("recvUserId", c.str("userId", ""));
        if (!recv.isEmpty() && !recv.equals(String.valueOf(p.user.id))) {
            throw new ApiError("20050", "收款方与收款码不符");
        }
        if (p.money != null && p.money.compareTo(amount) != 0) {
            throw new ApiError("20056", "支付金额与收款码金额不一致");
        }
        return p;
    }

    /** U41: pay a scanned collection code, or an order awaiting payment (orderNo), by balance. */
    private Object payByBalance(Call c) {
        User u = c.user;
        BigDecimal amount = c.money("amount");
        String orderNo = c.str("orderNo", "");
        Order o = orderNo.isEmpty() ? null : openOrder(u, orderNo, amount);
        Payee p = o == null ? payeeFor(c, amount) : null;
        debit(u, c.str("password"), amount);
        if (o == null) {
            o = newOrder(u, u.nickName, p, amount, c.str("remark", ""), 1, null);
        }
        paid(o, 1);
        return null;
    }

    /** U42: pay the order a merchant made by scanning this user's payment code. */
    private Object payWaiting(Call c) {
        User u = c.user;
        Waiting w = s.waiting.get(u.id);
        if (w == null || !w.token.equals(c.str("qrCodeDataId"))) {
            throw new ApiError("20050", "订单已失效，请重新扫码");
        }
        if (c.money("amount").compareTo(w.amount) != 0) {
            throw new ApiError("20056", "支付金额与订单金额不一致");
        }
        debit(u, c.str("password"), w.amount);
        s.waiting.remove(u.id);
        Payee p = new Payee();
        p.user = w.payee;
        Order o = newOrder(u, u.nickName, p, w.amount, c.str("remark", ""), 1, w.orderNo);
        paid(o, 1);
        return null;
    }

    /** U40: an Alipay order; it waits for the channel (the Chinaums stand-in answers unpaid) for 30 minutes. */
    private Object alipayOrder(Call c) {
        User u = c.user;
        BigDecimal amount = c.money("amount");
        String orderNo = c.str("orderNo", "");
        String qr = c.str("qrCodeDataId", "");
        Order o;
        Waiting w = s.waiting.get(u.id);
        if (!orderNo.isEmpty()) {
            o = openOrder(u, orderNo, amount);
        } else if (w != null && w.token.equals(qr)) {
            s.waiting.remove(u.id);
            Payee p = new Payee();
            p.user = w.payee;
            o = newOrder(u, u.nickName, p, w.amount, c.str("memo", ""), 3, w.orderNo);
        } else {
            o = newOrder(u, u.nickName, payeeFor(c, amount), amount, c.str("memo", ""), 3, null);
        }
        JsonObject payData = new JsonObject();
        payData.addProperty("msgType", "trade.appPreOrder");
        payData.addProperty("merOrderId", o.orderNo);
        payData.addProperty("totalAmount", o.amount.movePointRight(2).intValue());
        payData.addProperty("payee", Store.merchantName(o.payee));
        payData.addProperty("notifyUrl", c.base + "/admin/notifyPaid?orderNo=" + o.orderNo);
        String payUrl = Base64.getUrlEncoder().encodeToString(payData.toString().getBytes(StandardCharsets.UTF_8));
        return Store.map("pay_url", payUrl, "orderNo", o.orderNo);
    }

    /** The other side's act: a customer outside the app pays a collection code (payType 2, 3 or 4). */
    Object customerPays(String qr, BigDecimal amount, int payType, String payerName, String memo) {
        Payee p = resolve(qr);
        if (amount == null) {
            if (p.money == null) {
                throw new ApiError("20041", "请输入正确的金额");
            }
            amount = p.money;
        } else if (p.money != null && p.money.compareTo(amount) != 0) {
            throw new ApiError("20056", "支付金额与收款码金额不一致");
        }
        if (payerName == null || payerName.isEmpty()) {
            payerName = payType == 2 ? "微信用户" : payType == 3 ? "支付宝用户" : "银联用户";
        }
        Order o = newOrder(null, payerName, p, amount, memo, payType, null);
        paid(o, payType);
        return Store.map("orderNo", o.orderNo, "billId", o.payeeBill.id);
    }

    /** The other side's act: the payment channel reports an awaiting order paid. */
    Object channelPaid(String orderNo) {
        Order o = s.orders.get(orderNo);
        if (o == null || !"3".equals(o.status)) {
            throw new ApiError("20050", "没有待支付的该订单");
        }
        paid(o, o.payType);
        return Store.map("orderNo", o.orderNo, "status", o.status);
    }

    // ---- refunds ----

    /** L05: the payee refunds a received order, the way it came; short of money it fails (and can be retried). */
    private Object refund(Call c) {
        User u = c.user;
        Order o = s.orders.get(c.str("orderNo", ""));
        if (o == null || o.payee != u) {
            throw new ApiError("20050", "订单不存在");
        }
        if (!"4".equals(o.status)) {
            throw new ApiError("20057", "订单未完成支付，不能退款");
        }
        if (o.payeeRefund != null && "2".equals(o.payeeRefund.bizStatus)) {
            throw new ApiError("20058", "该订单已退款");
        }
        Bill b = o.payeeBill;
        if (o.payType != 1 && !b.isPending) {
            throw new ApiError("20059", "资金已结算，该订单不能退款");
        }
        s.checkPayPwd(u, c.str("pwd"));
        Bill r = o.payeeRefund;
        if (r == null) {
            r = s.addBill(u, 7, "退款", o.amount.negate());
            r.tradeId = o.orderNo;
            r.orderNo = s.orderNo("TK");
            r.originallyId = b.id;
            r.tradeUserId = b.tradeUserId;
            r.tradeUserName = b.tradeUserName;
            r.tradeUserNameHead = b.tradeUserNameHead;
            r.storeName = b.storeName;
            r.storeId = b.storeId;
            r.payType = o.payType;
            r.payTypeText = b.payTypeText;
            o.payeeRefund = r;
            b.currentRefundId = r.id;
        }
        BigDecimal net = b.net;
        if ((b.isPending ? u.pending : u.settled).compareTo(net) < 0) {
            Store.setStatus(r, "-1");
            r.refundReason = "账户余额不足";
            b.currentRefundStatusText = "退款失败";
            throw new ApiError("20031", "账户余额不足，退款失败");
        }
        if (b.isPending) {
            u.pending = u.pending.subtract(net);
            b.isPending = false;
        } else {
            u.settled = u.settled.subtract(net);
        }
        long now = s.now();
        String amount = Store.money(o.amount);
        Store.setStatus(r, "2");
        r.refundReason = "";
        r.successAt = Store.time(now);
        b.isRefund = 1;
        b.currentRefundStatusText = "已退款¥" + amount;
        s.rebates.removeIf(x -> x.orderNo.equals(o.orderNo));
        if (o.payer != null) {
            Bill pr = s.addBill(o.payer, 7, "退款", o.amount);
            pr.tradeId = o.orderNo;
            pr.orderNo = r.orderNo;
            pr.originallyId = o.payerBill.id;
            pr.tradeUserId = String.valueOf(u.id);
            pr.tradeUserName = o.payerBill.tradeUserName;
            pr.tradeUserNameHead = u.headImage;
            pr.storeName = b.storeName;
            pr.payType = o.payType;
            pr.payTypeText = b.payTypeText;
            pr.successAt = r.successAt;
            Store.setStatus(pr, "2");
            o.payerRefund = pr;
            o.payerBill.currentRefundId = pr.id;
            o.payerBill.currentRefundStatusText = "已退款¥" + amount;
            o.payerBill.isRefund = 1;
            if (o.payType == 1) {
                o.payer.settled = o.payer.settled.add(o.amount);
            }
            s.addMessage(o.payer, 5, "退款到账通知", Store.map("amount", amount, "from", pr.tradeUserName,
                    "payType", b.payTypeText), Store.map("billId", pr.id), "", null);
        }
        s.addMessage(u, 6, "退款成功通知", Store.map("amount", amount, "receiver", b.tradeUserName,
                "payType", b.payTypeText), Store.map("billId", r.id), "", null);
        return Store.map("refundId", Long.parseLong(r.id));
    }

    // ---- withdrawals and deposits ----

    private BigDecimal fee(User u, BigDecimal amount) {
        return amount.multiply(new BigDecimal(u.withdrawalRate)).setScale(2, RoundingMode.HALF_UP);
    }

    /** U44: the fee for amount; when amount and fee exceed the balance, the most that can go out with its fee. */
    private Object withdrawQuote(Call c) {
        User u = c.user;
        BigDecimal amount = c.money("amount");
        if (amount.compareTo(u.settled) > 0) {
            throw new ApiError("20031", "超出可转出金额");
        }
        BigDecimal fee = fee(u, amount);
        if (amount.add(fee).compareTo(u.settled) > 0) {
            BigDecimal rate = new BigDecimal(u.withdrawalRate);
            amount = u.settled.divide(BigDecimal.ONE.add(rate), 2, RoundingMode.DOWN);
            fee = fee(u, amount);
            while (amount.add(fee).compareTo(u.settled) > 0) {
                amount = amount.subtract(new BigDecimal("0.01"));
                fee = fee(u, amount);
            }
        }
        if (amount.signum() <= 0) {
            throw new ApiError("20031", "可转出金额不足");
        }
        return Store.map("rateAmount", Store.money(fee), "withdrawalsAmount", Store.money(amount));
    }

    private Object withdraw(Call c) {
        User u = c.user;
        Card k = BankHandler.card(s, u, c.str("settleAcctId"));
        BigDecimal amount = c.money("amount");
        BigDecimal fee = fee(u, amount);
        String sent = c.str("rateAmount", "");
        if (sent.isEmpty() || new BigDecimal(sent).compareTo(fee) != 0) {
            throw new ApiError("20042", "手续费有误，请重新获取");
        }
        debit(u, c.str("password"), amount.add(fee));
        Bill b = s.addBill(u, 3, "转出到银行卡", amount.negate());
        b.tradeId = s.orderNo("TX");
        b.orderNo = b.tradeId;
        b.rateAmount = Store.money(fee);
        b.rate = u.withdrawalRate;
        b.content = k.bankName + " | 尾号" + k.acctNo.substring(k.acctNo.length() - 4) + " | 储蓄卡";
        b.successAt = Store.time(s.now());
        b.finishedAt = b.successAt;
        Store.setStatus(b, "2");
        return null;
    }

    /** The other side's act: money arrives in the user's related account at XW bank (a transfer in). */
    Object deposit(User u, BigDecimal amount) {
        if (!s.verified(u)) {
            throw new ApiError("20087", "该账号未完成实名认证，没有关联账户");
        }
        Bill b = s.addBill(u, 4, "转入", amount);
        b.tradeId = s.orderNo("ZR");
        b.orderNo = b.tradeId;
        b.content = "新网银行 | 尾号" + ((String) BankHandler.relatedAccount(s, u).get("acctNo")).substring(12);
        b.successAt = Store.time(s.now());
        b.finishedAt = b.successAt;
        Store.setStatus(b, "2");
        u.settled = u.settled.add(amount);
        return Store.map("billId", b.id, "settledAmount", Store.money(u.settled));
    }

    // ---- balances, bills and totals ----

    private List<Bill> mine(User u, Predicate<Bill> filter) {
        List<Bill> list = new ArrayList<>();
        for (int i = s.bills.size() - 1; i >= 0; i--) {
            Bill b = s.bills.get(i);
            if (b.ownerId == u.id && filter.test(b)) {
                list.add(b);
            }
        }
        return list;
    }

    /** Bills whose money moved: paid, succeeded or credited. */
    static boolean done(Bill b) {
        return "4".equals(b.bizStatus) || "2".equals(b.bizStatus);
    }

    private static Predicate<Bill> between(long from, long to) {
        return b -> b.createdAt >= from && b.createdAt < to;
    }

    private long[] range(Call c, String startKey, String endKey) {
        long from = Store.parseDate(c.str(startKey));
        long to = Store.parseDate(c.str(endKey));
        return new long[]{from < 0 ? 0 : from, to < 0 ? Long.MAX_VALUE : to + 24 * 60 * Store.MINUTE};
    }

    private static <T> List<T> page(List<T> all, Call c) {
        long size = Math.max(1, c.integer("pageSize", 20));
        long from = (Math.max(1, c.integer("pageNo", 1)) - 1) * size;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + size)));
    }

    private static Map<String, Object> totals(List<Bill> list) {
        BigDecimal in = BigDecimal.ZERO, out = BigDecimal.ZERO;
        for (Bill b : list) {
            if (done(b)) {
                BigDecimal a = new BigDecimal(b.amount);
                if (a.signum() > 0) {
                    in = in.add(a);
                } else {
                    out = out.add(a);
                }
            }
        }
        return Store.map("income", Store.money(in), "expenditure", Store.money(out));
    }

    /** The bill-state filter codes of the Bills screen, matched against the stored states. */
    private static boolean stateMatches(Bill b, String filter) {
        switch (filter) {
            case "5": return b.bizType == 1 && "3".equals(b.bizStatus);
            case "6": return b.bizType == 1 && "4".equals(b.bizStatus);
            case "3": return b.bizType == 2 && "3".equals(b.bizStatus);
            case "4": return b.bizType == 2 && "4".equals(b.bizStatus);
            default: return filter.equals(b.bizStatus);
        }
    }

    /** L01 (paged, filtered) and L07 (body {type}: 1 today, 2 yesterday, 3 this month) share one path. */
    private Object bills(Call c) {
        User u = c.user;
        if (c.str("pageNo") == null && c.str("type") != null) {
            long now = s.now();
            int type = c.integer("type", 1);
            long from = type == 2 ? Store.dayStart(now, -1) : Store.dayStart(now, 0);
            long to = type == 2 ? Store.dayStart(now, 0) : Store.dayStart(now, 1);
            if (type == 3) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(Store.dayStart(now, 0));
                cal.set(Calendar.DAY_OF_MONTH, 1);
                from = cal.getTimeInMillis();
            }
            List<Bill> list = mine(u, between(from, to));
            Map<String, Object> data = totals(list);
            data.put("list", list.size() > 20 ? list.subList(0, 20) : list);
            data.put("total", list.size());
            return data;
        }
        long[] r = range(c, "startDate", "endDate");
        String storeId = c.str("storeId", "");
        String keyWord = c.str("keyWord", "");
        List<String> types = new ArrayList<>();
        c.array("bizType").forEach(e -> types.add(e.getAsString()));
        String tradeStatus = c.str("tradeStatus", "");
        String state = c.str("bizStatus", "");
        List<Bill> all = mine(u, between(r[0], r[1]).and(b ->
                (storeId.isEmpty() || storeId.equals(String.valueOf(b.storeId)))
                        && (types.isEmpty() || types.contains(String.valueOf(b.bizType)))
                        && (tradeStatus.isEmpty() || tradeStatus.equals(b.tradeStatus))
                        && (state.isEmpty() || stateMatches(b, state))
                        && (keyWord.isEmpty() || (b.bizName + b.tradeUserName + b.orderNo + b.tradeId + b.remark
                        + b.tradeUserRemark + b.storeName + b.amount).contains(keyWord))));
        Map<String, Object> data = totals(all);
        data.put("list", page(all, c));
        data.put("total", all.size());
        return data;
    }

    private Object statistics(Call c) {
        long[] r = range(c, "startDate", "endDate");
        List<Bill> list = mine(c.user, between(r[0], r[1]).and(WalletHandler::done));
        Map<String, Object> data = totals(list);
        data.put("count", String.valueOf(list.size()));
        return data;
    }

    private static boolean collected(Bill b) {
        return b.bizType == 1 && "4".equals(b.bizStatus) && b.isRefund == 0;
    }

    private Object collectionRecord(Call c) {
        long[] r = range(c, "startDate", "endDate");
        List<Bill> all = mine(c.user, between(r[0], r[1]).and(WalletHandler::collected));
        BigDecimal made = BigDecimal.ZERO, waiting = BigDecimal.ZERO, received = BigDecimal.ZERO;
        for (Bill b : all) {
            made = made.add(new BigDecimal(b.amount));
            if (b.isPending) {
                waiting = waiting.add(b.net);
            } else {
                received = received.add(b.net);
            }
        }
        return Store.map("list", page(all, c), "total", all.size(), "makeCollections", Store.money(made),
                "waitAmount", Store.money(waiting), "receivedAmount", Store.money(received));
    }

    private Object today(Call c) {
        long from = Store.dayStart(s.now(), 0);
        List<Bill> list = mine(c.user, between(from, from + 24 * 60 * Store.MINUTE).and(WalletHandler::collected));
        BigDecimal gross = BigDecimal.ZERO, net = BigDecimal.ZERO;
        for (Bill b : list) {
            gross = gross.add(new BigDecimal(b.amount));
            net = net.add(b.net);
        }
        return Store.map("tradeAmount", Store.money(gross), "income", Store.money(net), "incomeNums", String.valueOf(list.size()));
    }

    private List<Rebate> rebates(User u) {
        List<Rebate> list = new ArrayList<>();
        for (int i = s.rebates.size() - 1; i >= 0; i--) {
            if (s.rebates.get(i).userId == u.id) {
                list.add(s.rebates.get(i));
            }
        }
        return list;
    }

    /** All, yesterday's, and yesterday's share of all (percent) of the given amounts by time. */
    private Map<String, Object> head(List<long[]> amountsInCents, String all, String yesterday, String ratio) {
        long yFrom = Store.dayStart(s.now(), -1), yTo = Store.dayStart(s.now(), 0);
        long sum = 0, y = 0;
        for (long[] a : amountsInCents) {
            sum += a[1];
            if (a[0] >= yFrom && a[0] < yTo) {
                y += a[1];
            }
        }
        return Store.map(all, sum / 100f, yesterday, y / 100f, ratio, sum == 0 ? 0f : Math.round(y * 10000f / sum) / 100f);
    }

    private Map<String, Object> rebateHead(User u) {
        List<long[]> amounts = new ArrayList<>();
        rebates(u).forEach(r -> amounts.add(new long[]{r.at, r.amount.movePointRight(2).longValue()}));
        return head(amounts, "allRebate", "yesterdayRebate", "rebateRatio");
    }

    private Map<String, Object> profitHead(User u) {
        List<long[]> amounts = new ArrayList<>();
        mine(u, b -> b.bizType == 5).forEach(b -> amounts.add(new long[]{b.createdAt, new BigDecimal(b.amount).movePointRight(2).longValue()}));
        return head(amounts, "allProfit", "yesterdayProfit", "profitRatio");
    }

    private Object rebateList(Call c) {
        long[] r = range(c, "startDate", "endDate");
        List<Object> all = new ArrayList<>();
        for (Rebate x : rebates(c.user)) {
            if (x.at >= r[0] && x.at < r[1]) {
                all.add(Store.map("type", 1, "title", x.title, "rebate", x.amount, "remark", x.remark,
                        "successAt", x.successAt, "finishedAt", x.successAt));
            }
        }
        return Store.map("list", page(all, c), "total", all.size());
    }

    private Object profitList(Call c) {
        String month = c.str("month", "");
        List<Object> list = new ArrayList<>();
        for (Bill b : mine(c.user, x -> x.bizType == 5 && x.createTime.startsWith(month))) {
            list.add(Store.map("amount", b.amount, "title", b.bizName, "remark", b.content, "date", b.createTime));
        }
        return list;
    }

    private Object balance(Call c) {
        User u = c.user;
        boolean invited = false;
        for (User other : s.users.values()) {
            invited |= other.invitedBy == u.id;
        }
        return Store.map("settledAmount", Store.money(u.settled), "pendingAmount", Store.money(u.pending),
                "expensingAmount", "0.00", "frozenSettledAmount", "0.00",
                "isShowRebate", rebates(u).isEmpty() ? 0 : 1,
                "isShowProfit", invited || !mine(u, b -> b.bizType == 5).isEmpty() ? 1 : 0,
                "rebate", rebateHead(u), "profit", profitHead(u));
    }
}
