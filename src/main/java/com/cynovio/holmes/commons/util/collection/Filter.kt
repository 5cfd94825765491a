package com.cynovio.holmes.commons.util.collection

/**
 * Decides which members of a collection [CollectionUtil.find] keeps.
 */
fun interface Filter<T> {
    fun shouldAdd(objectToFilter: T): Boolean
}
