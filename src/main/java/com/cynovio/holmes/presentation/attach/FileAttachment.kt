/*
 * Holds a picked file, which may be null, together with its original name, optional location and
 * optional MIME type.
 */
package com.cynovio.holmes.presentation.attach

import com.cynovio.holmes.domain.model.LatLongGeolocation
import java.io.File

class FileAttachment(internal val file: File?, internal val originalFilename: String, internal val originalLocation: LatLongGeolocation?, internal val mimeType: String? = null)
