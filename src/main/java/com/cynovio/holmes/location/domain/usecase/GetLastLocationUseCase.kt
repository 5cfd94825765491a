/*
 * Fetches the last known Location from LocationDataSource and passes it on through the use case
 * callback, which may receive null. Any failure is wrapped in LocationFetchFailureException, so
 * callers always see that one exception type.
 */
package com.cynovio.holmes.location.domain.usecase

import android.location.Location
import com.cynovio.holmes.commons.deferred.Deferred
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.location.data.source.LocationDataSource

class GetLastLocationUseCase :
    UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<Location?>>() {

    override fun executeUseCase() {
        LocationDataSource.getLastLocation()
            .onSuccess {
                useCaseCallback?.onSuccess(UseCaseResponse(responseValue = it))
            }
            .onFailure {
                useCaseCallback?.onFailure(LocationFetchFailureException(it))
            }
    }
}
