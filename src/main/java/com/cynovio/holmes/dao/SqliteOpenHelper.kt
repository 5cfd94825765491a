/*
 * Hands out ORMLite Dao instances per entity class, typed by caller.
 */
package com.cynovio.holmes.dao

import com.j256.ormlite.dao.Dao
import java.sql.SQLException

interface SqliteOpenHelper {
    /**
     * T is bound to Dao of the requested entity, so callers choose the concrete Dao subtype they
     * expect.
     */
    @Throws(SQLException::class)
    fun <T : Dao<U, *>, U> getDaoFor(clazz: Class<U>): T
}
