/*
 * Reports a save: the saved data, or a failure with no detail.
 */
package com.cynovio.holmes.commons.data.source

interface SaveDataCallback<in T> {
    fun onDataSaved(data: T)
    fun onDataSaveFailed()
}
