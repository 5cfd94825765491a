/*
 * Declares the feedback a task screen shows: action confirmations and errors, empty-attachment and
 * delete warnings, and a success sound.
 */
package com.cynovio.holmes.presentation

interface TaskView {
    fun showActionConfirmationMessage(action: String, message: String)

    fun showActionErrorMessage(action: String, message: String)

    fun showEmptyAttachmentFound(message: String)

    fun showDeleteTaskWarningMessage()

    fun playSuccessNotificationSound()
}
