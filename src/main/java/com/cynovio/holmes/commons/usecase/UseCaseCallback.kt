/*
 * Receives a use case's result; onSuccess may carry no response.
 */
package com.cynovio.holmes.commons.usecase

interface UseCaseCallback<P> {

    fun onSuccess(response: P? = null)
    fun onFailure(error: Exception)

}
