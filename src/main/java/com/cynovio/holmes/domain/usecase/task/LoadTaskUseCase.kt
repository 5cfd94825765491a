/*
 * Loads a task by mobile id, backed by a single-task cache in the companion object that all
 * instances share. The id is checked first: null or non-positive ids fail at once. A cached task
 * with the same id is returned without touching the data source. Otherwise LoadCallback receives
 * the task from the data source and rejects it if it has no forms. Each form's fields are then
 * sorted, and the task is stored as the cached task before success is reported. Calling
 * clearCurrentTask forces the next request to go back to the data source.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.FieldComparator

import java.util.ArrayList

class LoadTaskUseCase(private val taskDataSource: TaskDataSource) : UseCase<UseCaseRequest<LoadTaskUseCase.Request>, UseCaseResponse<LoadTaskUseCase.Response>>() {

    class Request() {
        var mobileTaskId: Int? = null

    }

    class Response(val task: Task) {

    }

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        // Only the rejected-id path below logs the elapsed time.
        val durationCalculator = DurationCalculator().start()
        val mobileTaskId = requestValues.requestValue.mobileTaskId
        // For example, ids 0 and -3 both fail here, while 5 goes on to loadTask.
        if (mobileTaskId == null || mobileTaskId <= 0) {
            Logger.e(TAG, "Unable to load task. ")
            useCaseCallback?.onFailure(Exception("Failed to load or create task. Mobile task id is not supplied."))
            Logger.d("PerformanceLogger", "TAG.executeUseCase() Completed in: ${durationCalculator.end().formattedTime}")
            return;
        } else {
            loadTask(mobileTaskId)
        }
    }

    private fun loadTask(mobileTaskId: Int) {
        var task: Task? = null;
        // Reuse the cached task only when it is the one requested
        if (currentTask != null && currentTask?.mobileTaskId == mobileTaskId) {
            task = currentTask;
        }
        if (task != null) {
            Logger.i(TAG, "Successfully loaded ${task.toLogString()}")
            useCaseCallback?.onSuccess(UseCaseResponse(Response(task)))
        } else {
            // A fresh LoadCallback is made per request, and it writes into the shared cache.
            taskDataSource.findByTaskId(mobileTaskId, LoadCallback());
        }
    }

    inner class LoadCallback : LoadDataCallback<Task> {

        override fun onSuccess(data: Task?) {
            if (data == null) {
                useCaseCallback?.onFailure(Exception("Cannot find task"))
                return;
            }
            // The check is true both when forms is null (null != false) and when the list is
            // empty, so both cases fail.
            if (data.forms?.isEmpty() != false) {
                useCaseCallback?.onFailure(Exception("Cannot load task with no forms: Task=${data.toLogString()}"))
                return;
            }
            // The cache holds the same Task object the data source returned, and the lines below
            // change that object in place.
            currentTask = data
            // The task now gets its own ArrayList of forms, separate from the list it was returned
            // with.
            currentTask?.forms = ArrayList(data.forms)
            for (f: Form in currentTask?.forms!!) {
                // The fields are sorted in a copy that then replaces the form's list, so the list
                // the form held before is not reordered.
                val fieldsCopy = ArrayList(f.fields);
                java.util.Collections.sort(fieldsCopy, FieldComparator());
                f.fields = fieldsCopy;
            }
            // Attachments become a mutable copy, or stay null when the task had none.
            currentTask?.attachments = if (currentTask != null && currentTask?.attachments != null) currentTask?.attachments!!.toMutableList() else null
            if (currentTask != null) {
                Logger.i(TAG, "Successfully loaded ${data.toLogString()}");
                useCaseCallback?.onSuccess(UseCaseResponse(Response(currentTask!!)));
            } else {
                useCaseCallback?.onFailure(Exception("Cannot find task"))
            }
        }

        /**
         * The source error is kept as the cause of the wrapping exception.
         */
        override fun onFailure(exp: java.lang.Exception) {
            useCaseCallback?.onFailure(Exception("Error occurred while creating or loading task", exp))
        }
    }

    companion object {
        /**
         * Set only after a load returns a task that has forms, and it outlives any single use case
         * instance.
         */
        var currentTask: Task? = null;

        /**
         * After this, the next loadTask for any id queries the data source again.
         */
        fun clearCurrentTask() {
            currentTask = null;
        }

        val TAG: String = LoadTaskUseCase::class.java.simpleName
    }

}
