/*
 * Runs use case runnables and delivers their results or errors to callbacks, choosing which
 * threads do each.
 */
package com.cynovio.holmes.commons.usecase

interface UseCaseScheduler {

    fun execute(runnable: Runnable)

    fun <P : UseCaseResponse<*>> notifyResponse(response: P?, useCaseCallback: UseCaseCallback<in P>)

    fun onError(error: Exception, useCaseCallback: UseCaseCallback<*>)
}
