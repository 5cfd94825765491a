/*
 * Holds a local and a remote contact data source; downloads use only the remote one.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.local.UserContactLocalDataSource
import com.cynovio.holmes.data.source.remote.UserContactRemoteDataSource
import com.cynovio.holmes.model.repo.UserContact

class UserContactRepository(
    private val localDataSource: UserContactDataSource,
    private val remoteDataSource: UserContactDataSource
) : UserContactDataSource {

    override fun downloadContacts(callback: LoadDataCallback<List<UserContact>>) {
        // The caller's callback goes straight to the remote source; results are not saved locally
        // here.
        remoteDataSource.downloadContacts(callback)
    }

    companion object {

        /**
         * Requires the concrete local and remote types and creates a new repository per call.
         */
        fun getInstance(
            localDataSource: UserContactLocalDataSource, remoteDataSource: UserContactRemoteDataSource
        ): UserContactRepository {
            return UserContactRepository(localDataSource, remoteDataSource)
        }
    }
}
