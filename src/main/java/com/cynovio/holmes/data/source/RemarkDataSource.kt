package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Remark

/**
 * createRemarks takes one remark and saveRemarks a list; each callback result is typed like its
 * input.
 */
interface RemarkDataSource {

    /**
     * Retrieve all remarks for a task id
     */
    fun findAllRemarks(mobileId: Int, callback: LoadDataCallback<List<Remark>>)

    /***
     * Create remarks
     */
    fun createRemarks(remark: Remark, callback: LoadDataCallback<Remark>)

    /***
     * Save remarks
     */
    fun saveRemarks(remarks: List<Remark>, callback: LoadDataCallback<List<Remark>>)

}
