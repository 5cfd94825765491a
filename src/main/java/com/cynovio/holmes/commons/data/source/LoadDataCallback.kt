/*
 * Reports a load's result: optional data on success, or an exception.
 */
package com.cynovio.holmes.commons.data.source

interface LoadDataCallback<in T> {
    fun onSuccess(data: T? = null)
    fun onFailure(exception: Exception)
}
