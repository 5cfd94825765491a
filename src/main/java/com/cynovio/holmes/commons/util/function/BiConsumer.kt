package com.cynovio.holmes.commons.util.function

/**
 * An operation on two values that gives no result.
 */
fun interface BiConsumer<T, U> {
    fun accept(t: T, u: U)
}
