/*
 * Stores and reads users, login records and captured agent locations in the local database, and
 * turns each outcome into a callback. Every supported operation calls a DAO inside a try block, so
 * a database exception reaches the caller through onFailure rather than being thrown. Agent
 * locations go through AgentGeolocationEntity: the address and the task list are stored as JSON
 * text and rebuilt when loaded. Login, password change, FCM registration and location sync throw
 * NotImplementedException straight away instead of calling the callback, so callers must send
 * those operations to another source.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.local.DatabaseException
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.dao.AgentGeolocationDao
import com.cynovio.holmes.dao.UserDao
import com.cynovio.holmes.dao.auth.LoginDao
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.data.source.UsersDataSource
import com.cynovio.holmes.data.source.local.entity.AgentGeolocationEntity
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.model.GeolocationTask
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.PasswordModel
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.User
import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import com.google.common.reflect.TypeToken
import org.apache.commons.lang3.NotImplementedException

class UsersLocalDataSource(private val userDao: UserDao,
                           private val agentGeolocationDao: AgentGeolocationDao,
                           private val loginDao: LoginDao): UsersDataSource {

    override fun updateFcmRegistration(googleRegistration: GoogleRegistration, callback: LoadDataCallback<Void>) {
        throw NotImplementedException("Update of FCM Registration is not available locally.")
    }

    /**
     * The exception is thrown to the caller directly, so the callback is never invoked.
     */
    override fun loginUser(loginModel: LoginModel, callback: LoadDataCallback<AuthenticateModel>) {
        throw NotImplementedException("User loginUser method is only available remotely.")
    }

    /**
     * Because onSuccess runs inside the try, an exception thrown by the callback itself is also
     * passed to onFailure.
     */
    override fun saveUser(user: User, callback: LoadDataCallback<User>) {
        try {
            userDao.save(user)
            callback.onSuccess(user)
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }
    }

    override fun getUser(id: String, callback: LoadDataCallback<User>) {
        try {
            callback.onSuccess(userDao.find(id))
        } catch (ex: Exception){
            callback.onFailure(ex)
        }
    }

    /**
     * The callback may be null; the row is still written, but both the success and the failure are
     * then dropped without notice.
     */
    override fun saveUserLocation(src: AgentGeolocation, callback: LoadDataCallback<Void>?) {
        var agentGeolocationEntity = AgentGeolocationEntity()
        // The address and the task list are stored as JSON strings because the entity has only
        // flat columns; loadAllUserLocation parses them back.
        agentGeolocationEntity.address = GsonUtil.toJson(src.address, Address::class.java)
        agentGeolocationEntity.agentGeolocationId = src.agentGeolocationId
        agentGeolocationEntity.agentId = src.agentId
        // The list type is built at runtime so the element type GeolocationTask is kept when the
        // list is serialized.
        val listType = object: TypeToken<List<GeolocationTask>>() {}.type
        agentGeolocationEntity.geolocationTasks = GsonUtil.toJson(src.geolocationTasks, listType)
        agentGeolocationEntity.trigger = EventStatus.findByValue(src.trigger)
        agentGeolocationEntity.capturedLocationDateTime = src.capturedLocationDateTime

        try {
            agentGeolocationDao.create(agentGeolocationEntity)
            callback?.onSuccess(null)
        } catch (ex: Exception) {
            callback?.onFailure(ex)
        }
    }

    override fun changePassword(passwordModel: PasswordModel, callback: LoadDataCallback<Void>) {
        throw NotImplementedException("Changing of user password is not locally supported")
    }

    override fun saveSuccessfulLoginInfo(loginInfo: LoginInfoModel, callback: LoadDataCallback<Void>) {
        try {
            loginDao.save(loginInfo)
            callback.onSuccess(null)
        }catch (ex: Exception){
            callback.onFailure(ex)
        }
    }

    /**
     * Both sync overloads throw at once; syncing is not available from this source.
     */
    override fun syncUserLocation(agentGeolocations: List<AgentGeolocation>?, callback: LoadDataCallback<List<AgentGeolocation>>) {
        throw NotImplementedException("Sync of user location is not supported.")
    }

    override fun syncUserLocation(callback: LoadDataCallback<List<AgentGeolocation>>) {
        throw NotImplementedException("Sync of user location is not supported.")
    }

    /**
     * Converts every stored row back into an AgentGeolocation before a single onSuccess call. An
     * empty table gives an empty list. If any row fails to parse, the whole load goes to onFailure
     * and no partial list is returned.
     */
    override fun loadAllUserLocation(callback: LoadDataCallback<List<AgentGeolocation>>) {
        try {
            val agentGeolocationEntities = agentGeolocationDao.findAll()
            val agentGeolocations = ArrayList<AgentGeolocation>()

            agentGeolocationEntities.forEach() { agentGeolocationEntity ->
                val agentGeolocation = AgentGeolocation()
                agentGeolocation.agentId = agentGeolocationEntity.agentId
                agentGeolocation.agentGeolocationId = agentGeolocationEntity.agentGeolocationId
                agentGeolocation.address = GsonUtil.fromJson(agentGeolocationEntity.address, Address::class.java)
                agentGeolocation.capturedLocationDateTime = agentGeolocationEntity.capturedLocationDateTime
                agentGeolocation.trigger = EventStatus.findByValue(agentGeolocationEntity.trigger)
                agentGeolocation.geolocationTasks = GsonUtil.listFromJson(agentGeolocationEntity.geolocationTasks, Array<GeolocationTask>::class.java)
                agentGeolocations.add(agentGeolocation)
            }

            callback.onSuccess(agentGeolocations)
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }
    }

    /**
     * Attempts to delete every location even after one fails, and only counts the failures.
     * Example: with three locations where the second delete throws, the first and third are still
     * deleted, errorCount ends at 1, and the caller gets one DatabaseException with no list. The
     * cause of each failure appears only in the warning log.
     */
    override fun deleteUserLocation(agentGeolocations: List<AgentGeolocation>, callback: LoadDataCallback<List<AgentGeolocation>>) {
        var errorCount = 0
        agentGeolocations.forEach() { agentGeolocation ->
            try {
                agentGeolocationDao.delete(agentGeolocation.agentGeolocationId)
            }  catch (ex: Exception) {
                Logger.w(TAG, "Failed to delete agent location. " + ex.messageOrClassname())
                errorCount++
            }
        }

        if (errorCount > 0) {
            callback.onFailure(DatabaseException("Failed to delete at least on agent location. Please see logs for more details."))
        } else {
            // On success the same input list is handed back, so the caller knows exactly which
            // entries were removed.
            callback.onSuccess(agentGeolocations)
        }
    }

    companion object {

        // Debugging
        private const val TAG = "com.cynovio.holmes.data.source.local.UsersLocalDataSource"

    }
}
