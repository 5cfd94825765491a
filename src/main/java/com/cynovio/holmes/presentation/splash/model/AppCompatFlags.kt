/*
 * Names bit-mask constants; NONE is zero and each other constant holds one distinct bit.
 */
package com.cynovio.holmes.presentation.splash.model

enum class AppCompatFlags(val flag: Int) {
    NONE(0),
    GzipTaskSubmission(0x00000001),
    EncryptAuthentication(0x00000002),
    AttachmentSubmission(0x00000010);
}
