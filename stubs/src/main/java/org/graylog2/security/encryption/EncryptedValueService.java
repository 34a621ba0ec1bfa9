/* Stand-in for the log server's plug-in API: the host's encryption of secrets (AES with the host's secret). */
package org.graylog2.security.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedValueService {
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public EncryptedValueService(byte[] secret) {
        this.key = new SecretKeySpec(secret, 0, 16, "AES");
    }

    public EncryptedValue encrypt(String plainText) {
        try {
            final byte[] salt = new byte[12];
            random.nextBytes(salt);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, salt));
            final byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return new EncryptedValue(Base64.getEncoder().encodeToString(encrypted), Base64.getEncoder().encodeToString(salt));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(EncryptedValue value) {
        if (value == null || !value.isSet()) {
            return null;
        }
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.getDecoder().decode(value.salt())));
            return new String(cipher.doFinal(Base64.getDecoder().decode(value.value())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
