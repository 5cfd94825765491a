/*
 * Loads forms from the local database through FormDao and reports them through LoadDataCallback
 * instead of returning them. Only SQLException becomes onFailure; any other exception propagates
 * to the caller.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.FormDao
import com.cynovio.holmes.data.source.FormDataSource
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.Task
import java.sql.SQLException

class FormLocalDataSource(private val formDao: FormDao) : FormDataSource {
    override fun findByMobileTaskId(mobileTaskId: Int, callback: LoadDataCallback<List<Form>>) {
        try {
            callback.onSuccess(formDao.findByMobileTaskId(mobileTaskId))
        } catch (e: SQLException) {
            callback.onFailure(e)
        }

    }

    override fun attachForms(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {

        try {
            // Forms are assigned to each task in place, so if a lookup fails partway, earlier
            // tasks keep their new forms and the list is never passed to onSuccess.
            for (task in tasks) {
                task.forms = formDao.findByMobileTaskId(task.mobileTaskId)
            }
        } catch (e: SQLException) {
            callback.onFailure(e)
            return
        }

        callback.onSuccess(tasks)
    }
}
