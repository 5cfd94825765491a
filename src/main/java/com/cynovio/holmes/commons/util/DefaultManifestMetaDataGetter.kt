/*
 * Reads one key from the application's manifest meta-data, giving defaultValue when the package
 * info cannot be read, there is no bundle, or the key is absent.
 */
package com.cynovio.holmes.commons.util

import android.content.Context
import android.content.pm.PackageManager

/**
 * Reads the meta-data of this application's manifest entry.
 */
class DefaultManifestMetaDataGetter(private val context: Context) : ManifestMetaDataGetter {

    @Suppress("UNCHECKED_CAST")
    override fun <T> getApplicationMetaData(key: String, defaultValue: T): T? {
        val applicationInfo = try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            return defaultValue
        }
        val metaData = applicationInfo.metaData
        if (metaData == null || !metaData.containsKey(key)) {
            return defaultValue
        }
        // Unchecked: a stored type other than T fails only where the caller uses it.
        return metaData.get(key) as T?
    }
}
