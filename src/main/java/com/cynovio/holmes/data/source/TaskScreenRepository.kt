/*
 * Serves task screens by passing every call to one local data source, with a single in-memory list
 * cached for findAll. The cache lives in the companion object, so all instances share it,
 * including each new one built by getInstance. clearCache empties it, and the next findAll reloads
 * from the local source.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.TaskScreen
import java.lang.ref.WeakReference

class TaskScreenRepository(private val localDataSource: TaskScreenDataSource) :
    TaskScreenDataSource {

    override fun findByUrl(url: String, callback: LoadDataCallback<TaskScreen>) {
        return localDataSource.findByUrl(url, callback)
    }

    override fun findById(taskScreenId: String, callback: LoadDataCallback<TaskScreen>) {
        return localDataSource.findById(taskScreenId, callback)
    }

    override fun findAll(callback: LoadDataCallback<List<TaskScreen>>) {
        // A hit needs a non-empty list; an empty cache or a collected reference falls through to
        // the local source. On a hit the callback receives the shared list object itself.
        if (taskScreens.get()?.isNotEmpty() == true) {
            callback.onSuccess(taskScreens.get())
        } else {
            localDataSource.findAll(object : LoadDataCallback<List<TaskScreen>> {
                override fun onSuccess(data: List<TaskScreen>?) {
                    data?.let {
                        // Results replace the contents of the shared list.
                        // Nothing is stored if the reference no longer holds a list.
                        taskScreens.get()?.apply {
                            clear()
                            addAll(it)
                        }
                    }
                    // Null data is passed on as is, without touching the cache.
                    callback.onSuccess(data)
                }

                override fun onFailure(e: Exception) {
                    callback.onFailure(e)
                }
            })
        }
    }

    override fun findAssignedTaskScreenPermission(callback: LoadDataCallback<Boolean>) {
        localDataSource.findAssignedTaskScreenPermission(callback)
    }

    override fun replaceAll(taskScreens: List<TaskScreen>?, callback: LoadDataCallback<Void>) {
        localDataSource.replaceAll(taskScreens, callback)
    }

    override fun clearCache() {
        taskScreens.get()?.clear()
    }

    companion object {

        /**
         * Held only weakly: once the list is collected, get() returns null and findAll reloads
         * every time.
         */
        private val taskScreens: WeakReference<MutableList<TaskScreen>> =
            WeakReference(ArrayList())

        fun getInstance(
            localDataSource: TaskScreenDataSource
        ): TaskScreenRepository {
            return TaskScreenRepository(localDataSource)
        }
    }
}
