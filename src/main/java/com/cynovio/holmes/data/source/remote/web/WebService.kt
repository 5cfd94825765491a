/*
 * Offers the app a callback-based view of the remote calls declared in WebApi, with each result
 * delivered through a LoadDataCallback typed by its payload. The shapes differ from WebApi in
 * places: some methods omit the tenant or agent id that the endpoint needs, some take a whole
 * model where the endpoint wants separate fields, and some return domain types instead of API
 * models. Those gaps have to be bridged by the implementing class.
 */
package com.cynovio.holmes.data.source.remote.web

import com.cynovio.holmes.api.model.AssignedTasksPost
import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.api.model.MobileNumberOtpResponseModel
import com.cynovio.holmes.api.model.RefDataDownloadCount
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.ConfigBundle
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.PasswordModel
import com.cynovio.holmes.model.TaskActionUpdateResult
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.model.view.AuthSetup
import com.cynovio.holmes.presentation.splash.model.VersionModel
import com.cynovio.holmes.taskstub.domain.model.TaskStub

interface WebService {
    fun checkVersionUpdate(loadDataCallback: LoadDataCallback<VersionModel>)
    fun downloadConfigBundle(flag: String, lastModified: String?, loadDataCallback: LoadDataCallback<ConfigBundle>)
    fun login(loginModel: LoginModel, loadDataCallback: LoadDataCallback<AuthenticateModel>)
    /**
     * A second login overload with no callback. It reports the outcome directly as a Boolean, so
     * the call must finish before it returns.
     */
    fun login(loginModel: LoginModel): Boolean
    fun changeUserPassword(passwordModel: PasswordModel, loadDataCallback: LoadDataCallback<Void>)
    fun logout(loadDataCallback: LoadDataCallback<String>)
    fun getRefDataValueDownloadCount(lastVersion: Int, loadDataCallback: LoadDataCallback<RefDataDownloadCount>)
    fun downloadContacts(loadDataCallback: LoadDataCallback<List<UserContact>>)
    fun requestMobileNoOTP(mobileNoModel: MobileNumberOtpRequestModel, loadDataCallback: LoadDataCallback<MobileNumberOtpResponseModel>)
    /**
     * Takes the whole request model, although WebApi.validateMobileNoOTP needs a phone number and
     * a code as separate query values.
     */
    fun validateMobileNoOTP(mobileNoModel: MobileNumberOtpRequestModel, loadDataCallback: LoadDataCallback<Void>)
    /**
     * Takes no tenant id, so the id that the password policy endpoint uses must come from the
     * implementation.
     */
    fun downloadPasswordPolicy(loadDataCallback: LoadDataCallback<AuthSetup>)
    fun sendMessage(message: Message, loadDataCallback: LoadDataCallback<Message>)
    fun downloadUnreadMessages(loadDataCallback: LoadDataCallback<List<Message>>)
    fun acknowledgeDispatchTask(assignedTasksPost: AssignedTasksPost, loadDataCallback: LoadDataCallback<List<AcknowledgeTask>>)
    /**
     * Yields domain TaskStub objects, while WebApi returns TaskStubApiModel, so a mapping step
     * sits between them.
     */
    fun getAllTaskStubs(loadDataCallback: LoadDataCallback<List<TaskStub>>)

    /*
         * device update
         *
         */
    fun foregroundPing(loadDataCallback: LoadDataCallback<Void>)
    fun backgroundPing(loadDataCallback: LoadDataCallback<Void>)
    /**
     * Accepts a list, while WebApi.updateAgentGeolocation posts one AgentGeolocation per call. The
     * callback receives a list of AgentGeolocation.
     */
    fun updateUserLocation(agentGeolocations: List<AgentGeolocation>, loadDataCallback: LoadDataCallback<List<AgentGeolocation>>)
    fun updateFcmRegistation(googleRegistration: GoogleRegistration, loadDataCallback: LoadDataCallback<Void>)
    fun downloadTask(request: AssignedTasksPost, loadDataCallback: LoadDataCallback<List<Task>>)
    fun uploadTask(request: TaskUploadRequest, loadDataCallback: LoadDataCallback<List<TaskActionUpdateResult>>)
}
