package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.FormField

/**
 * saveField reports only completion, while saveFields hands the saved list back through its
 * callback.
 */
interface FieldDataSource {

    /**
     * Save a form field
     */
    fun saveField(formField: FormField, callback: LoadDataCallback<Void>)

    /**
     * Save a list of form fields
     */
    fun saveFields(formFields: List<FormField>, callback: LoadDataCallback<List<FormField>>)

}
