/*
 * Declares TemplateInfo access with String keys: bulk delete and latest modification date lookup.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TemplateInfo
import java.sql.SQLException

interface TemplateInfoDao : DaoTemplate<TemplateInfo, String> {
    /**
     * Takes any Collection, so callers can pass a list or a set.
     */
    @Throws(SQLException::class)
    fun delete(templateInfos: Collection<TemplateInfo>)
    @Throws(SQLException::class)
    fun findLatestModifiedDate(templateInfoIds: List<String>): String?
}
