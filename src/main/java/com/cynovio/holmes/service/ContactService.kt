/*
 * Reads and replaces stored user contacts via the user contact DAO from the shared daoFactory,
 * logging SQL errors and returning empty or null results instead of throwing.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.UserContact
import java.sql.SQLException

@Deprecated("")
class ContactService : HolmesService() {

    fun getContacts(): MutableList<UserContact> {
        return try {
            // A null daoFactory (no context or agent id yet) or a null result from the DAO gives
            // an empty list.
            daoFactory?.userContactDao?.findAll()?.toMutableList() ?: emptyList<UserContact>() as MutableList<UserContact>
        } catch (e: SQLException) {
            Logger.e(TAG, "Error finding contacts from DB", e)
            emptyList<UserContact>() as MutableList<UserContact>
        }
    }

    fun getContactById(id: String): UserContact? {
        return try {
            daoFactory?.userContactDao?.find(id)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error finding contact with id $id", e)
            null
        }
    }

    fun getUserName(messageSenderId: String): String? {
        return try {
            getContactById(messageSenderId)?.fullName
        } catch (e: Exception) {
            Logger.e(TAG, "Error retrieving user : $messageSenderId", e)
            null
        }
    }

    /**
     * Deletes every contact and saves the given list; if that save fails, the snapshot taken
     * beforehand is saved back and the error is rethrown so the outer handler logs it. With no
     * daoFactory nothing happens.
     */
    fun updateContacts(contacts: List<UserContact>) {
        try {
            daoFactory?.userContactDao?.apply {
                val previous = this.findAll()?.toList() ?: emptyList()
                this.delete()
                try {
                    this.save(contacts)
                } catch (e: SQLException) {
                    this.save(previous)
                    throw e
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, e.messageOrClassname(), e)
        }
    }

    companion object {
        private const val TAG = "ContactService"
    }
}
