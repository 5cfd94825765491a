/*
 * Prepares a task for the history store and hands it to taskDataSource.archiveTask. Each
 * attachment, form, form field and remark loses its id, and each attachment found gets an
 * isArchive flag that is the inverse of the matching keep-in-history setting. Each list is rebuilt
 * as a new ArrayList holding the same, now changed, objects. The task is marked Done before it is
 * passed on, and the result of archiving is only logged.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.InjectionCore

/**
 * Defaults come from InjectionCore, and the !! throws a NullPointerException at construction if no
 * task data source is provided.
 */
class TaskArchiveHelper(
    private val settingsDataSource: SettingsDataSource = InjectionCore.provideSettingsDataSource(),
    private val taskDataSource: TaskDataSource = InjectionCore.provideTaskDataSource(
        LocationAwareApplication.context
    )!!
) {

    companion object {
        val TAG = TaskArchiveHelper::class.java.simpleName
    }

    fun archive(task: Task) {
        task.attachments?.run {
            Logger.d(TAG, "Settings isArchive flag for attachments")
            task.attachments = ArrayList<TaskAttachment>().apply {
                // Iterates a copy of the original list while filling the new one, so every
                // attachment keeps its position. Example: with keepAttachmentsInHistory true each
                // gets isArchive false.
                ArrayList(this@run).forEach {
                    it.id = null
                    it.isArchive = settingsDataSource.keepAttachmentsInHistory
                        .not()
                    this.add(it)
                }
            }
        }

        task.forms?.run {
            Logger.d(TAG, "Settings isArchive flag for signature and photo field")
            task.forms = ArrayList<Form>().apply {
                ArrayList(this@run).forEach { form ->
                    form.id = null
                    form.fields?.run {
                        form.fields = ArrayList<FormField>().apply {
                            this@run.forEach { field ->
                                field.id = null
                                val attachment = field.attachment
                                // Signature fields follow keepSignatureInHistory, and any other
                                // field type with an attachment follows keepAttachmentsInHistory.
                                // Fields without an attachment are added unchanged.
                                if (FieldType.ESIGNATURE.intValue == field.type && attachment != null) {
                                    attachment.isArchive = settingsDataSource
                                        .keepSignatureInHistory.not()
                                } else if (attachment != null) {
                                    attachment.isArchive = settingsDataSource
                                        .keepAttachmentsInHistory.not()
                                }
                                this.add(field)
                            }
                        }
                    }
                    this.add(form)
                }
            }
        }

        task.remarks?.run {
            Logger.d(TAG, "Settings isArchive flag for remarks")
            task.remarks = ArrayList<Remark>().apply {
                this@run.forEach {
                    it.id = null
                    val attachment = it.attachment
                    // Only remarks that carry an attachment get a flag; remarks without one are
                    // still kept with a cleared id.
                    if (attachment != null) {
                        attachment.isArchive = settingsDataSource
                            .keepFormRemarkPhotosInHistory.not()
                    }
                    this.add(it)
                }
            }
        }

        // Set before the hand-off so the archived record carries the Done status.
        task.syncStatus = Task.SyncStatus.Done
        taskDataSource.archiveTask(task, object : LoadDataCallback<Void> {
            override fun onSuccess(data: Void?) {
                Logger.d(TAG, "Task archiving of ${task.toLogString()} successful")
            }

            // The failure is only logged and not passed on, so callers of archive never learn that
            // it failed.
            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Task archiving of ${task.toLogString()} failed", e)
            }
        })
    }

}
