package backend;

import backend.Model.Code;
import backend.Model.Order;
import backend.Model.Shop;
import backend.Model.User;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shops and their collection codes (S01–S06, S08–S11). A code's plate id ("code", made up when
 * left empty) is what its QR carries: {base}/getcode.php?id={code}.
 */
final class ShopHandler {
    private final Store s;

    ShopHandler(Store s) {
        this.s = s;
    }

    void register(Server srv) {
        srv.route("/sys/zmdUserStore/page", true, this::shops);
        srv.route("/sys/zmdUserStore/add", true, c -> saveShop(c, new Shop()));
        srv.route("/sys/zmdUserStore/edit", true, c -> saveShop(c, shop(c.user, c.str("storeId"))));
        srv.route("/sys/zmdUserStore/del", true, this::deleteShop);
        srv.route("/sys/zmdUserCollection/page", true, this::codes);
        srv.route("/sys/zmdUserCollection/add", true, c -> saveCode(c, new Code()));
        srv.route("/sys/zmdUserCollection/edit", true, c -> saveCode(c, code(c.user, c.str("id"))));
        srv.route("/sys/zmdUserCollection/updateIsEnable", true, c -> {
            Code code = code(c.user, c.str("id"));
            code.isEnable = code.isEnable == 1 ? 0 : 1;
            return null;
        });
        srv.route("/sys/zmdUserCollection/del", true, c -> {
            s.codes.remove(code(c.user, c.str("id")).id);
            return null;
        });
        srv.route("/sys/zmdUserCollection/orderList", true, this::orders);
    }

    private Shop shop(User u, String storeId) {
        for (Shop shop : s.shops.values()) {
            if (shop.userId == u.id && String.valueOf(shop.storeId).equals(storeId)) {
                return shop;
            }
        }
        throw new ApiError("20100", "门店不存在");
    }

    private Code code(User u, String id) {
        for (Code code : s.codes.values()) {
            if (code.userId == u.id && String.valueOf(code.id).equals(id)) {
                return code;
            }
        }
        throw new ApiError("20106", "收款码不存在");
    }

    private static <T> List<T> page(List<T> all, Call c) {
        long size = Math.max(1, c.integer("pageSize", 20));
        long from = (Math.max(1, c.integer("pageNo", 1)) - 1) * size;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + size)));
    }

    private Object shops(Call c) {
        String name = c.str("storeName", "");
        List<Object> all = new ArrayList<>();
        List<Shop> shops = new ArrayList<>(s.shops.values());
        for (int i = shops.size() - 1; i >= 0; i--) {
            Shop shop = shops.get(i);
            if (shop.userId == c.user.id && shop.storeName.contains(name)) {
                all.add(Store.map("storeId", String.valueOf(shop.storeId), "storeName", shop.storeName,
                        "createDate", shop.createDate, "contacts", shop.contacts, "contactsMobile", shop.contactsMobile,
                        "remark", shop.remark, "isEnable", shop.isEnable));
            }
        }
        return Store.map("list", page(all, c), "total", all.size());
    }

    private Object saveShop(Call c, Shop shop) {
        String name = c.need("storeName", "请输入门店名称");
        for (Shop other : s.shops.values()) {
            if (other != shop && other.userId == c.user.id && other.storeName.equals(name)) {
                throw new ApiError("20104", "门店名称已存在");
            }
        }
        if (shop.createDate == null) {
            shop.storeId = s.nextId();
            shop.userId = c.user.id;
            shop.createDate = Store.date(s.now());
            s.shops.put(shop.storeId, shop);
        }
        shop.storeName = name;
        shop.contacts = c.str("contacts", "");
        shop.contactsMobile = c.str("contactsMobile", "");
        shop.remark = c.str("remark", "");
        shop.isEnable = "0".equals(c.str("isEnable")) ? "0" : "1";
        return null;
    }

    private Object deleteShop(Call c) {
        Shop shop = shop(c.user, c.str("storeId"));
        for (Code code : s.codes.values()) {
            if (code.storeId == shop.storeId) {
                throw new ApiError("20101", "请先删除该门店的收款码");
            }
        }
        s.shops.remove(shop.storeId);
        return null;
    }

    /** Paid, not refunded orders through this code. */
    private List<Order> paidThrough(Code code) {
        List<Order> list = new ArrayList<>();
        for (Order o : s.orders.values()) {
            if (o.code == code && "4".equals(o.status) && o.payeeBill.isRefund == 0) {
                list.add(o);
            }
        }
        return list;
    }

    private Object codes(Call c) {
        int state = c.integer("state", -1);
        String keyword = c.str("keyword", "");
        List<Object> all = new ArrayList<>();
        List<Code> codes = new ArrayList<>(s.codes.values());
        for (int i = codes.size() - 1; i >= 0; i--) {
            Code code = codes.get(i);
            Shop shop = s.shops.get(code.storeId);
            if (code.userId != c.user.id || (state >= 0 && code.isEnable != state)
                    || !(code.name + code.explain + shop.storeName + code.code).contains(keyword)) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            List<Order> paid = paidThrough(code);
            for (Order o : paid) {
                sum = sum.add(o.amount);
            }
            JsonObject url = new JsonObject();
            url.addProperty("url", c.base + "/getcode.php?id=" + code.code);
            all.add(Store.map("id", code.id, "collectionCodeName", code.name, "collectionCodeExplain", code.explain,
                    "storeName", shop.storeName, "storeId", String.valueOf(shop.storeId), "createDate", code.createDate,
                    "count", paid.size(), "allAmount", sum, "isEnable", code.isEnable, "urlJson", url.toString(),
                    "code", code.code));
        }
        return Store.map("list", page(all, c), "total", all.size());
    }

    private static boolean plateTaken(Store s, String plate, Code except) {
        for (Code code : s.codes.values()) {
            if (code != except && code.code.equals(plate)) {
                return true;
            }
        }
        for (User u : s.users.values()) {
            if (u.plate.equals(plate)) {
                return true;
            }
        }
        return false;
    }

    /** A plate id for a code or a binding (U56): letters and digits, not used anywhere else. */
    static String checkPlate(Store s, String plate, Code except) {
        if (!plate.matches("[A-Za-z0-9]{4,32}")) {
            throw new ApiError("20105", "收款码ID只能是4到32位字母或数字");
        }
        if (plateTaken(s, plate, except)) {
            throw new ApiError("20102", "该收款码ID已被使用");
        }
        return plate;
    }

    private Object saveCode(Call c, Code code) {
        String name = c.need("collectionCodeName", "请输入收款码名称");
        Shop shop = shop(c.user, c.need("storeId", "请选择门店"));
        String plate = c.str("code", "");
        if (plate.isEmpty() && code.code == null) {
            do {
                plate = "8" + s.digits(9);
            } while (plateTaken(s, plate, null));
        } else if (!plate.isEmpty()) {
            checkPlate(s, plate, code);
        }
        if (code.createDate == null) {
            code.id = (int) s.nextId();
            code.userId = c.user.id;
            code.createDate = Store.date(s.now());
            s.codes.put(code.id, code);
        }
        code.storeId = shop.storeId;
        code.name = name;
        code.explain = c.str("collectionCodeExplain", "");
        code.isEnable = "0".equals(c.str("isEnable")) ? 0 : 1;
        if (!plate.isEmpty()) {
            code.code = plate;
        }
        return null;
    }

    private Object orders(Call c) {
        Code code = code(c.user, c.str("id"));
        long from = Store.parseDate(c.str("beginDate"));
        long to = Store.parseDate(c.str("endDate"));
        List<String> modes = new ArrayList<>();
        c.array("payModes").forEach(e -> modes.add(e.getAsString()));
        boolean all = modes.isEmpty() || modes.contains("ALL");
        List<Object> list = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        List<Order> paid = paidThrough(code);
        for (int i = paid.size() - 1; i >= 0; i--) {
            Order o = paid.get(i);
            String mode = o.payType == 1 ? "YE" : o.payType == 2 ? "WX" : o.payType == 3 ? "ZFB" : "CU";
            if ((from >= 0 && o.createdAt < from) || (to >= 0 && o.createdAt >= to + 24 * 60 * Store.MINUTE)
                    || (!all && !modes.contains(mode))) {
                continue;
            }
            sum = sum.add(o.amount);
            list.add(Store.map("payMode", mode, "transTime", o.payeeBill.successAt, "receivedMoney", Store.money(o.amount)));
        }
        Map<String, Object> data = Store.map("list", page(list, c), "total", list.size());
        data.put("count", list.size());
        data.put("allAmount", sum);
        return data;
    }
}
