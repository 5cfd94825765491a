/*
 * Stores tasks and their related rows on the device by coordinating separate DAOs for tasks,
 * forms, form fields, remarks, attachments, addresses and photos, and exposes them through
 * callback-style TaskDataSource methods. Public methods wrap a private worker (createTask,
 * saveTask, delete) and pass either the result or the caught exception to the callback; list
 * variants keep going after a failure and report the last exception at the end. Addresses are
 * written before the rows that point at them, and deletes remove addresses, attachments, signature
 * photos, forms and remarks before the task row. Acknowledgement, upload, download, task stubs and
 * delete-by-id throw NotImplementedException instead of calling back.
 */
package com.cynovio.holmes.data.source.local

import android.text.TextUtils

import com.cynovio.holmes.api.model.AssignedTasksPost
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.dao.FormDao
import com.cynovio.holmes.dao.FormFieldDao
import com.cynovio.holmes.dao.PhotoDao
import com.cynovio.holmes.dao.RemarkDao
import com.cynovio.holmes.dao.TaskAttachmentDao
import com.cynovio.holmes.dao.TaskDao
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.remote.web.TaskUploadRequest
import com.cynovio.holmes.domain.usecase.task.BatchCreateException
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.TaskActionUpdateResult
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskInfo
import com.cynovio.holmes.taskstub.domain.model.TaskStub
import com.cynovio.holmes.util.DateTimeUtil

import java.util.Date

import org.apache.commons.lang3.NotImplementedException

/**
 * Holds one DAO per table it touches; all are read-only properties, so the class keeps no state of
 * its own between calls.
 */
class TaskLocalDataSource(private val taskDao: TaskDao,
                          private val formDao: FormDao,
                          private val fieldDao: FormFieldDao,
                          private val remarkDao: RemarkDao,
                          private val taskAttachmentDao: TaskAttachmentDao,
                          private val addressDao: AddressDao,
                          private val photoDao: PhotoDao) : TaskDataSource {
    /**
     * Throws at once, so the callback is never invoked for this call.
     */
    override fun acknowledgeDispatchTask(assignedTasksPost: AssignedTasksPost, callback: LoadDataCallback<List<AcknowledgeTask>>) {
        throw NotImplementedException("Acknowledgement of dispatch tasks is not available locally.")
    }

    /**
     * Reports the same task instance it was given; any exception that escapes the private
     * createTask goes to onFailure.
     */
    override fun createTask(task: Task, callback: LoadDataCallback<Task>) {
        try {
            createTask(task)
            callback.onSuccess(task)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Runs every create inside taskDao.callBatchTask and does not stop at the first failure. With
     * tasks A, B and C where B throws, A and C are still created, and onFailure receives a
     * BatchCreateException holding B's exception and the list [B's taskNumber]. If several tasks
     * fail, every number is listed but only the last exception is kept.
     */
    override fun createTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        var exception: Exception? = null
        val failedTaskNumbers = ArrayList<String>()
        taskDao.callBatchTask {
            tasks.forEach {
                try {
                    createTask(it)
                } catch (e: Exception) {
                    exception = e
                    failedTaskNumbers.add(it.taskNumber!!)
                }
            }
            // The callback fires inside the callBatchTask block, so it runs before that block
            // returns.
            exception?.let {
                callback.onFailure(BatchCreateException(it, failedTaskNumbers))
            } ?: callback.onSuccess(tasks)
        }
    }

    override fun saveTask(task: Task, callback: LoadDataCallback<Task>) {
        try {
            saveTask(task)
            callback.onSuccess(task)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Unlike batch create, this loop is not wrapped in callBatchTask and reports only the last
     * exception, with no list of failed tasks; tasks before and after a failure are still saved.
     */
    override fun saveTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        var e: Exception? = null
        tasks.forEach {
            try {
                saveTask(it)
            } catch (e1: Exception) {
                e = e1
            }
        }
        if (e != null) {
            callback.onFailure(e!!)
        } else {
            callback.onSuccess(tasks)
        }
    }

    /**
     * Passes cascade = false, so only the addresses and the task row are written and stored
     * attachments are left as they are.
     */
    override fun updateNoRecurse(task: Task, callback: LoadDataCallback<Task>) {
        try {
            saveTask(task, false)
            callback.onSuccess(task)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun uploadTask(request: TaskUploadRequest, loadDataCallback: LoadDataCallback<List<TaskActionUpdateResult>>) {
        throw NotImplementedException("Only used in remote")
    }

    override fun downloadTask(request: AssignedTasksPost, loadDataCallback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Downloading of task not available locally.")
    }

    override fun findByTaskNumberOrDisplayText(input: String, filters: List<String>, callback: LoadDataCallback<List<Task>>) {
        try {
            callback.onSuccess(taskDao.findByTaskNumberOrDisplayText(input, filters))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findAllActiveTask(filters: List<String>, callback: LoadDataCallback<List<TaskInfo>>) {
        try {
            callback.onSuccess(taskDao.findNotReadyForSyncAndArchivedIsNull(filters))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findAllTaskStubs(callback: LoadDataCallback<List<TaskStub>>) {
        throw NotImplementedException("Getting of task stubs not available locally.")
    }

    override fun findAllActiveTaskByServiceTypes(serviceTypeIds: Set<String>, filters: List<String>, callback: LoadDataCallback<List<Task>>) {
        try {
            callback.onSuccess(taskDao.findNotReadyForSyncAndArchivedIsNullAndServiceGroupIn(serviceTypeIds, filters))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findAllTasksForSync(isForSync: Boolean, callback: LoadDataCallback<List<Task>>) {
        try {
            callback.onSuccess(taskDao.findByReadyForSync(isForSync))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findAllTasksForSyncing(callback: LoadDataCallback<List<Task>>) {
        try {
            // Both flags are passed as true, so the query is asked for tasks that are pending
            // submit or ready for sync.
            callback.onSuccess(taskDao.findByPendingSubmitOrReadyForSync(true, true))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findAllArchivedTask(callback: LoadDataCallback<List<Task>>) {
        try {
            callback.onSuccess(taskDao.findArchivedTask())
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findAllArchivedTask(endDate: Date, callback: LoadDataCallback<List<Task>>) {
        try {
            callback.onSuccess(taskDao.findArchivedTaskByDate(endDate))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Ids with no stored task are skipped, so the result can be shorter than taskIds; for [1, 2,
     * 3] with 2 missing, the callback gets the tasks for 1 and 3 in that order.
     */
    override fun findByTaskId(taskIds: List<Int>, callback: LoadDataCallback<List<Task>>) {
        try {
            val list = ArrayList<Task>()
            taskIds.forEach {
                val task = taskDao.find(it)
                if (task != null) list += task
            }
            callback.onSuccess(list)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findByTaskId(taskId: Int, callback: LoadDataCallback<Task>) {
        callback.onSuccess(taskDao.find(taskId))
    }

    override fun findAll(callback: LoadDataCallback<List<Task>>) {
        try {
            callback.onSuccess(taskDao.findAll())
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun delete(task: Task, callback: LoadDataCallback<Task>) {
        try {
            delete(task)
            callback.onSuccess(task)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Each task is deleted on its own and each failure is logged with the task's log string; the
     * loop continues and the last exception is reported.
     */
    override fun delete(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        var e: Exception? = null
        tasks.forEach {
            try {
                delete(it)
            } catch (e1: Exception) {
                e = e1
                Logger.e(TAG, "Error deleting task. Task: " + it.toLogString(), e1)
            }

        }
        if (e == null) {
            callback.onSuccess(tasks)
        } else {
            callback.onFailure(e!!)
        }
    }

    /**
     * Gathers everything tied to the task, then removes it child-first inside one callBatchTask
     * block: addresses, attachments, signature photos, forms, remarks, and the task row last.
     */
    private fun delete(task: Task) {
        taskDao.callBatchTask {
            // Forms
            var forms: ArrayList<Form> = ArrayList()
            // A non-empty form collection is copied into a new ArrayList and written back onto the
            // task, so later steps work on that copy; a null or empty collection leaves forms
            // empty and no form rows are deleted.
            task.forms?.let {
                if (it.isEmpty()) return@let

                forms = ArrayList(it)
                task.forms = forms
            }
            // Attachments come from remarks and form fields via getAttachments plus the task's own
            // attachment collection; addresses are the captured locations of all of those, plus
            // the task's captured mobile location and dispatch address.
            val attachments = getAttachments(task)
            val addressList = getAddress(attachments)
            task.attachments?.let {
                addressList.addAll(getAddress(it))
                attachments.addAll(it)
            }
            task.capturedMobileLocation?.let {
                addressList += it
            }
            task.dispatchAddress?.let {
                addressList += it
            }
            // Delete address
            val deleted = addressDao.delete(addressList)
            if (addressList.isNotEmpty()) {
                Logger.d(TAG, "Successfully deleted addresses related to task. Count: $deleted of ${addressList.size}")
            }

            // Attachments
            val deletedAttCount = taskAttachmentDao.delete(attachments)
            // Counts are logged only when something was requested; the first number is what the
            // DAO reported, the second how many were passed in.
            if (attachments.isNotEmpty()) {
                Logger.d(TAG, "Successfully deleted attachments related to task. Count: $deletedAttCount of ${attachments.size}")
            }

            // Signature
            val signatureIds = getFormSignature(task.forms)
            // Each value collected from an e-signature field is used as a photo id and deleted
            // from the photo table.
            signatureIds.forEach {
                photoDao.delete(it)
            }
            if (signatureIds.isNotEmpty()) {
                Logger.d(TAG, "Successfully deleted signatures related to task. Count: ${signatureIds.size}")
            }

            // Forms
            forms.forEach { form ->
                formDao.delete(form)
            }
            // Notes
            if (task.remarks?.isNotEmpty() == true) {
                // Remarks are deleted one by one; their attachments were already collected and
                // removed above.
                task.remarks?.forEach {
                    remarkDao.delete(it)
                }
            }
            taskDao.delete(task)
        }
    }

    override fun deleteByIds(mobileIds: List<Int>, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Not implemented.")
    }

    /**
     * createArchive changes the passed task in place and returns that same instance, so the
     * caller's task ends up with id null, status Done and fresh archive and submitted dates.
     * Attachments, forms, each form's fields and remarks are saved after the task row, and
     * onSuccess is called with null inside the batch block.
     */
    override fun archiveTask(task: Task, callback: LoadDataCallback<Void>) {
        try {
            taskDao.callBatchTask {
                val task = createArchive(task)

                taskDao.save(task)
                task.attachments?.let { taskAttachmentDao.save(it.toList()) }
                task.forms?.let { formDao.save(it.toList()) }
                task.forms?.forEach {
                    it.fields?.let { fieldDao.save(it.toList()) }
                }
                task.remarks?.let { remarkDao.save(it.toList()) }
                callback.onSuccess(null)
            }
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Writes addresses first, then the task row, then forms, remarks with their attachments, and
     * the task's direct attachments. A form that fails is logged and skipped, while a failure in
     * any other step propagates to the caller.
     */
    private fun createTask(task: Task) {
        task.dispatchAddress?.let {
            addressDao.create(it)
            task.dispatchAddress = task.dispatchAddress
        }
        task.capturedMobileLocation?.let {
            addressDao.create(it)
            task.capturedMobileLocation = task.capturedMobileLocation
        }
        taskDao.create(task)
        // Forms are copied with toList before iterating, and each form is linked back to this task
        // before its create call.
        task.forms?.let {
            it.toList().forEach { form ->
                try {
                    form.task = task
                    formDao.create(form)
                } catch (e: Exception) {
                    Logger.e(TAG, "Cannot create form for task : " + task.toLogString(), e)
                }

            }
        }
        // A remark's attachment, and that attachment's captured location, are created before the
        // remark itself.
        task.remarks?.forEach {
            it.attachment?.let { taskAttachment ->
                taskAttachment.capturedLocation?.let { add ->
                    addressDao.create(add)
                }
                taskAttachmentDao.create(taskAttachment)
            }
            it.task = task
            remarkDao.create(it)
        }
        // An attachment that already points at a task keeps that link; only a null task is
        // replaced with this one.
        task.attachments?.toList()?.forEach { taskAttachment ->
            if (taskAttachment.task == null) taskAttachment.task = task
            taskAttachment.capturedLocation?.let { add ->
                addressDao.create(add)
            }
            taskAttachmentDao.create(taskAttachment)
        }
    }

    /**
     * Addresses are saved before the task row, then, when cascade is set, attachments are
     * reconciled against the stored ones.
     */
    private fun saveTask(task: Task, cascade: Boolean = true) {
        task.dispatchAddress?.let { addressDao.save(it) }
        task.capturedMobileLocation?.let { addressDao.save(it) }
        taskDao.save(task)
        if (cascade) createOrSetAttachment(task)
    }

    /**
     * Does nothing when task.attachments is null, so stored attachments stay untouched; an empty
     * collection, by contrast, removes every stored attachment with a non-zero id together with
     * its captured address.
     */
    private fun createOrSetAttachment(task: Task) {
        task.attachments?.let { attachments ->
            val newAttachments = attachments.toList()

            // Membership uses contains and so relies on TaskAttachment equality; stored rows with
            // id 0 are never removed here. With stored ids 5 and 7 and a task holding 7 plus a new
            // one with id 0, attachment 5 and its address are deleted, 7 is saved and the new one
            // is created.
            taskAttachmentDao.getTaskAttachments(task.mobileTaskId).forEach {
                if (it.mobileTaskAttachmentId != 0 && !newAttachments.contains(it)) {
                    // stored attachment no longer on the task, remove it
                    if (it.capturedLocation != null) {
                        addressDao.delete(it.capturedLocation!!)
                    }
                    taskAttachmentDao.delete(it)
                }
            }

            newAttachments.forEach {
                if (it.task == null) it.task = task
                it.capturedLocation?.let { add ->
                    addressDao.save(add)
                    it.capturedLocation = add
                }

                // An id of 0 marks an attachment not yet stored, so it goes through create; any
                // other id goes through save.
                if (it.mobileTaskAttachmentId == 0) {
                    taskAttachmentDao.create(it)
                } else {
                    taskAttachmentDao.save(it)
                }
            }
        }
    }

    /**
     * dateCreated is parsed with DateTimeUtil.parseDate and, when that yields a date, rewritten in
     * MOBILE_DATE_FORMAT; a value that does not parse is kept as it was. submittedDate is set from
     * the current time through DateTimeUtil.toMobileDateFormat.
     */
    private fun createArchive(task: Task): Task {
        // The id is cleared before archiveTask saves the task; archiveDate and submittedDate both
        // take the moment this runs.
        task.id = null
        task.syncStatus = Task.SyncStatus.Done
        task.archiveDate = Date()
        task.submittedDate = DateTimeUtil.toMobileDateFormat(Date())
        val d = task.dateCreated?.let {
            DateTimeUtil.parseDate(it)
        }
        if (d != null) {
            task.dateCreated = DateTimeUtil.MOBILE_DATE_FORMAT.format(d)
        } else {
            task.dateCreated = task.dateCreated
        }

        return task
    }

    /**
     * A field counts only when its type equals FieldType.ESIGNATURE.intValue and its mobileValue
     * is non-empty; for signature fields holding "12" and "" the result is [12]. A non-numeric
     * value makes toInt throw NumberFormatException, which aborts the surrounding delete.
     */
    private fun getFormSignature(forms: Collection<Form>?): List<Int> {
        if (forms == null) return listOf()
        val result = ArrayList<Int>()
        forms.forEach { form ->
            form.fields?.forEach { field ->
                if (FieldType.ESIGNATURE.intValue == field.type && !TextUtils.isEmpty(field.mobileValue)) {
                    result += field.mobileValue!!.toInt()
                }
            }
        }
        return result
    }

    /**
     * Returns a mutable list so delete can append more addresses to it; attachments without a
     * captured location add nothing.
     */
    private fun getAddress(taskAttachments: Collection<TaskAttachment>): MutableList<Address> {
        val list = mutableListOf<Address>()
        taskAttachments.forEach {
            if (it.capturedLocation != null) {
                list += it.capturedLocation!!
            }
        }
        return list
    }

    /**
     * Remark attachments come first, then form-field attachments; when forms is null an info line
     * is logged and only the remark attachments are returned.
     */
    private fun getAttachments(task: Task): MutableList<TaskAttachment> {
        val list = mutableListOf<TaskAttachment>()
        task.remarks?.let {
            list.addAll(getAttachmentsFromRemarks(it))
        }
        if (task.forms == null) {
            Logger.i(TAG, "Task has no form. Service Type: " + task.serviceTypeId + ", Task: " + task.toLogString())
            return list
        }
        list.addAll(getAttachmentsFromFields(task.forms!!))
        return list
    }

    private fun getAttachmentsFromRemarks(remarks: Collection<Remark>): List<TaskAttachment> {
        val list = mutableListOf<TaskAttachment>()
        remarks.forEach {
            if (it.attachment != null) {
                list += it.attachment!!
            }
        }
        return list
    }

    /**
     * A form whose fields are null is logged and skipped without stopping the scan of the
     * remaining forms.
     */
    private fun getAttachmentsFromFields(forms: Collection<Form>): List<TaskAttachment> {
        val list = mutableListOf<TaskAttachment>()
        forms.forEach { form ->
            if (form.fields == null) {
                Logger.i(TAG, "Form has no field. Form name: " + form.title)
                return@forEach
            }
            form.fields?.forEach {
                if (it.attachment != null) {
                    list += it.attachment!!
                }
            }
        }
        return list
    }


    companion object {

        /**
         * Tag passed to every Logger call in this class.
         */
        private const val TAG = "TaskLocalDataSource"
    }
}
