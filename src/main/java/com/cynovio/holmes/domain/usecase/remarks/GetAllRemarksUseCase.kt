/*
 * Loads all remarks for the Int request value from the remark data source and wraps the list in a
 * UseCaseResponse for the use case callback. A null list produces no callback at all, while
 * failures are forwarded unchanged.
 */
package com.cynovio.holmes.domain.usecase.remarks

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemarkDataSource
import com.cynovio.holmes.model.repo.Remark

class GetAllRemarksUseCase(private val remarkDataSource: RemarkDataSource) : UseCase<UseCaseRequest<Int>, UseCaseResponse<List<Remark>>>(), LoadDataCallback<List<Remark>> {

    override fun executeUseCase(requestValues: UseCaseRequest<Int>) {
        remarkDataSource.findAllRemarks(requestValues.requestValue, this)
    }

    override fun onSuccess(data: List<Remark>?) {
        if (data != null) {
            useCaseCallback?.onSuccess(UseCaseResponse(data))
        }
    }

    override fun onFailure(e: Exception) {
        useCaseCallback?.onFailure(e)
    }
}
