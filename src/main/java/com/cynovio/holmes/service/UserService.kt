/*
 * Builds session-related objects from local storage: the current agent, made from the stored user
 * plus session data, and the saved geofences converted for Play Services location APIs. The user
 * DAO is cached after first use, while the geofence DAO is looked up on each call.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.UserDao
import com.cynovio.holmes.model.repo.Agent
import com.cynovio.holmes.model.repo.HolmesGeofence
import com.cynovio.holmes.model.repo.User
import com.google.android.gms.location.Geofence
import java.sql.SQLException

@Deprecated("")
class UserService : HolmesService() {
    private var userDao: UserDao? = null

    @Throws(SQLException::class)
    fun getAgent(): Agent? {
        if (sessionPreferences.agentId == null) {
            return null
        }
        val user = getUserDao().find(sessionPreferences.agentId!!)
        var agent: Agent? = null
        if (user != null) {
            agent = Agent()
            agent.id = user.id
            agent.registrationId = sessionPreferences.fcmRegistrationId
            agent.firstName = user.firstName
            agent.lastName = user.lastName
            agent.tenantId = user.tenantId
        }
        return agent
    }

    @Throws(SQLException::class)
    fun getGeofences(): List<Geofence> {
        val holmesGeofenceDao =
            daoFactory?.holmesGeofenceDao
        val geofenceList = ArrayList<Geofence>()
        val holmesGeofenceList: List<HolmesGeofence>? = holmesGeofenceDao?.findAll()
        if (holmesGeofenceList == null) {
            throw NullPointerException()
        } else {
            for (geofence in holmesGeofenceList) {
                geofenceList.add(geofence.toGeofence())
            }
        }
        return geofenceList
    }

    fun saveUser(user: User) {
        try {
            getUserDao().save(user)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error creating/updating user", e)
        }
    }

    private fun getUserDao(): UserDao {
        if (userDao == null) {
            userDao = daoFactory?.userDao
        }
        return userDao!!
    }

    companion object {
        private val TAG = UserService::class.java.simpleName
    }
}
