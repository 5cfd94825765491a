/*
 * Read-only record holding a version, an optional RefDataTable and an operation, all defaulting to
 * zero or null.
 */
package com.cynovio.holmes.service.refdata.model

import com.cynovio.holmes.model.repo.refdata.RefDataTable

class RefDataTableSyncLogs {
    val version: Version = 0L
    val data: RefDataTable? = null
    val operation: Operation = 0
}
