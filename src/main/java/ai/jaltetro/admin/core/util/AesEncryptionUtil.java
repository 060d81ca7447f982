package ai.jaltetro.admin.core.util;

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
import org.springframework.stereotype.Component;

/**
 * AES-GCM encryption of secrets stored in the database (the ASDM API PAT of a pipeline server).
 * The key is the SHA-256 of the setting asdm.encryption.aes-key, handed over when the program
 * starts; the stored text is Base64 of a random 12-byte IV followed by the ciphertext and tag.
 */
@Component
public class AesEncryptionUtil {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Static and volatile so the static encrypt and decrypt calls on any thread see the key the
     * constructor set. It stays null until the bean is built.
     */
    private static volatile SecretKeySpec key;

    public AesEncryptionUtil(@Value("${asdm.encryption.aes-key}") String secret) {
        try {
            // SHA-256 always yields 32 bytes, so a secret of any length gives an AES-256 key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot derive AES key", e);
        }
    }

    public static String encrypt(String plainText) {
        try {
            // A fresh random IV on every call. GCM must not reuse an IV under one key, and equal
            // plaintexts still encrypt differently.
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, requireKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // Layout is the 12-byte IV, the ciphertext, then the 16-byte tag. A 5-byte secret
            // gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * Throws when the text was not made by {@link #encrypt(String)} with the same key.
     */
    public static String decrypt(String cipherText) throws GeneralSecurityException {
        byte[] all = Base64.getDecoder().decode(cipherText);
        // Malformed Base64 has already thrown IllegalArgumentException above, not
        // GeneralSecurityException. A tampered value or one made with another key fails in
        // doFinal.
        if (all.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted value too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, requireKey(), new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec requireKey() {
        // The volatile field is read once, so the null check and the return use the same value.
        SecretKeySpec k = key;
        if (k == null) {
            throw new IllegalStateException("AES key not configured (asdm.encryption.aes-key)");
        }
        return k;
    }
}
