/*
 * Maps stored integer codes to lock field types, each flagging whether it locks.
 */
package com.cynovio.holmes.model

enum class LockFieldType private constructor(val intValue: Int, isLocking: Boolean) {
    NO_LOCK_FIELD_TYPE(0, false), HEADER(1, true), FORM(2, true);

    val isLocking: Boolean
    init {
        this.isLocking = isLocking
    }

    companion object {

        /**
         * Scans all values; an unknown code such as 7 falls back to NO_LOCK_FIELD_TYPE instead of
         * throwing.
         */
        fun fromInt(i: Int): LockFieldType {
            for (type in LockFieldType.values()) {
                if (type.intValue == i) {
                    return type
                }
            }

            return NO_LOCK_FIELD_TYPE
        }
    }
}
