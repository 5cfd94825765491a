package com.cynovio.holmes.model.repo.refdata

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable

// This is a list of textual options - used for loading dropdown lists or other data collection
@DatabaseTable(tableName = "refDataTable")
class RefDataTable {
    // A collection of available columns in the list of data
    @ForeignCollectionField(eager = true, foreignFieldName = "refDataTable")
    var columns: Collection<RefDataColumn>? = null
        /**
         * Only ORMLite fills this, on every query, through RefDataColumn's private refDataTable
         * field. Renaming that field breaks the link.
         */
        private set
    // Description
    @DatabaseField
    var description: String? = null
    // ID - unique ID
    @DatabaseField(id = true)
    var id: String? = null
    // Key column - one of the columns above, which will be used for "keys"
    @DatabaseField
    var keyColumnId: String? = null
    // Name - short name
    @DatabaseField
    var name: String? = null
    /**
     * A plain string column, not a foreign key, so ORMLite never checks it.
     */
    @DatabaseField
    var tenantId: String? = null

}
