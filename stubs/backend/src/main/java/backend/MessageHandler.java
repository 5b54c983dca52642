package backend;

import backend.Model.Bill;
import backend.Model.Message;
import backend.Model.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Messages and push settings (U25–U31). Messages come from what happens elsewhere (payments,
 * refunds, reviews) and from the bill summaries this class sends at the times the user chose
 * (U26), or at once through /admin/billSummary.
 */
final class MessageHandler {
    private final Store s;

    MessageHandler(Store s) {
        this.s = s;
    }

    void register(Server srv) {
        srv.route("/sys/msg/isOpenPush", true, c -> {
            c.user.pushOn = "true".equals(c.str("isOpen"));
            return null;
        });
        srv.route("/sys/msg/pushBillConfig", true, this::pushBillConfig);
        srv.route("/sys/msg/pushConfig", true, c -> config(c.user));
        srv.route("/sys/msg/read", true, this::read);
        srv.route("/sys/msg/clearAll", true, c -> {
            s.messages.removeIf(m -> m.userId == c.user.id);
            return null;
        });
        srv.route("/sys/msg/page", true, this::page);
        srv.route("/sys/msg/unreadCount", true, c -> Store.map("count", mine(c.user).stream().filter(m -> !m.read).count()));
    }

    private List<Message> mine(User u) {
        List<Message> list = new ArrayList<>();
        for (int i = s.messages.size() - 1; i >= 0; i--) {
            if (s.messages.get(i).userId == u.id) {
                list.add(s.messages.get(i));
            }
        }
        return list;
    }

    private static Object config(User u) {
        return Store.map("isUse", u.pushOn, "isPushDailyBill", u.daily, "dailyBillSendDate", u.dailyAt,
                "isPushWeekBill", u.week, "weekBillSendDate", u.weekAt,
                "isPushMonthBill", u.month, "monthBillSendDate", u.monthAt);
    }

    private Object pushBillConfig(Call c) {
        User u = c.user;
        String type = c.str("billType", "");
        boolean on = "true".equals(c.str("isOpen"));
        String date = c.str("pushDate", "");
        String time = "([01]\\d|2[0-3]):[0-5]\\d";
        boolean valid = !on || ("1".equals(type) ? date.matches(time)
                : "2".equals(type) ? date.matches("[1-7]," + time)
                : date.matches("([1-9]|[12]\\d|3[01])," + time));
        if (!type.matches("[123]") || !valid) {
            throw new ApiError("400", "推送时间格式不正确");
        }
        if ("1".equals(type)) {
            u.daily = on;
            u.dailyAt = on ? date : "";
        } else if ("2".equals(type)) {
            u.week = on;
            u.weekAt = on ? date : "";
        } else {
            u.month = on;
            u.monthAt = on ? date : "";
        }
        return null;
    }

    private Object read(Call c) {
        List<Message> mine = mine(c.user);
        if ("true".equals(c.str("isAll"))) {
            mine.forEach(m -> m.read = m.isRead = true);
            return null;
        }
        for (Message m : mine) {
            if (m.id.equals(c.str("msgId"))) {
                m.read = m.isRead = true;
                return null;
            }
        }
        throw new ApiError("20070", "消息不存在");
    }

    private Object page(Call c) {
        List<Message> all = mine(c.user);
        long size = Math.max(1, c.integer("pageSize", 20));
        long from = (Math.max(1, c.integer("pageNo", 1)) - 1) * size;
        List<Message> list = from >= all.size() ? new ArrayList<>()
                : new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + size)));
        return Store.map("list", list, "total", all.size());
    }

    /** Sends u the summary (message type 1) of today, this week or this month so far. */
    Object summary(User u, String dateType) {
        long now = s.now();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Store.dayStart(now, 0));
        if ("week".equals(dateType)) {
            cal.setTimeInMillis(Store.dayStart(now, 1 - weekday(now)));
        } else if ("month".equals(dateType)) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        } else if (!"daily".equals(dateType)) {
            throw new ApiError("400", "dateType 只能是 daily、week 或 month");
        }
        long from = cal.getTimeInMillis();
        int count = 0;
        BigDecimal in = BigDecimal.ZERO, out = BigDecimal.ZERO;
        for (Bill b : s.bills) {
            if (b.ownerId == u.id && b.createdAt >= from && b.createdAt <= now && WalletHandler.done(b)) {
                count++;
                BigDecimal a = new BigDecimal(b.amount);
                if (a.signum() > 0) {
                    in = in.add(a);
                } else {
                    out = out.add(a.negate());
                }
            }
        }
        String title = "daily".equals(dateType) ? "日账单" : "week".equals(dateType) ? "周账单" : "月账单";
        Message m = s.addMessage(u, 1, title, Store.map("tradeNums", String.valueOf(count), "income", Store.money(in),
                "payout", Store.money(out)), Store.map("dateType", dateType), "", null);
        return Store.map("msgId", m.id);
    }

    /** 1 for Monday to 7 for Sunday, as the weekly push date counts. */
    private static int weekday(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    /** Called by the server's timer: sends each summary whose chosen time is now, once per period. */
    void sendDueSummaries() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(s.now());
        String hm = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        int weekday = weekday(s.now());
        String today = Store.date(s.now());
        for (User u : s.users.values()) {
            if (u.cancelled) {
                continue;
            }
            if (u.daily && u.dailyAt.equals(hm) && u.summariesSent.add("daily " + today)) {
                summary(u, "daily");
            }
            if (u.week && u.weekAt.equals(weekday + "," + hm) && u.summariesSent.add("week " + today)) {
                summary(u, "week");
            }
            if (u.month && u.monthAt.equals(cal.get(Calendar.DAY_OF_MONTH) + "," + hm) && u.summariesSent.add("month " + today)) {
                summary(u, "month");
            }
        }
    }
}
