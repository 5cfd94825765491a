/*
 * ORMLite row for a template, keyed and indexed by id, that carries its fields as a child
 * collection; equality and hashing use id alone.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable

/**
 * Stored template together with its fields.
 */
@DatabaseTable(tableName = "template")
class Template {
    @DatabaseField(columnName = "id", id = true, index = true)
    lateinit var id: String

    @DatabaseField
    var lastModifiedDate: String? = null
        private set

    @DatabaseField
    lateinit var title: String
    /**
     * Eagerly loads the TemplateField rows whose template column points here, nesting up to three
     * levels; only this class can replace the collection.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 3, foreignFieldName = "template")
    var fields: Collection<TemplateField>? = null
        private set

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val template = o as Template

        return id == template.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
