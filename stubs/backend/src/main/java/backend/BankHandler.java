package backend;

import backend.Model.Card;
import backend.Model.User;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Banks and settlement cards: the bank list, bank by card number, provinces and cities,
 * branches, the user's cards, adding (U14), default, unbinding and the related account (B01–B09).
 */
final class BankHandler {
    private final Store s;

    BankHandler(Store s) {
        this.s = s;
    }

    void register(Server srv) {
        srv.route("/sys/yl/bank/ylBankList", false, this::bankList);
        srv.route("/sys/yl/bank/getBankCode", false, this::bankCode);
        srv.route("/sys/yl/bank/ylAreaList", false, this::areas);
        srv.route("/sys/yl/bank/ylBankBranchList", false, this::branches);
        srv.route("/static/bank/", false, this::logo);
        srv.route("/sys/yl/bankListByUserId", true, this::cards);
        srv.route("/sys/yl/updateIsDefault", true, c -> setDefault(c, true));
        srv.route("/sys/yl/delDefault", true, c -> setDefault(c, false));
        srv.route("/sys/yl/settleAcctsDel", true, this::delete);
        srv.route("/sys/yl/settleAccts", true, this::add);
        srv.route("/sys/yl/wallet/getYlRelAcctList", true, this::relatedAccounts);
    }

    private static Map<String, Object> bankInfo(BankData.Bank b) {
        return Store.map("bankCode", b.code, "bankName", b.name);
    }

    private Object bankList(Call c) {
        String name = c.str("bankName", "");
        List<Object> list = new ArrayList<>();
        for (BankData.Bank b : BankData.BANKS) {
            if (b.name.contains(name)) {
                list.add(bankInfo(b));
            }
        }
        return Store.map("list", list, "total", list.size());
    }

    private Object bankCode(Call c) {
        String digits = c.str("cardNo", "").replaceAll("\\D", "");
        BankData.Bank b = digits.length() < 5 ? null : BankData.byCard(digits);
        return b == null ? null : bankInfo(b);
    }

    private Object areas(Call c) {
        String parent = c.str("shortNo", "0");
        Map<String, String> items = "0".equals(parent) ? BankData.PROVINCES : BankData.CITIES.getOrDefault(parent, Map.of());
        List<Object> list = new ArrayList<>();
        items.forEach((code, name) -> list.add(Store.map("shortNo", code, "itemNo", code, "parentShortNo", parent, "itemName", name)));
        return list;
    }

    /** Each bank has a city branch and a business department in every city of the table. */
    private Object branches(Call c) {
        String city = c.str("cityName", "");
        String cityCode = BankData.cityCode(city);
        String bankCode = c.str("bankCode", "");
        String search = c.str("ylBankBranchName", "");
        List<Object> list = new ArrayList<>();
        if (cityCode != null) {
            String cityName = city.endsWith("市") ? city : city + "市";
            for (BankData.Bank b : BankData.BANKS) {
                if (!bankCode.isEmpty() && !bankCode.equals(b.code)) {
                    continue;
                }
                String[] kinds = {"分行", "分行营业部"};
                for (int i = 0; i < kinds.length; i++) {
                    String name = b.name + cityName + kinds[i];
                    if (name.contains(search)) {
                        String code = b.code + cityCode + String.format("%04d", i + 1) + "0";
                        list.add(Store.map("ylBankBranchCode", code, "ylBankCode", b.code, "ylCityCode", cityCode, "ylBankBranchName", name));
                    }
                }
            }
        }
        return Store.map("list", list, "total", list.size());
    }

    private Object logo(Call c) {
        String file = c.path.substring(c.path.lastIndexOf('/') + 1);
        BankData.Bank b = BankData.bank(file.replace(".png", ""));
        return b == null ? Raw.notFound() : new Raw(200, "image/png", Images.logo(Color.decode(b.color)));
    }

    /** Adds a card for u, the first one becoming the default; an already bound number is kept as it is. */
    static Card addCard(Store s, User u, String bankCode, String acctNo, String name, String mobile) {
        for (Card k : s.cards) {
            if (k.userId == u.id && k.acctNo.equals(acctNo)) {
                return k;
            }
        }
        Card k = new Card();
        k.id = s.nextId();
        k.userId = u.id;
        k.bankCode = bankCode;
        k.bankName = BankData.bank(bankCode).name;
        k.acctNo = acctNo;
        k.name = name;
        k.mobile = mobile;
        k.isDefault = mine(s, u).isEmpty();
        s.cards.add(k);
        return k;
    }

    static List<Card> mine(Store s, User u) {
        List<Card> list = new ArrayList<>();
        for (Card k : s.cards) {
            if (k.userId == u.id) {
                list.add(k);
            }
        }
        return list;
    }

    static Card card(Store s, User u, String id) {
        for (Card k : mine(s, u)) {
            if (String.valueOf(k.id).equals(id)) {
                return k;
            }
        }
        throw new ApiError("20064", "银行卡不存在");
    }

    static String masked(Card k) {
        return k.acctNo.substring(0, 6) + "******" + k.acctNo.substring(k.acctNo.length() - 4);
    }

    private Object cards(Call c) {
        List<Object> list = new ArrayList<>();
        List<Card> cards = mine(s, c.user);
        cards.sort((a, b) -> Boolean.compare(b.isDefault, a.isDefault));
        for (Card k : cards) {
            list.add(Store.map("settleAcctId", String.valueOf(k.id), "userId", k.userId, "bankCode", k.bankCode,
                    "bankAcctType", "1", "bankAcctNo", masked(k), "verifyStatus", "succeeded",
                    "bankLogo", c.base + "/static/bank/" + k.bankCode + ".png",
                    "bankColor", BankData.bank(k.bankCode).color, "isDefault", k.isDefault ? 1 : 0,
                    "bankName", k.bankName, "remark", k.isDefault ? "默认结算卡" : "储蓄卡",
                    "isRecommend", k.isDefault ? 1 : 0));
        }
        return list;
    }

    private Object setDefault(Call c, boolean on) {
        Card k = card(s, c.user, c.str("settleAcctId"));
        if (on) {
            mine(s, c.user).forEach(other -> other.isDefault = false);
        }
        k.isDefault = on;
        return null;
    }

    private Object delete(Call c) {
        Card k = card(s, c.user, c.str("settleAcctId"));
        s.checkPayPwd(c.user, c.str("pwd"));
        s.cards.remove(k);
        return null;
    }

    private Object add(Call c) {
        User u = c.user;
        BankData.Bank b = BankData.bank(c.need("bankCode", "请先选择开户银行"));
        if (b == null) {
            throw new ApiError("20060", "不支持的开户银行");
        }
        String name = c.need("name", "请输入持卡人姓名");
        String acctNo = c.need("bankAcctNo", "请输入持卡人本人卡号").replaceAll("\\s", "");
        if (!acctNo.matches("\\d{12,19}")) {
            throw new ApiError("20063", "银行卡号格式不正确");
        }
        String mobile = c.need("mobileNumber", "请输入银行预留手机号");
        Store.checkMobile(mobile);
        for (Card k : mine(s, u)) {
            if (k.acctNo.equals(acctNo)) {
                throw new ApiError("20061", "该银行卡已绑定");
            }
        }
        String idName = (String) KycHandler.identity(u.app, c.base).get("idCardName");
        if (s.verified(u) && !idName.equals(name)) {
            throw new ApiError("20062", "持卡人须与实名认证信息一致");
        }
        s.checkSms(mobile, "apply", c.str("smsCode"));
        addCard(s, u, b.code, acctNo, name, mobile);
        return null;
    }

    /** The account at XW bank that verified users can transfer money into (its number follows from the user id). */
    static Map<String, Object> relatedAccount(Store s, User u) {
        String name = (String) KycHandler.identity(u.app, "").get("idCardName");
        if ("2".equals(u.app.type)) {
            name = Store.merchantName(u);
        }
        return Store.map("id", String.valueOf(u.id), "name", "新网银行", "bankName", "新网银行",
                "acctName", name, "acctNo", "6236" + String.format("%012d", u.id));
    }

    private Object relatedAccounts(Call c) {
        List<Object> list = new ArrayList<>();
        if (s.verified(c.user)) {
            list.add(relatedAccount(s, c.user));
        }
        return list;
    }
}
