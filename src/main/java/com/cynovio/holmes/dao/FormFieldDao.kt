/*
 * FormField data access keyed by Int, with a batch update and a field lookup across several forms.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.FormField

import java.sql.SQLException

/**
 *
 *
 * FormFieldDao for repository FormField
 */
interface FormFieldDao : DaoTemplate<FormField, Int> {
    @Throws(SQLException::class)
    fun updateNoRecurse(fields: List<FormField>)
    /**
     * Returns a nullable FormField for the given field id among the listed form ids.
     */
    @Throws(SQLException::class)
    fun findFieldFromForms(formIds: List<String>, fieldId: String): FormField?
}
