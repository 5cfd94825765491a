/*
 * Read-only record holding a version, an optional RefDataValue and an operation, all defaulting to
 * zero or null.
 */
package com.cynovio.holmes.service.refdata.model

import com.cynovio.holmes.model.repo.refdata.RefDataValue

class RefDataValueSyncLogs {
    val version: Version = 0L
    val data: RefDataValue? = null
    val operation: Operation = 0
}
