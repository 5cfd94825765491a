/*
 * Declares callback-based access to service groups: reading all of them, or replacing the stored
 * set.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.ServiceGroup

interface ServiceGroupDataSource {
    fun findAllServiceGroups(callback: LoadDataCallback<List<ServiceGroup>>)

    fun replaceAll(serviceGroups: List<ServiceGroup>?, callback: LoadDataCallback<Void>)
}
