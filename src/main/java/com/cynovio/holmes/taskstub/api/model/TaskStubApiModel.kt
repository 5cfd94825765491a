/*
 * API-side task stub whose id and task number default to empty strings.
 */
package com.cynovio.holmes.taskstub.api.model

class TaskStubApiModel(
    val id: String = "",
    val taskNumber: String = ""
)
