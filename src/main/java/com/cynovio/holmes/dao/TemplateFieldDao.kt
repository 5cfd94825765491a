/*
 * Declares TemplateField access with String keys plus lookup by many ids.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TemplateField

interface TemplateFieldDao : DaoTemplate<TemplateField, String> {
    fun find(ids: List<String>): List<TemplateField>
}
