/*
 * Declares the HTTP endpoints as a Retrofit interface: each method returns an unexecuted Call that
 * the caller must enqueue or execute to get the typed body. Paths without a leading slash resolve
 * under the base URL's path. Paths with a leading slash replace that path from the host root,
 * which is why those spell out the /api/ prefix themselves. Methods returning Call<Void> give the
 * caller only the status and headers.
 */
package com.cynovio.holmes.data.source.remote.web

import com.cynovio.holmes.api.model.AssignedTasksPost
import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.api.model.MobileNumberOtpResponseModel
import com.cynovio.holmes.api.model.RefDataDownloadCount
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.AttachmentUpdateResult
import com.cynovio.holmes.model.ConfigBundle
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.PasswordModel
import com.cynovio.holmes.model.Setup
import com.cynovio.holmes.model.TaskActionUpdateResult
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.model.view.AuthSetup
import com.cynovio.holmes.presentation.splash.model.VersionModel
import com.cynovio.holmes.taskstub.api.model.TaskStubApiModel
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface WebApi {

    @GET("settings")
    fun settings(@Query("tenantKey") tenantKey: String): Call<Setup>

    @GET("version")
    fun checkVersion(): Call<VersionModel>

    /**
     * Returns no body, so the caller can only check the response status and headers.
     */
    @GET("auth/xsrf-token")
    fun getXsrfToken(
    ): Call<Void>

    @GET("agent/config-bundle")
    fun configBundle(@Query("flag") flag: String, @Query(value = "lastModifiedConfigBundle", encoded = true) lastModified: String?): Call<ConfigBundle>

    @POST("auth")
    fun login(@Body loginModel: LoginModel): Call<AuthenticateModel>

    @POST("/api/password")
    fun changePassword(@Body passwordModel: PasswordModel): Call<Void>

    @DELETE("auth")
    fun logout(): Call<String>

    @GET("sync/ref-data-value/remaining")
    fun getRefDataValueDownloadCount(@Query("lastVersion") lastVersion: Int): Call<RefDataDownloadCount>

    @GET("/api/message/contacts")
    fun contacts(): Call<List<UserContact>>

    @POST("mobile/otp")
    fun requestMobileNoOTP(@Body mobileOtpModelModel: MobileNumberOtpRequestModel): Call<MobileNumberOtpResponseModel>

    @GET("mobile/otp")
    fun validateMobileNoOTP(@Query("phoneNumber") phoneNumber: String, @Query("code") code: String): Call<Void>

    @GET("password/settings/{tenantId}")
    fun getPasswordPolicy(@Query("tenantId") tenantId: String): Call<AuthSetup>

    @POST("/api/message")
    fun sendMessage(@Body message: Message): Call<Message>

    @GET("message/{ownerId}/conversations/unread")
    fun downloadUnreadMessage(@Query("ownerId") agentId: String): Call<List<Message>>

    /**
     * =====================================
     * TASK API
     * =====================================
     *
     */
    @Multipart
    @POST("/api/attachment")
    fun uploadAttachment(@Part part: List<MultipartBody.Part?>): Call<List<AttachmentUpdateResult>>

    /**
     * The agentId is substituted into the path. The AssignedTasksPost is serialized as the JSON
     * body.
     */
    @POST("/api/agent/{agentId}/tasks/dispatch-acknowledgement")
    fun acknowledgeTaskDispatch(@Path("agentId") agentId: String, @Body post: AssignedTasksPost): Call<List<AcknowledgeTask>>

    /**
     * screenFlag is sent as a number and id as true or false in the query string.
     */
    @GET("/api/agent/{agentId}/tasks/stub")
    fun findAllTaskStub(@Path("agentId") agentId: String, @Query("screenFlag") taskScreenFlag: Int, @Query("id") isIdOnly: Boolean): Call<List<TaskStubApiModel>>

    @POST("ping/foreground")
    fun foregroundPing(): Call<Void>

    @POST("ping/background")
    fun backgroundPing(): Call<Void>

    @POST("/api/agent/agent-location")
    fun updateAgentGeolocation(@Body agentGeolocation: AgentGeolocation): Call<Void?>

    @POST("/api/agent/{agentId}/registrationId")
    fun updateFcmRegistrationId(@Path("agentId") agentId: String, @Body googleRegistration: GoogleRegistration): Call<Void>

    @POST("/api/agent/{agentId}/tasks")
    fun downloadTask(@Path("agentId") agentId: String, @Body post: AssignedTasksPost): Call<List<Task>>

    @Multipart
    @POST("/api/task/action-with-attachments")
    fun uploadTask(@Part parts: List<MultipartBody.Part?>): Call<List<TaskActionUpdateResult>>

    companion object {
        // Matches the prefix written into the absolute paths above.
        val API_PREFIX = "/api/"
    }
}
