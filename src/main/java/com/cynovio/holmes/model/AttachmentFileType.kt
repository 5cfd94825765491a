/*
 * Read-only file type record; only the extension is public, the other fields stay private.
 */
package com.cynovio.holmes.model

class AttachmentFileType {
    val fileExtension: String? = null
    private val mimeType: String? = null
    private val icon: String? = null
    private val isPhoto = false
}
