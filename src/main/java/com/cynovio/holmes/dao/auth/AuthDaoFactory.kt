package com.cynovio.holmes.dao.auth

/**
 * This interface serves as an abstraction to whatever persistent storage we use to store our local data.
 */
interface AuthDaoFactory {
    /**
     * Nullable, so callers must handle a factory that provides no LoginDao.
     */
    val loginDao: LoginDao?

    fun close()
}
