/*
 * Part of the stand-in API server: the media its plans point at, made in code (solid-colour PNG
 * images, a short WAV tone, a small file for video, HTML pages), plus the APKs of registered app
 * updates. Served by ApiServer at /media/<name> on any of its host names, and the privacy page at
 * /privacy.html.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Media {
    /** Base of the URLs the server hands out for its media. */
    static final String BASE = "https://api.signage.example/media/";
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    static {
        System.setProperty("java.awt.headless", "true");
        FILES.put("red.png", png(0xE53935));
        FILES.put("green.png", png(0x43A047));
        FILES.put("blue.png", png(0x1E88E5));
        FILES.put("yellow.png", png(0xFDD835));
        FILES.put("gray.png", png(0x757575));
        FILES.put("tone.wav", wav());
        FILES.put("clip.mp4", mp4());
        FILES.put("page.html", html("Web page", "<h1>Welcome to our shop</h1><p>A web page plan.</p>"));
        FILES.put("activity.html", html("Activity", "<h1>Lucky draw</h1><p id=\"result\">Scan to join</p>"
                + "<script>function showPrizeResult(s) { var r = JSON.parse(s);"
                + " document.getElementById('result').textContent = r.type + ': ' + JSON.stringify(r.data); }</script>"));
        FILES.put("privacy.html", html("Privacy", "<h1>Privacy policy</h1><p>This screen sends its device id,"
                + " screen size and play records to the shop's signage service.</p>"));
    }

    private Media() {
    }

    /** The file of that name, or null. */
    static byte[] get(String name) {
        return FILES.get(name);
    }

    static void put(String name, byte[] bytes) {
        FILES.put(name, bytes);
    }

    static Set<String> names() {
        return new TreeMap<>(FILES).keySet();
    }

    /** Serves /media/<name>, ignoring whatever follows the name (the app appends size suffixes to images). */
    static void serve(HttpExchange exchange, String path) throws IOException {
        String name = path.equals("/privacy.html") ? "privacy.html" : path.substring("/media/".length()).split("/")[0];
        byte[] file = FILES.get(name);
        if (file == null) {
            ApiServer.send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = ext.equals("png") ? "image/png" : ext.equals("wav") ? "audio/wav" : ext.equals("mp4") ? "video/mp4"
                : ext.equals("html") ? "text/html; charset=utf-8" : "application/vnd.android.package-archive";
        ApiServer.send(exchange, 200, type, file);
    }

    private static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** One second of a 440 Hz tone, 8 kHz 16-bit mono PCM. */
    private static byte[] wav() {
        int rate = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + rate * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(rate * 2);
        for (int i = 0; i < rate; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        }
        return b.array();
    }

    /** An MP4 file type box and padding: the bytes a player is pointed at (under Robolectric the host supplies the media info). */
    private static byte[] mp4() {
        ByteBuffer b = ByteBuffer.allocate(1024);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(512).put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(1000).put("free".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    private static byte[] html(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body style=\"background:#1565C0;color:#FFFFFF;font-family:sans-serif\">" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }
}
