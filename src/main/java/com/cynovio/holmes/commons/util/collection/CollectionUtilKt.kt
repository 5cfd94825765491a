@file:JvmName("CollectionUtilKt")

package com.cynovio.holmes.commons.util.collection

/**
 * Adds the value to the list stored under the key and returns a copy of the values held before.
 */
fun <K, E> MutableMap<K,MutableList<E>>.put(key: K, value: E): List<E> {
    // Copied before the add, so the result excludes value; it is empty for a new key.
    val previous = ArrayList(this[key] ?: emptyList())
    this[key]?.apply {
        add(value)
    }?: kotlin.run {
        // Resolves to the map's own put, not this extension, so it does not recurse.
        put(key, mutableListOf(value))
    }
    return previous
}
