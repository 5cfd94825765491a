/*
 * Collects lock header ids in a list that only grows, next to a lock field type code; the empty
 * check reads that list.
 */
package com.cynovio.holmes.model

class FormDetailHeader {
    val lockHeaderIds: MutableList<Int> = ArrayList()
    var lockFieldType = 0
    val isLockHeaderEmpty: Boolean
        get() = lockHeaderIds.isEmpty()

    fun addAllLockHeaderIds(headerIds: List<Int>) {
        lockHeaderIds.addAll(headerIds)
    }
}
