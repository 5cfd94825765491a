/*
 * Runs a block on a receiver only when it is non-null.
 */
package com.cynovio.holmes.commons.extensions.any

@kotlin.Deprecated("Use nullable?.let { } instead, take note of the ? when invoking let()", ReplaceWith("let(block: (T) -> R)"))
inline fun <T, R> T?.ifNotNull(block: (T) -> R): R? {
    return if (this != null) block(this) else null
}

/**
 * A null receiver returns o unchanged, and block is never called.
 */
inline fun <T, R> T?.ifNotNull(o: R, block: (T) -> R): R {
    return if (this != null) block(this) else o
}
