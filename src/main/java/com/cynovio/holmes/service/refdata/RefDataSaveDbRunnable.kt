/*
 * Passes each downloaded batch to the service's createOrUpdate; a null batch is skipped without
 * error.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.commons.async.SaveDbRunnable

class RefDataSaveDbRunnable<T>(private val refDataService: RefDataServiceContract<T>) : SaveDbRunnable<List<T>>() {
    override fun doSave(results: List<T>?) {
        if (null != results) {
            refDataService.createOrUpdate(results)
        }
    }
}
