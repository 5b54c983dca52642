package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the app's backend, which can't be had here: an HTTP server on 127.0.0.1 with
 * in-memory state, answering the app's endpoints in the wrapper {"code":"200","msg":..,"data":..}
 * (errors: another numeric code and a Chinese message; a missing or stale X-Auth-Token: "401";
 * a cancelled account: "20020"; an unknown path: "404"). Each area has its own handler class;
 * the other parties' acts (review, customers paying, merchants scanning) come in through
 * /admin/... (AdminHandler). SMS codes and invitation codes are written to stdout.
 *
 * For a person: java -cp stubs/backend/target/classes:gson.jar:zxing-core.jar backend.Server [port]
 * (port 8127 when none is given). Inside a test: Server.start(0), getPort(), stop().
 */
public final class Server {

    interface Fn {
        Object handle(Call c) throws Exception;
    }

    private static final class Route {
        final boolean auth;
        final Fn fn;

        Route(boolean auth, Fn fn) {
            this.auth = auth;
            this.fn = fn;
        }
    }

    private final Store store = new Store();
    private final Map<String, Route> routes = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService pool;
    private final ScheduledExecutorService timer;
    private final String invitation;

    private Server(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        MessageHandler messages = new MessageHandler(store);
        KycHandler kyc = new KycHandler(store);
        WalletHandler wallet = new WalletHandler(store);
        new UserHandler(store).register(this);
        kyc.register(this);
        new BankHandler(store).register(this);
        wallet.register(this);
        new ShopHandler(store).register(this);
        messages.register(this);
        new MiscHandler(store).register(this);
        new OcrHandler(store).register(this);
        new AdminHandler(store, kyc, wallet, messages).register(this);

        store.crypto.publicKey(store.now());
        invitation = store.newInvitationCode();
        store.managerCodes.put(invitation, "客户经理");
        System.out.println("[invite] " + invitation + " (customer manager's invitation code)");

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(8, daemon("backend-http"));
        http.setExecutor(pool);
        http.start();
        timer = Executors.newSingleThreadScheduledExecutor(daemon("backend-timer"));
        timer.scheduleAtFixedRate(() -> {
            synchronized (store) {
                store.tick();
                messages.sendDueSummaries();
            }
        }, 20, 20, TimeUnit.SECONDS);
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    /** Starts a server on 127.0.0.1 at port (0: a free port). */
    public static Server start(int port) {
        try {
            return new Server(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        timer.shutdownNow();
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8127);
        System.out.println("backend listening on http://127.0.0.1:" + s.getPort() + "  (admin acts: /admin)");
    }

    // ---- for tests: what a person reads from the log or the admin side ----

    /** The last SMS code written to the log for this mobile (any purpose); null when none. */
    public String lastSmsCode(String mobile) {
        synchronized (store) {
            return store.lastSms.get(mobile);
        }
    }

    /** The digits the captcha picture with this uuid shows (U20); null when none. */
    public String captchaCode(String uuid) {
        synchronized (store) {
            return store.captchas.get(uuid);
        }
    }

    /** The customer manager's invitation code written to the log at start. */
    public String invitationCode() {
        return invitation;
    }

    /** Runs an admin act, e.g. admin("/admin/approve?mobile=13800000000"); returns the JSON answer. */
    public String admin(String pathAndQuery) {
        int q = pathAndQuery.indexOf('?');
        String path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
        Map<String, String> params = new HashMap<>();
        if (q >= 0) {
            for (String pair : pathAndQuery.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Route r = routes.get(path);
        if (r == null || !path.startsWith("/admin")) {
            return gson.toJson(wrapper("404", "接口不存在", null));
        }
        try {
            Object data;
            synchronized (store) {
                store.tick();
                data = r.fn.handle(new Call(path, params, "http://127.0.0.1:" + getPort()));
            }
            return gson.toJson(wrapper("200", "操作成功", data));
        } catch (ApiError e) {
            return gson.toJson(wrapper(e.code, e.getMessage(), null));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- routing ----

    /** Serves path (a path ending in "/" serves everything under it); auth: needs a session. */
    void route(String path, boolean auth, Fn fn) {
        routes.put(path, new Route(auth, fn));
    }

    private Route find(String path) {
        Route r = routes.get(path);
        if (r == null) {
            int slash = path.lastIndexOf('/');
            while (r == null && slash > 0) {
                r = routes.get(path.substring(0, slash + 1));
                slash = path.lastIndexOf('/', slash - 1);
            }
        }
        return r;
    }

    private static Map<String, Object> wrapper(String code, String msg, Object data) {
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("code", code);
        w.put("msg", msg);
        w.put("data", data);
        return w;
    }

    private void handle(HttpExchange ex) {
        Object answer;
        String path = ex.getRequestURI().getPath();
        try {
            Call c = new Call(ex);
            Route r = find(path);
            if (r == null) {
                throw new ApiError("404", "接口不存在");
            }
            synchronized (store) {
                store.tick();
                if (r.auth) {
                    c.user = store.sessionUser(c.token);
                }
                answer = r.fn.handle(c);
            }
            if (!(answer instanceof Raw)) {
                answer = wrapper("200", "操作成功", answer);
            }
        } catch (ApiError e) {
            System.out.println("[api] " + path + " -> " + e.code + " " + e.getMessage());
            answer = wrapper(e.code, e.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            answer = wrapper("500", "服务器繁忙，请稍后再试", null);
        }
        Raw raw = answer instanceof Raw ? (Raw) answer : Raw.json(gson.toJson(answer));
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", raw.type);
            ex.sendResponseHeaders(raw.status, raw.bytes.length == 0 ? -1 : raw.bytes.length);
            out.write(raw.bytes);
        } catch (IOException e) {
            // the app went away before the answer was written
        } finally {
            ex.close();
        }
    }
}
