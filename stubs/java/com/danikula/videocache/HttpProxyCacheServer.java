/* Stand-in for the unserved danikula video cache library: a local HTTP proxy that caches what it relays. */
package com.danikula.videocache;

import android.content.Context;
import android.util.Log;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Serves http://127.0.0.1:port/<url-encoded source>. A source already stored in full is read from
 * its file; otherwise it is fetched, relayed to the player and written to the cache at the same
 * time (the download goes on if the player hangs up). A file counts as cached once complete; the
 * oldest files are then removed while the directory is over its size limit. Range is not
 * honoured: every reply is the whole resource with status 200.
 */
public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private static final String HOST = "127.0.0.1";
    private static final String PARTIAL = ".download";

    private final File cacheDir;
    private final long maxCacheSize;
    private final FileNameGenerator generator;
    private final ServerSocket serverSocket;
    private final OkHttpClient client = new OkHttpClient();
    private final Set<String> downloading = Collections.synchronizedSet(new HashSet<>());

    private HttpProxyCacheServer(Builder builder) {
        cacheDir = builder.cacheDir;
        maxCacheSize = builder.maxCacheSize;
        generator = builder.generator;
        cacheDir.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName(HOST));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        startDaemon(this::acceptLoop);
    }

    public boolean isCached(String url) {
        return cacheFile(url).exists();
    }

    public String getProxyUrl(String url) {
        File file = cacheFile(url);
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            return "file://" + file.getAbsolutePath();
        }
        try {
            // This proxy URL is returned without checking that the server answers; the library
            // pings its proxy first and returns the source URL if the ping fails.
            return "http://" + HOST + ":" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private File cacheFile(String url) {
        return new File(cacheDir, generator.generate(url));
    }

    private static void startDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                startDaemon(() -> serve(socket));
            } catch (IOException e) {
                Log.e(TAG, "accept failed", e);
            }
        }
    }

    /** Reads the request head up to its blank line and returns the decoded source URL. */
    private static String readSourceUrl(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            head.append((char) c);
            int n = head.length();
            if (n >= 4 && head.lastIndexOf("\r\n\r\n") == n - 4 || n >= 2 && head.lastIndexOf("\n\n") == n - 2) {
                break;
            }
        }
        String[] parts = head.toString().split("\\s+");
        if (parts.length < 2 || parts[1].length() < 2) {
            throw new IOException("Bad request: " + head);
        }
        return URLDecoder.decode(parts[1].substring(1), "UTF-8");
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String url = readSourceUrl(in);
            File file = cacheFile(url);
            if (file.exists()) {
                file.setLastModified(System.currentTimeMillis());
                // The status is 200 even for a Range request; the library answers a Range request
                // with 206 Partial Content, starting at the requested offset.
                writeHead(out, 200, URLConnection.guessContentTypeFromName(file.getName()), file.length());
                try (InputStream fileIn = new FileInputStream(file)) {
                    copy(fileIn, out, null, -1);
                }
            } else {
                relay(url, file, out);
            }
        } catch (IOException e) {
            Log.e(TAG, "serve failed", e);
        }
    }

    private void relay(String url, File file, OutputStream out) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                writeHead(out, response.code() == 200 ? 502 : response.code(), null, 0);
                return;
            }
            long length = body.contentLength();
            writeHead(out, 200, body.contentType() == null ? null : body.contentType().toString(), length);
            // A second request for a URL that is still downloading fetches the source again and
            // stores nothing; the library lets clients of one URL share a single download.
            if (!downloading.add(url)) {
                copy(body.byteStream(), out, null, length);
                return;
            }
            File partial = new File(file.getPath() + PARTIAL);
            try {
                partial.getParentFile().mkdirs();
                try (OutputStream fileOut = new FileOutputStream(partial)) {
                    copy(body.byteStream(), out, fileOut, length);
                }
                if (partial.renameTo(file)) {
                    trimCache(file);
                }
            } finally {
                partial.delete();
                downloading.remove(url);
            }
        }
    }

    /**
     * Copies the source to the client and, when given, to the cache file. Once the client is gone
     * only the cache file is fed; the copy fails if the source ends short of the expected length.
     */
    private static void copy(InputStream src, OutputStream client, OutputStream cache, long length) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int n;
        while ((n = src.read(buffer)) != -1) {
            total += n;
            if (cache != null) {
                cache.write(buffer, 0, n);
            }
            if (client != null) {
                try {
                    client.write(buffer, 0, n);
                } catch (IOException e) {
                    if (cache == null) {
                        throw e;
                    }
                    client = null;
                }
            }
        }
        if (length >= 0 && total != length) {
            throw new IOException("Source ended after " + total + " of " + length + " bytes");
        }
        if (client != null) {
            client.flush();
        }
    }

    private static void writeHead(OutputStream out, int code, String type, long length) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(code == 200 ? " OK" : " Error")
                .append("\r\nContent-Type: ").append(type == null ? "application/octet-stream" : type)
                .append("\r\nConnection: close\r\n");
        if (length >= 0) {
            head.append("Content-Length: ").append(length).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Deletes the least recently used finished files, never the one just stored, until under the limit. */
    private synchronized void trimCache(File keep) {
        File[] files = cacheDir.listFiles(f -> f.isFile() && !f.getName().endsWith(PARTIAL));
        if (files == null) {
            return;
        }
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        for (File f : files) {
            if (total <= maxCacheSize) {
                break;
            }
            long size = f.length();
            if (!f.equals(keep) && f.delete()) {
                total -= size;
            }
        }
    }

    public static final class Builder {
        private File cacheDir;
        private long maxCacheSize = 512L * 1024 * 1024;
        /**
         * Names here have no extension, so served cached files go out as application/octet-stream;
         * the library's default Md5FileNameGenerator keeps the URL's extension in the name.
         */
        private FileNameGenerator generator = url -> UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();

        public Builder(Context context) {
            File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            cacheDir = new File(base, "video-cache");
        }

        public Builder maxCacheSize(long maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        public Builder cacheDirectory(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator generator) {
            this.generator = generator;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
