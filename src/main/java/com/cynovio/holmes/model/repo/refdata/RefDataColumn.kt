package com.cynovio.holmes.model.repo.refdata

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

// This is a column of data in a lookup list
@DatabaseTable(tableName = "refDataColumn")
class RefDataColumn {
    // Description - user friendly text about what this column is for
    @DatabaseField
    var description: String? = null
    // ID - unique ID
    @DatabaseField(id = true)
    var id: String? = null
    // Is it a key field? i.e., are the selections in this column unique?
    @DatabaseField
    var isKey: Boolean = false
    // Is it required?
    @SerializedName(value = "required")
    @DatabaseField(columnName = "required")
    var isRequired: Boolean = false
    // Column name - short name for the column
    @DatabaseField
    var name: String? = null
    // For hierarchical sets, the field indicating which column is the parent relationship
    @DatabaseField
    var parentColumnId: String? = null
    // Reference data table that this column belongs to (FK to refDataTable)
    @DatabaseField(columnName = "refDataTableId", foreign = true)
    @Transient
    private var refDataTable: RefDataTable? = null
    // Reference data table ID that this column belongs to
    @DatabaseField
    var tableId: String? = null
    /**
     * A plain string column with no foreign key, so ORMLite never checks it against another table.
     */
    @DatabaseField
    var tenantId: String? = null
    // Column type
    @DatabaseField
    var type: Int = 0
}
