/*
 * Serializable formula holding an expression string and its equation as formula items.
 */
package com.cynovio.holmes.model

import java.io.Serializable

class FormFieldFormula : Serializable {
    val expression: String? = null
    val equation: Collection<FormFieldFormulaItem>? = null
}
