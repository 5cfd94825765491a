/*
 * Stores a template field's reference-data link in its own table, which TemplateField reaches
 * through its refData foreign column. The class is Serializable, so instances can also pass
 * through Java serialization.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable(tableName = "TemplateFieldRefData")
class TemplateFieldRefData : Serializable {
    @DatabaseField
    private lateinit var tableId: String

    @DatabaseField
    var isEmpty = false
    @DatabaseField
    var parentTemplateFieldId: String? = null
        private set
    @DatabaseField
    var linkId: String? = null
        private set
    @DatabaseField
    var hintId1: String? = null
        private set
    @DatabaseField
    var hintId2: String? = null
        private set
    @DatabaseField
    var columnId: String? = null
    /**
     * The database generates this row key, which is separate from tableId. Being transient, it is
     * left out of Gson JSON and of Java serialization.
     */
    @DatabaseField(generatedId = true)
    @Transient
    private var mobileId = 0
}
