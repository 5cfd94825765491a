package com.cynovio.holmes.commons.util.collection

/**
 * Turns a V into a T; a null result is skipped by the [CollectionUtil] helpers.
 */
fun interface Transformer<T, V> {
    fun transform(objectToTransform: V): T?
}
