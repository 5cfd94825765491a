package com.cynovio.holmes.commons.util.function

/**
 * An operation on one value that gives no result.
 */
fun interface Consumer<T> {
    fun accept(t: T)
}
