/*
 * Contract for building and migrating the schema through an ORMLite ConnectionSource, reporting
 * failures as DatabaseException.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.commons.data.source.local.DatabaseException
import com.j256.ormlite.support.ConnectionSource

/**
 *
 *
 * Handles all database upgrades.
 *
 */
interface DatabaseUpgradeHelper {
    val version: Int
    @Throws(DatabaseException::class)
    fun create(connectionSource: ConnectionSource)
    /**
     * Receives both the stored and the target version numbers.
     */
    @Throws(DatabaseException::class)
    fun upgrade(connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int)
}
