/*
 * Stand-in for the app's API server, which cannot be had: a small working replacement on this
 * machine. It serves the endpoints data.remote.ApiRequest calls over HTTPS (port 443, the stub's
 * own certificate, host names pointed here by the run's hosts file), bodies both ways in the
 * encoding of utils.AESUtils, and keeps its state in memory. Admin controls for a person acting
 * as the shop owner listen on a loopback port (see AdminApi); the media the plans point at is
 * served under /media/ (see Media).
 *
 * Java API: ApiServer.start() (once per process); everything else goes through the admin HTTP
 * API (AdminApi). Pushes go out through ImServer, which is started on its own.
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    /** The key utils.AESUtils encrypts with. */
    private static final byte[] KEY = "ZaldeliaSpApiKey".getBytes(StandardCharsets.UTF_8);
    /** The loopback address the run's hosts file points the app's host names at. */
    public static final String IP = System.getProperty("stub.ip", "127.0.0.1");
    public static final int ADMIN_PORT = Integer.getInteger("stub.admin.port", 8090);
    private static ApiServer instance;

    /** Endpoint path -> handler from the decrypted request body to the whole reply. */
    private final Map<String, Function<JSONObject, JSONObject>> routes = new HashMap<>();

    // The server's state, guarded by this; records are JSON objects with the app's snake_case keys.
    private long lastId = 0;
    final Random random = new Random();
    /** Screens by device id; "changed" is the epoch second of the last change of its settings. */
    final Map<String, JSONObject> screens = new LinkedHashMap<>();
    final Map<Long, JSONObject> shops = new LinkedHashMap<>();
    final Map<Long, JSONObject> users = new LinkedHashMap<>();
    final Map<String, JSONObject> tickets = new LinkedHashMap<>();
    final Map<Long, JSONObject> plans = new LinkedHashMap<>();
    /** The shared start of each plan played in step, by plan id. */
    final Map<Long, JSONObject> syncs = new LinkedHashMap<>();
    final Map<Long, JSONObject> prizes = new LinkedHashMap<>();
    final List<JSONObject> updates = new ArrayList<>();
    final List<JSONObject> pushes = new ArrayList<>();
    final List<JSONObject> playRecords = new ArrayList<>();
    final List<JSONObject> downloads = new ArrayList<>();
    final List<JSONObject> cleans = new ArrayList<>();
    /** Faults set by AdminApi, by endpoint name: times left, then an HTTP status or a code and msg. */
    final Map<String, JSONObject> faults = new HashMap<>();

    /** Starts the servers once per process; later calls return the running one. */
    public static synchronized ApiServer start() throws Exception {
        if (instance == null) {
            instance = new ApiServer();
            instance.listen();
        }
        return instance;
    }

    private ApiServer() {
        String screen = "/app/v1/screen/";
        routes.put(screen + "CheckScreen", this::checkScreen);
        routes.put(screen + "GetScreenDetail", body -> ok(detail(screenOf(body))));
        routes.put(screen + "GetScreenState", body -> ok(screenJson(screenOf(body))));
        routes.put(screen + "PlanList", this::planList);
        routes.put(screen + "GetSyncPlayTime", this::syncPlayTime);
        routes.put(screen + "GetResourceByUrl", this::resource);
        routes.put(screen + "ConfirmPushMsg", this::confirmPush);
        routes.put(screen + "ConfirmClean", body -> {
            JSONObject s = screenOf(body);
            s.put("clean", 0);
            cleans.add(event(s, body));
            return ok(null);
        });
        routes.put(screen + "Offline", body -> {
            screenOf(body).put("online", false);
            return ok(null);
        });
        routes.put(screen + "PushInit", body -> {
            screenOf(body).put("push_init", body);
            return ok(null);
        });
        routes.put(screen + "SystemTime", body -> {
            screenOf(body).put("system_time", body);
            return ok(Collections.singletonMap("current_time", now()));
        });
        routes.put("/app/v1/update/CheckUpdate", this::checkUpdate);
        routes.put("/app/v1/update/ConfirmDownload", body -> {
            downloads.add(event(screenOf(body), body));
            return ok(null);
        });
        routes.put("/report/v2/GetReportConfig", body -> {
            JSONObject config = new JSONObject(true);
            config.put("play_record", 1);
            config.put("report_interval", screenOf(body).getIntValue("poll_interval"));
            return ok(config);
        });
        routes.put("/report/v2/SendPlayRecord", body -> {
            JSONObject s = screenOf(body);
            JSONArray records = body.getJSONArray("records");
            for (int i = 0; records != null && i < records.size(); i++) {
                playRecords.add(event(s, records.getJSONObject(i)));
            }
            return ok(Collections.singletonMap("count", records == null ? 0 : records.size()));
        });
        routes.put("/wx/v1/app/screen/GetOAQrCode", this::ticket);
        // poll_flag 1: the plans or settings changed since last_update_time (in the same second too).
        routes.put("/poll/v2/PollCheck2", body -> {
            JSONObject s = screenOf(body);
            s.put("online", true);
            JSONObject poll = poll(s);
            poll.put("poll_flag", changed(s) >= body.getLongValue("last_update_time") ? 1 : 0);
            return ok(poll);
        });
        routes.put("/kxbt/v1/api/GetPrizeResultById", body -> {
            JSONObject prize = prizes.get(body.getLongValue("id"));
            return prize == null ? reply(404, "no such prize result", null) : ok(prize);
        });
        routes.put("/kxbt/v1/api/GetKxbtQrCode", body -> {
            JSONObject s = screenOf(body);
            return ok(Collections.singletonMap("url", "https://bt.signage.example/kxbt/join?screen_id=" + s.getLongValue("id")
                    + "&plan_id=" + body.getLongValue("plan_id")));
        });
    }

    /** Finds the screen by device id, or creates it with a new check code; takes the size and push id it reports. */
    private JSONObject checkScreen(JSONObject body) {
        String deviceId = body.getString("device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            return reply(400, "device_id missing", null);
        }
        JSONObject s = screens.get(deviceId);
        if (s == null) {
            s = new JSONObject(true);
            s.put("id", nextId());
            s.put("device_id", deviceId);
            s.put("screen_name", "Screen " + s.getLongValue("id"));
            s.put("check_code", String.format("%06d", random.nextInt(1000000)));
            s.put("user_id", 0);
            s.put("shop_id", 0);
            s.put("scan_time", 0);
            s.put("clean", 0);
            s.put("rotation", 0);
            s.put("timer", "");
            s.put("trans_id", 100);
            s.put("trans_interval", 0);
            s.put("poll_interval", 20);
            s.put("changed", now());
            screens.put(deviceId, s);
        }
        for (String key : new String[]{"screen_width", "screen_height", "ext_avail_size", "push_device_id"}) {
            if (body.get(key) != null) {
                s.put(key, body.get(key));
            }
        }
        s.put("online", true);
        return ok(detail(s));
    }

    /** A one-use ticket for binding the screen; AdminApi's scan takes it as a phone scanning the QR code would. */
    private JSONObject ticket(JSONObject body) {
        JSONObject s = screenOf(body);
        String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        JSONObject ticket = new JSONObject(true);
        ticket.put("ticket", id);
        ticket.put("device_id", s.getString("device_id"));
        ticket.put("url", "https://wx.signage.example/wx/scan?ticket=" + id);
        ticket.put("expire_time", now() + 3600);
        tickets.put(id, ticket);
        return ok(ticket);
    }

    /** The screen's plans, the last changed first (the app compares the first item's update_time). 503 while it can't play. */
    private JSONObject planList(JSONObject body) {
        JSONObject s = screenOf(body);
        JSONObject shop = shops.get(s.getLongValue("shop_id"));
        if (shop == null) {
            return reply(503, "screen not bound", null);
        }
        if (shop.getLongValue("expire_time") < now()) {
            return reply(503, "shop expired", null);
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject plan : plans.values()) {
            if (plan.getLongValue("screen_id") == s.getLongValue("id")) {
                JSONObject item = new JSONObject(new LinkedHashMap<>(plan));
                item.put("content", plan.getJSONObject("content").toJSONString());
                list.add(item);
            }
        }
        list.sort(Comparator.comparingLong((JSONObject p) -> p.getLongValue("update_time"))
                .thenComparingLong(p -> p.getLongValue("id")).reversed());
        return ok(list);
    }

    /** The first screen to ask for a plan sets its start; every other screen of the plan gets the same one. */
    private JSONObject syncPlayTime(JSONObject body) {
        long planId = body.getLongValue("plan_id");
        JSONObject sync = syncs.get(planId);
        if (sync == null || sync.getLongValue("plan_play_time") != body.getLongValue("plan_play_time")) {
            sync = new JSONObject(true);
            sync.put("plan_id", planId);
            sync.put("start_time", body.getLongValue("start_time"));
            sync.put("plan_play_time", body.getLongValue("plan_play_time"));
            sync.put("screen_ids", new JSONArray());
            syncs.put(planId, sync);
        }
        if (!sync.getJSONArray("screen_ids").contains(body.get("screen_id"))) {
            sync.getJSONArray("screen_ids").add(body.get("screen_id"));
        }
        JSONObject reply = new JSONObject(new LinkedHashMap<>(body));
        reply.put("start_time", sync.getLongValue("start_time"));
        reply.put("plan_play_time", sync.getLongValue("plan_play_time"));
        return ok(reply);
    }

    /** Size and state of a media file: 1 when this server holds it, 3 (invalid) when not. */
    private JSONObject resource(JSONObject body) {
        String url = String.valueOf(body.getString("url"));
        int at = url.indexOf("/media/");
        byte[] file = at < 0 ? null : Media.get(url.substring(at + "/media/".length()));
        JSONObject info = new JSONObject(true);
        info.put("url", url);
        info.put("size", file == null ? 0 : file.length);
        info.put("state", file == null ? 3 : 1);
        return ok(info);
    }

    private JSONObject confirmPush(JSONObject body) {
        for (JSONObject push : pushes) {
            if (push.getLongValue("pid") == body.getLongValue("pid")) {
                push.put("ack_time", now());
                return ok(null);
            }
        }
        return reply(404, "no such push", null);
    }

    /** The newest update registered for the caller's channel and package above its version code; 201 when none is. */
    private JSONObject checkUpdate(JSONObject body) {
        JSONObject best = null;
        for (JSONObject update : updates) {
            if (update.getString("channel").equals(body.getString("channel"))
                    && update.getString("package_name").equals(body.getString("package_name"))
                    && update.getIntValue("version_code") > body.getIntValue("version_code")
                    && (best == null || update.getIntValue("version_code") > best.getIntValue("version_code"))) {
                best = update;
            }
        }
        return best == null ? reply(201, "no newer version", null) : ok(best);
    }

    /** The screen named by the body's device_id; an unknown one ends the request with 404. */
    JSONObject screenOf(JSONObject body) {
        JSONObject s = screens.get(body.getString("device_id"));
        if (s == null) {
            throw new NoSuchElementException("screen not found");
        }
        return s;
    }

    /** The screen as the app reads it: the expiry is its shop's. */
    JSONObject screenJson(JSONObject s) {
        JSONObject screen = new JSONObject(new LinkedHashMap<>(s));
        JSONObject shop = shops.get(s.getLongValue("shop_id"));
        screen.put("expire_time", shop == null ? 0 : shop.getLongValue("expire_time"));
        return screen;
    }

    /** Screen, shop and admin (while bound) and poll settings. */
    JSONObject detail(JSONObject s) {
        JSONObject detail = new JSONObject(true);
        detail.put("screen", screenJson(s));
        JSONObject shop = shops.get(s.getLongValue("shop_id"));
        if (shop != null) {
            detail.put("shop", shop);
            detail.put("admin", users.get(shop.getLongValue("user_id")));
        }
        detail.put("poll", poll(s));
        return detail;
    }

    private JSONObject poll(JSONObject s) {
        JSONObject poll = new JSONObject(true);
        poll.put("poll_flag", 0);
        poll.put("poll_interval", s.getIntValue("poll_interval"));
        // The time of this answer: the screen now holds the state as it is, so an unchanged screen
        // polling with it gets poll_flag 0 (and a screen in manual play stays so).
        poll.put("last_update_time", now());
        return poll;
    }

    /** The last change of the screen's settings or plans, in epoch seconds. */
    long changed(JSONObject s) {
        long changed = s.getLongValue("changed");
        for (JSONObject plan : plans.values()) {
            if (plan.getLongValue("screen_id") == s.getLongValue("id")) {
                changed = Math.max(changed, plan.getLongValue("update_time"));
            }
        }
        return changed;
    }

    /** A copy of what a screen reported, with who and when. */
    private JSONObject event(JSONObject s, JSONObject body) {
        JSONObject event = new JSONObject(new LinkedHashMap<>(body));
        event.put("device_id", s.getString("device_id"));
        event.put("received_time", now());
        return event;
    }

    /**
     * Sends a push command to the screen over ImServer as view.common.PushService reads it:
     * {"title":"push_plan"|"push_screen"|"activity_prize_result","content":{"pid":..,"body":..}};
     * body is the command unless given. Kept in pushes, with whether it was delivered.
     */
    JSONObject push(JSONObject s, String command, String body) {
        JSONObject content = new JSONObject(true);
        content.put("pid", nextId());
        content.put("body", body == null ? command : body);
        JSONObject message = new JSONObject(true);
        message.put("title", command.startsWith("plan_") ? "push_plan" : command.startsWith("screen_") ? "push_screen" : command);
        message.put("content", content);
        JSONObject push = new JSONObject(true);
        push.put("pid", content.getLongValue("pid"));
        push.put("device_id", s.getString("device_id"));
        push.put("title", message.getString("title"));
        push.put("content", content);
        push.put("time", now());
        push.put("delivered", ImServer.push(s.getString("device_id"), message.toJSONString()));
        pushes.add(push);
        return push;
    }

    long nextId() {
        return ++lastId;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void listen() throws Exception {
        String dir = System.getProperty("stub.dir", "target/stub");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir + "/key.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer api = HttpsServer.create(new InetSocketAddress(IP, 443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(ssl));
        api.createContext("/", this::serveApi);
        api.start();
        HttpServer admin = HttpServer.create(new InetSocketAddress(IP, ADMIN_PORT), 0);
        admin.createContext("/admin/", new AdminApi(this)::serve);
        admin.start();
    }

    private void serveApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/media/") || path.equals("/privacy.html")) {
            Media.serve(exchange, path);
            return;
        }
        Function<JSONObject, JSONObject> route = routes.get(path);
        if (route == null) {
            send(exchange, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject reply;
        synchronized (this) {
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : JSONObject.parseObject(aes(Cipher.DECRYPT_MODE, text));
            JSONObject fault = faults.get(path.substring(path.lastIndexOf('/') + 1));
            try {
                if (fault != null) {
                    if (fault.getIntValue("times") <= 1) {
                        faults.values().remove(fault);
                    }
                    fault.put("times", fault.getIntValue("times") - 1);
                    if (fault.getIntValue("status") != 0) {
                        send(exchange, fault.getIntValue("status"), "text/plain", new byte[0]);
                        return;
                    }
                }
                reply = fault != null ? reply(fault.getIntValue("code"), fault.getString("msg"), null)
                        : route.apply(body == null ? new JSONObject() : body);
            } catch (NoSuchElementException e) {
                reply = reply(404, e.getMessage(), null);
            }
        }
        send(exchange, 200, "text/plain; charset=utf-8", aes(Cipher.ENCRYPT_MODE, JSON.toJSONString(reply, SerializerFeature.DisableCircularReferenceDetect)).getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject ok(Object data) {
        return reply(200, "ok", data);
    }

    static JSONObject reply(int code, String msg, Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("data", data);
        return reply;
    }

    /** AES/ECB/PKCS5Padding then Base64, as utils.AESUtils; decrypting takes the Base64 text. */
    static String aes(int mode, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"));
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            }
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
