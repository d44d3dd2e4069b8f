/*
 * Stand-in for the IM push server, which cannot be had: a small working replacement on this
 * machine. Speaks the protocol com.zaltador.im.client speaks on port 4640 (greeting T:LN, login
 * with U/P answered S:SC, keep-alive T:L, messages T:M with a body, delivery receipts T:TK), and
 * delivers an admin push to the logged-in device as the body view.common.PushService parses
 * ({"title":...,"content":{...,"body":...}}).
 */
package stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One frame is header lines "KEY:VALUE\r\n" (LEN gives the body length), an empty line, the body
 * and the terminator "-\r\n-". A login names the user (U, P) and its keep-alive period in ms
 * (TIME); a connection silent for three periods is dropped, and a new login of the same user
 * replaces (closes) the old connection. A message (TO, MID) is relayed to the user it names with
 * FR set to the sender, and the sender gets a receipt (MID, RT): SC delivered, NU no such user
 * logged in, FL no recipient named or the delivery failed.
 */
public class ImServer {
    public static final int PORT = 4640;
    private static final byte[] END = "-\r\n-".getBytes(StandardCharsets.US_ASCII);
    private static final Map<String, Conn> USERS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();
    private static ServerSocket server;

    /** Listens once per process on stub.ip:4640; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), PORT));
        } catch (IOException e) {
            server = null;
            throw new UncheckedIOException(e);
        }
        daemon(() -> {
            while (true) {
                try {
                    Conn conn = new Conn(server.accept());
                    daemon(conn::serve);
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /**
     * Sends an admin message with this body to the client logged in as deviceId; false when no
     * such client is logged in or the write fails.
     */
    public static boolean push(String deviceId, String body) {
        Conn to = deviceId == null ? null : USERS.get(deviceId);
        return to != null && to.send(heads("T", "M", "FR", "admin", "MID", "A" + IDS.incrementAndGet()),
                body.getBytes(StandardCharsets.UTF_8));
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "ImServer");
        t.setDaemon(true);
        t.start();
    }

    private static Map<String, String> heads(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static class Conn {
        private final Socket socket;
        private DataInputStream in;
        private OutputStream out;
        private String user;

        Conn(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try (Socket s = socket) {
                in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                out = s.getOutputStream();
                send(heads("T", "LN"), null);
                Map<String, String> login = readHeads();
                readRest(login);
                if (!"LN".equals(login.get("T")) || blank(login.get("U")) || blank(login.get("P"))) {
                    send(heads("T", "LN", "S", "FL"), null);
                    return;
                }
                String time = login.get("TIME");
                int live = blank(time) ? 0 : Integer.parseInt(time.trim());
                s.setSoTimeout(live > 0 ? 3 * live : 0);
                user = login.get("U");
                Conn old = USERS.put(user, this);
                if (old != null) {
                    old.socket.close();
                }
                send(heads("T", "LN", "S", "SC"), null);
                while (true) {
                    Map<String, String> h = readHeads();
                    byte[] body = readRest(h);
                    if ("M".equals(h.get("T"))) {
                        relay(h, body);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // The client left, went silent or broke the framing: the connection ends.
            } finally {
                if (user != null) {
                    USERS.remove(user, this);
                }
            }
        }

        private void relay(Map<String, String> h, byte[] body) {
            String to = h.get("TO");
            Conn target = blank(to) ? null : USERS.get(to);
            String rt = blank(to) ? "FL" : target == null ? "NU"
                    : target.send(heads("T", "M", "FR", user, "MID", h.get("MID")), body) ? "SC" : "FL";
            send(heads("T", "TK", "MID", h.get("MID"), "RT", rt), null);
        }

        synchronized boolean send(Map<String, String> h, byte[] body) {
            try {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                h.put("LEN", String.valueOf(body == null ? 0 : body.length));
                for (Map.Entry<String, String> e : h.entrySet()) {
                    frame.write((e.getKey() + ":" + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                frame.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                if (body != null) {
                    frame.write(body);
                }
                frame.write(END);
                out.write(frame.toByteArray());
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /** Header lines up to the empty line; a line is split at its first colon. */
        private Map<String, String> readHeads() throws IOException {
            Map<String, String> h = new LinkedHashMap<>();
            while (true) {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int c;
                while ((c = in.read()) != '\n') {
                    if (c < 0) {
                        throw new EOFException();
                    }
                    line.write(c);
                }
                String text = line.toString(StandardCharsets.UTF_8.name());
                text = text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
                if (text.isEmpty()) {
                    return h;
                }
                int colon = text.indexOf(':');
                if (colon > 0) {
                    h.put(text.substring(0, colon), text.substring(colon + 1));
                }
            }
        }

        /** The body of LEN bytes, then the terminator. */
        private byte[] readRest(Map<String, String> h) throws IOException {
            String len = h.get("LEN");
            byte[] body = readN(blank(len) ? 0 : Integer.parseInt(len.trim()));
            if (!Arrays.equals(END, readN(END.length))) {
                throw new IOException("bad frame end");
            }
            return body;
        }

        private byte[] readN(int n) throws IOException {
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }
    }
}
