package backend;

import backend.Model.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One request as the handlers read it: query and form fields, a JSON body, multipart parts,
 * the session's user and the address the app reached this server by.
 */
final class Call {
    final String method;
    final String path;
    final Map<String, String> params = new HashMap<>();
    final JsonObject json;
    final List<Part> parts = new ArrayList<>();
    final String token;
    /** "http://host:port" as the app reached this server; URLs this server hands out start with it. */
    final String base;
    User user;

    static final class Part {
        String name, filename, type;
        byte[] bytes;
    }

    Call(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        base = "http://" + (host == null ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host);
        token = ex.getRequestHeaders().getFirst("X-Auth-Token");
        readForm(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String rawType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String type = rawType.toLowerCase();
        JsonObject parsed = null;
        if (type.startsWith("multipart/")) {
            readMultipart(body, rawType);
        } else if (type.contains("x-www-form-urlencoded")) {
            readForm(new String(body, StandardCharsets.UTF_8));
        } else if (body.length > 0) {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                parsed = e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                throw new ApiError("400", "请求格式不正确");
            }
        }
        json = parsed;
    }

    /** A test or the admin side calling in-process: params only. */
    Call(String path, Map<String, String> params, String base) {
        this.method = "GET";
        this.path = path;
        this.params.putAll(params);
        this.json = null;
        this.token = null;
        this.base = base;
    }

    private void readForm(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void readMultipart(byte[] body, String type) {
        int at = type.toLowerCase().indexOf("boundary=");
        if (at < 0) {
            return;
        }
        String boundary = type.substring(at + 9).replace("\"", "");
        int semi = boundary.indexOf(';');
        if (semi >= 0) {
            boundary = boundary.substring(0, semi);
        }
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, marker, 0);
        while (pos >= 0) {
            int headStart = pos + marker.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, marker, headStart);
            if (headEnd < 0 || next < 0) {
                break;
            }
            Part p = new Part();
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition")) {
                    p.name = attribute(line, "name");
                    p.filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    p.type = line.substring(13).trim();
                }
            }
            int end = next - 2;
            p.bytes = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            if (p.filename == null && p.name != null) {
                params.put(p.name, new String(p.bytes, StandardCharsets.UTF_8));
            } else {
                parts.add(p);
            }
            pos = next;
        }
    }

    private static String attribute(String line, String name) {
        int at = line.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = line.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 3;
        return line.substring(start, line.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A field from the JSON body or the query/form, as text; null when absent. */
    String str(String key) {
        if (json != null && json.has(key)) {
            JsonElement e = json.get(key);
            return e.isJsonPrimitive() ? e.getAsString() : null;
        }
        return params.get(key);
    }

    String str(String key, String fallback) {
        String v = str(key);
        return v == null ? fallback : v.trim();
    }

    /** A field that must be non-empty; otherwise answers 400 with the given message. */
    String need(String key, String msg) {
        String v = str(key);
        if (v == null || v.trim().isEmpty()) {
            throw new ApiError("400", msg);
        }
        return v.trim();
    }

    int integer(String key, int fallback) {
        String v = str(key);
        try {
            return v == null || v.isEmpty() ? fallback : (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** An amount of money, over zero with at most two decimals. */
    BigDecimal money(String key) {
        String v = str(key, "");
        try {
            BigDecimal m = new BigDecimal(v);
            if (m.signum() <= 0 || m.stripTrailingZeros().scale() > 2) {
                throw new NumberFormatException();
            }
            return m;
        } catch (NumberFormatException e) {
            throw new ApiError("20041", "请输入正确的金额");
        }
    }

    JsonArray array(String key) {
        return json != null && json.has(key) && json.get(key).isJsonArray() ? json.getAsJsonArray(key) : new JsonArray();
    }
}
