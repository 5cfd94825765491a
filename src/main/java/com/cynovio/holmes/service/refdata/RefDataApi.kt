/*
 * Holds the relative sync endpoint paths that the download runnables append to the session base
 * URL.
 */
package com.cynovio.holmes.service.refdata

interface RefDataApi {

    companion object {

        val API_REFDATA_VALUE = "/api/sync/ref-data-value"

        val API_REFDATA_TABLE = "/api/sync/ref-data-table"

        val API_REFDATA_DUMP = "/api/sync/ref-data/dump"
    }
}
