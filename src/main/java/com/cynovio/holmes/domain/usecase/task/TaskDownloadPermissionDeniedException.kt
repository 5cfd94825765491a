/*
 * Exception with a default message for a user without a permitted task screen.
 */
package com.cynovio.holmes.domain.usecase.task

class TaskDownloadPermissionDeniedException(msg: String = "User has no task screen with assigned permission") : Exception(msg)
