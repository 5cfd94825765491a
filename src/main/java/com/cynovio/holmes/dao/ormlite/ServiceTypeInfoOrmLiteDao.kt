/*
 * Stores ServiceTypeInfo entries through ORMLite and keeps three related stores in step: service
 * types, task screens and service groups, each reached through its own DAO interface. The list
 * save does the main work in one batch. It clears all groups and screens, then writes the type and
 * screen carried by each entry. Finally it inserts entries that are not yet stored and deletes
 * stored entries that are absent from the list. Screens must be cleared before the loop, because
 * the loop saves each entry's screen again.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.ServiceGroupDao
import com.cynovio.holmes.dao.ServiceTypeDao
import com.cynovio.holmes.dao.ServiceTypeInfoDao
import com.cynovio.holmes.dao.TaskScreenDao
import com.cynovio.holmes.model.repo.ServiceTypeInfo
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

/**
 * 工单类型数据访问对象
 */
class ServiceTypeInfoOrmLiteDao(private val serviceTypeInfoDao: Dao<ServiceTypeInfo, Int?>
            , private val serviceTypeDao: ServiceTypeDao
            , private val taskScreenDao: TaskScreenDao
            , private val serviceGroupDao: ServiceGroupDao) : ServiceTypeInfoDao {
    @Throws(SQLException::class, DataNotFoundException::class)
    override operator fun get(id: Int): ServiceTypeInfo {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun find(id: Int): ServiceTypeInfo? {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun findAll(): List<ServiceTypeInfo> {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: ServiceTypeInfo) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun create(src: ServiceTypeInfo) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun delete(src: ServiceTypeInfo): Int {
        throw NotImplementedException("Method not yet implemented")
    }

    /**
     * 保存工单类型列表：清空已有的分组和页面，新增缺少的条目，并删除列表中已不存在的条目
     *
     * @param src 工单类型列表
     * @throws SQLException SQL异常
     */
    @Throws(SQLException::class)
    override fun save(src: List<ServiceTypeInfo>) {
        try {
            serviceTypeInfoDao.callBatchTasks {
                // Snapshot taken before any change; once matched entries are removed from it, it
                // holds the rows to delete.
                val existedEntries = serviceTypeInfoDao.queryForAll()

                // Every group is deleted here, and this method does not re-create any.
                for (existedGroup in serviceGroupDao.findAll())
                    serviceGroupDao.delete(existedGroup)
                // Clearing screens before the loop means only the screens carried by src remain
                // afterwards.
                for (existedScreen in taskScreenDao.findAll())
                    taskScreenDao.delete(existedScreen)

                for (entry in src) {
                    // A null serviceType or taskScreen is skipped, so an entry may carry either
                    // one, both or neither.
                    if (entry.serviceType != null)
                        serviceTypeDao.save(entry.serviceType!!)
                    if (entry.taskScreen != null)
                        taskScreenDao.save(entry.taskScreen!!)

                    // contains and remove rely on ServiceTypeInfo equality. For example, with A, B
                    // and C stored and src holding B and D, B is dropped from the snapshot and D
                    // is created, while A and C stay in the snapshot to be deleted.
                    if (existedEntries.contains(entry)) {
                        existedEntries.remove(entry)
                    } else {
                        serviceTypeInfoDao.create(entry)
                    }
                }

                // Deletes the stored entries that had no match in src; when src is empty, this
                // removes them all.
                serviceTypeInfoDao.delete(existedEntries)
            }
        } catch (e: Exception) {
            // Any failure inside the batch is rethrown as a SQLException carrying the original
            // cause.
            throw SQLException(e)
        }

    }
}
