package com.cynovio.holmes.domain.usecase.config

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.ConfigBundle

/**
 * Use case to execute a check to find out if a config update is available.
 */
class CheckConfigUpdateUseCase(private val settingsDataSource: SettingsDataSource, private val webService: WebService) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<ConfigBundle>>(), LoadDataCallback<ConfigBundle> {


    /* (non-Javadoc)
     * @see com.cynovio.holmes.commons.usecase.UseCase#executeUseCase()
     */
    override fun executeUseCase() {
        // The stored last-modified date goes with the request; a null result is reported below as
        // no update available.
        webService.downloadConfigBundle("mobile", settingsDataSource.lastConfigModifiedDate, this)
    }

    /* (non-Javadoc)
     * @see com.cynovio.holmes.commons.data.source.LoadDataCallback#onSuccess(java.lang.Object)
     */
    override fun onSuccess(data: ConfigBundle?) {

        // If configuration is updated, flag the data as available
        if (data != null) {
            // Set before the caller is notified, so the flag is already true when the success
            // callback runs.
            settingsDataSource.isUpdateAvailable = true
            useCaseCallback?.onSuccess(UseCaseResponse(data))
        } else {
            // A null bundle still counts as success, so callers must treat a null response as no
            // update.
            useCaseCallback?.onSuccess(null)
        }
    }

    /* (non-Javadoc)
     * @see com.cynovio.holmes.commons.data.source.LoadDataCallback#onFailure(java.lang.Exception)
     */
    override fun onFailure(e: Exception) {
        useCaseCallback?.onFailure(e)
    }


}
