package com.zaldelia.sp.common;

import com.zaldelia.sp.data.AppExecutors;
import com.zaldelia.sp.utils.LogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * NTP 时间: keeps the offset between the local clock and an NTP server, so screens that play in
 * step share one clock. Until a sync has succeeded the offset is 0 and the system time is used.
 */
public final class NtpClient {
    private static final String NTP_HOST = "ntp.signage.example";
    private static final int NTP_PORT = 123;
    private static final int TIMEOUT_MS = 3000;
    private static final int PACKET_SIZE = 48;
    /**
     * Seconds from 1900-01-01, where NTP time starts, to 1970-01-01.
     */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private static volatile long offsetMillis = 0;
    private static final AtomicBoolean syncing = new AtomicBoolean(false);

    private NtpClient() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static long getNtpTimeMillis() {
        return System.currentTimeMillis() + offsetMillis;
    }

    /**
     * Asks the server in the background; a call while one is running is dropped. On failure the
     * last offset is kept.
     */
    public static void syncNtpTime() {
        if (!syncing.compareAndSet(false, true)) {
            return;
        }
        AppExecutors.networkIO().execute(() -> {
            try {
                offsetMillis = requestOffset();
                LogUtils.d("NtpClient", "offset:" + offsetMillis);
            } catch (IOException e) {
                LogUtils.e("NtpClient", "sync failed:" + e);
            } finally {
                syncing.set(false);
            }
        });
    }

    /**
     * One SNTP (RFC 4330) exchange. The offset is ((T2 - T1) + (T3 - T4)) / 2, with T1 and T4 the
     * local send and receive times and T2 and T3 the server's receive and transmit times.
     */
    private static long requestOffset() throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            InetAddress address = InetAddress.getByName(NTP_HOST);
            byte[] request = new byte[PACKET_SIZE];
            // Leap indicator 0, version 3, mode 3 (client).
            request[0] = 0x1B;
            long requestTime = System.currentTimeMillis();
            writeTimestamp(request, 40, requestTime);
            socket.send(new DatagramPacket(request, request.length, address, NTP_PORT));

            DatagramPacket response = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();
            byte[] data = response.getData();
            // A reply must come from a server (mode 4) that is synchronised (stratum above 0).
            if (response.getLength() < PACKET_SIZE || (data[0] & 0x7) != 4 || (data[1] & 0xff) == 0) {
                throw new IOException("invalid NTP reply");
            }
            long receiveTime = readTimestamp(data, 32);
            long transmitTime = readTimestamp(data, 40);
            return ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
        }
    }

    /**
     * Reads a 64-bit NTP timestamp (seconds since 1900, then a 32-bit fraction) as epoch millis.
     */
    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        return (seconds - SECONDS_1900_TO_1970) * 1000 + ((fraction * 1000) >>> 32);
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = ((millis % 1000) << 32) / 1000;
        write32(buffer, offset, seconds);
        write32(buffer, offset + 4, fraction);
    }

    private static long read32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    private static void write32(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }
}
