/* Stand-in for the unserved Aliyun tbrest utils: hex text of a digest. */
package com.alibaba.sdk.android.tbrest.utils;

/**
 * Turns bytes into lowercase hexadecimal text, two digits a byte.
 */
public class MD5Utils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
