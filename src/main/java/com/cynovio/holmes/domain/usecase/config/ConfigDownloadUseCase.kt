package com.cynovio.holmes.domain.usecase.config

import com.cynovio.holmes.api.model.RefDataDownloadCount
import com.cynovio.holmes.commons.async.ApiDownloadCallback
import com.cynovio.holmes.commons.async.ApiDownloadManager
import com.cynovio.holmes.commons.async.ApiDownloadTask
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.dao.ormlite.refdata.RefDataOrmLiteDaoFactory
import com.cynovio.holmes.data.source.DataLogDataSource
import com.cynovio.holmes.data.source.PasswordPolicyDataSource
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.ServiceGroupDataSource
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.data.source.TaskStatusDataSource
import com.cynovio.holmes.data.source.TemplateDataSource
import com.cynovio.holmes.data.source.WebViewDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.data.source.task.ConfigBundleDownloadRunnable
import com.cynovio.holmes.data.source.task.ConfigBundleSaveDbRunnable
import com.cynovio.holmes.model.repo.refdata.DataLog
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.service.refdata.RefDataApiDownloadTaskFactory
import com.cynovio.holmes.util.InjectionCore

/**
 * Use case to execute configuration download.
 */
class ConfigDownloadUseCase

/**
 * Constructor with parameters.
 *
 * @param settingsDataSource
 * @param passwordPolicyDataSource
 * @param sessionValuesDataSource
 * @param remoteConfigDataSource
 * @param webService
 * @param applicationId
 * @param webViewDataSource
 * @param taskScreenDataSource
 * @param taskStatusDataSource
 * @param serviceTypeDataSource
 * @param templateDataSource
 * @param serviceGroupDataSource
 */
(private val settingsDataSource: SettingsDataSource, private val passwordPolicyDataSource: PasswordPolicyDataSource, private val sessionValuesDataSource: SessionValuesDataSource, private val remoteConfigDataSource: RemoteConfigDataSource, private val webService: WebService, private val applicationId: String, private val webViewDataSource: WebViewDataSource, private val taskScreenDataSource: TaskScreenDataSource, private val taskStatusDataSource: TaskStatusDataSource, private val serviceTypeDataSource: ServiceTypeDataSource, private val templateDataSource: TemplateDataSource, private val serviceGroupDataSource: ServiceGroupDataSource) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>(), ApiDownloadCallback {

    /** Should dump ref data value.  */
    private var shouldDumpRefData: Boolean = false

    /* (non-Javadoc)
     * @see com.cynovio.holmes.commons.usecase.UseCase#executeUseCase()
     */
    override fun executeUseCase() {
        Logger.d(TAG, "Start download configuration")

        // Get last ref data value version
        getRefDataValueMaxVersion(object : LoadDataCallback<DataLog> {

            override fun onSuccess(data: DataLog?) {
                // Missing data log falls back to version 0, a full download.
                download(data?.lastVersion ?: 0)
            }

            override fun onFailure(e: Exception) {
                // An IllegalStateException means no usable version was found, so everything is
                // fetched from version 0. Any other error is logged and reported to the use case
                // callback without downloading.
                if (e is IllegalStateException) {
                    download(0)
                } else {
                    Logger.w(TAG, "Failed to retrieve last version.", e)
                    onDownloadFailed(e)
                }
            }
        })
    }

    /**
     * Download with specified last version.
     *
     * @param lastVersion
     */
    private fun download(lastVersion: Int) {
        // Get ref data value download count
        webService.getRefDataValueDownloadCount(lastVersion, object : LoadDataCallback<RefDataDownloadCount?> {

            override fun onSuccess(data: RefDataDownloadCount?) {
                download(data)
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error checking ref data value download count", e)
                // A count failure does not stop the config download: with null data no ref data
                // task is added.
                download(null)
            }
        })
    }

    /**
     * Retrieve the ref data value's max version.
     *
     * @param callback
     */
    private fun getRefDataValueMaxVersion(callback: LoadDataCallback<DataLog>) {
        try {
            val dataSource = InjectionCore.provideDataLogDataSource(LocationAwareApplication.context)
            dataSource.findByDataType(DataLogDataSource.REF_DATA_VALUE_ENTITY_TYPE, callback)

        } catch (e: Exception) {
            // Errors thrown while getting the data source go to the callback too, so the
            // IllegalStateException fallback also covers them.
            callback.onFailure(e)
        }

    }

    /**
     * Download if possible.
     *
     * @param data
     */
    private fun download(data: RefDataDownloadCount?) {
        // The config bundle task is always queued, whatever the ref data count turned out to be.
        val configBundleDownload = createConfigBundleDownloadTask()

        // Add config bundle download task to process parallel
        val manager = ApiDownloadManager.parallel().callback(this).add(configBundleDownload)

        // Log the number of ref data values to download
        if (data != null && data.count > 0) {
            Logger.i(TAG, "Total Ref data value download count : " + data.count)
        }

        // Dump only when the count exceeds the threshold, e.g. 1200 - 1000 = 200 > 0 dumps, while
        // 1000 - 1000 = 0 does not. A null count never dumps.
        shouldDumpRefData = data != null && data.count - remoteConfigDataSource.refDataValueDumpThreshold > 0
        if (shouldDumpRefData) {
            Logger.i(TAG, "Ref data value count threshold reached. Downloading DB dump")
            // Drops the cached DAO factory instance before the database dump task is queued, so it
            // is not reused across the dump.
            RefDataOrmLiteDaoFactory.INSTANCE = null
            manager.add(RefDataApiDownloadTaskFactory.instance.newRefDataDatabaseDumpTask(sessionValuesDataSource, applicationId))
        } else if (!shouldDumpRefData && data != null && data.count > 0) {
            // Create serial tasks Ref data table task
            val refDataTableDownload = RefDataApiDownloadTaskFactory.instance.newRefDataTableTask(
                    remoteConfigDataSource)
            // Incremental path: runs only when the count is above zero but within the dump
            // threshold.
            val refDataValueDownload = RefDataApiDownloadTaskFactory.instance.newRefDataValueTask(
                    remoteConfigDataSource)
            manager.add(refDataTableDownload).add(refDataValueDownload)
        }

        // Start download
        manager.start()
    }

    /* (non-Javadoc)
     * @see com.cynovio.holmes.commons.async.ApiDownloadCallback#onDownloadSuccess()
     */
    override fun onDownloadSuccess() {
        Logger.d(TAG, "Configuration download successful")
        if (useCaseCallback != null) {
            // Response type is Void, so success carries no payload.
            useCaseCallback!!.onSuccess(null)
        }
    }

    /* (non-Javadoc)
     * @see com.cynovio.holmes.commons.async.ApiDownloadCallback#onDownloadFailed(java.lang.Exception)
     */
    override fun onDownloadFailed(e: Exception?) {
        if (useCaseCallback != null) {
            useCaseCallback!!.onFailure(e!!)
        }
    }

    /**
     * Create a model download task.
     *
     * @return model download task
     */
    private fun createConfigBundleDownloadTask(): ApiDownloadTask<*> {
        // Create service runnables
        val downloadRunnable = ConfigBundleDownloadRunnable(settingsDataSource, sessionValuesDataSource, webService)
        val saveRunnable = ConfigBundleSaveDbRunnable(taskScreenDataSource, taskStatusDataSource, serviceTypeDataSource,
                templateDataSource, serviceGroupDataSource, settingsDataSource, sessionValuesDataSource,
                passwordPolicyDataSource, webViewDataSource)
        // Create task
        val task = ApiDownloadTask(downloadRunnable, saveRunnable)
        // Required only when no config has been downloaded yet, i.e. there is no stored
        // last-modified date.
        task.isRequired = settingsDataSource.lastConfigModifiedDate == null

        return task
    }

    companion object {


        private val TAG = "ConfigDownloadUseCase"
    }

}
