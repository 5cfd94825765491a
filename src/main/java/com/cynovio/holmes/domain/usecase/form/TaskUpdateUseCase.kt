/*
 * Marks a task as saved, regenerates its display text from its service type, and persists it.
 * Archived tasks are reported back unchanged and not saved. update sets the attachment flag,
 * modification date and saved flag, then either looks up the service type or calls saveTask
 * directly. Each branch, including a failed lookup or a missing service type, ends in saveTask,
 * and only saveTask's callback reports the result.
 */
package com.cynovio.holmes.domain.usecase.form

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.domain.usecase.task.DisplayTextBuilder
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.util.DateTimeUtil
import java.util.Date

/**
 * Update unsaved task for the form. Process also includes task display
 * text generation.
 */
class TaskUpdateUseCase(private val taskDataSource: TaskDataSource,
                        private val serviceTypeDataSource: ServiceTypeDataSource) :
    UseCase<UseCaseRequest<Task>, UseCaseResponse<Task>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<Task>) {
        val task = requestValues.requestValue
        if (task.isArchive) {
            Logger.d(TAG, "No need to save task. Task is already archived.")
            // The same task object is returned with no fields changed.
            useCaseCallback?.onSuccess(UseCaseResponse(task))
            return
        }
        val durationCalculator = DurationCalculator().start()
        update(task)
        // This measures only the time until update returns; work finished later in data source
        // callbacks is not included.
        Logger.d("PerformanceLogger", TAG + ".executeUseCase() Completed in: " + durationCalculator.end().formattedTime)
    }

    private fun update(task: Task) {
        // A null or empty attachment list gives false.
        task.hasAttachment = !task.attachments.isNullOrEmpty()
        task.mobileLastModifiedDate = DateTimeUtil.toMobileDateFormat(Date())
        task.isSaved = true
        val serviceTypeId = task.serviceTypeId
        if (serviceTypeId != null) {
            // Display text is rebuilt only when the service type is found; otherwise the task
            // keeps its previous displayText.
            serviceTypeDataSource.findById(serviceTypeId,
                object : LoadDataCallback<ServiceType> {
                    override fun onSuccess(serviceType: ServiceType?) {
                        if (serviceType != null) {
                            val displayTextBuilder =
                                DisplayTextBuilder(task, serviceType)
                            task.displayText = displayTextBuilder.build().toString()
                        } else {
                            Logger.e(TAG, "Display text for task " + task.toLogString() + " not generated. Service type with id " + serviceTypeId + " not found.")
                        }
                        saveTask(task)
                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Display text for task " + task.toLogString() + " not generated.", e)
                        saveTask(task)
                    }
                })
        } else {
            Logger.e(TAG, "Display text for task " + task.toLogString() + " not generated. No service type for task.")
            saveTask(task)
        }
    }

    private fun saveTask(task: Task) {
        taskDataSource.saveTask(task, object : LoadDataCallback<Task> {
            override fun onSuccess(task: Task?) {
                // If the save reports success with a null task, the use case callback is never
                // invoked.
                if (task != null) {
                    useCaseCallback?.onSuccess(UseCaseResponse(task))
                }
            }

            override fun onFailure(e: Exception) {
                // Save failures are passed on unchanged; the task's flags and date set in update
                // are not rolled back.
                useCaseCallback?.onFailure(e)
            }
        })
    }

    companion object {
        private const val TAG = "TaskUpdateUseCase"
    }
}
