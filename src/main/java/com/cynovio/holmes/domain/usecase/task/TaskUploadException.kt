/*
 * Wraps an upload failure's cause and records whether more updates remain.
 */
package com.cynovio.holmes.domain.usecase.task

class TaskUploadException(
    val hasMoreUpdates: Boolean,
    cause: Throwable) :
    Exception(cause)
