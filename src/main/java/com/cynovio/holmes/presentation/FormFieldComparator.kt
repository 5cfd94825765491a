/*
 * Orders form fields by ascending sequence number, so the lowest sequence comes first.
 */
package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.FormField

import java.util.Comparator

class FormFieldComparator : Comparator<FormField> {
    override fun compare(lhs: FormField, rhs: FormField): Int {
        return lhs.sequence - rhs.sequence
    }
}
