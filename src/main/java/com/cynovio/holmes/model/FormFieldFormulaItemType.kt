package com.cynovio.holmes.model

/**
 * Codes for formula term kinds: operation 0, field 1, constant 2.
 */
enum class FormFieldFormulaItemType(val value: Int) {
    Operation(0),
    Field(1),
    Constant(2);

    /**
     * This is a member, not a companion, function, so calling it needs an existing constant;
     * unknown codes return null.
     */
    fun findByValue(value: Int): FormFieldFormulaItemType? {
        for (v in values()) {
            if (v.value == value) {
                return v
            }
        }
        return null
    }
}
