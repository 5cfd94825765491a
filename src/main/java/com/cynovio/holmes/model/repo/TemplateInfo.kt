/*
 * Stores a template's summary row, keyed by id, and treats two instances as the same template when
 * their ids match.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "templateInfo")
class TemplateInfo {
    @DatabaseField(id = true)
    var id: String? = null
        private set
    @DatabaseField
    var description: String? = null
        private set
    @DatabaseField
    var title: String? = null
        private set
    @DatabaseField
    var lastModifiedDate: String? = null
        private set

    /**
     * Only id is compared, so two rows with the same id but different titles or dates are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as TemplateInfo?

        return id == that!!.id
    }

    /**
     * The id must be set before the object is hashed, for example in a HashSet, because !! throws
     * NullPointerException on a null id.
     */
    override fun hashCode(): Int {
        return id!!.hashCode()
    }
}
