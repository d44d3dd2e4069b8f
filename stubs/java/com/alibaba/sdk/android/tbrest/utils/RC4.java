/* Stand-in for the unserved Aliyun tbrest utils: RC4 under this stand-in's own fixed key. */
package com.alibaba.sdk.android.tbrest.utils;

import java.nio.charset.StandardCharsets;

/**
 * RC4 stream cipher with a fixed key; applying it twice gives back the input.
 */
public class RC4 {
    private static final byte[] KEY = "tbrest-stand-in-rc4-key".getBytes(StandardCharsets.US_ASCII);

    public static byte[] rc4(byte[] data) {
        if (data == null) {
            return null;
        }
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (KEY[i % KEY.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
