package com.zaldelia.sp.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 接口报文加解密：AES(ECB/PKCS5Padding)加密后Base64编码，解密反之
 */
public final class AESUtils {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    /**
     * 16-byte key shared with the API server.
     */
    private static final byte[] KEY = "ZaldeliaSpApiKey".getBytes(StandardCharsets.UTF_8);

    private AESUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static String encryptString2Base64(String data) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws on text that is not Base64 of data encrypted with the same key.
     */
    public static String decryptBase642String(String data) throws GeneralSecurityException {
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }
}
