/*
 * Declares access to TaskStatus rows with String keys: full replacement and lookup by label.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TaskStatus
import java.sql.SQLException

interface TaskStatusDao : DaoTemplate<TaskStatus, String> {
    @Throws(SQLException::class)
    fun replaceAll(taskStatusList: List<TaskStatus>)
    /**
     * Accepts a null label; the result may also be null.
     */
    @Throws(SQLException::class)
    fun findByLabel(label: String?): TaskStatus?
}
