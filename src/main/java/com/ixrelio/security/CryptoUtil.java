/*
 * Encrypts and decrypts short secrets kept in local files (the Server's database password, the TLS
 * key store password). The key is derived from the installation secret that EncryptionKeyManager
 * supplies, with PBKDF2, and computed once per secret. Each value is sealed with AES-256-GCM under
 * a fresh random 12-byte IV and written as Base64 of IV followed by ciphertext and tag. Every
 * failure, including a missing installation secret or a value sealed under another key, is thrown
 * unchecked.
 */
package com.ixrelio.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static AES-GCM helpers keyed by the installation secret.
 */
public final class CryptoUtil {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    private static final int PBKDF2_ITERATIONS = 100_000;
    /** Fixed salt: the secret itself is per installation, the salt only separates this use of it. */
    private static final byte[] SALT = "com.ixrelio.security.CryptoUtil/v1".getBytes(StandardCharsets.UTF_8);

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The secret the cached key was derived from, so a changed secret gets a new key. */
    private static String keySource;
    private static SecretKey cachedKey;

    private CryptoUtil() {
    }

    /** Seals a text; the result is Base64 and differs on every call for the same input. */
    public static String encrypt(String plainText) {
        if (plainText == null) {
            throw new IllegalArgumentException("Nothing to encrypt");
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed: " + e.getMessage(), e);
        }
    }

    /** Opens a value made by {@link #encrypt}; a damaged value or another key fails. */
    public static String decrypt(String encrypted) {
        if (encrypted == null || encrypted.isBlank()) {
            throw new IllegalArgumentException("Nothing to decrypt");
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(encrypted.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("The encrypted value is not valid Base64", e);
        }
        if (data.length < IV_BYTES + TAG_BITS / 8) {
            throw new IllegalArgumentException("The encrypted value is too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
            byte[] plain = cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | java.security.ProviderException e) {
            throw new IllegalStateException(
                    "Decryption failed (wrong encryption key or damaged value)", e);
        }
    }

    private static synchronized SecretKey key() throws GeneralSecurityException {
        // EncryptionKeyManager throws IllegalStateException when no secret is available.
        String secret = EncryptionKeyManager.secret();
        if (cachedKey == null || !secret.equals(keySource)) {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), SALT, PBKDF2_ITERATIONS, KEY_BITS);
            try {
                cachedKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
            } finally {
                spec.clearPassword();
            }
            keySource = secret;
        }
        return cachedKey;
    }
}
