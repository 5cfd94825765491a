/*
 * Holds one task list filter choice: a prefix, a service group name and its optional id.
 */
package com.cynovio.holmes.presentation.tasklist.domain

class TaskListFiltersViewModel(val prefix: String,
                               val serviceGroup: String,
                               val serviceGroupId: String?)
