package com.cynovio.holmes.model.repo

import android.text.TextUtils
import com.cynovio.holmes.commons.extensions.any.ifNotNull
import com.cynovio.holmes.util.FileUtil
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "taskAttachment")
class TaskAttachment(
        /**
         * A local field to link to the task upon which the file will be uploaded.
         * This is not transmitted on the server.
         * It is a local key to the associated task.
         * This will only be displayed in the local domain model.
         *
         * @return The associated task.
         */
        @Transient
        @DatabaseField(columnName = "taskId", foreign = true)
        var task: Task? = null,
        @Transient
        @DatabaseField(generatedId = true)
        var mobileTaskAttachmentId: Int = 0,
        /**
         * Captured location address of the attachment.
         *
         * @return Captured location address of the attachment.
         */
        @DatabaseField(columnName = "addressId", foreign = true, foreignAutoRefresh = true)
        var capturedLocation: Address? = null,
        /**
         * Parameter capturedDateTime - Captured date time of the attachment.
         *
         * @return Captured date time of the attachment.
         */
        @DatabaseField
        var capturedDateTime: Date? = null,
        /**
         * Parameter id - Identifier of the attachment. This identifier is returned by
         * the server when the attachment is successfully uploaded.
         */
        @DatabaseField
        var id: String? = null,
        @Transient
        @DatabaseField
        var isArchive: Boolean = false,
        /**
         * Parameter fileName - Name of the attachment.
         *
         * @return Name of the attachment.
         */
        @DatabaseField
        var fileName: String? = null,
        /**
         * Parameter mobileFileName - Name of the file with which the attachment is saved on Mobile.
         *
         * @return Name of the file with which the attachment is saved on Mobile.
         */
        @Transient
        @DatabaseField
        var mobileFileName: String? = null,
        /**
         * Parameter authorId - User reference id that captured the attachment.
         *
         * @return User reference id that captured the attachment.
         */
        @DatabaseField
        var authorId: String? = null,
        /**
         * Parameter length - Length of the file for audio & video attachments.
         *
         * @return Length of the file for audio & video attachments.
         */
        @DatabaseField
        var length: Int = 0,
        /**
         * Parameter mimeType - Mime type of the attachment.
         *
         * @return Mime type of the attachment.
         */
        @DatabaseField
        var mimeType: String? = null,
        /**
         * Parameter tenantId - Tenant of the user that captured the attachment.
         *
         * @return Tenant of the user that captured the attachment.
         */
        @DatabaseField
        var tenantId: String? = null,
        @Transient
        @DatabaseField
        var originalFileName: String? = null,
        @Transient
        @DatabaseField
        var fileSize: Long = 0,
        /**
         * Parameter uploadedDateTime - Date time when the attachment was uploaded.
         *
         * @return Date time when the attachment was uploaded.
         */
        @DatabaseField
        var uploadedDateTime: Date? = null,
        /**
         * Parameter webPath - Path to the web server where the attachment is available.
         *
         * @return Path to the web server where the attachment is available.
         */
        @Transient
        @DatabaseField
        var webPath: String? = null) {

    var photo: Photo? = null

    /**
     * A null mime type counts as neither image nor video, so isMedia is then false.
     */
    val isImage: Boolean
        get() = mimeType.ifNotNull(false) { FileUtil.isImageType(it) }

    val isVideo: Boolean
        get() = mimeType.ifNotNull(false) { FileUtil.isVideoType(it) }

    val isMedia: Boolean
        get() = isImage || isVideo

    /**
     * An attachment with no web path is treated as local.
     */
    val isLocalAttachment: Boolean
        get() = webPath == null

    /**
     * Check if the given file name matches the original file name of this attachment.
     *
     * @param fileName Name of the file to compare.
     * @return true if the names are equal.
     */
    fun isSameFileAs(fileName: String): Boolean {
        // Returns false when originalFileName is null, because the parameter cannot be null.
        return fileName == originalFileName
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other == null || javaClass != other.javaClass)
            return false

        val that = other as TaskAttachment?

        val areSame = mobileTaskAttachmentId == that!!.mobileTaskAttachmentId

        // A nonzero generated id on either side decides equality by id, so ids 0 and 7 are
        // unequal. When both ids are 0, the attachment is not yet stored and mobileFileName
        // decides; two null names count as equal.
        return if (mobileTaskAttachmentId != 0 || that.mobileTaskAttachmentId != 0) {
            areSame
        } else {
            TextUtils.equals(mobileFileName, that.mobileFileName)
        }
    }

    override fun hashCode(): Int {
        // Equal attachments share a hash: both ids are 0, or both ids match. The hash changes once
        // the database assigns an id, so an unsaved attachment used as a hash key is not found
        // there after it is stored.
        return mobileTaskAttachmentId
    }

    /**
     * Fluent builder in which each setter returns the same instance, so calls can be chained. Any
     * field that is not set keeps the default below.
     */
    class Builder {

        private var _task: Task? = null
        /**
         * 0 means no generated id yet, which makes equals fall back to comparing mobileFileName.
         */
        private var _mobileTaskAttachmentId: Int = 0
        private var _capturedLocation: Address? = null
        private var _capturedDateTime: Date? = null
        private var _id: String? = null
        private var _isArchive: Boolean = false
        private var _fileName: String? = null
        private var _mobileFileName: String? = null
        private var _authorId: String? = null
        private var _length: Int = 0
        private var _mimeType: String? = null
        private var _tenantId: String? = null
        @Transient
        private var _originalFileName: String? = null
        @Transient
        private var _fileSize: Long = 0
        private var _uploadedDateTime: Date? = null

        fun task(_task: Task): Builder {
            this._task = _task
            return this
        }

        fun mobileTaskAttachmentId(_mobileTaskAttachmentId: Int): Builder {
            this._mobileTaskAttachmentId = _mobileTaskAttachmentId
            return this
        }

        /**
         * This is the only setter that accepts null. The other setters take non-null values, so
         * their fields stay null only when they are never called.
         */
        fun capturedLocation(_capturedLocation: Address?): Builder {
            this._capturedLocation = _capturedLocation
            return this
        }

        fun capturedDateTime(_capturedDateTime: Date): Builder {
            this._capturedDateTime = _capturedDateTime
            return this
        }

        fun id(_id: String): Builder {
            this._id = _id
            return this
        }

        fun isArchive(_isArchive: Boolean): Builder {
            this._isArchive = _isArchive
            return this
        }

        fun fileName(_fileName: String): Builder {
            this._fileName = _fileName
            return this
        }

        fun mobileFileName(_mobileFileName: String): Builder {
            this._mobileFileName = _mobileFileName
            return this
        }

        fun authorId(_authorId: String): Builder {
            this._authorId = _authorId
            return this
        }

        fun length(_length: Int): Builder {
            this._length = _length
            return this
        }

        fun mimeType(_mimeType: String): Builder {
            this._mimeType = _mimeType
            return this
        }

        fun tenantId(_tenantId: String): Builder {
            this._tenantId = _tenantId
            return this
        }

        fun originalFileName(_originalFileName: String): Builder {
            this._originalFileName = _originalFileName
            return this
        }

        fun fileSize(_fileSize: Long): Builder {
            this._fileSize = _fileSize
            return this
        }

        fun uploadedDateTime(_uploadedDateTime: Date): Builder {
            this._uploadedDateTime = _uploadedDateTime
            return this
        }

        /**
         * The arguments are positional, so their order must match the constructor's parameter
         * order.
         */
        fun build(): TaskAttachment {
            return TaskAttachment(_task,
                    _mobileTaskAttachmentId,
                    _capturedLocation,
                    _capturedDateTime,
                    _id,
                    _isArchive,
                    _fileName,
                    _mobileFileName,
                    _authorId,
                    _length,
                    _mimeType,
                    _tenantId,
                    _originalFileName,
                    _fileSize,
                    _uploadedDateTime,
                    null)
        }
    }
}
