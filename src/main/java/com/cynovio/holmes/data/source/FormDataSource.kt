package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.Task

/**
 * attachForms delivers the tasks, not the forms, through its callback.
 */
interface FormDataSource {

    /**
     * Attach a list of forms to a list of task
     */
    fun attachForms(tasks: List<Task>, callback: LoadDataCallback<List<Task>>)

    /**
     * Retrieve a List of Form which is attached to the mobile task id
     */
    fun findByMobileTaskId(mobileTaskId: Int, callback: LoadDataCallback<List<Form>>)
}
