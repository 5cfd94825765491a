package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.FormField

/**
 * `Comparator` class used for sorting [FormField].
 */
class FieldComparator : Comparator<FormField> {
    /**
     * Ascending by sequence, e.g. 3 against 5 gives -2.
     */
    override fun compare(lhf: FormField, rhf: FormField): Int = lhf.sequence - rhf.sequence
}
