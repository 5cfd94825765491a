/*
 * Turns tasks into task list item view models by loading each task's service type and building the
 * item with that type's group. Each public method gathers the ids, makes one lookup, and in the
 * success callback maps the matching tasks and passes them to the caller's callback. A lookup
 * failure is passed on unchanged. The sort date is picked from the task's dates using the sort
 * field held in the local settings singleton. Task and TaskInfo go through two parallel mappers
 * with the same rules.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskInfo
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.util.DateTimeUtil
import java.util.Date

/**
 * Holds only the service type source; every conversion reports through a callback rather than a
 * return value.
 */
class TaskToTaskListItemViewModelTransformer(
    private val serviceTypeDataSource: ServiceTypeDataSource
    ) {

    /**
     * Results keep the input order. A task whose service type id is null, or is not returned by
     * the lookup, is left out, so the list can be shorter than the input. With a null callback the
     * mapping still runs but nothing is reported.
     */
    fun convertTasksToTaskListItems(tasks: List<Task>, useCaseCallback: UseCaseCallback<in UseCaseResponse<List<TaskListItemViewModel>>>?) {
        // The set removes duplicates, so three tasks sharing one type ask for that id once.
        val serviceTypeIds = tasks.mapNotNull { it.serviceTypeId }.toSet()
        // Filled only inside onSuccess and belongs to this call alone.
        val taskListItems = mutableListOf<TaskListItemViewModel>()

        serviceTypeDataSource.findByIds(serviceTypeIds, object : LoadDataCallback<List<ServiceType>> {
            override fun onSuccess(data: List<ServiceType>?) {
                // A null result becomes an empty map, which drops every task and reports an empty
                // list.
                val serviceTypeMap = data?.associateBy { it.id } ?: emptyMap<String?, ServiceType>()

                tasks.forEach { task ->
                    serviceTypeMap[task.serviceTypeId]?.let { serviceType ->
                        taskListItems.add(map(task, serviceType))
                    }
                }

                useCaseCallback?.onSuccess(UseCaseResponse(taskListItems))
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }

    /**
     * Same flow as convertTasksToTaskListItems, but for TaskInfo records mapped through
     * mapTaskInfo.
     */
    fun convertTaskInfoToTaskListItems(tasks: List<TaskInfo>, useCaseCallback: UseCaseCallback<in UseCaseResponse<List<TaskListItemViewModel>>>?) {
        val serviceTypeIds = tasks.mapNotNull { it.serviceTypeId }.toSet()
        val taskListItems = mutableListOf<TaskListItemViewModel>()

        serviceTypeDataSource.findByIds(serviceTypeIds, object : LoadDataCallback<List<ServiceType>> {
            override fun onSuccess(data: List<ServiceType>?) {
                val serviceTypeMap = data?.associateBy { it.id } ?: emptyMap<String?, ServiceType>()

                tasks.forEach { task ->
                    serviceTypeMap[task.serviceTypeId]?.let { serviceType ->
                        taskListItems.add(mapTaskInfo(task, serviceType))
                    }
                }

                useCaseCallback?.onSuccess(UseCaseResponse(taskListItems))
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }

    /**
     * Requires a non-null serviceTypeId, because the !! throws before any lookup. If the lookup
     * succeeds with null data, the caller's callback gets neither onSuccess nor onFailure.
     */
    fun convertTaskToTaskListItem(task: Task, useCaseCallback: UseCaseCallback<in UseCaseResponse<TaskListItemViewModel>>?) {
        serviceTypeDataSource.findById(task.serviceTypeId!!, object : LoadDataCallback<ServiceType> {
            override fun onSuccess(data: ServiceType?) {
                val item = data?.let { map(task, it) }

                item?.let { useCaseCallback?.onSuccess(UseCaseResponse(it)) }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }

    /**
     * Throws if the service type has no group, if the group lacks a name or task number prefix, or
     * if the task has no display text.
     */
    private fun map(task: Task, serviceType: ServiceType): TaskListItemViewModel {
        // The sort field is read again for each task mapped.
        val settingsDataSource = SettingsLocalDataSource.getInstance()

        // Active tasks sort by the configured field; archived ones by submission time.
        val taskFormattedDate: Date? = when {
            settingsDataSource.taskListSortField == TaskListSortField.ASSIGNED_DATE &&
                    task.archiveDate == null -> task.assignedDate?.let { DateTimeUtil.parseDate(it) }
            settingsDataSource.taskListSortField == TaskListSortField.DUE_DATE &&
                    task.archiveDate == null -> task.dueDate?.let { DateTimeUtil.parseDate(it) }
            // Example: with sort field DUE_DATE and no archive date, dueDate is parsed with
            // parseDate. With an archive date, submittedDate is parsed with parseDateTime whatever
            // the setting. With any other sort field, an active task falls back to
            // mobileLastModifiedDate. A null source date leaves the sort date null.
            task.archiveDate != null -> task.submittedDate?.let { DateTimeUtil.parseDateTime(it) }
            else -> task.mobileLastModifiedDate?.let { DateTimeUtil.parseDateTime(it) }
        }

        val group = serviceType.group
        val addressStr = task.dispatchAddress?.toString()
        // A null address and an address whose text is blank both give false.
        val hasAddress = !addressStr.isNullOrBlank()

        // The task number fills both the task id and the task number fields, and pending submit is
        // true only while sync status is Started.
        return TaskListItemViewModel.Builder()
            .setServiceGroupBackgroundColor(group?.backgroundColor)
            .setServiceGroup(group?.name!!)
            .setTaskId(task.taskNumber)
            .setMobileTaskId(task.mobileTaskId)
            .setTaskStatus(task.taskStatus)
            .setDisplayText(task.displayText!!)
            .setSortDate(taskFormattedDate)
            .setTaskNumber(task.taskNumber)
            .setIsStub(task.isStub)
            .setIsValid(task.isValid)
            .setHasAttachment(task.hasAttachment)
            .setPriority(task.priority)
            .setTaskNumberPrefix(serviceType.group?.taskNumberPrefix!!)
            .setDispatchDate(task.dispatchDate)
            .setIsPendingSubmit(task.syncStatus == Task.SyncStatus.Started)
            .setHasDispatchAddress(hasAddress)
            .build()
    }

    /**
     * Mirrors map for TaskInfo, with the same null requirements and sort date rules; sync status
     * is read through getSyncStatus.
     */
    private fun mapTaskInfo(task: TaskInfo, serviceType: ServiceType): TaskListItemViewModel {
        val settingsDataSource = SettingsLocalDataSource.getInstance()

        // Active tasks sort by the configured field; archived ones by submission time.
        val taskFormattedDate: Date? = when {
            settingsDataSource.taskListSortField == TaskListSortField.ASSIGNED_DATE &&
                    task.archiveDate == null -> task.assignedDate?.let { DateTimeUtil.parseDate(it) }

            settingsDataSource.taskListSortField == TaskListSortField.DUE_DATE &&
                    task.archiveDate == null -> task.dueDate?.let { DateTimeUtil.parseDate(it) }

            task.archiveDate != null -> task.submittedDate?.let { DateTimeUtil.parseDateTime(it) }

            else -> task.mobileLastModifiedDate?.let { DateTimeUtil.parseDateTime(it) }
        }

        val group = serviceType.group
        val addressStr = task.dispatchAddress?.let { it.toString() }
        val hasAddress = !addressStr.isNullOrBlank()

        return TaskListItemViewModel.Builder()
            .setServiceGroupBackgroundColor(group?.backgroundColor)
            .setServiceGroup(group?.name!!)
            .setTaskId(task.taskNumber)
            .setMobileTaskId(task.mobileTaskId)
            .setTaskStatus(task.taskStatus)
            .setDisplayText(task.displayText!!)
            .setSortDate(taskFormattedDate)
            .setTaskNumber(task.taskNumber)
            .setIsStub(task.isStub)
            .setIsValid(task.isValid)
            .setHasAttachment(task.hasAttachment)
            .setPriority(task.priority)
            .setTaskNumberPrefix(serviceType.group?.taskNumberPrefix!!)
            .setDispatchDate(task.dispatchDate)
            .setIsPendingSubmit(task.getSyncStatus() == Task.SyncStatus.Started)
            .setHasDispatchAddress(hasAddress)
            .build()
    }
}
