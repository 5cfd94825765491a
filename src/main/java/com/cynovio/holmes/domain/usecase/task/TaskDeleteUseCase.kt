/*
 * Deletes tasks together with their stored image files and task action update details, and reports
 * the outcome through the use case callback. executeUseCase looks at which inputs the Request
 * carries and sends each one to its own delete path. Each path starts deletes in a set order:
 * files, then update details, then tasks. In most paths only the result of the final task or
 * detail deletion reaches the callback, and the other results are only logged. Request and
 * Response are filled only through their companion factories, and each factory sets a single input
 * or result.
 */
package com.cynovio.holmes.domain.usecase.task

import android.text.TextUtils

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.FileDataSource
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

/**
 * The data sources are handed in from outside: tasks, image files on disk, and task action update
 * details.
 */
class TaskDeleteUseCase(
        val taskDataSource: TaskDataSource,
        private val fileDataSource: FileDataSource,
        private val taskActionUpdateDetailDataSource: TaskActionUpdateDetailDataSource)
    : UseCase<UseCaseRequest<TaskDeleteUseCase.Request>, UseCaseResponse<TaskDeleteUseCase.Response>>() {
    /**
     * Log tag shared by every message from this class and its callbacks.
     */
    private val TAG = TaskDeleteUseCase::class.java.simpleName

    /**
     * The checks run in a fixed order: single task, update details, task list, then view models. A
     * Request built by one factory reaches only one of them. Exceptions that escape the delete
     * calls are passed to onFailure instead of being thrown to the caller.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val rv = requestValues.requestValue

        // A null list counts as empty here, so this rejects any request that would reach none of
        // the branches below.
        if (rv.task == null && rv.taskList?.isNotEmpty() != true
                && rv.updateDetails?.isNotEmpty() != true
                && rv.taskListViewModels?.isNotEmpty() != true) {
            useCaseCallback?.onFailure(Exception("Invalid request. No task to delete."))
            return
        }

        try {
            if (rv.task != null) {
                // task is a var with a private setter, so Kotlin cannot smart-cast it, and the
                // null check above is what makes the !! hold.
                deleteByTask(rv.task!!)
            }

            if (rv.updateDetails?.isNotEmpty() == true) {
                deleteByTaskUpdateDetail(rv.updateDetails!!)
            }

            if (rv.taskList?.isNotEmpty() == true) {
                deleteByTask(rv.taskList!!, rv.isPurgingTriggered)
            }

            if (rv.taskListViewModels?.isNotEmpty() == true) {
                deleteByTaskViewModels(rv.taskListViewModels!!)
            }

        } catch (e: Exception) {
            useCaseCallback?.onFailure(e)
        }
    }

    /**
     * Image files and update details are deleted first, and their results are only logged. Only
     * the task deletion decides onSuccess or onFailure. A null task returned by the data source
     * counts as a failure.
     */
    private fun deleteByTask(task: Task) {
        // getImageOnForms and getImageOnRemarks use !!, so a task with null forms or remarks
        // throws here before anything is deleted. executeUseCase then reports the exception as a
        // failure.
        deleteImages(task)

        val updateDetailCallback = object : LoadDataCallback<Task> {
            override fun onSuccess(data: Task?) {
                Logger.i(TAG, "Successfully deleted task action update detail for ${task.toLogString()}.")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to delete task action update details for ${task.toLogString()}.", e)
            }
        }
        taskActionUpdateDetailDataSource.deleteByTask(task, updateDetailCallback)

        val taskCallback = object : LoadDataCallback<Task> {
            override fun onSuccess(data: Task?) {
                if (data != null) {
                    Logger.i(TAG, "Successfully deleted task. Task number: ${data.toLogString()}")
                    useCaseCallback?.onSuccess(UseCaseResponse(Response.newInstance(data)))
                } else {
                    useCaseCallback?.onFailure(Exception("Failed to delete task ${task.toLogString()}"))
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to delete task ${task.toLogString()}", e)
                useCaseCallback?.onFailure(e)
            }
        }
        taskDataSource.delete(task, taskCallback)
    }

    /**
     * Deletes the tasks that own the given details, then the details themselves. The detail
     * deletion is what gets reported. No image files are removed on this path. For example, with 3
     * details where one has a null task, 2 tasks are deleted and all 3 details are passed on for
     * deletion.
     */
    private fun deleteByTaskUpdateDetail(updateDetails: List<TaskActionUpdateDetail>) {
        val tasksFromTaskUpdateDetails = mutableListOf<Task>()
        updateDetails.forEach { taskActionUpdateDetail ->
            taskActionUpdateDetail.task?.apply {
                tasksFromTaskUpdateDetails.add(this)
            }
        }

        Logger.i(TAG, "Deleting task by task update detail. Count: ${tasksFromTaskUpdateDetails.size}")
        val taskCallback = object : LoadDataCallback<List<Task>> {
            override fun onSuccess(data: List<Task>?) {
                if (data?.isNotEmpty() == true) {
                    Logger.i(TAG, "Successfully deleted task. Count: ${data.size}")
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error deleting tasks", e)
            }
        }
        // The result of the task deletion is only logged, so a failure here does not stop the
        // detail deletion below.
        taskDataSource.delete(tasksFromTaskUpdateDetails, taskCallback)

        val updateDetailCallback = object : LoadDataCallback<List<TaskActionUpdateDetail>> {
            override fun onSuccess(data: List<TaskActionUpdateDetail>?) {
                if (data != null) {
                    Logger.i(TAG, "Successfully deleted task action detail(s) $data")
                    // Any non-null list counts as success, including an empty one.
                    useCaseCallback?.onSuccess(UseCaseResponse(Response.newInstanceWithUpdateDetails(data)))
                } else {
                    Logger.e(TAG, "Failed to delete task action update detail(s) " +
                            "${updateDetails.toString()}.")
                    useCaseCallback?.onFailure(Exception("No update detail deleted"))
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to delete task action update detail(s). Count: ${updateDetails.size}")
                useCaseCallback?.onFailure(e)
            }
        }
        taskActionUpdateDetailDataSource.delete(updateDetails, updateDetailCallback)
    }

    /**
     * Only the first task decides between the stub path and the full path, so the caller must pass
     * a non-empty list. executeUseCase checks this before calling.
     */
    private fun deleteByTask(tasks: List<Task>, isPurging: Boolean) {
        // An array of stubs has forms = null
        if (tasks[0].forms == null) {
            Logger.i(TAG, "Deleting task by stubs. Count: ${tasks.size}")
            deleteByStubs(tasks)
        } else {
            Logger.i(TAG, "Deleting tasks. Count: ${tasks.size}")
            // Images and update details are removed only for the tasks that will be deleted.
            val tasksToClean = if (isPurging) tasks else tasks.filter { task -> !task.isArchive }
            deleteImages(tasksToClean)

            val updateDetailCallback = object : LoadDataCallback<List<Task>> {
                override fun onSuccess(data: List<Task>?) {
                    Logger.i(TAG, "Successfully deleted task action update detail(s). Count: ${data?.size}")
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Failed to delete task action update details for tasks.", e)
                }
            }
            // The result of the update-detail deletion is only logged. Task deletion goes ahead
            // either way.
            taskActionUpdateDetailDataSource.deleteByTask(tasksToClean, updateDetailCallback)

            // The ids come from every task, archived or not. Deletion runs only inside the
            // lookup's success callback. If the lookup fails, onFailure fires and no task is
            // deleted, even though images and update details were already removed.
            val mobileTaskIds = tasks.asSequence()
                    .map { task -> task.mobileTaskId }
                    .toList()
            taskDataSource.findByTaskId(mobileTaskIds, object : LoadDataCallback<List<Task>> {
                override fun onSuccess(data: List<Task>?) {

                    // Uses the same rule as tasksToClean. If every task is archived and no purge
                    // is running, delete receives an empty list.
                    val tasksForDeletion: List<Task>
                    if (isPurging) {
                        tasksForDeletion = tasks
                    } else {
                        tasksForDeletion = tasks.asSequence()
                                .filter { task -> !task.isArchive }
                                .toList()
                    }

                    taskDataSource.delete(tasksForDeletion, object : LoadDataCallback<List<Task>> {
                        override fun onSuccess(data: List<Task>?) {
                            if (data != null) {
                                Logger.i(TAG, "Successfully deleted task. Count: ${data.size}")
                                // The reported list is the one the data source returns, not the
                                // list that was requested.
                                useCaseCallback?.onSuccess(UseCaseResponse(Response.newInstance(data)))
                            } else {
                                useCaseCallback?.onFailure(Exception("Failed to delete task(s). Count: ${tasks.size}"))
                            }
                        }

                        override fun onFailure(e: Exception) {
                            useCaseCallback?.onFailure(e)
                        }
                    })
                }

                override fun onFailure(e: Exception) {
                    useCaseCallback?.onFailure(e)
                }
            })
        }
    }

    /**
     * Deletes by mobileTaskId. Images are removed afterwards, using the Task objects the data
     * source returns. A null result is reported as success with an empty list rather than as a
     * failure. Update details are not touched on this path.
     */
    private fun deleteByTaskViewModels(tasks: List<TaskListItemViewModel>) {
        taskDataSource.deleteByIds(tasks.map { task -> task.mobileTaskId }, object : LoadDataCallback<List<Task>> {
            override fun onSuccess(data: List<Task>?) {
                if (data != null) {
                    deleteImages(data)
                    Logger.i(TAG, "Successfully deleted task. Count: ${data.size}")
                    useCaseCallback?.onSuccess(UseCaseResponse(Response.newInstance(data)))
                } else {
                    useCaseCallback?.onSuccess(UseCaseResponse(Response.newInstance(emptyList())))
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to delete task(s). Count: ${tasks.size}", e)
                useCaseCallback?.onFailure(e)
            }
        })
    }

    /**
     * Stubs carry no forms, so their images cannot be collected before deletion. Update details
     * are removed by task first. The tasks are then deleted by id, and images are cleared using
     * the tasks the data source returns.
     */
    private fun deleteByStubs(tasks: List<Task>) {
        val updateDetailCallback = object : LoadDataCallback<List<Task>> {
            override fun onSuccess(data: List<Task>?) {
                Logger.i(TAG, "Successfully deleted task action update detail(s). Count: ${data?.size}")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to delete task action update detail for task stubs.", e)
            }
        }
        taskActionUpdateDetailDataSource.deleteByTask(tasks, updateDetailCallback)

        taskDataSource.deleteByIds(tasks.map { task -> task.mobileTaskId }, object : LoadDataCallback<List<Task>> {
            override fun onSuccess(data: List<Task>?) {
                if (data != null) {
                    deleteImages(data)
                    Logger.i(TAG, "Successfully deleted task. Count: ${data.size}")
                    useCaseCallback?.onSuccess(UseCaseResponse(Response.newInstance(data)))
                } else {
                    // As on the view model path, a null result becomes a success with an empty
                    // list.
                    useCaseCallback?.onSuccess(UseCaseResponse(Response.newInstance(emptyList())))
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to delete task(s). Count: ${tasks.size}", e)
                useCaseCallback?.onFailure(e)
            }
        })
    }

    /**
     * Applies the single-task overload to each task in turn, so every task leads to its own file
     * delete call.
     */
    private fun deleteImages(tasks: List<Task>) {
        tasks.forEach { task ->
            deleteImages(task)
        }
    }

    /**
     * Gathers file names from forms, remarks and attachments into one list, then makes a single
     * delete call. If no names are found, the file data source is not called at all. The outcome
     * is only logged and never reaches the use case callback.
     */
    private fun deleteImages(task: Task) {
        val pictures = mutableListOf<String>()
        getImageOnForms(task, pictures)
        getImageOnRemarks(task, pictures)
        getMediaOnAttachment(task, pictures)

        if (pictures.isNotEmpty()) {
            Logger.i(TAG, "Deleting images for ${task.taskNumber}. Count: ${pictures.size}")
            fileDataSource.delete(pictures, object : LoadDataCallback<List<String>> {
                override fun onSuccess(data: List<String>?) {
                    Logger.i(TAG, "Successfully deleted task images. Count: ${data?.size}")
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Failed to delete image(s).", e)
                }
            })
        }
    }

    /**
     * A null attachments list adds nothing, and attachments whose mobileFileName is null are
     * skipped.
     */
    private fun getMediaOnAttachment(task: Task,
                                     filePaths: MutableList<String>) {
        task.attachments?.forEach { attachment ->
            attachment.mobileFileName?.apply {
                filePaths.add(this)
            }
        }
    }

    /**
     * Only fields whose type equals FieldType.PHOTO's intValue are read. Forms with null fields
     * and photo fields without an attachment or file name add nothing.
     */
    private fun getImageOnForms(task: Task,
                                filePaths: MutableList<String>) {
        val forms = task.forms!!
        forms.forEach { form ->
            form.fields?.asSequence()
                    ?.filter { formField -> FieldType.PHOTO.intValue == formField.type }
                    ?.forEach { formField ->
                        formField.attachment?.apply {
                            mobileFileName?.apply {
                                filePaths.add(this)
                            }
                        }
                    }
        }
    }

    /**
     * TextUtils.isEmpty rejects both null and empty names, which makes the !! on the next add
     * hold.
     */
    private fun getImageOnRemarks(task: Task,
                                  filePaths: MutableList<String>) {
        task.remarks!!.forEach { remark ->
            remark.attachment?.apply {
                if (!TextUtils.isEmpty(mobileFileName)) {
                    filePaths.add(mobileFileName!!)
                }
            }
        }
    }

    /**
     * The private setters mean only the factories below can fill a Request. Each factory sets one
     * input, and all other inputs stay null.
     */
    class Request {
        var taskList: List<Task>? = null
            private set
        var task: Task? = null
            private set
        var updateDetails: List<TaskActionUpdateDetail>? = null
            private set
        var taskListViewModels: List<TaskListItemViewModel>? = null
            private set
        /**
         * Read only on the task-list path. When it is false, archived tasks and their files and
         * details are kept.
         */
        var isPurgingTriggered: Boolean = false
            private set

        companion object {

            fun newInstance(task: Task): Request {
                return Request().apply {
                    this.task = task
                }
            }

            /**
             * The default of false means a plain call never deletes archived tasks.
             */
            fun newInstance(tasks: List<Task>, isPurgingTriggered: Boolean = false): Request {
                return Request().apply {
                    this.taskList = tasks
                    this.isPurgingTriggered = isPurgingTriggered
                }
            }

            fun newInstanceWithTaskListViewModels(taskListViewModels: List<TaskListItemViewModel>): Request {
                return Request().apply {
                    this.taskListViewModels = taskListViewModels
                }
            }

            fun newInstanceWithUpdateDetails(updateDetails: List<TaskActionUpdateDetail>): Request {
                return Request().apply {
                    this.updateDetails = updateDetails
                }
            }
        }
    }

    /**
     * Exactly one field is set per factory. The task and task-list forms come from task deletions,
     * and the update-details form comes only from the update-detail path.
     */
    class Response {
        var task: Task? = null
            private set
        var taskList: List<Task>? = null
            private set
        var updateDetails: List<TaskActionUpdateDetail>? = null
            private set

        companion object {

            fun newInstance(task: Task): Response {
                return Response().apply {
                    this.task = task
                }
            }

            fun newInstance(tasks: List<Task>): Response {
                return Response().apply {
                    this.taskList = tasks
                }
            }

            fun newInstanceWithUpdateDetails(updateDetails: List<TaskActionUpdateDetail>): Response {
                return Response().apply {
                    this.updateDetails = updateDetails
                }
            }
        }
    }
}
