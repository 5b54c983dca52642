package backend;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * The server's keys: an RSA key pair (2048) whose public half C03 hands out and with which
 * payment passwords are decrypted (RSA/ECB/OAEPWithSHA-1AndMGF1Padding, Base64), renewed once a
 * day (the previous pair still decrypts); and an AES key sealing the QR-code contents this
 * server makes, so that they can only be read back here (U39).
 */
final class Crypto {
    static final long KEY_LIFETIME = 24 * 60 * 60_000L;
    private static final String RSA = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

    private final SecureRandom random = new SecureRandom();
    private final SecretKey sealKey;
    private KeyPair current;
    private KeyPair previous;
    private long expiresAt;

    Crypto() {
        try {
            KeyGenerator g = KeyGenerator.getInstance("AES");
            g.init(128);
            sealKey = g.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public key (Base64 X.509) valid at now, making a new pair when the old one ran out. */
    String publicKey(long now) {
        if (current == null || expiresAt - now < 5 * 60_000L) {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048);
                previous = current;
                current = g.generateKeyPair();
                expiresAt = now + KEY_LIFETIME;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return Base64.getEncoder().encodeToString(current.getPublic().getEncoded());
    }

    long expiresAt() {
        return expiresAt;
    }

    /** Decrypts what the app encrypted with one of the handed-out keys; null when it can't. */
    String decrypt(String base64) {
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (KeyPair pair : new KeyPair[]{current, previous}) {
            if (pair == null) {
                continue;
            }
            try {
                Cipher c = Cipher.getInstance(RSA);
                c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
                return new String(c.doFinal(data), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException e) {
                // not this key; try the other one
            }
        }
        return null;
    }

    /** Seals text into a URL-safe token (AES-GCM, Base64 without padding). */
    String seal(String text) {
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, sealKey, new GCMParameterSpec(128, iv));
            byte[] sealed = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a token made by seal; null for anything this server did not seal. */
    String open(String token) {
        try {
            byte[] in = Base64.getUrlDecoder().decode(token.trim());
            if (in.length < 29) {
                return null;
            }
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, sealKey, new GCMParameterSpec(128, in, 0, 12));
            return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }
}
