/*
 * Validates either one task or a list of task-list rows against the task screen whose id is held
 * in the session values. The screen is loaded first, and only then is the validation itself run. A
 * single task goes straight to TaskValidator, while list rows are first resolved to stored tasks
 * by their mobile task ids. Before success is reported, tasks that need missing-field confirmation
 * and tasks not allowed for submission are flagged invalid and saved. Precondition and lookup
 * failures go to useCaseCallback.onFailure, but failures while saving flags are only logged.
 */
package com.cynovio.holmes.domain.usecase.form

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.model.TaskValidationResult
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.validator.TaskValidator

class ValidateFormFieldsUseCase(private val taskValidator: TaskValidator,
                                 private val taskScreenRepository: TaskScreenDataSource,
                                 private val sessionValuesDataSource: SessionValuesDataSource,
                                 private val taskRepository: TaskDataSource) :
        UseCase<UseCaseRequest<ValidateFormFieldsUseCase.Request>,
                UseCaseResponse<TaskValidationResult>>(){

    companion object {
        val TAG: String = ValidateFormFieldsUseCase::class.java.simpleName
    }

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {

        val taskScreenId = sessionValuesDataSource.taskScreenId

        // A null, empty or whitespace-only id stops here, so the non-null assertion further down
        // cannot throw.
        if (taskScreenId.isNullOrBlank()) {
            useCaseCallback?.onFailure(Exception("Unable to validate form fields. Missing task screen"))
            return
        }

        // The request is rejected only when both inputs are missing, and an empty list counts as
        // missing.
        if(requestValues.requestValue.task == null && requestValues.requestValue.taskListViewModels.isNullOrEmpty()) {
            useCaseCallback?.onFailure(Exception("Unable to validate form fields. Missing task ot task list."))
            return
        }

        taskScreenRepository.findById(taskScreenId!!, object : LoadDataCallback<TaskScreen>{
            override fun onSuccess(data: TaskScreen?) {
                if (data == null) {
                    useCaseCallback?.onFailure(Exception("Unable to validate form fields. Taskscreen with id $taskScreenId not found."))
                    return
                }

                // When a request carries both a task and rows, the single task is validated first
                // and the rows second, each through its own path.
                requestValues.requestValue.task?.let { validateTask(it, data) }

                requestValues.requestValue.taskListViewModels?.let { if(it.isNotEmpty()) validateTasks(it, data) }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }


        })
    }

    private fun validateTask(task: Task, taskScreen: TaskScreen) {
        // The screen must have a url, because a null url throws NullPointerException at this
        // assertion.
        val result = taskValidator.validate(taskScreen.taskType, taskScreen.url!!, listOf(task))
        handleNotAllowedTaskAndTaskWithConfirmation(result)
        useCaseCallback?.onSuccess(UseCaseResponse(result))
    }

    private fun validateTasks(taskList: List<TaskListItemViewModel>, taskScreen: TaskScreen) {
        // Rows are mapped to their mobile task ids so that the validator receives Task objects
        // loaded from the repository rather than the view models.
        val tasksIds = taskList.map { it.mobileTaskId }
        taskRepository.findByTaskId(tasksIds, object : LoadDataCallback<List<Task>>{
            override fun onSuccess(output: List<Task>?) {
                // A null task list from the repository throws at this assertion instead of
                // reaching onFailure.
                val result =  taskValidator.validate(taskScreen.taskType, taskScreen.url!!, output!!)
                handleNotAllowedTaskAndTaskWithConfirmation(result)
                useCaseCallback?.onSuccess(UseCaseResponse(result))
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }

    private fun handleNotAllowedTaskAndTaskWithConfirmation(taskValidationResult: TaskValidationResult) {
        // The first counter only changes inside the lookup callback, so the warning below counts
        // those tasks only if findByTaskId calls back before it returns.
        var taskNotTobeSubmittedSize = 0
        var taskTobeSubmittedSize = 0
        // Tasks needing confirmation are reloaded by id and the reloaded copies are flagged,
        // whereas not-allowed tasks are flagged as passed in.
        val tasksIds = taskValidationResult.tasksForMissingFieldsConfirmation.map { it.mobileTaskId }
        taskRepository.findByTaskId(tasksIds, object : LoadDataCallback<List<Task>>{
            override fun onSuccess(data: List<Task>?) {
                taskNotTobeSubmittedSize += data?.size ?: 0
                data?.forEach{ setInvalidFlag(it) }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Task not set to invalid. Error while querying for Task.", e)
            }
        })

        if(taskNotTobeSubmittedSize > 0)  Logger.w(TAG, "There are $taskNotTobeSubmittedSize task(s) with missing mandatory fields for confirmation ")

        taskValidationResult.tasksNotAllowedToBeSubmitted.forEach{ setInvalidFlag(it); taskTobeSubmittedSize++ }

        if(taskTobeSubmittedSize > 0) Logger.w(TAG, "There are $taskTobeSubmittedSize task(s) with missing mandatory fields that are not allowed for submission.")
    }

    private fun setInvalidFlag(task: Task) {
        // The flag is set on the in-memory object before saving, so it stays false even when the
        // update fails.
        task.isValid = false
        taskRepository.updateNoRecurse(task, object: LoadDataCallback<Task>{
            override fun onSuccess(data: Task?) {
                Logger.d(TAG, "Task ${task.toLogString()} set to invalid.")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Task ${task.toLogString()} not set to invalid. Unable to save task", e)
            }


        })
    }

    /**
     * Built only through the two factories, because the setters are private, and each factory
     * fills exactly one of the two fields.
     */
    class Request {

        var task: Task? = null
            private set

        var taskListViewModels: List<TaskListItemViewModel>? = null
            private set

        companion object {

            fun newInstance(task: Task): Request {
                val request = Request()
                request.task = task
                return request
            }

            fun newInstanceWithTaskListViewModels(taskListViewModels: List<TaskListItemViewModel>): Request {
                val request = Request()
                request.taskListViewModels = taskListViewModels
                return request
            }

        }
    }
}
