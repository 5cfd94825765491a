/*
 * Declares lookups of AuditLog rows with Int keys, by task id, by mobile task id or by task action
 * id.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.AuditLog
import java.sql.SQLException

interface TaskAuditLogDao : DaoTemplate<AuditLog, Int> {
    /**
     * The two max-mobile-id finders return one nullable AuditLog, while findByTaskActionId returns
     * a list.
     */
    @Throws(SQLException::class)
    fun findByTaskIdAndMaxMobileId(taskId: String): AuditLog?
    @Throws(SQLException::class)
    fun findByMobileTaskIdAndMaxMobileId(mobileId: Int): AuditLog?
    @Throws(SQLException::class)
    fun findByTaskActionId(taskActionId: Int): List<AuditLog>
}
