/*
 * Mutable, all-nullable record of an attachment's identifiers, file name, pixel size, upload and
 * capture times, capture Address, length and MIME type.
 */
package com.cynovio.holmes.model

import com.cynovio.holmes.model.repo.Address
import java.util.Date

class AttachmentUpdateResult {
    var id: String? = null
    var taskId: String? = null
    var authorId: String? = null
    var tenantId: String? = null
    var fileName: String? = null
    var width: Int? = null
    var height: Int? = null
    var uploadedDateTime: Date? = null
    var capturedDateTime: Date? = null
    var capturedLocation: Address? = null
    var length: Int? = null
    var mimeType: String? = null

}
