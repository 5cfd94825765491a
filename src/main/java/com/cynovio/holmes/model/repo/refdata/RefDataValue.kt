package com.cynovio.holmes.model.repo.refdata

import com.cynovio.holmes.model.RefDataValueParentLink
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

// This is an individual piece of value information, in reference data
@DatabaseTable(tableName = "refDataValue")
class RefDataValue {
    // Column ID (FK to refDataColumn)
    @DatabaseField
    private lateinit var columnId: String
    // ID - unique ID
    @DatabaseField(id = true)
    var id: String? = null
    // Transient data holder
    var parentLink: RefDataValueParentLink? = null
    // Row ID (FK to refDataRow)
    @DatabaseField
    var rowId: String? = null
        /**
         * Only code inside this class or ORMLite's reflection can change the row link.
         */
        private set
    @Transient
    @DatabaseField
    var parentRowId: String? = null
    @Transient
    @DatabaseField
    var parentValueId: String? = null
    @DatabaseField
    var tenantId: String? = null
    // Value
    @DatabaseField
    var value: String? = null

    /**
     * Equality uses id alone, so two values with null ids compare equal and other fields are
     * ignored.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as RefDataValue?

        return if (if (id != null) id != that!!.id else that!!.id != null) false else true
    }

    /**
     * A null id hashes to 0, which stays consistent with equals.
     */
    override fun hashCode(): Int {
        return if (id != null) id!!.hashCode() else 0
    }
}
