/*
 * Checks a file's contents against an expected Base64 digest, and reads a file's extension. The
 * SHA-1 and SHA-512 wrappers each build a fresh MessageDigest and pass it to validate, which
 * streams the file through the digest and compares the encoded result; the extension helper checks
 * for a dot, then delegates to FileUtil.
 */
@file:JvmName("FileUtilKt")

package com.cynovio.holmes.commons.extensions.file

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

@Throws(IOException::class, NoSuchAlgorithmException::class)
fun File.validateSha1(checkString: String): Boolean {
    val sha1Digest = MessageDigest.getInstance("SHA-1")

    return validate(checkString, sha1Digest)
}

@Throws(IOException::class, NoSuchAlgorithmException::class)
fun File.validateSha512(checkString: String): Boolean {
    val sha512Digest = MessageDigest.getInstance("SHA-512")

    return validate(checkString, sha512Digest)
}

/**
 * Hashes the file contents and compares the Base64 encoded digest with [checkString].
 */
@Throws(IOException::class)
fun File.validate(checkString: String, messageDigest: MessageDigest): Boolean {
    BufferedInputStream(FileInputStream(this)).use {
        val buffer = ByteArray(1024)
        // read returns -1 at end of stream, and only the first total bytes are hashed on each
        // pass, because the last read can fill fewer than 1024.
        var total = it.read(buffer)
        while (total != -1) {
            messageDigest.update(buffer, 0, total)
            total = it.read(buffer)
        }
    }

    val hashToString = android.util.Base64.encodeToString(messageDigest.digest(), android.util.Base64.NO_WRAP)

    return checkString == hashToString.trim()
}

fun File.getFileExtension(isPeriodIncluded: Boolean = false): String? {
    if (!name.contains(".")) return null

    return FileUtil.getFileExtension(this.name, isPeriodIncluded)
}
