/*
 * Stores and looks up TaskScreen rows through an ORMLite Dao keyed by String, by url, by
 * assignedString and by id. replaceAll swaps the whole table for a new list inside one
 * callBatchTasks call, and save writes a single screen. Both call objectToString on each screen
 * before createOrUpdate, and both log any exception and rethrow it unchanged.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.TaskScreenDao
import com.cynovio.holmes.model.repo.TaskScreen
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.QueryBuilder
import java.sql.SQLException
import java.util.concurrent.Callable
import org.apache.commons.lang3.NotImplementedException

class TaskScreenOrmLiteDao(private val taskScreenDao: Dao<TaskScreen, String>) : TaskScreenDao {

    companion object {
        val TAG: String = TaskScreenDao::class.java.simpleName
    }

    /**
     * A missing row is reported as SQLException rather than null, unlike find and
     * findAssignedTaskScreenPermission. When several rows share the url, the first one the query
     * returns wins.
     */
    override fun findByUrl(url: String): TaskScreen {
        val builder: QueryBuilder<TaskScreen, String> = taskScreenDao.queryBuilder()
        builder.where().eq("url", url)

        return builder.queryForFirst()
            ?: throw SQLException("No task screen for url $url")
    }

    override fun replaceAll(taskScreenList: List<TaskScreen>) {
        try {
            // Every existing row is deleted first, so each entity below is inserted fresh. If the
            // list holds two screens with the same id, createOrUpdate makes the later one
            // overwrite the earlier, leaving one row.
            taskScreenDao.callBatchTasks(Callable {
                // on batch processing : delete ALL taskScreens, then persist the new taskScreens
                for (taskScreen in taskScreenDao.queryForAll()) {
                    taskScreenDao.delete(taskScreen)
                }

                for (taskScreen in taskScreenList) {
                    taskScreen.objectToString()
                    taskScreenDao.createOrUpdate(taskScreen)
                }

                null
            })
        } catch (e: Exception) {
            Logger.e(TAG, "Error occurred while saving task screen", e)
            throw e
        }
    }

    override fun save(src: TaskScreen) {
        try {
            src.objectToString()
            taskScreenDao.createOrUpdate(src)
        } catch (e: Exception) {
            Logger.e(TAG, "Error occurred while saving task screen", e)
            throw e
        }
    }

    override fun findAll(): MutableList<TaskScreen> {
        return taskScreenDao.queryForAll()
    }

    override fun delete(taskScreen: TaskScreen): Int {
        return taskScreenDao.delete(taskScreen)
    }

    override fun findAssignedTaskScreenPermission(): TaskScreen? {
        val builder: QueryBuilder<TaskScreen, String> = taskScreenDao.queryBuilder()
        // Rows whose assignedString is exactly "[]" are skipped. Under SQL comparison rules a NULL
        // assignedString also fails this test, so only non-null values other than "[]" match.
        builder.where().not().eq("assignedString", "[]")

        val taskScreens: MutableList<TaskScreen>? = builder.query()

        // No ordering is set, so with several matches the result is whichever row the database
        // lists first; an empty result gives null.
        return if(taskScreens != null && taskScreens.size > 0) {
            taskScreens.first()
        } else {
            null
        }
    }

    override fun get(id: String): TaskScreen
            = throw NotImplementedException("Method not yet implemented")

    override fun find(id: String): TaskScreen? {
        return taskScreenDao.queryForId(id)
    }

    override fun save(src: List<TaskScreen>)
            = throw NotImplementedException("Method not yet implemented")

    override fun create(src: TaskScreen)
            = throw NotImplementedException("Method not yet implemented")
}
