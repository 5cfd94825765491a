/*
 * Wraps a failed location fetch, keeping the original throwable as its cause.
 */
package com.cynovio.holmes.location.domain.usecase

class LocationFetchFailureException (
    cause: Throwable
) : Exception(cause)
