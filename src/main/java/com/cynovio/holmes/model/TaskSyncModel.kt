/*
 * Groups the task stubs inserted and updated and the tasks deleted in one sync.
 */
package com.cynovio.holmes.model

import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.taskstub.domain.model.TaskStub

class TaskSyncModel {
    var inserted: List<TaskStub>? = ArrayList()
    var deleted: List<Task>? = ArrayList()
    var updated: List<TaskStub>? = ArrayList()
}
