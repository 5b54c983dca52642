package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the three recognition services the app calls (U11 /ocr/bankcard, U12
 * /ocr/bizlicense, U13 /ocr/idcard; the app's HttpUtils sends them here). Recognition can't be
 * done here, so the stand-in reads a QR code in the picture it is sent (body {"image": Base64})
 * whose text is a JSON object of the fields, named as in the answer, e.g. {"name":"张三",
 * "num":"110101199003071234"} on an ID card's face, {"start_date":"20200101","end_date":"长期"}
 * on its back, {"card_num":"6222021234567890123"} on a bank card, {"reg_num":..,"name":..,
 * "address":..,"establish_date":"20180101","valid_period":"29991231"} on a business licence.
 * It answers those fields in the service's own shape (not wrapped); a picture without such a QR
 * code gets every field empty and "success": false (recognition failed).
 */
final class OcrHandler {
    private static final String[] BANK_CARD = {"card_num", "bank_name", "card_type", "valid_date"};
    private static final String[] LICENSE = {"reg_num", "name", "person", "establish_date", "valid_period", "address"};
    private static final String[] ID_FACE = {"name", "num", "sex", "nationality", "birth", "address"};
    private static final String[] ID_BACK = {"start_date", "end_date", "issue"};

    private final Store s;

    OcrHandler(Store s) {
        this.s = s;
    }

    void register(Server srv) {
        srv.route("/ocr/bankcard", false, c -> answer(c, BANK_CARD));
        srv.route("/ocr/bizlicense", false, c -> answer(c, LICENSE));
        srv.route("/ocr/idcard", false, c -> {
            JsonElement conf = c.json == null ? null : c.json.get("configure");
            JsonObject o = conf == null ? null : conf.isJsonObject() ? conf.getAsJsonObject()
                    : JsonParser.parseString(conf.getAsString()).getAsJsonObject();
            boolean back = o != null && o.has("side") && "back".equals(o.get("side").getAsString());
            return answer(c, back ? ID_BACK : ID_FACE);
        });
    }

    private Object answer(Call c, String[] fields) {
        JsonObject found = null;
        String image = c.str("image", "");
        if (image.contains(",")) {
            image = image.substring(image.indexOf(',') + 1);
        }
        try {
            String text = Images.readQr(Base64.getMimeDecoder().decode(image));
            JsonElement e = text == null ? null : JsonParser.parseString(text);
            found = e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            found = null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (String f : fields) {
            out.put(f, found != null && found.has(f) ? found.get(f).getAsString() : "");
        }
        if (found != null && fields == BANK_CARD && out.get("bank_name").equals("")) {
            BankData.Bank b = BankData.byCard(String.valueOf(out.get("card_num")));
            out.put("bank_name", b == null ? "" : b.name);
        }
        out.put("request_id", UUID.randomUUID().toString());
        out.put("success", found != null);
        System.out.println("[ocr] " + c.path + " " + (found == null ? "no QR code in the picture" : found));
        return Raw.json(s.gson.toJson(out));
    }
}
