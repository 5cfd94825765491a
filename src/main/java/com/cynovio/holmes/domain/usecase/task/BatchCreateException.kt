/*
 * Exception holding a cause plus the strings of tasks that had errors.
 */
package com.cynovio.holmes.domain.usecase.task

class BatchCreateException(throwable: Throwable, val taskWithErrors: MutableList<String>) : Exception(throwable)
