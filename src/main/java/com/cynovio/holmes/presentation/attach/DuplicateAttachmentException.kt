/*
 * Signals a duplicate attachment, carrying the original file name as its message.
 */
package com.cynovio.holmes.presentation.attach

class DuplicateAttachmentException(originalFilename: String) : Exception(originalFilename)
