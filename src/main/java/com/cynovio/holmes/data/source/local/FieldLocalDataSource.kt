/*
 * Saves form fields through FormFieldDao, either one at a time or as a list, and reports the
 * outcome to a LoadDataCallback.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.FormFieldDao
import com.cynovio.holmes.data.source.FieldDataSource
import com.cynovio.holmes.model.repo.FormField

class FieldLocalDataSource(private val fieldDao: FormFieldDao) : FieldDataSource {


    override fun saveField(formField: FormField, callback: LoadDataCallback<Void>) {
        try {
            fieldDao.save(formField)
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun saveFields(formFields: List<FormField>, callback: LoadDataCallback<List<FormField>>) {
        var isError = false
        var ex: Exception? = null
        val i = formFields.iterator()
        // Every field is attempted even after an error, so some fields may already be stored when
        // onFailure is called, and only the last exception is reported.
        while (i.hasNext()) {
            val field = i.next()
            try {
                fieldDao.save(field)
            } catch (e: Exception) {
                isError = true
                ex = e
            }
        }
        if (!isError)
            // On success the caller gets back the same list it passed in.
            callback.onSuccess(formFields)
        else
            callback.onFailure(ex as Exception)
    }

}
