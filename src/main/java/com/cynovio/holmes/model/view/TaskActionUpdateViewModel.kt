package com.cynovio.holmes.model.view

import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

/**
 * JSON body of the task-action-update part of a task submission: {"details":[...]}.
 */
class TaskActionUpdateViewModel {
    var details: List<TaskActionUpdateDetail>? = null
}
