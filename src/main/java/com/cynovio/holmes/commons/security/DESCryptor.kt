/*
 * Implements HolmesCryptor with DES: the key is built from the UTF-8 bytes of seed and the
 * ciphertext is carried as Base64. decrypt reverses encrypt when given the same seed. Both methods
 * return null if seed or text is null, and cipher errors propagate as exceptions.
 */
package com.cynovio.holmes.commons.security

import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

class DESCryptor : HolmesCryptor {
    private val charsetName: String = "UTF8"
    private val algorithm: String = "DES"
    /**
     * Flag 0 is Base64.DEFAULT, which inserts line breaks in long output; decode reads with the
     * same flag.
     */
    private var base64Mode: Int = 0

    @Throws(Exception::class)
    override fun encrypt(seed: String?, textToEncrypt: String?): String? {
        if (seed != null && textToEncrypt != null) {
            // DESKeySpec uses the first 8 bytes of the seed, so seeds sharing those bytes give the
            // same key, and shorter seeds throw.
            val keySpec = DESKeySpec(seed.toByteArray(Charset.forName(charsetName)))
            val key: SecretKey = SecretKeyFactory.getInstance(algorithm).generateSecret(keySpec)
            val cleartext: ByteArray = textToEncrypt.toByteArray(Charset.forName(charsetName))
            // Passing only "DES" leaves mode and padding to the provider's defaults; decrypt
            // matches them by passing the same string.
            val cipher = Cipher.getInstance(algorithm)
            cipher.init(Cipher.ENCRYPT_MODE, key)
            return Base64.encodeToString(cipher.doFinal(cleartext), base64Mode)
        } else {
            return null
        }
    }

    @Throws(Exception::class)
    override fun decrypt(seed: String?, encrypted: String?): String? {
        if (seed != null && encrypted != null) {
            val encrypedPwdBytes = Base64.decode(encrypted, base64Mode)
            val keySpec = DESKeySpec(seed.toByteArray(Charset.forName(charsetName)))
            val key = SecretKeyFactory.getInstance(algorithm).generateSecret(keySpec)
            val cipher = Cipher.getInstance(algorithm)
            cipher.init(Cipher.DECRYPT_MODE, key)
            val plainTextPwdBytes = cipher.doFinal(encrypedPwdBytes)
            // Decoded as UTF-8, matching the charset encrypt used to turn the text into bytes.
            return String(plainTextPwdBytes, Charsets.UTF_8)
        } else {
            return null
        }
    }

}
