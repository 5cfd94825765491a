/*
 * Collects OkHttp multipart parts for a task upload: a JSON task body, optionally gzip-compressed,
 * plus JPEG images, signature bytes and file attachments. Each is added in call order to one
 * shared list, which parts exposes read-only. The add methods return the builder so calls can be
 * chained. Null signature bytes, or attachments that fail the name and type checks, are logged and
 * dropped rather than thrown. The companion function builds a single part for one attachment,
 * choosing the signature or the file path, and returns null where the add methods would skip.
 */
package com.cynovio.holmes.api

import android.net.Uri
import android.webkit.MimeTypeMap

import com.cynovio.holmes.commons.extensions.android.getMimeTypeFromExtensionCompat
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.Photo
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.util.NetworkUtil

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream

import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class TaskMultipartBuilder {

    /**
     * Backing list for every add method, in call order; parts is a read-only view of this same
     * list, so it also shows parts added after it was read.
     */
    private val mutableParts = ArrayList<MultipartBody.Part>()
    val parts: List<MultipartBody.Part> get() = mutableParts

    /**
     * Both private overloads take only json, and Kotlin prefers the candidate that needs no
     * default argument, so the named calls below reach them rather than recursing into this
     * method.
     */
    fun addJsonTask(json: String, isCompressed: Boolean = false): TaskMultipartBuilder {
        if (isCompressed) {
            addJsonTaskGzip(json = json)
        } else {
            addJsonTask(json = json)
        }
        return this
    }

    private fun addJsonTask(json: String): TaskMultipartBuilder {
        val body = RequestBody.create(NetworkUtil.MEDIA_TYPE_JSON, json)
        // With a null file name, the part is a plain form field named by TASK_UPDATE rather than a
        // file upload.
        val part = MultipartBody.Part.createFormData(TASK_UPDATE, null, body)
        mutableParts.add(part)
        return this
    }

    private fun addJsonTaskGzip(json: String): TaskMultipartBuilder {
        // Compresses the UTF-8 bytes fully in memory; close() must run before toByteArray() so the
        // gzip trailer is written, or the payload would be cut short.
        val bodyBytes = json.toByteArray(Charsets.UTF_8)
        val bos = ByteArrayOutputStream()
        val gzip = GZIPOutputStream(bos)
        gzip.write(bodyBytes)
        gzip.close()
        val compressed = bos.toByteArray()
        val body = RequestBody.create(NetworkUtil.MEDIA_TYPE_JSON, compressed)
        // The headers are built by hand because createFormData offers no way to add
        // Content-Encoding; the part keeps the JSON media type while declaring the bytes as gzip.
        val headers = Headers.of(
            "Content-Disposition",
            "form-data; name=\"$TASK_UPDATE\"",
            "Content-Encoding",
            "gzip"
        )
        val part = MultipartBody.Part.create(headers, body)
        mutableParts.add(part)
        return this
    }

    fun addImages(imageFileList: List<File>) : TaskMultipartBuilder {
        imageFileList.forEach {
            // Each file is streamed as JPEG under the shared image field, using the file's own
            // name; duplicates are not filtered.
            val imageBody = RequestBody.create(MediaType.parse(NetworkUtil.MEDIA_TYPE_JPEG), it)
            val imagePart = MultipartBody.Part.createFormData(TASK_IMAGE, it.name, imageBody)
            mutableParts.add(imagePart)
        }
        return this
    }

    @Suppress("DuplicatedCode")
    fun addEsignatures(esigPhotos: List<Photo>) : TaskMultipartBuilder {
        // Signatures reuse the image field, are named by the photo id and are sent from in-memory
        // bytes; photos without bytes are skipped, so fewer parts than list items can be added.
        esigPhotos.forEach {
            if (it.imageBytes == null) {
                Logger.e(TAG, "Skipped empty signature")
                return@forEach
            }
            val esigImageBody = RequestBody.create(MediaType.parse(NetworkUtil.MEDIA_TYPE_JPEG), it.imageBytes!!)
            val esigImagePart = MultipartBody.Part.createFormData(TASK_IMAGE, it.id.toString(), esigImageBody)
            mutableParts.add(esigImagePart)
        }
        return this
    }

    @Suppress("DuplicatedCode")
    fun addAttachments(taskAttachments: List<TaskAttachment>) : TaskMultipartBuilder {
        taskAttachments.forEach {
            val file = File(Uri.parse(it.mobileFileName).path)

            if (it.fileName.isNullOrBlank() || it.mimeType.isNullOrBlank()) {
                Logger.e(TAG, "Skipped attachment with empty filename or mime type")
                return@forEach
            }

            // The media type sent comes from the extension of fileName, not from the stored
            // mimeType, which only has to be non-blank; an unknown extension drops the attachment.
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtensionCompat(it.fileName)
            if (mimeType.isNullOrBlank()) {
                Logger.e(TAG, "Skipped attachment with unrecognised mime type " + it.mimeType)
                return@forEach
            }
            val attachmentBody = RequestBody.create(MediaType.parse(mimeType), file)
            val attachmentPart = MultipartBody.Part.createFormData(TASK_ATTACHMENT, it.fileName, attachmentBody)
            mutableParts.add(attachmentPart)
        }
        return this
    }

    companion object {

        private const val TAG = "TaskMultipartBuilder"
        private const val TASK_UPDATE = "task-action-update"
        private const val TASK_IMAGE = "image"
        private const val TASK_ATTACHMENT = "attachment"

        /**
         * A photo on the attachment selects the signature path, named by mobileFileName; any other
         * attachment goes through the same checks as addAttachments, and null means it was skipped
         * and logged.
         */
        @Suppress("DuplicatedCode")
        fun getAttachment(taskAttachment: TaskAttachment): MultipartBody.Part? {
            val esigPhoto = taskAttachment.photo
            val multipartAttachment: MultipartBody.Part?
            if (esigPhoto != null) {
                // signature
                if (esigPhoto.imageBytes == null) {
                    Logger.e(TAG, "Skipped empty signature")
                    return null
                }
                val esigImageBody = RequestBody.create(MediaType.parse(NetworkUtil.MEDIA_TYPE_JPEG), esigPhoto.imageBytes)
                multipartAttachment = MultipartBody.Part.createFormData(TASK_IMAGE, taskAttachment.mobileFileName, esigImageBody)
            } else {
                val file = File(Uri.parse(taskAttachment.mobileFileName).path)

                if (taskAttachment.fileName.isNullOrBlank() || taskAttachment.mimeType.isNullOrBlank()) {
                    Logger.e(TAG, "Skipped attachment with empty filename or mime type")
                    return null
                }

                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtensionCompat(taskAttachment.fileName)
                if (mimeType.isNullOrBlank()) {
                    Logger.e(TAG, "Skipped attachment with unrecognised mime type " + taskAttachment.mimeType)
                    return null
                }
                val attachmentBody = RequestBody.create(MediaType.parse(mimeType), file)
                multipartAttachment = MultipartBody.Part.createFormData(TASK_ATTACHMENT, taskAttachment.fileName, attachmentBody)
            }
            return multipartAttachment
        }
    }
}
