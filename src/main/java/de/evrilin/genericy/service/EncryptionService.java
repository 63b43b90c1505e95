/*
 * Turns secret strings into Base64 text and back with AES in GCM mode. The key is derived once in
 * the constructor and shared by both methods. encrypt draws a fresh IV on each call and puts it in
 * front of the ciphertext, and decrypt splits the decoded bytes at that same offset, so both
 * depend on IV_LENGTH. Null or empty input maps to an empty string in both directions, and any
 * crypto failure surfaces as IllegalStateException.
 */
package de.evrilin.genericy.service;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Encrypts the stored secrets of the target database with AES-GCM. The key is the SHA-256 hash of
 * the configured genericy.encryption-key; the stored text is Base64 of IV and ciphertext.
 */
@Service
public class EncryptionService {

    /**
     * Size of the GCM nonce in bytes. It is also the offset at which decrypt splits stored data,
     * so changing it makes earlier ciphertexts unreadable.
     */
    private static final int IV_LENGTH = 12;

    private final SecretKeySpec key;

    private final SecureRandom random = new SecureRandom();

    public EncryptionService(@Value("${genericy.encryption-key}") String encryptionKey) throws GeneralSecurityException {
        // A passphrase of any length hashes to 32 bytes, so SecretKeySpec always gets a 256-bit
        // AES key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(encryptionKey.getBytes(StandardCharsets.UTF_8));
        this.key = new SecretKeySpec(hash, "AES");
    }

    public String encrypt(String plainText) {
        // Null and empty both encrypt to an empty string, and decrypt turns that back into an
        // empty string, not null.
        if (plainText == null || plainText.isEmpty()) {
            return "";
        }
        try {
            // A new random IV is drawn for each call, so equal plaintexts give different outputs
            // under the one key.
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the length of the authentication tag in bits; doFinal appends the tag to the
            // ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // The layout is IV bytes, then ciphertext with tag. For example, a 5-byte plaintext
            // gives 12 + 5 + 16 = 33 bytes, which Base64 encodes as 44 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public String decrypt(String encryptedText) {
        if (encryptedText == null || encryptedText.isEmpty()) {
            return "";
        }
        try {
            byte[] data = Base64.getDecoder().decode(encryptedText);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read back from the first IV_LENGTH bytes of the decoded data.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            // doFinal checks the tag and throws AEADBadTagException, a GeneralSecurityException,
            // when the data or the key does not match.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }
}
