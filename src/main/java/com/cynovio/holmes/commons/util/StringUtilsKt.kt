/*
 * Substitutes the given default when the string is null or empty.
 */
@file:JvmName("StringUtilsKt")

package com.cynovio.holmes.commons.util

fun String?.orIfEmpty(default: String) = if (this.isNullOrEmpty()) {
    default
} else {
    this
}
