/*
 * Persists and deletes addresses through an AddressDao and reports each outcome to a
 * LoadDataCallback instead of throwing.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.data.source.AddressDataSource
import com.cynovio.holmes.model.repo.Address
import java.sql.SQLException

class AddressLocalDataSource(private val addressDao: AddressDao) : AddressDataSource {


    override fun saveAddress(address: Address, callback: LoadDataCallback<Address>) {
        try {
            // A mobileAddressId of 0 means the address gets created; any other id saves over the
            // existing record.
            if (address.mobileAddressId == 0)
                addressDao.create(address)
            else
                addressDao.save(address)
            callback.onSuccess(address)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun delete(addresses: List<Address>, callback: LoadDataCallback<Void>) {
        try {
            addressDao.delete(addresses)
            callback.onSuccess(null)
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

}
