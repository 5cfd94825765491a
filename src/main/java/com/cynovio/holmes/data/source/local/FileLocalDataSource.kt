/*
 * Deletes files from app-private storage through FileUtil.deletePrivateFile and reports the
 * outcome through LoadDataCallback, either for a list of paths or for a single path.
 */
package com.cynovio.holmes.data.source.local

import android.content.Context
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.FileDataSource
import com.cynovio.holmes.util.FileUtil

class FileLocalDataSource(private val context: Context) : FileDataSource {


    override fun delete(filePaths: List<String>, callback: LoadDataCallback<List<String>>) {
        var isError = false
        var ex: Exception? = null
        val deleted: MutableList<String> = mutableListOf()
        // A false return from deletePrivateFile is not an error here; the path is simply left out
        // of the returned list, so only thrown exceptions lead to onFailure.
        filePaths.forEach {
            try {
                if (FileUtil.deletePrivateFile(it, context))
                    deleted.add(it)
            } catch (e: Exception) {
                isError = true
                ex = e
                Logger.w(TAG, "Failed deleting file $it")
            }
        }
        // For paths a and b where only a is deleted and nothing throws, onSuccess receives a list
        // holding just a.
        if (!isError)
            callback.onSuccess(deleted)
        else
            callback.onFailure(ex!!)
    }

    override fun delete(filePath: String, callback: LoadDataCallback<String>) {
        try {
            // Unlike the list version, a false return here becomes onFailure with the path in the
            // message.
            if (FileUtil.deletePrivateFile(filePath, context))
                callback.onSuccess(filePath)
            else
                callback.onFailure(Exception("Failed to delete file: $filePath"))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }


    companion object {

        private val TAG = FileLocalDataSource::class.java.simpleName

    }

}
