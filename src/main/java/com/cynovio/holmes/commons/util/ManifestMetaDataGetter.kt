package com.cynovio.holmes.commons.util

/**
 * Reads values from the application's manifest meta-data.
 */
interface ManifestMetaDataGetter {

    /**
     * The value stored under key, or defaultValue when the manifest does not set it.
     */
    fun <T> getApplicationMetaData(key: String, defaultValue: T): T?
}
