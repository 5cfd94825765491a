/*
 * Forwards login, password change, FCM registration and batched location upload to the remote web
 * service, passing the caller's callback straight through. Saving or fetching users,
 * single-location saves, loading and deleting locations all throw NotImplementedException at once
 * instead of answering through the callback. Location data reaches the server only through the
 * list overload of syncUserLocation.
 */
package com.cynovio.holmes.data.source.remote

import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.data.source.UsersDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.PasswordModel
import com.cynovio.holmes.model.repo.User
import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import org.apache.commons.lang3.NotImplementedException

/**
 * Concrete user data source backed by the remote web service.
 */
class UsersRemoteDataSource(private val webService: WebService) : UsersDataSource {

    override fun saveUser(user: User, callback: LoadDataCallback<User>) {
        throw NotImplementedException("Saving of user remotely is not yet supported.")
    }

    override fun saveSuccessfulLoginInfo(loginInfo: LoginInfoModel, callback: LoadDataCallback<Void>) {
        throw NotImplementedException("Saving of user remotely is not yet supported.")
    }

    override fun getUser(id: String, callback: LoadDataCallback<User>) {
        throw NotImplementedException("Retrieval of user remotely is not yet supported")
    }

    override fun saveUserLocation(agentGeolocation: AgentGeolocation, callback: LoadDataCallback<Void>?) {
        // A single fix is rejected here, and the exception message points to the list-based
        // syncUserLocation as the way locations are sent.
        throw NotImplementedException("Remote save of geolocation uses batch save")
    }

    /**
     * This overload has no locations to upload, so it throws. The overload that takes a list does
     * the sending.
     */
    override fun syncUserLocation(callback: LoadDataCallback<List<AgentGeolocation>>) {
        throw NotImplementedException("Remote save of geolocation uses batch save")
    }

    override fun syncUserLocation(agentGeolocations: List<AgentGeolocation>?, callback: LoadDataCallback<List<AgentGeolocation>>) {
        val geolocations = agentGeolocations
        // A null list sends nothing and leaves the callback uncalled, so a caller waiting on it
        // gets no reply. An empty but non-null list is still passed to the web service.
        if(geolocations != null) {
            webService.updateUserLocation(geolocations, callback)
        }
    }

    override fun loadAllUserLocation(callback: LoadDataCallback<List<AgentGeolocation>>) {
        throw NotImplementedException("Load all geolocation is not needed")
    }

    override fun deleteUserLocation(agentGeolocations: List<AgentGeolocation>, callback: LoadDataCallback<List<AgentGeolocation>>) {
        throw NotImplementedException("Delete of geolocation remotely not supported")
    }

    override fun loginUser(loginModel: LoginModel, callback: LoadDataCallback<AuthenticateModel>) {
        // The authentication result arrives as an AuthenticateModel on the callback. No user
        // record is kept here, since saveUser throws in this source.
        webService.login(loginModel, callback)
    }

    override fun changePassword(passwordModel: PasswordModel, callback: LoadDataCallback<Void>) {
        webService.changeUserPassword(passwordModel, callback)
    }

    override fun updateFcmRegistration(googleRegistration: GoogleRegistration, callback: LoadDataCallback<Void>) {
        // The registration is forwarded as given, and the callback's Void type means only success
        // or failure is reported back.
        webService.updateFcmRegistation(googleRegistration, callback)
    }
}
