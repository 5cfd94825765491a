/*
 * Routes each user operation to one of two UsersDataSource backends. Login, password change and
 * FCM registration go to the remote source, while users, saved locations and login info go to the
 * local one. Location sync is the only method that uses both: it reads stored locations locally
 * and pushes them to the remote source through a nested callback. Instances come from getInstance,
 * since the constructor is private.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.PasswordModel
import com.cynovio.holmes.model.repo.User
import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import org.apache.commons.lang3.NotImplementedException

class UsersRepository private constructor(private val localDataSource: UsersDataSource,
                                          internal val remoteDataSource: UsersDataSource)
    : UsersDataSource {


    override fun updateFcmRegistration(googleRegistration: GoogleRegistration, callback: LoadDataCallback<Void>) {
        remoteDataSource.updateFcmRegistration(googleRegistration, callback)
    }

    override fun saveUser(user: User, callback: LoadDataCallback<User>) {
        localDataSource.saveUser(user, callback)
    }

    override fun getUser(id: String, callback: LoadDataCallback<User>) {
        localDataSource.getUser(id, callback)
    }

    override fun saveUserLocation(agentGeolocation: AgentGeolocation, callback: LoadDataCallback<Void>?) {
        localDataSource.saveUserLocation(agentGeolocation, callback)
    }

    override fun loadAllUserLocation(callback: LoadDataCallback<List<AgentGeolocation>>) {
        throw NotImplementedException("No current use.")
    }

    override fun changePassword(passwordModel: PasswordModel, callback: LoadDataCallback<Void>) {
        remoteDataSource.changePassword(passwordModel, callback)
    }

    override fun loginUser(loginModel: LoginModel, callback: LoadDataCallback<AuthenticateModel>) {
        remoteDataSource.loginUser(loginModel, callback)
    }

    override fun syncUserLocation(callback: LoadDataCallback<List<AgentGeolocation>>) {
        // Reads every stored location first, so the caller only hears the remote result after this
        // local read succeeds.
        localDataSource.loadAllUserLocation(object : LoadDataCallback<List<AgentGeolocation>> {
            override fun onSuccess(data: List<AgentGeolocation>?) {
                // A null or empty list short-circuits to an empty success, so the remote source is
                // never called when nothing is stored.
                if (data == null || data.isEmpty()) {
                    callback.onSuccess(emptyList())
                } else {
                    // The caller's callback is handed straight on, so whatever the remote sync
                    // reports reaches the caller directly; no local locations are removed here.
                    remoteDataSource.syncUserLocation(data, callback)
                }
            }

            // A local read failure is forwarded unchanged and nothing is sent remotely.
            override fun onFailure(e: Exception) {
                callback.onFailure(e)
            }

        })
    }

    override fun syncUserLocation(agentGeolocations: List<AgentGeolocation>?, callback: LoadDataCallback<List<AgentGeolocation>>) {
        throw NotImplementedException("No current use.")
    }

    override fun deleteUserLocation(agentGeolocations: List<AgentGeolocation>, callback: LoadDataCallback<List<AgentGeolocation>>) {
        localDataSource.deleteUserLocation(agentGeolocations, callback)
    }

    override fun saveSuccessfulLoginInfo(loginInfo: LoginInfoModel, callback: LoadDataCallback<Void>) {
        localDataSource.saveSuccessfulLoginInfo(loginInfo, callback)
    }


    companion object {

        /**
         * Returns a new repository on each call; no instance is kept.
         */
        fun getInstance(localDataSource: UsersDataSource,
                        remoteDataSource: UsersDataSource): UsersRepository {
            return UsersRepository(localDataSource, remoteDataSource)
        }

    }

}
