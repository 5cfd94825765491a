/*
 * Serializable formula term with an integer type code and a string value.
 */
package com.cynovio.holmes.model

import java.io.Serializable

class FormFieldFormulaItem : Serializable {
    val type = 0
    val value: String? = null
}
