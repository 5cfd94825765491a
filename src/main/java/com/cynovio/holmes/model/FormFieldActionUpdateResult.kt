/*
 * Read-only result record naming a template field, its label and an error message.
 */
package com.cynovio.holmes.model

class FormFieldActionUpdateResult {
    val templateFieldId: String? = null
    val errorMessage: String? = null
    val fieldLabel: String? = null
}
