package com.cynovio.holmes.commons.security

/**
 * Symmetric encryption of short texts (e.g. stored passwords) with a key derived from a seed.
 */
interface HolmesCryptor {

    @Throws(Exception::class)
    fun encrypt(seed: String?, textToEncrypt: String?): String?

    @Throws(Exception::class)
    fun decrypt(seed: String?, encrypted: String?): String?
}
