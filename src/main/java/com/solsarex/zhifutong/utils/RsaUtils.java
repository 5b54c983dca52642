/*
 * RSA helpers that decode Base64 key strings (X.509 for public keys, PKCS#8 for private keys)
 * through KeyFactory and run one Cipher pass over the whole input. Public-key encryption pairs
 * with private-key decryption under OAEP, and private-key encryption pairs with public-key
 * decryption under PKCS#1 v1.5. Every call builds its own KeyFactory and Cipher, so calls share no
 * state. Because doFinal gets all the data at once, input must fit one block: a 2048-bit key takes
 * at most 256 - 42 = 214 bytes with OAEP SHA-1 and 256 - 11 = 245 with PKCS#1 v1.5.
 */
package com.solsarex.zhifutong.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class RsaUtils {

    public static final String KEY_ALGORITHM = "RSA";

    /**
     * OAEP with SHA-1, not PKCS#1 v1.5; the other side must use the same padding or decryption
     * fails.
     */
    public static final String ECB_OAEP_PADDING = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

    /**
     * Only this method returns text, and its Base64 output must be decoded to bytes before
     * decryptByPrivateKey can take it.
     */
    public static String encryptByPublicKey(byte[] data, String publicKey) throws Exception {
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);
        //对数据加密
        Cipher cipher = Cipher.getInstance(ECB_OAEP_PADDING);

        cipher.init(Cipher.ENCRYPT_MODE, pubKey);

        // Base64.DEFAULT breaks its output into lines, so replaceBlank strips the breaks and
        // yields one unbroken string.
        return replaceBlank(Base64.encodeToString(cipher.doFinal(data), Base64.DEFAULT));
    }

    /**
     * Removes every whitespace character, since the \s* alternative alone already covers tab, CR
     * and LF. Null gives an empty string, not null.
     */
    public static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * Takes and returns raw bytes, and its output pairs with decryptByPublicKey under the matching
     * public key.
     */
    public static byte[] encryptByPrivateKey(byte[] data, String key) throws Exception {
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        // The key operations use the default provider, as getPrivateKey and getPublicKey do (from
        // Android 9 a "BC" request for RSA throws). Private-key encryption and its public-key
        // decryption below use PKCS#1 v1.5 padding: OAEP only encrypts to a public key.
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
        //对数据加密
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        cipher.init(Cipher.ENCRYPT_MODE, privateKey);

        return cipher.doFinal(data);
    }

    /**
     * The data must be the raw ciphertext bytes, not Base64 text.
     */
    public static byte[] decryptByPublicKey(byte[] data, String key) throws Exception {
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
        // 对数据解密
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    /**
     * Reverses encryptByPublicKey and encryptData. A mismatched key or padding makes doFinal
     * throw.
     */
    public static byte[] decryptByPrivateKey(byte[] data, String key) throws Exception {
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);

        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
        //对数据解密
        Cipher cipher = Cipher.getInstance(ECB_OAEP_PADDING);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }

    /**
     * Only parses the key and caches nothing, so each call decodes the string again.
     */
    public static PrivateKey getPrivateKey(String key) throws Exception {
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        return keyFactory.generatePrivate(pkcs8KeySpec);
    }

    public static PublicKey getPublicKey(String key) throws Exception {
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        return keyFactory.generatePublic(x509KeySpec);
    }

    /**
     * Takes X.509 key bytes that are already decoded, so there is no Base64 step.
     */
    public static PublicKey getPublicKey(byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        return keyFactory.generatePublic(x509KeySpec);
    }

    /**
     * 加载公钥
     *
     * @param publicKeyStr 公钥数据字符串
     * @throws Exception 加载公钥时产生的异常
     */
    public static PublicKey loadPublicKey(String publicKeyStr) throws Exception {
        // Parses the same way as getPublicKey(String) but turns failures into plain Exceptions
        // with fixed messages. A null string reaches the NullPointerException branch through
        // Base64.decode. Malformed Base64 throws IllegalArgumentException, which is not caught
        // here.
        try {
            byte[] buffer = Base64.decode(publicKeyStr, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            return keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法");
        } catch (InvalidKeySpecException e) {
            throw new Exception("公钥非法");
        } catch (NullPointerException e) {
            throw new Exception("公钥数据为空");
        }
    }

    /**
     * 加密过程
     */
    public static byte[] encryptData(byte[] publicData, PublicKey publicKey) {
        // Returns raw ciphertext bytes, not Base64. On any failure, including input over the block
        // limit, it prints the stack trace and returns null, so callers must check for null.
        try {
            // 得到Cipher对象来实现对源数据的RSA加密
            Cipher cipher = Cipher.getInstance(ECB_OAEP_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(publicData);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 拆分数组，最后一段为剩余长度
     */
    private static byte[][] splitArray(byte[] data, int len) {
        int length = data.length;
        if (length <= len) {
            return new byte[][]{data};
        }
        byte[][] arrays = new byte[(length - 1) / len + 1][];
        int count = arrays.length;
        for (int i = 0; i < count; i++) {
            if (i != count - 1) {
                byte[] arr = new byte[len];
                System.arraycopy(data, i * len, arr, 0, len);
                arrays[i] = arr;
            } else {
                int offset = i * len;
                int rest = length - offset;
                byte[] arr = new byte[rest];
                System.arraycopy(data, offset, arr, 0, rest);
                arrays[i] = arr;
            }
        }
        return arrays;
    }
}
