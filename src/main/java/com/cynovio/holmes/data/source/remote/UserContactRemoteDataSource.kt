/*
 * Downloads the contact list through WebService, passing the caller's callback straight through so
 * the UserContact items are delivered there and are not kept by this source.
 */
package com.cynovio.holmes.data.source.remote

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.UserContactDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.repo.UserContact

/**
 * Remote data source implementation
 */
class UserContactRemoteDataSource(private val webService: WebService) : UserContactDataSource {

    override fun downloadContacts(callback: LoadDataCallback<List<UserContact>>) {
        webService.downloadContacts(callback)
    }
}
