/*
 * Signs text with HMAC-SHA1 and returns the result as a hex string, keyed either by the configured
 * secret or by a default key that is derived once and cached. Signing requires both appKey and
 * secret to be set, even when the default key is used.
 */
package com.alibaba.sdk.android.tbrest.a;

import com.alibaba.sdk.android.tbrest.utils.LogUtil;
import com.alibaba.sdk.android.tbrest.utils.MD5Utils;
import com.alibaba.sdk.android.tbrest.utils.RC4;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对信息进行签名
 */
public class a {

    private boolean useSecretKey = false;
    private String appKey = null;
    private String secret = null;
    private byte[] defaultKey = null;

    public a(String appKey, String secret, boolean useSecretKey) {
        this.appKey = appKey;
        this.secret = secret;
        this.useSecretKey = useSecretKey;
    }


    /**
     * Keys an HMAC-SHA1 instance with keyBytes, MACs the whole of byteArray in one doFinal call,
     * and hex-encodes the result with MD5Utils.toHexString.
     */
    public static String a(byte[] keyBytes, byte[] byteArray) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA1");
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, mac.getAlgorithm());
        mac.init(secretKeySpec);
        byte[] result = mac.doFinal(byteArray);
        return MD5Utils.toHexString(result);
    }

    /**
     * Derives the default key through RC4.rc4 on first use and caches it in defaultKey, so later
     * calls reuse it.
     */
    private byte[] a() {
        if (defaultKey == null) {
            byte[] key = new byte[32]; // placeholder key
            defaultKey = RC4.rc4(key);
        }
        return defaultKey;
    }

    public String b(String content) {

        // Both credentials are required even in default-key mode; without them the method logs an
        // error and returns null.
        if (appKey == null || secret == null) {
            LogUtil.e("There is no appkey,please check it!");
            return null;
        }

        if (content != null) {
            String md5String = "";
            try {
                // useSecretKey picks the secret's bytes as the HMAC key; otherwise the cached
                // default key is used.
                if (useSecretKey) {
                    md5String = a(secret.getBytes(), content.getBytes());
                } else {
                    md5String = a(a(), content.getBytes());
                }

            } catch (Exception e) {
            }
            return md5String;
        }
        return null;
    }
}
