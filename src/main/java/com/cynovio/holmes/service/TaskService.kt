/*
 * Decides whether a task or its form may be edited under a TaskScreen, and builds localized
 * success messages that list quoted task numbers. All three edit checks share one rule: the screen
 * must exist and allow form editing, and the task's status must appear in the screen's formEdited
 * values. Only the Task overload of isTaskEditable also rejects archived tasks. The message
 * builders need a non-null context, choose a singular or plural string resource by list size, and
 * fill it with MessageFormat.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.commons.util.LanguageUtil
import com.cynovio.holmes.domain.usecase.task.TaskToTaskListItemViewModelTransformer
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.util.InjectionCore

import java.text.MessageFormat

@Deprecated("")
class TaskService : HolmesService() {

    /**
     * Cached ServiceTypeService.
     */
    var serviceTypeService: ServiceTypeService? = null

    private val transformer =
        TaskToTaskListItemViewModelTransformer(InjectionCore.provideServiceTypeDataSource())

    /**
     * Whether or not the task can be edited
     *
     * @param taskStatus status
     * @param taskScreen task screen
     * @return whether the task can be edited
     */
    fun isTaskEditable(taskStatus: String?, taskScreen: TaskScreen?): Boolean {
        if (taskScreen == null)
            return false

        var taskEditable = taskScreen.isAllowedToEditForm

        if (taskEditable)
            // formEdited must be non-null whenever editing is allowed. With formEdited ["open",
            // "assigned"], status "assigned" gives true and "closed" gives false.
            taskEditable = listOf(*taskScreen.formEdited!!).contains(taskStatus)

        return taskEditable
    }

    /**
     * Whether or not the task can be edited
     *
     * @param task task
     * @param taskScreen task screen
     * @return whether the task can be edited
     */
    fun isTaskEditable(task: Task?, taskScreen: TaskScreen?): Boolean {
        if (taskScreen == null)
            return false

        // A set archiveDate makes the task read-only whatever the screen allows. A null task
        // passes this check but then looks up a null status.
        if (task?.archiveDate != null)
            return false

        var taskEditable = taskScreen.isAllowedToEditForm

        if (taskEditable)
            taskEditable = listOf(*taskScreen.formEdited!!).contains(task?.taskStatus)

        return taskEditable
    }

    /**
     * Whether or not the form can be edited
     *
     * @param task task
     * @return whether the form can be edited
     */
    fun isFormEditable(task: Task, taskScreen: TaskScreen?): Boolean {
        if (taskScreen == null)
            return false

        var taskEditable = taskScreen.isAllowedToEditForm

        if (taskEditable)
            taskEditable = listOf(*taskScreen.formEdited!!).contains(task.taskStatus)

        return taskEditable
    }


    /**
     * Uses "application" wording when the screen allows creating tasks and "task" wording
     * otherwise. Exactly one item picks the singular resource, and every other size, including
     * zero, picks the plural.
     */
    fun buildPendingSyncQueueSuccessMessage(
        tasks: List<TaskListItemViewModel>,
        taskScreen: TaskScreen
    ): String {
        var successMessageStub: String? = null

        if (taskScreen.isAllowedToCreateTask)
            if (tasks.size == 1)
                successMessageStub = context!!.resources.getString(R.string.application_queued_outgoing)
            else
                successMessageStub =
                    context!!.resources.getString(R.string.applications_queued_outgoing)
        else
            if (tasks.size == 1)
                successMessageStub = context!!.resources.getString(R.string.task_queued_outgoing)
            else
                successMessageStub = context!!.resources.getString(R.string.tasks_queued_outgoing)

        // The quoted task-number list is passed as the only format argument.
        return MessageFormat.format(successMessageStub, getTaskNumbersCSVFromListOfTasksModel(tasks))
    }

    fun buildTaskActionSuccessMessage(action: String, tasks: List<Task>): String {
        var successMessageStub: String? = null

        if (tasks.size == 1)
            successMessageStub = context!!.resources.getString(R.string.msg_taskdetail_action_applied_on_task)
        else
            successMessageStub =
                context!!.resources.getString(R.string.msg_taskdetail_action_applied_on_tasks)

        // The quoted task numbers are the first format argument and the past tense of the action
        // is the second.
        return MessageFormat.format(successMessageStub, getTaskNumbersCSVFromListOfTasks(tasks), LanguageUtil.toPastTense(action))
    }

    /**
     * The early return on an empty list keeps the trailing delete from running on an empty builder
     * with a negative start index. Numbers 12 and 34 build "12", "34", with a trailing ", " that
     * the delete removes. A null taskNumber is appended as null text.
     */
    private fun getTaskNumbersCSVFromListOfTasksModel(tasks: List<TaskListItemViewModel>): String {
        if (tasks.isEmpty())
            return HolmesPreferences.EMPTY_STRING

        val stringBuilder = StringBuilder()

        for (task in tasks) {
            stringBuilder.append("\"")
            stringBuilder.append(task.taskNumber)
            stringBuilder.append("\"")

            stringBuilder.append(", ")
        }

        return stringBuilder.delete(stringBuilder.length - 2, stringBuilder.length).toString()
    }

    /**
     * Same quoting and trailing-separator removal as the view-model variant, but reads taskNumber
     * from Task objects.
     */
    private fun getTaskNumbersCSVFromListOfTasks(tasks: List<Task>): String {
        if (tasks.isEmpty())
            return HolmesPreferences.EMPTY_STRING

        val stringBuilder = StringBuilder()

        for (task in tasks) {
            stringBuilder.append("\"")
            stringBuilder.append(task.taskNumber)
            stringBuilder.append("\"")

            stringBuilder.append(", ")
        }

        return stringBuilder.delete(stringBuilder.length - 2, stringBuilder.length).toString()
    }


    companion object {
        private val TAG = "TaskService"
    }
}
