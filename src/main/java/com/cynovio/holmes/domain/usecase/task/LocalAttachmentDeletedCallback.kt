/*
 * Logs whether deleting a local attachment copy succeeded. The returned list of strings is not
 * used.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger

internal class LocalAttachmentDeletedCallback : LoadDataCallback<List<String>> {
    override fun onSuccess(data: List<String>?) {
        Logger.d(TaskUploadUseCase.TAG, "Successfully deleted local copy of attachment")
    }

    override fun onFailure(e: Exception) {
        // The exception is written into the warning text rather than passed as a separate
        // argument.
        Logger.w(TaskUploadUseCase.TAG, "Failed to delete local copy of attachment.$e")
    }
}
