/*
 * Logs the outcome of deleting a local photo copy. The operation returns no result, which is why
 * the type is Void.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger

internal class LocalPhotoDeletedCallback : LoadDataCallback<Void> {
    override fun onSuccess(data: Void?) {
        Logger.d(TaskUploadUseCase.TAG, "Successfully deleted local copy of photo")
    }

    override fun onFailure(e: Exception) {
        // The exception is written into the warning message string.
        Logger.w(TaskUploadUseCase.TAG, "Failed to delete local copy of photo.$e")
    }
}
