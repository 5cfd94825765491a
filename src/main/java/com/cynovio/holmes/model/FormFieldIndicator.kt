package com.cynovio.holmes.model

/**
 * Maps indicator codes 1 and 2 to their constants.
 */
enum class FormFieldIndicator(val value: Int) {
    DueDate(1), DispatchAddress(2);

    companion object {
        fun fromInt(value: Int): FormFieldIndicator? {
            // Relies on each code being its ordinal plus one: 2 becomes index 1, DispatchAddress,
            // while 0, 3 or negative codes return null.
            val valueInt = value - 1
            return if (valueInt >= 0 && valueInt < values().size) {
                values()[valueInt]
            } else null
        }
    }
}
