package com.cynovio.holmes.domain.usecase.task

import android.text.TextUtils
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task

/**
 * Joins task values into one text. Which fields are used and the separators between them come from
 * the service type.
 */
class DisplayTextBuilder(val task: Task, val serviceType: ServiceType) {

    /**
     * String builder used to build the display text string.
     */
    private val builder = StringBuilder()

    /**
     * Build task display string.
     *
     * @return the builder object for chaining
     */
    fun build(): DisplayTextBuilder {

        // The field ids are a JSON string array. A null or empty string leaves the text empty.
        val displayReferenceFieldIdsTemp = serviceType.taskDisplayReferenceFieldIdsString
        var displayReferenceFieldIds: Array<String>? = arrayOf()
        if (displayReferenceFieldIdsTemp != null && displayReferenceFieldIdsTemp.isNotEmpty()) {
            displayReferenceFieldIds = GsonUtil.fromJson(displayReferenceFieldIdsTemp, Array<String>::class.java)
        }

        if (displayReferenceFieldIds == null || displayReferenceFieldIds.isEmpty()) {
            return this
        }

        val forms = ArrayList(task.forms.orEmpty())
        if (forms.isEmpty()) {
            return this
        }

        // Separators match field ids by position, so there must be at least as many separators as
        // ids. A null array or a shorter one throws.
        val displayReferenceSeparators = GsonUtil.fromJson(serviceType.taskDisplayReferenceSeparatorsString, Array<String>::class.java)

        var value: String?
        var type: Int?
        for (i in displayReferenceFieldIds.indices) {

            val id = displayReferenceFieldIds[i]
            val separator = displayReferenceSeparators!![i]
            var displayText: String? = null

            // The dispatch address id reads task.dispatchAddress instead of any form field.
            if (ServiceType.DISPATCH_ADDRESS_FIELD_ID == id) {
                val dispatchAddress = task.dispatchAddress
                if (dispatchAddress != null) {
                    displayText = dispatchAddress!!.toString()
                }
            } else {
                // A later form overrides the value found in an earlier one.
                for (form in forms) {
                    val fields = ArrayList<FormField>(form.fields.orEmpty())

                    // Only the first field with this id in each form is used. Null or empty values
                    // leave the text from an earlier form in place.
                    var field = fields.firstOrNull { id.equals(it.fieldId) }
                    value = field?.value
                    type = field?.type
                    // Address fields hold JSON, which is decoded into an Address and shown through
                    // its toString.
                    if (value != null && value.isNotEmpty() && FieldType.ADDRESS.intValue == type) {
                        displayText = GsonUtil.fromJson(value, Address::class.java)?.toString()
                    } else if (value != null && value.isNotEmpty()) {
                        displayText = value
                    }
                }
            }

            // A field with no value is skipped together with its separator.
            if (displayText != null) {
                append(separator!!, displayText)
            }
        }

        return this
    }

    /**
     * Append separator and value.
     *
     *
     * If the separator is a space or a new line character, the separator shall not be surrounded by spaces.
     *
     * @param separator
     * Text or character used to separate field values.
     * @param value
     * Value to append; ignored when empty
     *
     * @return the Builder object for chaining
     */
    private fun append(separator: String, value: String): DisplayTextBuilder {

        // Validate parameters.
        if (TextUtils.isEmpty(value)) {
            return this
        }

        // Build display object.
        val displayText = builder.toString()

        // The first value's separator is never written. For separators ["x", ",", "\n"] and values
        // A, B, C the result is "A , B\nC".
        if (displayText.isEmpty()) { // First append.
            builder.append(value)
        } else if (STRING_SEPARATOR_NEWLINE == separator) { // Append new line.
            builder.append(STRING_SEPARATOR_NEWLINE).append(value)
        } else if (STRING_SEPARATOR_SPACE == separator) { // Append space.
            builder.append(separator).append(value)
        } else { // Default append.
            // Other separators get a space on each side, so "-" gives "A - B".
            builder.append(STRING_SEPARATOR_SPACE).append(separator)
                    .append(STRING_SEPARATOR_SPACE).append(value)
        }

        return this
    }

    /**
     * Display the built value.
     *
     * @return Text with field values concatenated and separated as configured by the service type
     */
    override fun toString(): String {
        return builder.toString()
    }

    companion object {
        /**
         * Log cat TAG.
         */
        private val TAG = "DisplayTextBuilder"

        /**
         * Default separator string.
         */
        private val STRING_SEPARATOR_SPACE = " "

        /**
         * New line separator string.
         */
        private val STRING_SEPARATOR_NEWLINE = "\n"
    }
}
