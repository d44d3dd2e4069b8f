/*
 * Stand-in for the app's API server, which cannot be had: a small working replacement on this
 * machine. It serves the endpoints data.remote.ApiRequest calls over HTTPS (port 443, the stub's
 * own certificate, host names pointed here by the run's hosts file), bodies both ways in the
 * encoding of utils.AESUtils, and keeps its state in memory. Admin controls for a person acting
 * as the shop owner listen on a loopback port (see AdminApi).
 */
package stub;

import com.alibaba.fastjson.JSONObject;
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
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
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

    /** Starts the servers once per process; later calls return the running one. */
    public static synchronized ApiServer start() throws Exception {
        if (instance == null) {
            instance = new ApiServer();
            instance.listen();
        }
        return instance;
    }

    private ApiServer() {
        routes.put("/app/v1/screen/SystemTime", body -> ok(null));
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
    }

    private void serveApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Function<JSONObject, JSONObject> route = routes.get(path);
        if (route == null) {
            send(exchange, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject reply;
        synchronized (this) {
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : JSONObject.parseObject(aes(Cipher.DECRYPT_MODE, text));
            reply = route.apply(body == null ? new JSONObject() : body);
        }
        send(exchange, 200, "text/plain; charset=utf-8", aes(Cipher.ENCRYPT_MODE, reply.toJSONString()).getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject ok(Object data) {
        return reply(200, "ok", data);
    }

    static JSONObject reply(int code, String msg, Object data) {
        JSONObject reply = new JSONObject();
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
