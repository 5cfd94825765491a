package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Photo

/**
 * getPhoto comes in two forms: one returns a nullable Photo directly, the other delivers through
 * the callback.
 */
interface PhotoDataSource {

    /***
     * Find a photo
     */
    fun getPhoto(id: Int): Photo?

    /***
     * Find a photo
     */
    fun getPhoto(id: Int, callback: LoadDataCallback<Photo>)

    /**
     * Delete photo file
     */
    fun deletePhoto(id: Int, callback: LoadDataCallback<Void>)

    /**
     * Delete photo file
     */
    fun deletePhoto(ids: List<Int>, callback: LoadDataCallback<Void>)

}
