/*
 * Declares callback-based address storage: saving hands back an Address, while deleting a list
 * reports only completion through a Void callback.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Address

interface AddressDataSource {
    /**
     * Save an address
     */
    fun saveAddress(address: Address, callback: LoadDataCallback<Address>)

    /**
     * Delete an address
     */
    fun delete(addresses: List<Address>, callback: LoadDataCallback<Void>)

}
