/*
 * Converts an API task stub into a domain TaskStub, copying both fields unchanged.
 */
package com.cynovio.holmes.taskstub.api.model

import com.cynovio.holmes.taskstub.domain.model.TaskStub

fun TaskStubApiModel.toTaskStub(): TaskStub = TaskStub(
    id,
    taskNumber
)
