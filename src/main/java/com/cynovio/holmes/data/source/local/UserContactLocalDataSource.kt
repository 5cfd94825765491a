package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.UserContactDataSource
import com.cynovio.holmes.model.repo.UserContact

import org.apache.commons.lang3.NotImplementedException

/**
 * Concrete implementation to handle loading the data from a local data source
 */
class UserContactLocalDataSource : UserContactDataSource {

    override fun downloadContacts(callback: LoadDataCallback<List<UserContact>>) {
        // Always throws instead of invoking the callback, so callers must expect
        // NotImplementedException.
        throw NotImplementedException("Download of contacts not available locally.")
    }
}
