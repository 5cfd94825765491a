@file:JvmName("DeferredKt")

package com.cynovio.holmes.commons.deferred

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Suspends until the promise is resolved or rejected; returns the data passed to the success callback
 * or throws the error the promise was rejected with.
 * Replaces the promise's onSuccess and onFailure callbacks.
 *
 * @param T type of the data
 * @return the data the promise was resolved with
 */
suspend fun <T> Deferred.Promise<T>.await() = suspendCoroutine<T> { continuation ->
    onSuccess {
        // Resolve may pass null data, so the value is cast to T without a check.
        @Suppress("UNCHECKED_CAST")
        continuation.resume(it as T)
    }

    // Both registrations replace any earlier onSuccess and onFailure callbacks on this promise.
    onFailure {
        continuation.resumeWithException(it)
    }
}
