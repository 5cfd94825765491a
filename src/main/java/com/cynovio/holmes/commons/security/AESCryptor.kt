/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding using the Base64 key and IV held in the
 * class. encryptSimple uses the decoded key and IV directly and returns the ciphertext as hex, or
 * returns null after logging any failure. encrypt and decrypt form a pair. Both take the first 16
 * bytes of the SHA-256 of the decoded key. encrypt puts a random IV, as long as the decoded IV, in
 * front of the ciphertext, and decrypt strips it off before decrypting.
 */
package com.cynovio.holmes.commons.security

import android.util.Base64
import com.cynovio.holmes.commons.extensions.string.hexStringToByteArray
import com.cynovio.holmes.commons.extensions.string.toHex
import com.cynovio.holmes.commons.logs.Logger
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AESCryptor {
    val key: String = "YOUR_BASE64_AES_KEY"
    val iv: String = "YOUR_BASE64_AES_IV"
    
    /* This method encrypts the text received in textToEncrypt using a KEY & IV base 64 encoded */
    fun encryptSimple(textToEncrypt: String?): String? {
        try {
            val decodedKey = Base64.decode(key, 0)
            val decodedIv = Base64.decode(iv, 0)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val skeySpec = SecretKeySpec(decodedKey, "AES")
            val ivSpec = IvParameterSpec(decodedIv)
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec)
            // A null textToEncrypt hands null to doFinal, which throws; the exception is caught
            // and the method returns null.
            val encrypted: ByteArray = cipher.doFinal(textToEncrypt?.toByteArray(Charsets.UTF_8))
            return encrypted.toHex()
        } catch (e: Exception) {
            Logger.e(TAG, "Encryption failed", e)
        }
        return null
    }

    /* This method encrypts the text received in textToEncrypt with a key derived from the SHA-256 digest of KEY */
    fun encrypt(textToEncrypt: String?) : String? {
        val textToCrypt: ByteArray? = textToEncrypt?.toByteArray(Charsets.UTF_8)

        // Only the decoded IV's length is reused. Its contents are replaced by random bytes, so
        // the same text encrypts differently on each call.
        val decodedIv = ByteArray(Base64.decode(iv, 0).size)
        SecureRandom().nextBytes(decodedIv)
        val ivSpec = IvParameterSpec(decodedIv)
        val messageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(Base64.decode(key, 0))
        // Keeping 16 of the digest's 32 bytes gives an AES-128 key.
        val newKey = ByteArray(16)
        System.arraycopy(messageDigest.digest(), 0, newKey, 0, newKey.size)
        val keySpec = SecretKeySpec(newKey, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
        // Unlike encryptSimple, this method has no try/catch, so any failure propagates to the
        // caller.
        val encryptedData: ByteArray = cipher.doFinal(textToCrypt)

        // The output is the IV followed by the ciphertext. With a 16-byte IV, a 5-byte text pads
        // to 16 bytes, giving 32 bytes or 64 hex characters.
        val final = ByteArray(decodedIv.size + encryptedData.size)
        System.arraycopy(decodedIv, 0, final, 0, decodedIv.size)
        System.arraycopy(encryptedData, 0, final, decodedIv.size, encryptedData.size)
        return final.toHex()
    }

    /* This method decrypts the hex text received in encrypted, reading the IV from its first bytes */
    fun decrypt(encrypted: String?) : String? {
        // A null input throws here. The decoded bytes must hold the IV plus whole cipher blocks,
        // or doFinal fails.
        val encryptedByteArray = encrypted!!.hexStringToByteArray()
        // The decoded IV serves only as a buffer of the right length; its bytes are overwritten by
        // the IV read from the front of the input.
        val decodedIv = Base64.decode(iv, 0)
        System.arraycopy(encryptedByteArray, 0, decodedIv, 0, decodedIv.size)
        val ivSpec = IvParameterSpec(decodedIv)
        val encryptedData = ByteArray(encryptedByteArray.size - decodedIv.size)
        System.arraycopy(encryptedByteArray, decodedIv.size, encryptedData, 0, encryptedData.size)

        // Derives the same 16-byte key as encrypt, so output from encrypt decrypts here.
        val decodedKey = ByteArray(16)
        val messageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(Base64.decode(key, 0))
        System.arraycopy(messageDigest.digest(), 0, decodedKey, 0, decodedKey.size)
        val keySpec = SecretKeySpec(decodedKey, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
        val finalData: ByteArray = cipher.doFinal(encryptedData)

        return String(finalData, Charsets.UTF_8)
    }

    companion object {
        private val TAG = AESCryptor::class.java.simpleName
    }
}
