/*
 * Backs ServiceGroupDao with an ORMLite Dao keyed by String. Lookup by id and listing all groups
 * go straight to ORMLite, and delete removes a row by the group's id. replaceAll swaps the whole
 * stored set of groups for a given list inside one batch.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.ServiceGroupDao
import com.cynovio.holmes.model.repo.ServiceGroup
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

/**
 * 工作分组数据访问对象
 */
class ServiceGroupOrmLiteDao(private val serviceGroupDao: Dao<ServiceGroup, String>) : ServiceGroupDao {

    @Throws(SQLException::class, DataNotFoundException::class)
    override operator fun get(id: String): ServiceGroup {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun find(id: String): ServiceGroup? {
        return serviceGroupDao.queryForId(id)
    }

    @Throws(SQLException::class)
    override fun findAll(): List<ServiceGroup> {
        return serviceGroupDao.queryForAll()
    }

    @Throws(SQLException::class)
    override fun save(src: List<ServiceGroup>) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun create(src: ServiceGroup) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: ServiceGroup) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun delete(src: ServiceGroup): Int {
        // Deletes by src.id rather than by the object, so only the key of src matters; the result
        // is the number of rows removed.
        return serviceGroupDao.deleteById(src.id)
    }

    @Throws(SQLException::class)
    override fun replaceAll(serviceGroups: List<ServiceGroup>) {
        try {
            // Clearing and re-inserting run inside one callBatchTasks call, so ORMLite treats them
            // as a single batch.
            serviceGroupDao.callBatchTasks {
                // All existing rows are read through findAll and deleted first, so groups missing
                // from serviceGroups do not survive; an empty list leaves the table empty.
                serviceGroupDao.delete(findAll())

                for (group in serviceGroups) {
                    // The table was just cleared, so createOrUpdate inserts each group; if the
                    // list repeats a group id, the last copy is what remains.
                    serviceGroupDao.createOrUpdate(group)
                }
            }
        } catch (e: Exception) {
            // Any failure from the batch, checked or unchecked, reaches callers as a SQLException
            // that wraps the cause, matching the declared throws.
            throw SQLException(e)
        }

    }
}
