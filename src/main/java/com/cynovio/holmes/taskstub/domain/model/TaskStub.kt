/*
 * Domain model that pairs a task's id with its task number.
 */
package com.cynovio.holmes.taskstub.domain.model

class TaskStub(
    val id: String,
    val taskNumber: String
)
