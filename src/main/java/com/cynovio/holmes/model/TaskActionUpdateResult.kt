/*
 * Holds the outcome of one task action, with its correlation id, result code, updated task and
 * per-field results.
 */
package com.cynovio.holmes.model

import com.cynovio.holmes.model.repo.Task

class TaskActionUpdateResult {
    val action: String? = null
    val correlationId: String? = null
    val result: Int = 0
    val updatedTask: Task? = null
    val formFieldResult: List<FormFieldActionUpdateResult>? = null

    override fun toString(): String {

        var taskId: String? = "[Missing]"
        if (updatedTask != null) {
            taskId = updatedTask.id
        }
        // An unknown code gives null, so the raw number is printed instead; for example, 3 prints
        // Success and 9 prints 9. A missing task shows as [Missing].
        val updateResult = TaskUpdateResult.findByValue(result)

        return "Action: " + action + ", Correlation ID: " + correlationId +
                ", Result" + (updateResult?.stringValue ?: result.toString()) + ", Task ID " + taskId
    }
}
