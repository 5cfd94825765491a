package com.cynovio.holmes.service.refdata

/**
 * Implemented per refdata type T. createOrUpdate accepts lists of any subtype of T.
 */
interface RefDataServiceContract<T> {

    val maxVersion: Int

    /**
     * Insert or Update refdata list
     */
    fun createOrUpdate(result: List<T>)

}
