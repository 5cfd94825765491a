/*
 * Declares access to TaskScreen rows with String keys, including full replacement, permission
 * lookup and lookup by URL.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TaskScreen
import java.sql.SQLException

interface TaskScreenDao : DaoTemplate<TaskScreen, String> {
    fun replaceAll(taskScreenList: List<TaskScreen>)
    /**
     * findAssignedTaskScreenPermission may return null, but findByUrl declares a non-null
     * TaskScreen.
     */
    @Throws(SQLException::class)
    fun findAssignedTaskScreenPermission(): TaskScreen?
    @Throws(SQLException::class)
    abstract fun findByUrl(url: String): TaskScreen
}
