package com.cynovio.holmes.commons.extensions.collection

import android.util.SparseArray

fun <T> SparseArray<T>.forEach(onIterate: (key: Int, value: T) -> Unit) {
    (0 until this.size()).forEach { i ->
        val key = keyAt(i)
        val value = valueAt(i)
        onIterate(key, value)
    }
}

fun <T, U> SparseArray<U>.map(transform: (key: Int, value: U) -> T): Collection<T> {
    val res = ArrayList<T>(this.size())
    forEach { k, v -> res.add(transform(k, v)) }
    return res
}

fun <T> SparseArray<T>.toList(): List<T> {
    val res = ArrayList<T>(this.size())
    forEach { _, v -> res.add(v) }
    return res
}

fun <T> Collection<T>?.isSameAs(other: Collection<T>?, nullIsSameAsEmpty: Boolean = false): Boolean {
    if (this == null && other == null) return true
    // Only with the flag do null and empty match; otherwise null never equals an empty collection.
    if (nullIsSameAsEmpty && this.isNullOrEmpty() && other.isNullOrEmpty()) return true
    if (this?.size != other?.size) return false
    // Sizes matched, so both are non-null here; two-way containment ignores order and counts, so
    // [a, a, b] matches [a, b, b].
    return this!!.containsAll(other!!) && other.containsAll(this)
}

/**
 * Removes [item] from the array
 */
private inline fun <reified T> Array<T>.remove(item: T): Array<T> {
    return this.toMutableList().also { it.remove(item) }.toTypedArray()
}

/**
 * Appends [item] to the array
 */
private inline fun <reified T> Array<T>?.add(item: T): Array<T> {
    return if (this == null) arrayOf(item) else this.toMutableList().also { it.add(item) }.toTypedArray()
}

/**
 * Adds an item to a SparseArray of MutableList
 */
fun <T> SparseArray<MutableList<T>>.put(key: Int, item: T) {
    getOrEmpty(key).add(item)
}

/**
 * Returns the list stored under [key], storing a new empty list first if there is none
 */
fun <T> SparseArray<MutableList<T>>.getOrEmpty(key: Int): MutableList<T> {
    // Stores the empty list under the key, so later adds land in the stored list.
    if (get(key) == null) {
        put(key, mutableListOf())
    }
    return this[key]
}

/**
 * Appends [value] to the list stored under [key] and returns a copy of the list as it was before
 */
fun <K, E> MutableMap<K, MutableList<E>>.put(key: K, value: E): List<E> {
    // Copied before adding, so the returned list never contains [value].
    val before = this[key].orEmpty().toMutableList()
    val list = get(key)
    if (list == null) {
        put(key, mutableListOf(value))
    } else {
        list.add(value)
    }
    return before
}

/**
 * Adds [element] to the beginning of the list.
 * How an already contained equal element is handled is set by [duplicateResolution].
 */
fun <T> MutableList<T>.enqueue(element: T, duplicateResolution: DuplicateResolution = DuplicateResolution.Allow) {
    when(duplicateResolution) {
        DuplicateResolution.Allow -> add(0, element)
        DuplicateResolution.Replace -> {
            // Removes every equal element, not just the first, before inserting at the front.
            removeAll { it == element }
            add(0, element)
        }
        DuplicateResolution.Deny -> if(!contains(element)) add(0, element)
    }
}

fun <T> MutableList<T>.dequeue(): T {
    // New elements go in at index 0, so the last one is the oldest; throws when the list is empty.
    return removeAt(lastIndex)
}
