/*
 * Defines Address data access keyed by Int, extending the shared template with deletion of a whole
 * list.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Address

import java.sql.SQLException

/**
 *
 *
 * AddressDao for repository Address
 */
interface AddressDao : DaoTemplate<Address, Int> {
    @Throws(SQLException::class)
    fun delete(addresses: List<Address>): Int
}
