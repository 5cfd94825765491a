/*
 * Holds a nullable value and calls each registered observer with the new value whenever an
 * assignment changes it. Observers are registered under any key object, and isDirty compares the
 * value against the one given at construction.
 */
package com.cynovio.holmes.commons.util

class Observable<T>(private val initial: T? = null) {

    var value: T? = initial
        set(value) {
            // Assigning an equal value notifies nobody. Observers run in registration order
            // because mutableMapOf keeps insertion order.
            if (field != value) {
                field = value
                observers.forEach {
                    it.value.invoke(value)
                }
            }
        }

    val isDirty: Boolean
        get() = value != initial

    private val observers = mutableMapOf<Any, (T?) -> Unit>()
    fun addObserver(key: Any, observer: (T?) -> Unit) {
        observers[key] = observer
    }

    fun removeObserver(key: Any) {
        observers.remove(key)
    }

    fun removeObserver(observer: (T?) -> Unit) {
        observers.entries.firstOrNull { it.value == observer }?.key
            ?.let { removeObserver(it) }
    }

    override fun toString(): String = value.toString()

    /**
     * Equality and hash depend only on the current value, not on observers.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observable<*> && other.value == value
    }

    override fun hashCode(): Int {
        return value?.hashCode() ?: 0
    }
}
