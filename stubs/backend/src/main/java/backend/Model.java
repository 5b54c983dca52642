package backend;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * What the backend replacement stores. Fields that the app reads keep the app's JSON names
 * (IncomeExpandRecord, MessageItem); fields marked transient are the server's own book-keeping.
 */
final class Model {
    private Model() {
    }

    static final class User {
        long id;
        String mobile;
        /** md5(md5(plain)) as the app sends it. */
        String pwd;
        String nickName;
        String headImage = "";
        String invitationCode;
        /** Id of the user whose invitation code was used (0: a customer manager's code). */
        long invitedBy;
        String jpushId = "";
        /** Six digits, as decrypted from the RSA form; null until set during verification or U22. */
        String payPwd;
        boolean cancelled;
        BigDecimal settled = BigDecimal.ZERO;
        BigDecimal pending = BigDecimal.ZERO;
        String withdrawalRate = "0.006";
        String aging = "T+1";
        String agingTo = "";
        long agingAt;
        String agingChangedOn = "";
        boolean showCapital = true;
        boolean openVoice = true;
        String voiceDevice = "";
        String plate = "";
        boolean pushOn = true;
        boolean daily, week, month;
        String dailyAt = "", weekAt = "", monthAt = "";
        /** Bill-summary periods already sent ("daily 2024-05-01"), so the scheduler sends each once. */
        final Set<String> summariesSent = new HashSet<>();
        /** The verification application (personal "1" or company "2"), null before any. */
        Application app;
    }

    static final class Application {
        String type;
        /** The request as the app sent it, without smsCode and password. */
        JsonObject body;
        String status = "pending";
        String failureMsgs = "";
        String submitTime;
        /** cusId (personal) or mchId (company). */
        String id;
    }

    static final class Card {
        long id;
        long userId;
        String bankCode, bankName, acctNo, name, mobile;
        boolean isDefault;
    }

    /** One line of a user's bills: the JSON shape of the app's IncomeExpandRecord. */
    static final class Bill {
        String id;
        String createTime;
        String tradeId;
        String orderNo;
        Integer bizType;
        String bizTypeText;
        String bizName;
        String userId;
        String tradeUserId = "";
        String amount;
        String rate;
        String rateAmount;
        String rateAmountText = "";
        String rateText = "";
        String oldRateAmountText;
        String oldRateText;
        boolean isPending;
        int payType;
        String payTypeText;
        String tradeUserName = "";
        String tradeUserNameHead = "";
        String tradeUserRemark = "";
        String productTypeName;
        String receivedMoney;
        String storeName = "";
        String content = "";
        String bizStatus;
        String bizStatusText;
        String tradeStatus = "";
        String currentRefundId = "0";
        String currentRefundStatusText = "";
        String refundReason = "";
        String originallyId = "";
        int isRefund;
        String successAt = "";
        String finishedAt = "";
        String aging = "";
        String agingText = "";
        String remark = "";

        transient long ownerId;
        transient long createdAt;
        transient long storeId;
        /** Money this bill put into the owner's pending balance until settleAt. */
        transient BigDecimal net = BigDecimal.ZERO;
        transient long settleAt;
    }

    /** The JSON shape of the app's MessageItem; the read flag goes out as both "read" and "isRead". */
    static final class Message {
        String id;
        int msgType;
        String title;
        String content;
        String extra;
        String link = "";
        String createTime;
        boolean read;
        boolean isRead;
        transient long userId;
    }

    /** A trade between a payer (a user, or an outside customer when payer is null) and a payee. */
    static final class Order {
        String orderNo;
        User payer;
        String payerName;
        User payee;
        BigDecimal amount;
        /** The payer's remark, and the remark the collection code carries. */
        String memo = "", codeRemark = "";
        Code code;
        int payType;
        /** "3" awaiting payment, "4" paid, "-2" closed. */
        String status = "3";
        long createdAt;
        Bill payerBill, payeeBill;
        Bill payerRefund, payeeRefund;
        BigDecimal fee = BigDecimal.ZERO;
    }

    /** An order a merchant made by scanning a user's payment code, waiting for U38/U42. */
    static final class Waiting {
        User payer;
        User payee;
        BigDecimal amount;
        String payType;
        String token;
        String orderNo;
    }

    static final class Shop {
        long storeId;
        long userId;
        String storeName, contacts, contactsMobile, remark, isEnable = "1", createDate;
    }

    static final class Code {
        int id;
        long userId;
        long storeId;
        String name, explain, code, createDate;
        int isEnable = 1;
    }

    static final class Upload {
        String id;
        String name;
        String type;
        byte[] bytes;
        boolean toBanks;
    }

    static final class Rebate {
        long userId;
        String orderNo;
        BigDecimal amount;
        String title, remark, successAt;
        long at;
    }
}
