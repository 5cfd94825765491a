package com.cynovio.holmes.util

import com.cynovio.holmes.model.repo.Form

/**
 * Helpers for the form screens.
 */
object FormUtil {

    /**
     * The mobileFieldId of the HEADER1 made up for a form that does not start with one. It is
     * worked out from the form's mobile id and the header title only, so every screen that makes
     * the header for the same form gets the same id, and it is negative, so it never equals the
     * (positive, generated) id of a stored field.
     */
    fun generateDummyHeaderId(form: Form, title: String?): Int {
        val hash = 31 * form.formMobileId + (title?.hashCode() ?: 0)
        return -((hash and Int.MAX_VALUE) % (Int.MAX_VALUE - 1) + 1)
    }
}
