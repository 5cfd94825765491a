/*
 * Remark data access keyed by Int, with lookups by mobile task id and by web remark id.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Remark

import java.sql.SQLException

/**
 *
 *
 * RemarkDao for repository Remark
 */
interface RemarkDao : DaoTemplate<Remark, Int> {
    /**
     * Returns a list, unlike the single nullable Remark from findByWebRemarkId.
     */
    @Throws(SQLException::class)
    fun findByMobileTaskId(taskMobileId: Int): List<Remark>
    @Throws(SQLException::class)
    fun findByWebRemarkId(webFormId: String): Remark?
}
