package backend;

import backend.Model.Upload;
import backend.Model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Everything else: the public key (C03), uploads and the files they serve (C02), the version
 * check and its download (U10, C01), the agreement pages the app links to, and the user's
 * settings: amounts shown, settlement mode, voice broadcast, bound plate (U47, U48, U50–U56).
 */
final class MiscHandler {
    /** Settlement modes: id, title, fee line, arrival line. */
    static final String[][] MODES = {
        {"T+1", "T+1到账", "标准费率：0.25%", "交易次日到账，节假日顺延"},
        {"D+1", "D+1到账", "标准费率：0.25%，周末及节假日每天加收0.03%", "交易次日到账，节假日照常到账"},
        {"T+0", "T+0到账", "标准费率：0.28%+0.03%", "交易当日实时到账"},
    };

    private final Store s;

    MiscHandler(Store s) {
        this.s = s;
    }

    void register(Server srv) {
        srv.route("/sys/ylPayPwd/getPublicKey", false, c -> Store.map("publicKey", s.crypto.publicKey(s.now()),
                "effectiveTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(s.crypto.expiresAt()))));
        srv.route("/sys/file/uploadImgs", true, this::upload);
        srv.route("/files/", false, this::file);
        srv.route("/sys/app/checkVersion", false, this::checkVersion);
        srv.route("/download/", false, this::download);
        srv.route("/pages/", false, this::page);
        srv.route("/sys/user/config", true, c -> Store.map("aging", c.user.aging, "qrcode", c.user.plate,
                "isOpenVoice", c.user.openVoice ? 1 : 0, "isShowCapital", c.user.showCapital));
        srv.route("/sys/user/config/update", true, c -> {
            c.user.showCapital = "true".equals(c.str("isShowCapital"));
            return null;
        });
        srv.route("/sys/aging", true, this::aging);
        srv.route("/sys/aging/update", true, this::updateAging);
        srv.route("/sys/aging/list", true, this::agingList);
        srv.route("/sys/user/voice/toggle", true, c -> {
            c.user.openVoice = !c.user.openVoice;
            return null;
        });
        srv.route("/sys/voice/bind", true, c -> {
            String device = c.need("deviceId", "请输入设备ID");
            if (!device.matches("[A-Za-z0-9-]{4,40}")) {
                throw new ApiError("20110", "设备ID格式不正确");
            }
            c.user.voiceDevice = device;
            return null;
        });
        srv.route("/sys/voice/detail", true, c -> Store.map("deviceImie", c.user.voiceDevice));
        srv.route("/sys/qrcode/bind", true, c -> {
            c.user.plate = ShopHandler.checkPlate(s, c.need("encrQrCode", "请输入收款码牌ID"), null);
            return null;
        });
    }

    private static String extension(Call.Part p) {
        String name = p.filename == null ? "" : p.filename.toLowerCase();
        if (name.endsWith(".png") || (p.bytes.length > 3 && p.bytes[1] == 'P' && p.bytes[2] == 'N' && p.bytes[3] == 'G')) {
            return "png";
        }
        return name.endsWith(".webp") ? "webp" : name.endsWith(".gif") ? "gif" : "jpg";
    }

    /** C02: stores each "files" part; upload2Yl=true also hands it to the banks (media ids). */
    private Object upload(Call c) {
        boolean toBanks = "true".equals(c.str("upload2Yl"));
        List<Object> results = new ArrayList<>();
        for (Call.Part p : c.parts) {
            if (!"files".equals(p.name) || p.bytes.length == 0) {
                continue;
            }
            Upload up = new Upload();
            up.id = String.valueOf(s.nextId());
            up.name = up.id + "." + extension(p);
            up.type = "png".equals(extension(p)) ? "image/png" : "image/" + ("jpg".equals(extension(p)) ? "jpeg" : extension(p));
            up.bytes = p.bytes;
            up.toBanks = toBanks;
            s.uploads.put(up.name, up);
            String path = "/files/" + up.name;
            results.add(Store.map("url", c.base + path, "path", path,
                    "ylMediaId", toBanks ? "YL" + up.id : "", "xwFildId", toBanks ? "XW" + up.id : ""));
        }
        if (results.isEmpty()) {
            throw new ApiError("400", "请选择要上传的图片");
        }
        return results;
    }

    private Object file(Call c) {
        Upload up = s.uploads.get(c.path.substring("/files/".length()));
        return up == null ? Raw.notFound() : new Raw(200, up.type, up.bytes);
    }

    /** Compares dotted versions by their numbers ("1.0" equals "1.0.0"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String px = i < x.length ? x[i].replaceAll("\\D", "") : "";
            String py = i < y.length ? y[i].replaceAll("\\D", "") : "";
            int d = Long.compare(px.isEmpty() ? 0 : Long.parseLong(px), py.isEmpty() ? 0 : Long.parseLong(py));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private Object checkVersion(Call c) {
        boolean newer = compareVersions(c.str("version", "0"), s.version) < 0;
        return Store.map("haveNew", newer ? "1" : "0", "forceUpdate", newer && s.forceUpdate ? "1" : "0",
                "version", s.version, "updateText", newer ? s.versionText : "",
                "url", c.base + "/download/zhifutong-" + s.version + ".apk");
    }

    private Object download(Call c) {
        if (!c.path.equals("/download/zhifutong-" + s.version + ".apk")) {
            return Raw.notFound();
        }
        return new Raw(200, "application/vnd.android.package-archive", Images.apk(s.version));
    }

    private Object page(Call c) {
        switch (c.path) {
            case "/pages/service-agreement.html":
                return Raw.html("支付通用户服务协议", "<p>欢迎使用支付通。您注册并使用本服务，即表示同意本协议。</p>"
                        + "<p>一、您应使用本人真实身份信息注册并完成实名认证，妥善保管登录密码与支付密码。</p>"
                        + "<p>二、收款资金按您选择的到账模式结算至绑定的银行卡，平台按公示费率收取手续费。</p>"
                        + "<p>三、如需注销账户，可在设置中申请；注销后账户不可登录。</p>");
            case "/pages/privacy-policy.html":
                return Raw.html("支付通隐私政策", "<p>我们收集您的手机号、身份证信息、银行卡信息及交易记录，用于身份核验、资金结算与风险控制。</p>"
                        + "<p>未经您同意，我们不会向第三方提供您的个人信息，法律法规另有规定的除外。</p>");
            case "/pages/aging-rule.html":
                StringBuilder b = new StringBuilder();
                for (String[] m : MODES) {
                    b.append("<p><b>").append(m[1]).append("</b>：").append(m[2].replace("标准费率：", "费率 "))
                            .append("；").append(m[3]).append("</p>");
                }
                return Raw.html("到账模式规则", b + "<p>到账模式每天只能变更一次，次日生效。</p>");
            default:
                return Raw.notFound();
        }
    }

    private static String[] mode(String aging) {
        for (String[] m : MODES) {
            if (m[0].equals(aging)) {
                return m;
            }
        }
        return null;
    }

    private Object aging(Call c) {
        User u = c.user;
        String[] now = mode(u.aging);
        String[] to = u.agingTo.isEmpty() ? null : mode(u.agingTo);
        Map<String, Object> m = Store.map("aging", u.aging, "agingTitle", now[1], "agingDesc", now[2] + "；" + now[3]);
        if (to != null) {
            m.put("updateTo", to[0]);
            m.put("updateTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(u.agingAt)));
            m.put("updateToTitle", to[1]);
            m.put("updateToDesc", to[2] + "；" + to[3]);
        }
        return m;
    }

    /** U51: the new mode applies from the next day; one change a day. */
    private Object updateAging(Call c) {
        User u = c.user;
        String[] m = mode(c.str("aging", ""));
        if (m == null) {
            throw new ApiError("400", "不支持的到账模式");
        }
        if (m[0].equals(u.aging) && u.agingTo.isEmpty()) {
            throw new ApiError("20091", "已是当前到账模式");
        }
        String today = Store.date(s.now());
        if (today.equals(u.agingChangedOn)) {
            throw new ApiError("20090", "到账模式每天只能变更一次");
        }
        u.agingChangedOn = today;
        u.agingTo = m[0].equals(u.aging) ? "" : m[0];
        u.agingAt = Store.dayStart(s.now(), 1);
        return null;
    }

    private Object agingList(Call c) {
        List<Object> list = new ArrayList<>();
        for (String[] m : MODES) {
            list.add(Store.map("title", m[1], "aging", m[0], "isUse", m[0].equals(c.user.aging), "desc", List.of(m[2], m[3])));
        }
        return list;
    }
}
