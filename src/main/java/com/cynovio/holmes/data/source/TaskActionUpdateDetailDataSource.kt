package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

/**
 * find is overloaded. A single Boolean selects the isPending form, not isOnline; the isOnline
 * filter needs the two-argument form.
 */
interface TaskActionUpdateDetailDataSource {
    fun find(callback: LoadDataCallback<List<TaskActionUpdateDetail>>)

    fun find(id: Int, callback: LoadDataCallback<TaskActionUpdateDetail>)

    fun find(isPending: Boolean, callback: LoadDataCallback<List<TaskActionUpdateDetail>>)

    fun find(isOnline: Boolean, isPending: Boolean, callback: LoadDataCallback<List<TaskActionUpdateDetail>>)

    /**
     * This takes the Int mobile task id, whereas findByWebId takes the String web task id.
     */
    fun findByMobileId(mobileTaskId: Int, callback: LoadDataCallback<TaskActionUpdateDetail>)

    fun findByWebId(taskId: String, callback: LoadDataCallback<TaskActionUpdateDetail>)

    /**
     * There may be a case where the TaskActionUpdateDetail needs to be deleted. Such scenario arises when the task being added has been deleted.
     */
    fun delete(taskActionUpdateDetails: List<TaskActionUpdateDetail>, callback: LoadDataCallback<List<TaskActionUpdateDetail>>)

    /**
     * The single and list forms of delete and deleteByTask mirror each other. Each callback's type
     * matches what was passed in.
     */
    fun delete(taskActionUpdateDetail: TaskActionUpdateDetail, callback: LoadDataCallback<TaskActionUpdateDetail>)

    /**
     * Delete the details belonging to the given tasks
     */
    fun deleteByTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>)

    fun deleteByTask(task: Task, callback: LoadDataCallback<Task>)

    /**
     * Creating taskActionUpdateDetail along with the taskActionUpdate in one single transaction operation
     */
    fun saveTaskActionUpdateDetail(taskActionUpdateDetail: TaskActionUpdateDetail, callback: LoadDataCallback<TaskActionUpdateDetail>)

    /**
     * Only saveTaskActionUpdateDetail is documented as saving inside one transaction together with
     * the taskActionUpdate.
     */
    fun create(taskActionUpdateDetail: TaskActionUpdateDetail, callback: LoadDataCallback<TaskActionUpdateDetail>)

}
