package com.torrolix.and.keymapper.support;

import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of short texts: the purchase flags AppSettings keeps in the "private" file, and
 * the download token of ProfileDownloader. The result is URL-safe Base64 on one line, so a
 * preference and a URL parameter can hold it.
 */
public final class Crypto {

    public static String encrypt(String key, String text) throws GeneralSecurityException {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Throws when the text was not encrypted with the same key.
     */
    public static String decryptDes(String key, String text) throws GeneralSecurityException {
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    /**
     * Identifies this device and user, so flags saved here do not decrypt elsewhere.
     */
    public static String deviceFingerprint() {
        String androidId = Settings.Secure.getString(AppHolder.application.getContentResolver(), Settings.Secure.ANDROID_ID);
        return Build.MANUFACTURER + "|" + Build.MODEL + "|" + androidId;
    }

    /**
     * The DES key is the first 8 bytes of the key text's SHA-256, so all of the text counts.
     */
    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(digest)));
        return cipher;
    }
}
