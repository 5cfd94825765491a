/*
 * Tracks in-flight requests so they can be removed or cancelled together.
 */
package com.cynovio.holmes.commons.data.source.remote

interface RequestManager<in R> {

    fun addInFlightRequest(request: R)

    fun cancelInflightRequest()

    fun removeInflightRequest(request: R)
}
