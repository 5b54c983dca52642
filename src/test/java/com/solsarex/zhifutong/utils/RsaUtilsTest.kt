/*
 * Encrypts a password with RsaUtils and the Base64 form of a fresh public key, then decrypts it
 * with the matching private key under RsaUtils.ECB_OAEP_PADDING. It also checks that loadPublicKey
 * rebuilds the same key.
 */
package com.solsarex.zhifutong.utils

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class RsaUtilsTest {

    /** The pay-password jobs encrypt with the server's Base64 public key; the server's private key reads it. */
    @Test
    fun encryptByPublicKeyIsReadByThePrivateKey() {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        // Base64.DEFAULT wraps lines, so RsaUtils must accept key text that contains newlines.
        val publicKey = Base64.encodeToString(pair.public.encoded, Base64.DEFAULT)

        val sent = RsaUtils.encryptByPublicKey("123456".toByteArray(), publicKey)

        val cipher = Cipher.getInstance(RsaUtils.ECB_OAEP_PADDING)
        cipher.init(Cipher.DECRYPT_MODE, pair.private)
        assertEquals("123456", String(cipher.doFinal(Base64.decode(sent, Base64.DEFAULT))))
        // loadPublicKey must rebuild a key equal to the generated one from the same Base64 text.
        assertEquals(pair.public, RsaUtils.loadPublicKey(publicKey))
    }
}
