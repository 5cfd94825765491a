/*
 * Declares access to Template rows with String keys: lookup by many ids, latest modification date
 * and batch execution.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Template
import java.sql.SQLException

interface TemplateDao : DaoTemplate<Template, String> {
    @Throws(SQLException::class)
    fun findAll(templateIds: List<String>): List<Template>
    /**
     * Returns the latest modified date as a nullable String, not a Date.
     */
    @Throws(SQLException::class)
    fun findLatestModifiedDate(templateInfoIds: List<String>): String?
    fun callBatchTask(batchTasks: () -> Unit)
}
