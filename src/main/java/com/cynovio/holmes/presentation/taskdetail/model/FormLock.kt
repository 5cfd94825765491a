/*
 * Value object holding an optional lock field type plus a header id and a form id, built only
 * through the nested builder because the constructor is private. Equality and hashing both cover
 * all three values, so two locks built with the same inputs behave as one key in hash-based
 * collections.
 */
package com.cynovio.holmes.presentation.taskdetail.model

import com.cynovio.holmes.model.LockFieldType

/**
 * Lock on a form field, identified by its header and form id; created through [Builder].
 */
class FormLock private constructor(val lockFieldType: LockFieldType?, val headerId: Int, val formId: Int) {

    /**
     * Unset values stay null for the type and 0 for both ids, so build() never fails even when no
     * setter was called.
     */
    class Builder {
        private var lockFieldType: LockFieldType? = null
        private var headerId: Int = 0
        private var formId: Int = 0

        fun setLockFieldType(lockFieldType: LockFieldType): Builder {
            this.lockFieldType = lockFieldType
            return this
        }

        fun setHeaderId(headerId: Int): Builder {
            this.headerId = headerId
            return this
        }

        fun setFormId(formId: Int): Builder {
            this.formId = formId
            return this
        }

        fun build(): FormLock {
            return FormLock(lockFieldType, headerId, formId)
        }
    }

    /**
     * Two locks are equal when both ids match and the types are either equal or both null; the
     * runtime class check rejects objects of any other class.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val lock = o as FormLock?

        if (headerId != lock!!.headerId) return false
        if (formId != lock.formId) return false
        return if (lockFieldType != null) lockFieldType == lock.lockFieldType else lock.lockFieldType == null

    }

    override fun hashCode(): Int {
        // Folds the fields with the usual 31 multiplier; for example, a null type with headerId 2
        // and formId 5 gives 31 * (31 * 0 + 2) + 5 = 67, and locks that are equal by equals get
        // the same result.
        var result = if (lockFieldType != null) lockFieldType.hashCode() else 0
        result = 31 * result + headerId
        result = 31 * result + formId
        return result
    }
}
