/*
 * Part of the stand-in API server: admin controls for a person acting as the shop owner, plain
 * HTTP on stub.ip:ApiServer.ADMIN_PORT (loopback only). Parameters come in the query, a form body
 * or a JSON body (all merged, the query last); replies are JSON, an error is 400 {"error":...}.
 *
 *   GET  /admin/state                        everything the server keeps
 *   POST /admin/scan?ticket=T                scan a bind ticket: binds its screen to a new user and
 *        [&shop=ID | &shop_name=N&phone=P&days=N]   shop (expiring in days, 365), or to shop ID
 *   POST /admin/unbind?device=D              unbind a screen (its plans go)
 *   POST /admin/expire?shop=ID&days=N        shop expires N days from now (negative: expired)
 *   POST /admin/setting?device=D&KEY=V..     screen settings: screen_name, rotation, timer (JSON
 *        text {"start_time":"HH:mm","end_time":"HH:mm"}), trans_id, trans_interval, poll_interval, clean
 *   POST /admin/plan                         add a plan (see plan below); a bare kind=image works
 *   POST /admin/plan/remove?id=ID            remove a plan
 *   POST /admin/update                       register an app update (see update below)
 *   POST /admin/update/remove?version_code=V withdraw the updates of that version code
 *   POST /admin/push?device=D&type=CMD[&body=B]   push a command (plan_update, screen_setting, ...)
 *   POST /admin/prize?device=D[&plan=ID]     draw a prize of the screen's activity plan and push it
 *   POST /admin/key?code=K                   press a key of the TV's remote (BACK, DPAD_CENTER, MENU, ...)
 *                                            on what the start command shows
 *   POST /admin/fault?endpoint=E[&times=N]   the next N (1) requests to endpoint E (e.g. CheckScreen)
 *        [&status=S | &code=C&msg=M]          fail with HTTP status S, or are answered {code C, msg M}
 * Each change that the app hears of by push (bind, unbind, renewal, setting, plan_update) sends it.
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

final class AdminApi {
    private static final long DAY = 24 * 3600;
    /** Plan kinds in the order of their cat_id (1..6). */
    private static final List<String> KINDS = Arrays.asList("image", "video", "text", "split", "activity", "web");
    private static final List<String> SETTINGS = Arrays.asList("screen_name", "rotation", "timer", "trans_id",
            "trans_interval", "poll_interval", "clean");
    /** Remote keys pressed through /admin/key, taken by StartApp. */
    static final Queue<String> KEYS = new ConcurrentLinkedQueue<>();
    private final ApiServer api;

    AdminApi(ApiServer api) {
        this.api = api;
    }

    void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        synchronized (api) {
            try {
                JSONObject p = params(new String(ApiServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim());
                p.putAll(params(exchange.getRequestURI().getRawQuery()));
                result = handle(exchange.getRequestURI().getPath(), p);
            } catch (RuntimeException e) {
                status = e instanceof NoSuchElementException ? 404 : 400;
                result = Collections.singletonMap("error", String.valueOf(e.getMessage()));
            }
        }
        ApiServer.send(exchange, status, "application/json; charset=utf-8", JSON.toJSONString(result,
                SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
    }

    private Object handle(String path, JSONObject p) {
        switch (path) {
            case "/admin/state":
                return state();
            case "/admin/scan":
                return scan(p);
            case "/admin/unbind": {
                JSONObject s = screen(p);
                s.put("user_id", 0);
                s.put("shop_id", 0);
                s.put("scan_time", 0);
                s.put("changed", ApiServer.now());
                api.plans.values().removeIf(plan -> plan.getLongValue("screen_id") == s.getLongValue("id"));
                return api.push(s, "screen_unbind", null);
            }
            case "/admin/expire": {
                JSONObject shop = api.shops.get(Long.parseLong(require(p, "shop")));
                if (shop == null) {
                    throw new NoSuchElementException("no such shop");
                }
                shop.put("expire_time", ApiServer.now() + Long.parseLong(require(p, "days")) * DAY);
                JSONArray pushes = new JSONArray();
                for (JSONObject s : api.screens.values()) {
                    if (s.getLongValue("shop_id") == shop.getLongValue("id")) {
                        pushes.add(api.push(s, "screen_renewal", null));
                    }
                }
                return pushes;
            }
            case "/admin/setting": {
                JSONObject s = screen(p);
                for (String key : SETTINGS) {
                    if (p.containsKey(key)) {
                        s.put(key, key.equals("screen_name") || key.equals("timer") ? p.getString(key) : p.getIntValue(key));
                    }
                }
                s.put("changed", ApiServer.now());
                return api.push(s, "screen_setting", null);
            }
            case "/admin/plan":
                return plan(p);
            case "/admin/plan/remove": {
                JSONObject plan = api.plans.remove(Long.parseLong(require(p, "id")));
                if (plan == null) {
                    throw new NoSuchElementException("no such plan");
                }
                JSONObject s = api.screenOf(plan);
                s.put("changed", ApiServer.now());
                return api.push(s, "plan_update", null);
            }
            case "/admin/update":
                return update(p);
            case "/admin/update/remove":
                return api.updates.removeIf(u -> u.getString("version_code").equals(require(p, "version_code")));
            case "/admin/push":
                return api.push(screen(p), require(p, "type"), p.getString("body"));
            case "/admin/prize":
                return prize(p);
            case "/admin/key":
                KEYS.add(require(p, "code"));
                return Collections.singletonMap("key", p.getString("code"));
            case "/admin/fault": {
                JSONObject fault = new JSONObject(true);
                fault.put("times", p.containsKey("times") ? p.getIntValue("times") : 1);
                fault.put("status", p.getIntValue("status"));
                fault.put("code", p.getIntValue("code"));
                fault.put("msg", p.getString("msg"));
                api.faults.put(require(p, "endpoint"), fault);
                return fault;
            }
            default:
                throw new NoSuchElementException("no such admin command");
        }
    }

    private JSONObject state() {
        JSONObject state = new JSONObject(true);
        state.put("screens", api.screens.values());
        state.put("shops", api.shops.values());
        state.put("users", api.users.values());
        state.put("tickets", api.tickets.values());
        state.put("plans", api.plans.values());
        state.put("syncs", api.syncs.values());
        state.put("prizes", api.prizes.values());
        state.put("updates", api.updates);
        state.put("pushes", api.pushes);
        state.put("play_records", api.playRecords);
        state.put("downloads", api.downloads);
        state.put("cleans", api.cleans);
        state.put("media", Media.names());
        return state;
    }

    private JSONObject scan(JSONObject p) {
        JSONObject ticket = api.tickets.get(require(p, "ticket"));
        long now = ApiServer.now();
        if (ticket == null || ticket.containsKey("used_time") || ticket.getLongValue("expire_time") < now) {
            throw new IllegalArgumentException("ticket unknown, used or expired");
        }
        JSONObject shop;
        if (p.containsKey("shop")) {
            shop = api.shops.get(p.getLongValue("shop"));
            if (shop == null) {
                throw new NoSuchElementException("no such shop");
            }
        } else {
            JSONObject user = new JSONObject(true);
            user.put("id", api.nextId());
            user.put("phone_number", p.containsKey("phone") ? p.getString("phone") : String.format("138%08d", user.getLongValue("id")));
            api.users.put(user.getLongValue("id"), user);
            shop = new JSONObject(true);
            shop.put("id", api.nextId());
            shop.put("shop_name", p.containsKey("shop_name") ? p.getString("shop_name") : "Shop " + shop.getLongValue("id"));
            shop.put("user_id", user.getLongValue("id"));
            shop.put("expire_time", now + (p.containsKey("days") ? p.getLongValue("days") : 365) * DAY);
            api.shops.put(shop.getLongValue("id"), shop);
        }
        ticket.put("used_time", now);
        JSONObject s = api.screens.get(ticket.getString("device_id"));
        s.put("user_id", shop.getLongValue("user_id"));
        s.put("shop_id", shop.getLongValue("id"));
        s.put("scan_time", now);
        s.put("changed", now);
        JSONObject result = api.detail(s);
        result.put("push", api.push(s, "screen_bind", null));
        return result;
    }

    /**
     * A plan for the screen "device" (default: the last bound one): "kind" (image, video, text,
     * split, activity, web; default image), "content" (merged over the kind's defaults, which point
     * at this server's media; a text's trans_id 2 is the top marquee, 1 the bottom one), and time
     * rules: "repeat" ("8" always, the default; "0" from start_time to end_time; else the weekdays
     * 1-7 it plays on, e.g. "12345", between the times of day of start_time and end_time), with
     * start_time/end_time as epoch seconds, "yyyy-MM-dd[ HH:mm]" or "HH:mm" (today).
     */
    private JSONObject plan(JSONObject p) {
        String kind = p.containsKey("kind") ? p.getString("kind") : "image";
        if (!KINDS.contains(kind)) {
            throw new IllegalArgumentException("kind is one of " + KINDS);
        }
        JSONObject s = p.containsKey("device") ? screen(p) : null;
        for (JSONObject next : p.containsKey("device") ? new JSONObject[0] : api.screens.values().toArray(new JSONObject[0])) {
            if (next.getLongValue("shop_id") != 0 && (s == null || next.getLongValue("scan_time") >= s.getLongValue("scan_time"))) {
                s = next;
            }
        }
        if (s == null || s.getLongValue("shop_id") == 0) {
            throw new IllegalArgumentException("no bound screen");
        }
        String media = Media.BASE;
        JSONObject content = new JSONObject(true);
        content.put("version", 1);
        content.put("title", kind);
        if (kind.equals("image")) {
            content.put("res_url", media + "red.png|||" + media + "green.png|||" + media + "blue.png");
        } else if (kind.equals("video")) {
            content.put("res_url", media + "clip.mp4");
            content.put("thumb_img", media + "gray.png");
        } else if (kind.equals("text")) {
            content.put("text", "Welcome to our shop");
        } else if (kind.equals("split")) {
            content.put("fp_video_url", media + "clip.mp4");
            content.put("fp_video_thumb_img", media + "gray.png");
            content.put("fp_image_url", media + "yellow.png");
        } else if (kind.equals("activity")) {
            content.put("tid", 1);
            content.put("shop_page", media + "activity.html");
            content.put("thumb_img", media + "yellow.png");
            content.put("prize_option", JSON.parseArray("[{\"type\":1,\"name\":\"coupon\",\"title\":\"10% off\",\"rate\":0.3,\"num\":10},"
                    + "{\"type\":0,\"name\":\"none\",\"title\":\"Thank you\",\"rate\":0.7,\"num\":1000}]"));
        } else {
            content.put("res_url", media + "page.html");
        }
        if (p.get("content") != null) {
            content.putAll(p.getJSONObject("content"));
        }
        long now = ApiServer.now();
        JSONObject plan = new JSONObject(true);
        plan.put("id", api.nextId());
        plan.put("screen_id", s.getLongValue("id"));
        plan.put("device_id", s.getString("device_id"));
        plan.put("user_id", s.getLongValue("user_id"));
        plan.put("shop_id", s.getLongValue("shop_id"));
        plan.put("cat_id", KINDS.indexOf(kind) + 1);
        plan.put("cat_name", kind);
        plan.put("repeat", p.containsKey("repeat") ? p.getString("repeat") : "8");
        plan.put("start_time", time(p.get("start_time"), now));
        plan.put("end_time", time(p.get("end_time"), now + 365 * DAY));
        plan.put("state", 1);
        plan.put("create_time", now);
        plan.put("update_time", now);
        plan.put("content", content);
        api.plans.put(plan.getLongValue("id"), plan);
        JSONObject result = new JSONObject(true);
        result.put("plan", plan);
        result.put("push", api.push(s, "plan_update", null));
        return result;
    }

    private static long time(Object value, long fallback) {
        String t = value == null ? "" : value.toString().trim();
        if (t.isEmpty()) {
            return fallback;
        }
        if (t.matches("\\d+")) {
            return Long.parseLong(t);
        }
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime at = t.length() <= 5 ? LocalDate.ofInstant(Instant.ofEpochSecond(ApiServer.now()), zone).atTime(LocalTime.parse(t))
                : t.length() == 10 ? LocalDate.parse(t).atStartOfDay() : LocalDateTime.parse(t.replace(' ', 'T'));
        return at.atZone(zone).toEpochSecond();
    }

    /**
     * An update offered to screens of "channel" (default C1004) and "package_name" (default
     * com.zaldelia.sp) below "version_code" (required); version_name, force (1: no cancel), title,
     * detail, remark. Without "apk_url" this server hosts a placeholder APK and gives its MD5 and size.
     */
    private JSONObject update(JSONObject p) {
        JSONObject u = new JSONObject(true);
        int code = Integer.parseInt(require(p, "version_code"));
        u.put("channel", p.containsKey("channel") ? p.getString("channel") : "C1004");
        u.put("package_name", p.containsKey("package_name") ? p.getString("package_name") : "com.zaldelia.sp");
        u.put("version_code", code);
        u.put("version_name", p.containsKey("version_name") ? p.getString("version_name") : String.valueOf(code));
        u.put("force", p.getIntValue("force"));
        u.put("title", p.containsKey("title") ? p.getString("title") : "New version " + u.getString("version_name"));
        u.put("detail", p.containsKey("detail") ? p.getString("detail") : "");
        u.put("remark", p.containsKey("remark") ? p.getString("remark") : "");
        if (p.containsKey("apk_url")) {
            u.put("apk_url", p.getString("apk_url"));
            u.put("apk_md5", p.getString("apk_md5"));
            u.put("apk_size", p.getLongValue("apk_size"));
        } else {
            String name = "update-" + code + ".apk";
            byte[] apk = ("placeholder APK of " + u.getString("package_name") + " " + code).getBytes(StandardCharsets.UTF_8);
            Media.put(name, apk);
            u.put("apk_url", Media.BASE + name);
            try {
                u.put("apk_md5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk))));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            u.put("apk_size", apk.length);
        }
        api.updates.add(u);
        return u;
    }

    /** Draws one of the activity plan's prizes still in stock, weighted by rate, and pushes the result's id. */
    private JSONObject prize(JSONObject p) {
        JSONObject s = screen(p);
        JSONObject plan = p.containsKey("plan") ? api.plans.get(p.getLongValue("plan")) : null;
        for (JSONObject next : api.plans.values()) {
            if (plan == null && next.getLongValue("screen_id") == s.getLongValue("id") && next.getIntValue("cat_id") == 5) {
                plan = next;
            }
        }
        if (plan == null || plan.getIntValue("cat_id") != 5) {
            throw new IllegalArgumentException("no activity plan");
        }
        JSONArray options = plan.getJSONObject("content").getJSONArray("prize_option");
        double total = 0;
        for (int i = 0; options != null && i < options.size(); i++) {
            total += options.getJSONObject(i).getIntValue("num") > 0 ? options.getJSONObject(i).getDoubleValue("rate") : 0;
        }
        double draw = api.random.nextDouble() * total;
        JSONObject option = null;
        for (int i = 0; options != null && i < options.size() && draw >= 0; i++) {
            if (options.getJSONObject(i).getIntValue("num") > 0) {
                option = options.getJSONObject(i);
                draw -= option.getDoubleValue("rate");
            }
        }
        if (option == null) {
            throw new IllegalArgumentException("no prizes left");
        }
        option.put("num", option.getIntValue("num") - 1);
        JSONObject result = new JSONObject(true);
        result.put("id", api.nextId());
        result.put("plan_id", plan.getLongValue("id"));
        result.put("screen_id", s.getLongValue("id"));
        result.put("type", option.getIntValue("type"));
        result.put("name", option.getString("name"));
        result.put("title", option.getString("title"));
        result.put("create_time", ApiServer.now());
        api.prizes.put(result.getLongValue("id"), result);
        JSONObject reply = new JSONObject(true);
        reply.put("prize", result);
        reply.put("push", api.push(s, "activity_prize_result", String.valueOf(result.getLongValue("id"))));
        return reply;
    }

    private JSONObject screen(JSONObject p) {
        JSONObject s = api.screens.get(require(p, "device"));
        if (s == null) {
            throw new NoSuchElementException("no screen with that device id");
        }
        return s;
    }

    private static String require(JSONObject p, String key) {
        String value = p.getString(key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(key + " missing");
        }
        return value;
    }

    /** A JSON object, or form / query text. */
    private static JSONObject params(String text) {
        if (text != null && text.startsWith("{")) {
            return JSON.parseObject(text);
        }
        JSONObject p = new JSONObject(true);
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }
}
