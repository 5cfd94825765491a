/*
 * Sends the app's server requests (login, logout, config bundle, contacts, password, locations,
 * FCM registration, pings, messages, version, reference data, tasks and OTP) through Retrofit,
 * building a fresh WebApi for each request from the base URL held in the session preferences. Most
 * asynchronous requests go through queueCall, which first runs a background login when the user is
 * logged in offline but a network is available, and only then enqueues the request. Login clears
 * the persistent cookie jar, authenticates, fetches an XSRF token and then sets the shared
 * isLoggedInOnline flag that queueCall checks. Each enqueued call is registered with the request
 * manager as in flight, and its results are delivered on the supplied executor. Task upload either
 * sends everything in one multipart request or, when the attachment-submission compat flag is set,
 * uploads attachments one by one before sending only the task actions whose attachments all have
 * server ids.
 */
package com.cynovio.holmes.data.source.remote.web

import com.cynovio.holmes.api.CustomRequestHeaderInterceptor
import com.cynovio.holmes.api.DateSerializer
import com.cynovio.holmes.api.FormFieldSerializer
import com.cynovio.holmes.api.OkHttClientFactory
import com.cynovio.holmes.api.OkHttClientFactory.RequestType
import com.cynovio.holmes.api.OkHttpNetworkRequestLogger
import com.cynovio.holmes.api.TaskMultipartBuilder
import com.cynovio.holmes.api.UnauthorizedRequestInterceptor
import com.cynovio.holmes.api.model.AssignedTasksPost
import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.api.model.MobileNumberOtpResponseModel
import com.cynovio.holmes.api.model.RefDataDownloadCount
import com.cynovio.holmes.api.request.PersistentCookieJar
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.remote.CormantJsonConverterFactory
import com.cynovio.holmes.commons.data.source.remote.RequestManager
import com.cynovio.holmes.commons.data.source.remote.RetrofitCallback
import com.cynovio.holmes.commons.extensions.exception.stackTraceString
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.AttachmentUpdateResult
import com.cynovio.holmes.model.ConfigBundle
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.PasswordModel
import com.cynovio.holmes.model.TaskActionUpdateResult
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.model.view.AuthSetup
import com.cynovio.holmes.model.view.TaskActionUpdateViewModel
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.presentation.splash.model.VersionModel
import com.cynovio.holmes.service.intent.InternetSpeedAnalyzerService
import com.cynovio.holmes.taskstub.api.model.TaskStubApiModel
import com.cynovio.holmes.taskstub.api.model.toTaskStub
import com.cynovio.holmes.taskstub.domain.model.TaskStub
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Date
import java.util.concurrent.Executor
import okhttp3.Interceptor
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Built only through getInstance. The preferences supply the base URL, stored credentials, tenant
 * and agent ids, compat flags and the online-login state. The remote config goes to the OkHttp
 * client factory. The request manager is told about every enqueued call.
 */
class MPowerWebService private constructor(
    private val executor: Executor,
    internal var preferences: SessionValuesDataSource,
    private var remoteConfig: RemoteConfigDataSource,
    private val requestManager: RequestManager<Call<*>>
) : WebService {

    companion object {

        /**
         * Holds the first instance created. Later getInstance calls return it and ignore the
         * arguments they pass.
         */
        private var instance: WebService? = null
        private const val TAG = "MPowerWebService"

        /**
         * Arguments are used only on the first call, when the shared instance is created.
         */
        fun getInstance(
            executor: Executor,
            preferences: SessionValuesDataSource,
            remoteConfig: RemoteConfigDataSource,
            requestManager: RequestManager<Call<*>>
        ): WebService {

            if (instance == null)
                instance = MPowerWebService(executor, preferences, remoteConfig, requestManager)

            return instance!!
        }
    }

    /**
     * Receives this service and is added as the application interceptor of every client that
     * createWebApiService builds.
     */
    private val unauthorizedRequestInterceptor = UnauthorizedRequestInterceptor(this)
    /**
     * This header interceptor and the network logger below are reused as network interceptors by
     * every client built here.
     */
    private val customRequestHeaderInterceptor = CustomRequestHeaderInterceptor()

    private val networkLogger = OkHttpNetworkRequestLogger()

    /**
     * Asynchronous login. Cookies are cleared first so the authenticate request carries no earlier
     * session cookies.
     */
    override fun login(
        loginModel: LoginModel,
        loadDataCallback: LoadDataCallback<AuthenticateModel>
    ) {
        PersistentCookieJar.instance.clearCookies()

        // A null service means the base URL is missing and the callback has already failed. No
        // call is then enqueued or tracked.
        val call = createWebApiService(executor, loadDataCallback)?.login(loginModel)
        call?.enqueue(object : RetrofitCallback<AuthenticateModel>(requestManager, loadDataCallback) {
            // Runs on the callback executor. It fetches the XSRF token synchronously, so that
            // thread is blocked until the token request returns.
            override fun onRequestSuccess(result: AuthenticateModel?): Boolean {
                try {
                    val xsrfTokenResponse = requestXsrfToken()
                    // Login counts as online only when the token request also succeeds. A null or
                    // unsuccessful response makes this return false without setting the flag.
                    if (xsrfTokenResponse != null && xsrfTokenResponse.isSuccessful) {
                        preferences.isLoggedInOnline = true
                        return true
                    }
                } catch (ex: Exception) {
                    // Exceptions from the token request are sent to the caller's callback
                    // directly, and then false is returned.
                    loadDataCallback.onFailure(ex)
                }

                return false
            }
        })

        // Registered after enqueueing so the request manager knows the call is in flight.
        addToInFlightCalls(call)
    }


    /**
     * Blocking login used for background sign-in. It returns true only when both the authenticate
     * request and the XSRF token request succeed, and it sets isLoggedInOnline only in that case.
     */
    @Throws(IOException::class)
    override fun login(loginModel: LoginModel): Boolean {
        PersistentCookieJar.instance.clearCookies()

        var authenticateResponse: Response<AuthenticateModel>? = null

        try {
            // No callback is passed, so a missing base URL produces a null response and the method
            // quietly returns false below.
            authenticateResponse = createWebApiService<Any>(executor)?.login(loginModel)?.execute()
        } catch (ex: Exception) {
            Logger.w(TAG, "Login authenticate request failed. ${ex.stackTraceString}")
            return false
        }

        if (authenticateResponse == null || !authenticateResponse.isSuccessful) {
            return false
        }

        try {
            val xsrfTokenResponse = requestXsrfToken()
            if (xsrfTokenResponse != null && xsrfTokenResponse.isSuccessful) {
                preferences.isLoggedInOnline = true
                return true
            }
        } catch (ex: Exception) {
            // A failed token request is only logged, and the method falls through to return false.
            Logger.w(TAG, "Login XSRF token request failed. ${ex.stackTraceString}")
        }

        return false
    }

    /**
     * We need to perform a login request before continuing with the original request. On failure,
     * the original request is not performed and the original failure callback is called.
     */
    private fun <T> performLogin(originalCall: Call<T>?, originalLoadDataCallback: LoadDataCallback<T>) {
        // Logs in again with the credentials and tenant key last stored in the preferences, then
        // runs the deferred request only after authentication succeeds.
        login(
            LoginModel(
                preferences.lastUserName,
                preferences.lastPassword, preferences.tenantKey
            ),
            object : LoadDataCallback<AuthenticateModel> {

                override fun onSuccess(data: AuthenticateModel?) {
                    // The deferred call gets a plain RetrofitCallback, without the speed-analyzer
                    // trigger that queueCall adds on failure. A null call sends nothing.
                    originalCall?.enqueue(RetrofitCallback(requestManager, originalLoadDataCallback))
                    addToInFlightCalls(originalCall)
                }

                override fun onFailure(e: Exception) {
                    // When login fails, the deferred request is not sent and the original callback
                    // gets the login error.
                    originalLoadDataCallback.onFailure(e)
                }
            }
        )
    }

    /**
     * Attempts to log out off the server. Regardless of the server response, cookies are cleared.
     */
    override fun logout(loadDataCallback: LoadDataCallback<String>) {
        // Logout is enqueued directly, not through queueCall, so it never triggers a background
        // login first.
        val call = createWebApiService(executor, loadDataCallback)?.logout()
        call?.enqueue(object : RetrofitCallback<String>(requestManager, loadDataCallback) {
            override fun onRequestSuccess(result: String?): Boolean {
                PersistentCookieJar.instance.clearCookies()

                return true
            }

            // Cookies are cleared on transport failure too, and then RetrofitCallback's own
            // failure handling runs.
            override fun onFailure(call: Call<String>, t: Throwable) {
                PersistentCookieJar.instance.clearCookies()
                super.onFailure(call, t)
            }
        })

        addToInFlightCalls(call)
    }

    /************
     *
     * AUTHENTICATION
     *
     */

    @Throws(IOException::class)
    internal fun requestXsrfToken(): Response<Void>? {
        // Executes synchronously on the calling thread. It returns null when the base URL is
        // missing, and callers treat a null response as a failed login.
        val xsrfTokenCall = createWebApiService<Any>(executor)?.getXsrfToken()
        return xsrfTokenCall?.execute()
    }

    /***************
     *
     * CONFIG BUNDLE
     *
     */

    override fun downloadConfigBundle(
        flag: String,
        lastModified: String?,
        loadDataCallback: LoadDataCallback<ConfigBundle>
    ) {
        // Builds a new high-latency service for each invocation, so the fallback path below can
        // rebuild the call with no last-modified value.
        val callProvider = { encodedLastModified: String? ->
            createWebApiService(
                executor,
                loadDataCallback,
                requestType = RequestType.HIGH_LATENCY_REQUEST
            )?.configBundle(flag, encodedLastModified)
        }

        try {
            // Encoded so that `+` sign is not converted to space by the server
            val encodedLastModified = lastModified?.let { URLEncoder.encode(it, "UTF-8") }

            // For example, a last-modified value containing "+" is sent as "%2B".
            queueCall(callProvider(encodedLastModified), loadDataCallback)
        } catch (encodingException: UnsupportedEncodingException) {
            // Should not be here. But if we do encounter, just ignore
            Logger.w(TAG, "Error while encoding last modified date: $lastModified")

            // Reached only when encoding throws, which happens before the first provider call. The
            // failure callback is therefore not triggered twice for a missing base URL here. The
            // bundle is requested without a last-modified value.
            queueCall(callProvider.invoke(null), loadDataCallback)
        }
    }

    /***********
     *
     * CONTACT
     *
     */

    override fun downloadContacts(loadDataCallback: LoadDataCallback<List<UserContact>>) {
        try {
            // Building the service and the call sit inside the try, so errors thrown there, such
            // as an invalid base URL rejected by Retrofit, reach the callback.
            val call = createWebApiService(executor, loadDataCallback)?.contacts()
            queueCall(call, loadDataCallback)
        } catch (ex: Exception) {
            loadDataCallback.onFailure(ex)
        }
    }

    /****************
     *
     * PASSWORD
     *
     */

    override fun downloadPasswordPolicy(loadDataCallback: LoadDataCallback<AuthSetup>) {
        // The service is built before the tenant check. Without a tenant id, no request is made
        // and the callback fails with "Missing tenant ID".
        val api = createWebApiService(executor, loadDataCallback)
        preferences.tenantId?.let {
            val call = api?.getPasswordPolicy(it)
            queueCall(call, loadDataCallback)

        } ?: loadDataCallback.onFailure(Exception("Missing tenant ID"))
    }

    override fun changeUserPassword(
        passwordModel: PasswordModel,
        loadDataCallback: LoadDataCallback<Void>
    ) {
        // Only building and queueing the call are inside the try. Service creation happens before
        // it.
        val api = createWebApiService(executor, loadDataCallback)
        try {
            val call = api?.changePassword(passwordModel)
            queueCall(call, loadDataCallback)

        } catch (e: Exception) {
            loadDataCallback.onFailure(e)
        }
    }

    /*************
     *
     * LOCATION
     *
     */

    override fun updateUserLocation(
        agentGeolocations: List<AgentGeolocation>,
        loadDataCallback: LoadDataCallback<List<AgentGeolocation>>
    ) {
        // Let's try logging in if there is no authentication access among our rights.
        if (!preferences.isLoggedInOnline && HttpUtil.isNetworkAvailable()) {

            Logger.i(TAG, "User logged in offline but network connection is available. Performing background login.")

            val loginModel = LoginModel(preferences.lastUserName, preferences.lastPassword, preferences.tenantKey)

            // The boolean result is not checked, so the location requests below are sent whether
            // or not the background login succeeded. Only an IOException escaping login stops them
            // and reports failure.
            try {
                login(loginModel)
            } catch (ex: IOException) {
                loadDataCallback.onFailure(ex)
                return
            }

        }

        // Registers DateSerializer so the Date fields of each AgentGeolocation are written in the
        // form the server expects.
        val gson = GsonBuilder()
            .registerTypeAdapter(Date::class.java, DateSerializer())
            .create()

        // When the base URL is missing, the failure has already been reported and onSuccess is not
        // called.
        val api = createWebApiService(executor, loadDataCallback, gson) ?: return

        val exceptionMap = HashMap<AgentGeolocation, Exception?>()

        // Each location is sent with a blocking execute, one after another on the calling thread.
        // A failure on one location does not stop the rest.
        for (agentGeolocation in agentGeolocations) {
            val call = api?.updateAgentGeolocation(agentGeolocation)

            try {
                val response = call?.execute()
                // An HTTP error response sets the flag to false but adds no entry to exceptionMap,
                // so it is not counted in the log below.
                agentGeolocation.syncSuccessfully = response?.isSuccessful
            } catch (ex: Exception) {
                agentGeolocation.syncSuccessfully = false
                exceptionMap[agentGeolocation] = ex
            }

        }

        var failedRequestCount = 0

        // We'll assume that the location updates in case of UnknownHostException were done offline.
        // Which is why we shouldn't account them for logging purpose.

        for ((key, value) in exceptionMap) {
            // Counts only thrown exceptions other than UnknownHostException. For example, 5
            // locations where 2 time out and 1 hits an unknown host log "2 of 5 location(s) failed
            // to sync."
            if (key.syncSuccessfully == false && value !is UnknownHostException)
                failedRequestCount++
        }

        if (failedRequestCount > 0)
            Logger.w(TAG, "$failedRequestCount of ${agentGeolocations.size} location(s) failed to sync.")

        // Reports success with the whole list whenever it reaches here. The callers learn which
        // items synced from each item's syncSuccessfully flag.
        loadDataCallback.onSuccess(agentGeolocations)
    }

    /************
     *
     * FIREBASE CLOUD MESSENGING
     *
     */

    override fun updateFcmRegistation(
        googleRegistration: GoogleRegistration,
        loadDataCallback: LoadDataCallback<Void>
    ) {
        val api = createWebApiService(executor, loadDataCallback)
        // The agent id comes from the registration object, not from the preferences. Without it,
        // no request is made.
        googleRegistration.agentId?.let {
            val call = api?.updateFcmRegistrationId(it, googleRegistration)
            queueCall(call, loadDataCallback)

        } ?: loadDataCallback.onFailure(Exception("Missing agent ID"))
    }

    /************
     *
     * PING
     *
     */

    override fun backgroundPing(loadDataCallback: LoadDataCallback<Void>) {
        // Going through queueCall means even a ping may first trigger a background login when the
        // user is logged in offline.
        val call = createWebApiService(executor, loadDataCallback)?.backgroundPing()
        queueCall(call, loadDataCallback)
    }

    override fun foregroundPing(loadDataCallback: LoadDataCallback<Void>) {
        val call = createWebApiService(executor, loadDataCallback)?.foregroundPing()
        queueCall(call, loadDataCallback)
    }

    /***********
     *
     * MESSAGE
     *
     */

    override fun downloadUnreadMessages(loadDataCallback: LoadDataCallback<List<Message>>) {
        val api = createWebApiService(executor, loadDataCallback)
        // Requires the agent id stored in the preferences. Without it, the callback fails and
        // nothing is sent.
        preferences.agentId?.let {
            val call = api?.downloadUnreadMessage(it)
            queueCall(call, loadDataCallback)

        } ?: loadDataCallback.onFailure(Exception("Missing Agent ID"))
    }

    override fun sendMessage(message: Message, loadDataCallback: LoadDataCallback<Message>) {
        val api = createWebApiService(executor, loadDataCallback)
        try {
            val call = api?.sendMessage(message)
            queueCall(call, loadDataCallback)

        } catch (e: Exception) {
            loadDataCallback.onFailure(e)
        }
    }

    /*********
     *
     * UPDATE
     *
     */

    override fun checkVersionUpdate(loadDataCallback: LoadDataCallback<VersionModel>) {
        // Uses the unauthorized request type, and passes requestRequiresLogin as false below, so
        // the version check is sent at once even when the user is only logged in offline.
        val call = createWebApiService(
            executor,
            loadDataCallback,
            requestType = RequestType.UNAUTHORIZED_REQUEST
        )?.checkVersion()
        queueCall(call, loadDataCallback, requestRequiresLogin = false)
    }

    /**************
     *
     * REFERENCE DATA
     *
     */

    override fun getRefDataValueDownloadCount(
        lastVersion: Int,
        loadDataCallback: LoadDataCallback<RefDataDownloadCount>
    ) {
        val call = createWebApiService(executor, loadDataCallback)?.getRefDataValueDownloadCount(lastVersion)
        queueCall(call, loadDataCallback)
    }

    /***********
     *
     * TASK
     *
     */

    override fun getAllTaskStubs(loadDataCallback: LoadDataCallback<List<TaskStub>>) {
        // Requires the stored agent id. Without it, the callback fails with an
        // IllegalArgumentException.
        preferences.agentId?.let {
            // Converts the API models into domain TaskStubs before handing them on. A null body is
            // passed on as null, and failures pass through unchanged.
            val transformedCallback = object : LoadDataCallback<List<TaskStubApiModel>> {
                override fun onSuccess(data: List<TaskStubApiModel>?) {
                    val taskStubs = data?.map { it.toTaskStub() }
                    loadDataCallback.onSuccess(taskStubs)
                }

                override fun onFailure(e: Exception) {
                    loadDataCallback.onFailure(e)
                }
            }

            val gson = GsonBuilder()
                .registerTypeAdapter(Date::class.java, DateSerializer())
                .create()

            // Uses a high-latency client and a Gson with DateSerializer for the task stub dates.
            val call = createWebApiService(
                executor,
                transformedCallback,
                gson,
                RequestType.HIGH_LATENCY_REQUEST
            )?.findAllTaskStub(it, 3, true)
            // The adapting callback is queued, so a failed background login also reaches the
            // caller through it.
            queueCall(call, transformedCallback)

        } ?: loadDataCallback.onFailure(IllegalArgumentException("Agent id must not be null"))
    }

    override fun downloadTask(request: AssignedTasksPost, loadDataCallback: LoadDataCallback<List<Task>>) {
        preferences.agentId?.let {
            // Date fields in the response are read through DateSerializer, and the high-latency
            // client is used because task payloads can be large.
            val gson = GsonBuilder()
                .registerTypeAdapter(Date::class.java, DateSerializer())
                .create()

            val call = createWebApiService(
                executor,
                loadDataCallback,
                gson,
                RequestType.HIGH_LATENCY_REQUEST
            )?.downloadTask(it, request)
            queueCall(call, loadDataCallback)

        } ?: loadDataCallback.onFailure(IllegalArgumentException("Agent id must not be null."))
    }

    override fun acknowledgeDispatchTask(assignedTasksPost: AssignedTasksPost, loadDataCallback: LoadDataCallback<List<AcknowledgeTask>>) {
        preferences.agentId?.let {
            // Requires the stored agent id. The acknowledgement is sent for the tasks listed in
            // assignedTasksPost.
            val call = createWebApiService(executor, loadDataCallback)?.acknowledgeTaskDispatch(it, assignedTasksPost)
            queueCall(call, loadDataCallback)

        } ?: loadDataCallback.onFailure(IllegalArgumentException("Agent id must not be null."))
    }

    override fun uploadTask(
        request: TaskUploadRequest,
        loadDataCallback: LoadDataCallback<List<TaskActionUpdateResult>>
    ) {
        // FormFieldSerializer controls how form fields are written into the task JSON, and
        // DateSerializer handles every Date field.
        val gson = GsonBuilder()
            .registerTypeAdapter(FormField::class.java, FormFieldSerializer())
            .registerTypeAdapter(Date::class.java, DateSerializer())
            .create()

        // Holds the WebApi, not a call. It is null when the base URL is missing, and the failure
        // has then already been reported.
        val call = createWebApiService(
            executor,
            loadDataCallback,
            gson,
            RequestType.HIGH_LATENCY_REQUEST
        )

        // Bit test on the compat flags. For instance, if the flag were bit 4 and appCompatFlags
        // were 6, then 6 and 4 is 4, which is nonzero, so the separate attachment path is taken.
        val attachmentSubmissionFlagIsSet =
            (preferences.appCompatFlags
                    and AppCompatFlags.AttachmentSubmission.flag) != 0

        if (!attachmentSubmissionFlagIsSet) { // All in one task submission

            val taskActionUpdateViewModel = TaskActionUpdateViewModel()
            // In this mode every task action detail is sent, together with all of its files, in
            // one request.
            taskActionUpdateViewModel.details = request.details

            val json = gson.toJson(taskActionUpdateViewModel)

            val builder = TaskMultipartBuilder()
            // The second argument is true when the gzip compat bit is set, in which case the JSON
            // part is added compressed. Photos, e-signatures and task attachments are then
            // appended as further parts.
            val multipartBuilder = builder.addJsonTask(json, preferences.appCompatFlags and AppCompatFlags.GzipTaskSubmission.flag != 0)
                .addImages(request.attachments.photoFields)
                .addEsignatures(request.attachments.eSignatures)
                .addAttachments(request.attachments.taskAttachments)

            queueCall(call?.uploadTask(multipartBuilder.parts), loadDataCallback)

        } else {

            // Try uploading the attachments before the task action.

            val attachmentCount = request.attachments.taskAttachmentMap.size

            var successfulAttachmentCount = 0

            // Attachments are uploaded one at a time with blocking calls. A failed upload is
            // logged and the loop moves on, so it only lowers successfulAttachmentCount.
            for (entry in request.attachments.taskAttachmentMap.entries) {
                // A null attachment part is skipped and not counted as a success.
                val attachment = TaskMultipartBuilder.getAttachment(entry.value)
                var attachmentUploadResponse: Response<List<AttachmentUpdateResult>>? = null

                try {
                    attachmentUploadResponse = attachment?.run {
                        call?.uploadAttachment(listOf(this))?.execute()
                    }

                    // REVIEW: Should we also checked 'result.success' here?

                    if (attachmentUploadResponse != null && attachmentUploadResponse.isSuccessful) {

                        // Only the first result is used. An empty list makes get(0) throw, which
                        // the catch below logs as a failed upload.
                        val result = attachmentUploadResponse.body()?.run { get(0) }

                        if (result != null) {
                            // Copies the server id and length into every local attachment that
                            // matches, so the task JSON sent afterwards refers to the uploaded
                            // file.
                            updateTaskAttachments(request.details, result)
                            successfulAttachmentCount++

                        } else {
                            Logger.e(TAG, "Failed to find uploaded attachment '${entry.value.fileName}'" + " from local list.")
                        }

                    } else {
                        Logger.e(TAG, "Failed to upload attachment: '${entry.value.fileName}'")
                    }

                } catch (ex: Exception) {
                    Logger.w(TAG, "Failed to upload attachment. $ex")
                }

            }

            // For example, with 3 attachments of which 2 uploaded, the counts differ, so any task
            // still holding an attachment without an id is left out of the JSON.
            val taskActionUpdateViewModel = TaskActionUpdateViewModel()

            // Build only for valid task actions i.e. actions whose attachments have been uploaded.
            taskActionUpdateViewModel.details = getValidTaskActionUpdates(
                attachmentCount,
                successfulAttachmentCount,
                request.details
            )

            val json = gson.toJson(taskActionUpdateViewModel)

            val builder = TaskMultipartBuilder()
            // Only the JSON part is sent here, because the files were already uploaded above.
            val builderResult = builder.addJsonTask(json, preferences.appCompatFlags and AppCompatFlags.GzipTaskSubmission.flag != 0)
            val parts = builderResult.parts

            queueCall(call?.uploadTask(parts), loadDataCallback)
        }
    }

    /**
     * Errors thrown while building or queueing the OTP request go to the callback. Service
     * creation happens before the try.
     */
    override fun requestMobileNoOTP(mobileNoModel: MobileNumberOtpRequestModel, loadDataCallback: LoadDataCallback<MobileNumberOtpResponseModel>) {
        val api = createWebApiService(executor, loadDataCallback)
        try {
            val call = api?.requestMobileNoOTP(mobileNoModel)
            queueCall(call, loadDataCallback)
        } catch (e: Exception) {
            loadDataCallback.onFailure(e)
        }
    }

    override fun validateMobileNoOTP(mobileNoModel: MobileNumberOtpRequestModel, loadDataCallback: LoadDataCallback<Void>) {
        val api = createWebApiService(executor, loadDataCallback)
        try {
            // The phone number and the code are passed to the API separately. A missing code fails
            // with "Missing code" and sends nothing.
            mobileNoModel.code?.let {
                val call = api?.validateMobileNoOTP(mobileNoModel.phoneNumber, it)
                queueCall(call, loadDataCallback)
            } ?: loadDataCallback.onFailure(Exception("Missing code"))
        } catch (e: Exception) {
            loadDataCallback.onFailure(e)
        }
    }

    /**************
     *
     * UTILITY FUNCTIONS
     *
     */

    private fun addToInFlightCalls(call: Call<*>?) {
        // A null call, which comes from a missing base URL, is ignored.
        call?.let {
            requestManager.addInFlightRequest(call)
        }
    }

    /**
     * Returns every detail as a new list when all attachments uploaded. Otherwise it keeps only
     * details whose task has no attachment lacking a server id. Details with a null task are
     * dropped in that case.
     */
    private fun getValidTaskActionUpdates(
        totalAttachmentCount: Int,
        successfulAttachmentCount: Int,
        taskActionUpdateDetails: List<TaskActionUpdateDetail>
    ): List<TaskActionUpdateDetail> {
        val validDetails = ArrayList<TaskActionUpdateDetail>()

        if (successfulAttachmentCount == totalAttachmentCount) {
            return taskActionUpdateDetails.toMutableList()
        }

        for (updateDetail in taskActionUpdateDetails) {
            updateDetail.task?.run {
                if (!hasMissingAttachment(this)) {
                    validDetails.add(updateDetail)
                }
            }
        }

        return validDetails
    }

    /**
     * Matches the uploaded file to local attachments that have no id yet, by file name.
     * E-signature form fields match on mobileFileName instead. Every match in every detail gets
     * the server id as both id and webPath, and a length that defaults to 0. Entries that already
     * have an id are left alone, so earlier uploads keep their values.
     */
    private fun updateTaskAttachments(
        taskActionUpdateDetails: List<TaskActionUpdateDetail>,
        attachmentUpdateResult: AttachmentUpdateResult
    ) {
        // Set when at least one attachment is updated i.e. associated.
        var attachmentIsUpdated = false

        for (updateDetail in taskActionUpdateDetails) {
            updateDetail.task?.run {
                remarks?.forEach {
                    it.attachment?.run {
                        if (id == null && fileName == attachmentUpdateResult.fileName) {
                            id = attachmentUpdateResult.id
                            webPath = attachmentUpdateResult.id
                            length = attachmentUpdateResult.length ?: 0
                            attachmentIsUpdated = true
                        }
                    }
                }

                attachments?.forEach {
                    if (it.id == null && it.fileName == attachmentUpdateResult.fileName) {
                        it.id = attachmentUpdateResult.id
                        it.webPath =  attachmentUpdateResult.id
                        it.length = attachmentUpdateResult.length ?: 0
                        attachmentIsUpdated = true
                    }
                }

                forms?.forEach {
                    it.fields?.forEach {  formField ->

                        formField.run {
                            when {
                                type == FieldType.PHOTO.intValue ->
                                    if (attachment != null
                                        && attachment?.id == null
                                        && attachment?.fileName == attachmentUpdateResult.fileName) {
                                        attachment?.run {
                                            id = attachmentUpdateResult.id
                                            webPath = attachmentUpdateResult.id
                                            length = attachmentUpdateResult.length ?: 0
                                        }
                                        attachmentIsUpdated = true
                                    }

                                type == FieldType.ESIGNATURE.intValue ->
                                    if (attachment != null
                                        && attachment?.id == null
                                        && attachment?.mobileFileName == attachmentUpdateResult.fileName) {
                                        attachment?.run {
                                            id = attachmentUpdateResult.id
                                            webPath = attachmentUpdateResult.id
                                            length = attachmentUpdateResult.length ?: 0
                                        }
                                        attachmentIsUpdated = true
                                    }
                            }
                        }
                    }
                }
            }
        }

        // Logged when no remark, task or form-field attachment matched the uploaded file name.
        if (!attachmentIsUpdated) {

            // This should never happen.

            Logger.e(TAG, "Uploaded attachment '${attachmentUpdateResult.fileName}'" +
                    " could not be associated with any task attachment.")
        }
    }

    /**
     * True when any remark attachment, task attachment, or photo or e-signature form-field
     * attachment still has a null id. Absent attachments are not counted as missing.
     */
    private fun hasMissingAttachment(task: Task): Boolean {
        val remarkAttachmentIdIsNullList = task.remarks?.filter { it.attachment != null && it.attachment?.id == null }
        val attachmentIdIsNullList = task.attachments?.filter { it.id == null }
        var formAttachmentIsNullCount = 0

        task.forms?.forEach {
            it.fields?.forEach {
                if ((it.type == FieldType.PHOTO.intValue || it.type == FieldType.ESIGNATURE.intValue)
                    && it.attachment != null) {

                    if (it.attachment?.id == null) {
                        formAttachmentIsNullCount++
                    }
                }
            }
        }

        return !remarkAttachmentIdIsNullList.isNullOrEmpty() ||
                !attachmentIdIsNullList.isNullOrEmpty() ||
                formAttachmentIsNullCount > 0
    }

    /**
     * Defaults to requiring login. A null call is ignored here, because its failure was already
     * reported when the service was built.
     */
    private fun <T> queueCall(call: Call<T>?, loadDataCallback: LoadDataCallback<T>) {
        call?.run { queueCall(call, loadDataCallback, true) }
    }

    /**
     * When login is required and the user is logged in offline with a network available, the call
     * is deferred until performLogin succeeds. Otherwise it is enqueued at once and tracked as in
     * flight.
     */
    private fun <T> queueCall(call: Call<T>?, loadDataCallback: LoadDataCallback<T>, requestRequiresLogin: Boolean) {
        // Is the request requires authorization and user logged in offline?
        // Let's try logging in if there is no authentication access among our rights.

        if (requestRequiresLogin && !preferences.isLoggedInOnline && HttpUtil.isNetworkAvailable()) {

            Logger.i(TAG, "User logged in offline but network connection is available. Performing background login.")

            performLogin(call, loadDataCallback)

        } else {
            call?.enqueue(object : RetrofitCallback<T>(requestManager, loadDataCallback) {
                // After the usual failure handling, any transport failure of a queued request
                // starts InternetSpeedAnalyzerService.
                override fun onFailure(call: Call<T>, t: Throwable) {
                    super.onFailure(call, t)
                    InternetSpeedAnalyzerService.startServiceFrom(LocationAwareApplication.context)
                }
            })

            addToInFlightCalls(call)
        }
    }

    /**
     * Builds a new Retrofit instance and WebApi on every call. The base URL is the stored one with
     * WebApi.API_PREFIX appended, responses are delivered on the given executor, and the OkHttp
     * client comes from the factory for the chosen request type.
     */
    private fun <T> createWebApiService(
        executor: Executor,
        loadDataCallback: LoadDataCallback<T>? = null,
        gson: Gson? = null,
        requestType: RequestType = RequestType.LOW_LATENCY_REQUEST

    ): WebApi? {
        // A null or blank base URL fails the callback, if one is given, and returns null. Callers
        // rely on this null to skip sending.
        if (preferences.baseUrl.isNullOrBlank()) {
            loadDataCallback?.onFailure(Exception("No base URL"))
            return null
        }

        // Application interceptors run once per call. The network interceptors below run for each
        // request that actually goes to the network, as OkHttp defines them.
        val applicationInterceptors = mutableListOf<Interceptor>(
            unauthorizedRequestInterceptor
        )

        val networkInterceptors = mutableListOf<Interceptor>(
            customRequestHeaderInterceptor,
            networkLogger
        )

        // The Gson passed in is used when present. Otherwise the converter factory's default is
        // used.
        val converterFactory = gson?.run {
            CormantJsonConverterFactory(gson)
        } ?: CormantJsonConverterFactory()

        return Retrofit.Builder()
            .baseUrl(preferences.baseUrl!! + WebApi.API_PREFIX)
            .addConverterFactory(converterFactory)
            .callbackExecutor(executor)
            .client(
                OkHttClientFactory.getInstance(remoteConfig)
                    .getOkHttpClient(requestType, applicationInterceptors, networkInterceptors))
            .build()
            .create(WebApi::class.java)
    }
}
