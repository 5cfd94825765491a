/*
 * Form data access keyed by Int, adding lookups by web form id and by mobile task id.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Form

import java.sql.SQLException

/**
 *
 *
 * FormDao for repository Form
 */
interface FormDao : DaoTemplate<Form, Int> {
    @Throws(SQLException::class)
    fun findByWebFormId(webFormId: String): Form?
    @Throws(SQLException::class)
    fun deleteByMobileTaskId(mobileTaskId: Int)
    @Throws(SQLException::class)
    fun findByMobileTaskId(mobileTaskId: Int): List<Form>
    /**
     * This overload adds a cascade flag beside the inherited save(src: T).
     */
    @Throws(SQLException::class)
    fun save(form: Form, cascade: Boolean)
}
