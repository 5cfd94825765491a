/*
 * Declares the user operations: profile load and save, login, password change, push registration,
 * and storage, deletion and sync of agent geolocations, each reporting through a LoadDataCallback.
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

interface UsersDataSource {

    fun getUser(id: String, callback: LoadDataCallback<User>)

    fun saveUser(user: User, callback:LoadDataCallback<User>)

    fun saveSuccessfulLoginInfo(loginInfo: LoginInfoModel, callback:LoadDataCallback<Void>)

    fun updateFcmRegistration(googleRegistration: GoogleRegistration, callback:LoadDataCallback<Void>)

    fun loginUser(loginModel: LoginModel, callback: LoadDataCallback<AuthenticateModel>)

    fun changePassword(passwordModel: PasswordModel, callback:LoadDataCallback<Void>)

    /**
     * The callback defaults to null, so callers may save a location without waiting;
     * implementations inherit this default and Kotlin forbids them to redeclare it.
     */
    fun saveUserLocation(agentGeolocation: AgentGeolocation, callback:LoadDataCallback<Void>? = null)

    fun loadAllUserLocation(callback:LoadDataCallback<List<AgentGeolocation>>)

    fun deleteUserLocation(agentGeolocations:List<AgentGeolocation>, callback:LoadDataCallback<List<AgentGeolocation>>)

    /**
     * Overloaded by the next method, which takes an explicit, possibly null, list of geolocations
     * to sync.
     */
    fun syncUserLocation(callback:LoadDataCallback<List<AgentGeolocation>>)

    fun syncUserLocation(agentGeolocations:List<AgentGeolocation>?, callback:LoadDataCallback<List<AgentGeolocation>>)
}
