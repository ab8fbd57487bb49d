// Stand-in for the Google Play licensing library (not served): an Obfuscator that encrypts with
// AES under a key made from the salt, the application id and the device id, so stored data is
// bound to this app on this device. Each value carries its preference key, so a value copied
// under another key fails to validate.
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private final SecretKeySpec mKey;
    private final IvParameterSpec mIv;

    /**
     * Here one SHA-256 hash yields a 128-bit key and the IV. The library instead derives a 256-bit
     * PBE key from applicationId+deviceId and the salt, and uses a fixed IV.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            byte[] hash = digest.digest((applicationId + "|" + deviceId).getBytes(StandardCharsets.UTF_8));
            mKey = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
            mIv = new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] run(int mode, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, mKey, mIv);
        return cipher.doFinal(input);
    }

    @Override
    public String obfuscate(String original, String key) {
        if (original == null) {
            return null;
        }
        try {
            // No version header precedes key|value here, unlike the library, so stored values
            // don't carry over between them.
            byte[] plain = (key + "|" + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        String plain;
        try {
            plain = new String(run(Cipher.DECRYPT_MODE, Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ValidationException(e.getMessage());
        }
        if (!plain.startsWith(key + "|")) {
            throw new ValidationException("Stored value does not belong to " + key);
        }
        return plain.substring(key.length() + 1);
    }
}
