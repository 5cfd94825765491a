/*
 * Wraps a form field and turns its formula items into an equation string and a list of the field
 * ids the formula refers to. The equation getter rebuilds the string on every read and returns an
 * empty string when there is no formula.
 */
package com.cynovio.holmes.domain.model

import com.cynovio.holmes.model.FormFieldFormulaItemType
import com.cynovio.holmes.model.repo.FormField

class FormFieldDomain(val formField: FormField) {

    var value : String? = null

    /**
     * The string is built left to right, so parentheses force the items to be evaluated in order.
     * For example, Field a, Operation +, Field b, Operation *, Constant 2 gives vara+varb, which
     * is wrapped to (vara+varb) before * is added. It ends as (vara+varb)*2, with no final wrap
     * because no item follows.
     */
    val equation: String get() {
        if (formField.formula != null) {
            var sumFields = 0
            val finalEquation = StringBuilder()
            val formula = formField.formula!!
            val equations = formula.equation
            // Iterates over a copy of the equation list.
            val iterator = ArrayList(equations).iterator()
            while (iterator.hasNext()) {
                val formFieldFormulaItem = iterator.next()
                val formulaItemValue = formFieldFormulaItem.value
                if (formFieldFormulaItem.type == FormFieldFormulaItemType.Field.value || formFieldFormulaItem.type == FormFieldFormulaItemType.Constant.value) {
                    sumFields++
                }
                if (formFieldFormulaItem.type == FormFieldFormulaItemType.Field.value) {
                    finalEquation.append(PREFIX)
                }
                finalEquation.append(formulaItemValue)
                // Wraps everything built so far once at least two operands are present
                if (sumFields >= 2 && iterator.hasNext() && formFieldFormulaItem.type != FormFieldFormulaItemType.Operation.value) {
                    encloseParenthesis(finalEquation)
                }
            }
            return finalEquation.toString()
        }
        return ""
    }

    /**
     * Collects the values of Field items only, in formula order, skipping null values and keeping
     * duplicates.
     */
    fun getTemplateFieldIds(): List<String> {
        val templateFieldIds: MutableList<String> = ArrayList()
        val formula = formField.formula
        val equation = formula?.equation
        if (equation != null) {
            for (item in equation) {
                val value = item.value
                if (value != null && item.type == FormFieldFormulaItemType.Field.value) {
                    templateFieldIds.add(value)
                }
            }
        }
        return templateFieldIds
    }

    private fun encloseParenthesis(sb: StringBuilder) {
        sb.insert(0, "(")
        sb.insert(sb.length, ")")
    }

    companion object {
        val PREFIX = "var"
    }

}
