/*
 * Collects the outcome of checking a batch of tasks by sorting each task into one of four buckets:
 * submit now, confirm missing fields, error, or not allowed. Each add method appends the task and
 * its task number to parallel lists. Callers then query the has methods to choose the next step.
 */
package com.cynovio.holmes.model

import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class TaskValidationResult {

    var taskWithError: MutableList<TaskListItemViewModel> = arrayListOf()
    /**
     * Shared by addToTasksWithError and addToTasksNotAllowedToBeSubmitted, so it holds task
     * numbers from both kinds of rejected task.
     */
    var tasksWithErrorString: MutableList<String> = arrayListOf()
    val tasksToBeSubmittedImmediately: MutableList<TaskListItemViewModel> = arrayListOf()
    val tasksToBeSubmittedImmediatelyTaskNumbers: MutableList<String> = arrayListOf()
    val tasksNotAllowedToBeSubmitted: MutableList<Task> = arrayListOf()
    val tasksForMissingFieldsConfirmation: MutableList<TaskListItemViewModel> = arrayListOf()
    var tasksForMissingFieldsConfirmationTaskNumbers: MutableList<String> = arrayListOf()
    var missingFormFields: MutableList<String> = arrayListOf()
    var formFieldsWithErrors: MutableList<String> = arrayListOf()

    fun addToTasksToBeSubmittedImmediately(task: TaskListItemViewModel) {
        tasksToBeSubmittedImmediatelyTaskNumbers.add(task.taskNumber)
        tasksToBeSubmittedImmediately.add(task)
    }

    fun addToTasksToBeSubmittedWithMissingFieldsConfirmation(task: TaskListItemViewModel) {
        tasksForMissingFieldsConfirmationTaskNumbers.add(task.taskNumber)
        tasksForMissingFieldsConfirmation.add(task)
    }

    fun addToTasksWithError(task: TaskListItemViewModel) {
        tasksWithErrorString.add(task.taskNumber)
        taskWithError.add(task)
    }

    /**
     * Records the number in tasksWithErrorString too, so hasTasksWithErrors also turns true for
     * tasks added here.
     */
    fun addToTasksNotAllowedToBeSubmitted(task: Task) {
        tasksWithErrorString.add(task.taskNumber)
        tasksNotAllowedToBeSubmitted.add(task)
    }

    /**
     * Checks the shared number list rather than taskWithError, so it counts both error and
     * not-allowed tasks.
     */
    fun hasTasksWithErrors(): Boolean {
        return tasksWithErrorString.isNotEmpty()
    }

    fun hasTasksNotAllowedToBeSubmitted(): Boolean {
        return tasksNotAllowedToBeSubmitted.isNotEmpty()
    }

    fun hasTasksForSubmission():Boolean{
        return tasksToBeSubmittedImmediately.isNotEmpty()
    }

    fun hasTasksForMissingFieldsConfirmation():Boolean{
        return tasksForMissingFieldsConfirmation.isNotEmpty()
    }

}
