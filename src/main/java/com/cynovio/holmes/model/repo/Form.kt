/*
 * An ORMLite-persisted form that holds a title, sequence, dates and an eagerly loaded collection
 * of FormField rows linked back through their "form" field, plus a foreign Task reference.
 * isFirstElementNotHeader1 orders a copy of those fields with FieldComparator and tests the first
 * one's type.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.presentation.FieldComparator
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable
import java.util.Collections
import java.util.Date

@DatabaseTable(tableName = "form")
class Form : Serializable {
    @DatabaseField
    lateinit var templateId: String
    @DatabaseField
    lateinit var title: String
    @DatabaseField
    var sequence: Int = 0
    @ForeignCollectionField(eager = true, foreignFieldName = "form")
    var fields: Collection<FormField>? = null
    @DatabaseField(dataType = DataType.DATE_LONG)
    var createdDate: Date? = null
    @DatabaseField(dataType = DataType.DATE_LONG)
    var lastModifiedDate: Date? = null
    @DatabaseField(unique = true)
    var id: String? = null
    /**
     * Database-generated key, separate from the unique string id, and skipped by Java
     * serialization along with task.
     */
    @Transient
    @DatabaseField(generatedId = true)
    var formMobileId: Int = 0
    @Transient
    @DatabaseField(columnName = "taskId", foreign = true)
    var task: Task? = null

    val isFirstElementNotHeader1: Boolean
        get() {

            // Sorting a copy leaves the stored collection's order untouched; a null fields
            // collection throws here.
            val list = ArrayList(this.fields!!)
            Collections.sort(list, FieldComparator())
            if (list.isNotEmpty()) {
                val field = list[0]
                return FieldType.HEADER1.intValue != field.type
            }

            // A form with no fields counts as not starting with HEADER1.
            return true
        }

    fun setFields(fields: List<FormField>) {
        this.fields = fields
    }

    companion object {
        private val serialVersionUID = -2749382995048935554L
    }

}
