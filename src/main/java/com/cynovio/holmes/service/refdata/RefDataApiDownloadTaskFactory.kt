/*
 * Builds download-then-save task pairs for reference data sync. Each ApiDownloadTask joins a
 * runnable that fetches from a sync endpoint with a runnable that stores what was fetched. The
 * table and value tasks give one service instance to both runnables. The dump task instead
 * downloads a whole database file, then copies and encrypts it on disk. The constructor is
 * private, so callers reach the factory only through the companion instance.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.commons.async.ApiDownloadTask
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.service.refdata.model.RefDataTableSyncLogs
import com.cynovio.holmes.service.refdata.model.RefDataValueSyncLogs

class RefDataApiDownloadTaskFactory private constructor() {

    fun newRefDataTableTask(remoteConfig: RemoteConfigDataSource): ApiDownloadTask<*> {
        // The same service backs both runnables: the download reads its max version for the
        // request parameters, and the save writes the parsed batch through createOrUpdate.
        val service = RefDataTableService()
        val downloadRunnable = RefDataDownloadRunnable(
            service, Array<RefDataTableSyncLogs>::class.java,
            RefDataApi.API_REFDATA_TABLE, remoteConfig.referenceDataTableBatchSize
        )
        val saveRunnable = RefDataSaveDbRunnable(service)
        return ApiDownloadTask(downloadRunnable, saveRunnable)
    }

    fun newRefDataValueTask(remoteConfig: RemoteConfigDataSource): ApiDownloadTask<*> {
        val service = RefDataValueService()
        val downloadRunnable = RefDataDownloadRunnable(
            service, Array<RefDataValueSyncLogs>::class.java,
            RefDataApi.API_REFDATA_VALUE, remoteConfig.referenceDataValueBatchSize
        )
        val saveRunnable = RefDataSaveDbRunnable(service)
        return ApiDownloadTask(downloadRunnable, saveRunnable)
    }

    fun newRefDataDatabaseDumpTask(sessionPreferences: SessionValuesDataSource, applicationId: String): ApiDownloadTask<*> {
        val downloadRunnable = RefDataDumpDownloadRunnable(sessionPreferences, RefDataApi.API_REFDATA_DUMP)
        // The dump file name is prefixed with the session tenant id, so each tenant gets its own
        // file; for example, tenant id "t1" gives "t1-holmes-refdata.db".
        val dbPath = String.format("//data//%s//databases", applicationId)
        val dbName = String.format("%s-holmes-refdata.db", sessionPreferences.tenantId)
        // This key is handed to RefDataDumpCopyRunnable, which attaches an encrypted database with
        // it and exports the downloaded plain dump into that database.
        val password = DeviceManager.getEncryptedDbPassword(LocationAwareApplication.context)
        val saveRunnable = RefDataDumpCopyRunnable(dbPath, dbName, password)
        return ApiDownloadTask(downloadRunnable, saveRunnable)
    }

    companion object {
        val instance = RefDataApiDownloadTaskFactory()
    }
}
