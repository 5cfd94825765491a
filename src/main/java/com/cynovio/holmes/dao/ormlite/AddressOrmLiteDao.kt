/*
 * Adapts an ORMLite Dao of Address keyed by Int to the AddressDao interface. Only create, both
 * deletes and the single-item save reach the database. Each of these forwards to one ORMLite call
 * and lets its SQLException propagate.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.model.repo.Address
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

class AddressOrmLiteDao(private val addressDao: Dao<Address, Int>) : AddressDao {

    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id: Int): Address {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun find(id: Int): Address? {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun findAll(): List<Address> {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun create(src: Address) {
        this.addressDao.create(src)
    }

    @Throws(SQLException::class)
    override fun delete(src: Address): Int {
        // Deletes by the value of mobileAddressId rather than by the entity itself, so the row
        // whose id equals that field is removed. The returned count is 0 when no row matches.
        return this.addressDao.deleteById(src.mobileAddressId)
    }

    @Throws(SQLException::class)
    override fun delete(addresses: List<Address>): Int {
        return this.addressDao.delete(addresses)
    }

    @Throws(SQLException::class)
    override fun save(src: Address) {
        // createOrUpdate inserts when no row has this entity's id and updates the existing row
        // otherwise.
        this.addressDao.createOrUpdate(src)
    }

    @Throws(SQLException::class)
    override fun save(src: List<Address>) {
        throw NotImplementedException("Method not yet implemented")
    }
}
