package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback

/**
 * Deletes by path; each callback carries String results matching the path arguments.
 */
interface FileDataSource {

    /**
     * Delete a file
     */
    fun delete(filePath: String, callback: LoadDataCallback<String>)

    /**
     * Delete list of files
     */
    fun delete(filePaths: List<String>, callback: LoadDataCallback<List<String>>)

}
