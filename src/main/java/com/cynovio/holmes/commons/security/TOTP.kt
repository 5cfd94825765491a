package com.cynovio.holmes.commons.security

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Time-based one-time passwords (RFC 6238) of the given number of digits.
 */
class TOTP(private val codeDigits: Int) {

    /**
     * The code for the time step that contains timeInMillis: the moving factor is
     * (timeInMillis / 1000) / timeStepInSeconds, signed with the HMAC algorithm (e.g. "HmacSHA1")
     * under the UTF-8 bytes of secret, then truncated dynamically (RFC 4226) to codeDigits
     * digits, padded with leading zeros.
     */
    fun generateCurrentNumber(timeInMillis: Long, secret: String, algorithm: String, timeStepInSeconds: Long): String {
        val movingFactor = (timeInMillis / 1000L) / timeStepInSeconds
        val mac = Mac.getInstance(algorithm)
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), algorithm))
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(movingFactor).array())

        val offset = hash[hash.size - 1].toInt() and 0x0f
        val binary = ((hash[offset].toInt() and 0x7f) shl 24) or
                ((hash[offset + 1].toInt() and 0xff) shl 16) or
                ((hash[offset + 2].toInt() and 0xff) shl 8) or
                (hash[offset + 3].toInt() and 0xff)

        var modulus = 1L
        repeat(codeDigits) { modulus *= 10 }
        val otp = binary.toLong() % modulus
        return otp.toString().padStart(codeDigits, '0')
    }
}
