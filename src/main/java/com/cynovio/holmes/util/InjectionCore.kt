/*
 * Builds the app's data sources, use cases and services by hand, one provide method per
 * dependency, and every call assembles a fresh object graph or fetches a shared one through an
 * instance or getInstance member. Most database-backed sources get their DAOs from getDaoFactory,
 * which keys the ORMLite factory on the agent id read from SessionValuesDataSource at call time,
 * so those providers give real results only after an agent id is stored. When a needed DAO or
 * source is missing, a provider does one of three things: it returns null, it throws through !!,
 * or it returns an anonymous use case whose executeUseCase body is empty. Use-case providers call
 * the data-source providers, and those call provideWebService, provideSessionValuesDataSource and
 * provideRemoteConfigDataSource again for each dependency. Methods that read
 * LocationAwareApplication.context need that context to be set first.
 */
package com.cynovio.holmes.util

import android.content.Context

import com.cynovio.holmes.broadcast.GoogleEventBus
import com.cynovio.holmes.commons.data.source.executor.CallbackExecutor
import com.cynovio.holmes.commons.data.source.remote.RetrofitRequestManager
import com.cynovio.holmes.commons.device.AndroidDeviceService
import com.cynovio.holmes.commons.device.DeviceService
import com.cynovio.holmes.commons.security.AESCryptor
import com.cynovio.holmes.commons.security.DESCryptor
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.dao.DaoFactory
import com.cynovio.holmes.dao.ormlite.OrmLiteDaoFactory
import com.cynovio.holmes.dao.ormlite.auth.AuthOrmLiteDaoFactory
import com.cynovio.holmes.dao.ormlite.refdata.RefDataOrmLiteDaoFactory
import com.cynovio.holmes.data.source.AddressDataSource
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.data.source.DataLogDataSource
import com.cynovio.holmes.data.source.FieldDataSource
import com.cynovio.holmes.data.source.FileDataSource
import com.cynovio.holmes.data.source.FormDataSource
import com.cynovio.holmes.data.source.MessageDataSource
import com.cynovio.holmes.data.source.MessageRepository
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.data.source.PasswordPolicyDataSource
import com.cynovio.holmes.data.source.PasswordPolicyRepository
import com.cynovio.holmes.data.source.PhotoDataSource
import com.cynovio.holmes.data.source.RemarkDataSource
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.RemoteConfigRepository
import com.cynovio.holmes.data.source.ServiceGroupDataSource
import com.cynovio.holmes.data.source.ServiceGroupRepository
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.ServiceTypeRepository
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.data.source.TaskActionUpdateDetailRepository
import com.cynovio.holmes.data.source.TaskAuditLogDataSource
import com.cynovio.holmes.data.source.TaskAuditLogRepository
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.data.source.TaskRepository
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.data.source.TaskScreenRepository
import com.cynovio.holmes.data.source.TaskStatusDataSource
import com.cynovio.holmes.data.source.TaskStatusLogDataSource
import com.cynovio.holmes.data.source.TaskStatusLogRepository
import com.cynovio.holmes.data.source.TaskStatusRepository
import com.cynovio.holmes.data.source.TemplateDataSource
import com.cynovio.holmes.data.source.TemplateFieldDataSource
import com.cynovio.holmes.data.source.UserContactDataSource
import com.cynovio.holmes.data.source.UserContactRepository
import com.cynovio.holmes.data.source.UsersDataSource
import com.cynovio.holmes.data.source.UsersRepository
import com.cynovio.holmes.data.source.WebViewDataSource
import com.cynovio.holmes.data.source.WebViewRepository
import com.cynovio.holmes.data.source.local.AddressLocalDataSource
import com.cynovio.holmes.data.source.local.AttachmentLocalDataSource
import com.cynovio.holmes.data.source.local.DataLogLocalDataSource
import com.cynovio.holmes.data.source.local.FieldLocalDataSource
import com.cynovio.holmes.data.source.local.FileLocalDataSource
import com.cynovio.holmes.data.source.local.FormLocalDataSource
import com.cynovio.holmes.data.source.local.MessageLocalDataSource
import com.cynovio.holmes.data.source.local.NotificationLocalDataSource
import com.cynovio.holmes.data.source.local.PasswordPolicyLocalDataSource
import com.cynovio.holmes.data.source.local.PhotoLocalDataSource
import com.cynovio.holmes.data.source.local.RemarkLocalDataSource
import com.cynovio.holmes.data.source.local.ServiceGroupLocalDataSource
import com.cynovio.holmes.data.source.local.ServiceTypeLocalDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.data.source.local.TaskActionUpdateDetailLocalDataSource
import com.cynovio.holmes.data.source.local.TaskAuditLogLocalDataSource
import com.cynovio.holmes.data.source.local.TaskDetailSessionLocalDataSource
import com.cynovio.holmes.data.source.local.TaskLocalDataSource
import com.cynovio.holmes.data.source.local.TaskScreenLocalDataSource
import com.cynovio.holmes.data.source.local.TaskStatusLocalDataSource
import com.cynovio.holmes.data.source.local.TaskStatusLogLocalDataSource
import com.cynovio.holmes.data.source.local.TemplateFieldLocalDataSource
import com.cynovio.holmes.data.source.local.TemplateLocalDataSource
import com.cynovio.holmes.data.source.local.UserContactLocalDataSource
import com.cynovio.holmes.data.source.local.UsersLocalDataSource
import com.cynovio.holmes.data.source.local.WebViewLocalDataSource
import com.cynovio.holmes.data.source.remote.FirebaseRemoteConfigDataSource
import com.cynovio.holmes.data.source.remote.MessageRemoteDataSource
import com.cynovio.holmes.data.source.remote.PasswordPolicyRemoteDataSource
import com.cynovio.holmes.data.source.remote.TaskRemoteDataSource
import com.cynovio.holmes.data.source.remote.UserContactRemoteDataSource
import com.cynovio.holmes.data.source.remote.UsersRemoteDataSource
import com.cynovio.holmes.data.source.remote.web.MPowerWebService
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.datetime.domain.usecase.CheckDeviceTimeSettingsUseCase
import com.cynovio.holmes.domain.usecase.AddAttachmentUseCase
import com.cynovio.holmes.domain.usecase.GetAllAttachmentByTaskIdUseCase
import com.cynovio.holmes.domain.usecase.GetAllWebViewUseCase
import com.cynovio.holmes.domain.usecase.HeartbeatUseCase
import com.cynovio.holmes.domain.usecase.RequestMobileNumberOtpOnlineUseCase
import com.cynovio.holmes.domain.usecase.RequestMobileNumberOtpViaSmsUseCase
import com.cynovio.holmes.domain.usecase.ValidateMobileNumberOtpUseCase
import com.cynovio.holmes.domain.usecase.auth.ChangePasswordUseCase
import com.cynovio.holmes.domain.usecase.auth.GetPasswordPolicyUseCase
import com.cynovio.holmes.domain.usecase.auth.LoginUseCase
import com.cynovio.holmes.domain.usecase.config.CheckConfigUpdateUseCase
import com.cynovio.holmes.domain.usecase.config.ConfigDownloadUseCase
import com.cynovio.holmes.domain.usecase.fcm.RegisterFcmToWebUseCase
import com.cynovio.holmes.domain.usecase.form.AddAttachmentToFormFieldUseCase
import com.cynovio.holmes.domain.usecase.form.PerformCalculationUseCase
import com.cynovio.holmes.domain.usecase.form.SaveFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.form.TaskUpdateUseCase
import com.cynovio.holmes.domain.usecase.form.ValidateFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.message.DeleteAllReadMessageUseCase
import com.cynovio.holmes.domain.usecase.message.DownloadContactsUseCase
import com.cynovio.holmes.domain.usecase.message.GetAllUnreadMessagesUseCase
import com.cynovio.holmes.domain.usecase.message.MessagePollUseCase
import com.cynovio.holmes.domain.usecase.message.MessageSendingUseCase
import com.cynovio.holmes.domain.usecase.notification.GetAllNotificationUseCase
import com.cynovio.holmes.domain.usecase.notification.PurgeNotificationUseCase
import com.cynovio.holmes.domain.usecase.remarks.AddRemarksUseCase
import com.cynovio.holmes.domain.usecase.remarks.GetAllRemarksUseCase
import com.cynovio.holmes.domain.usecase.security.CheckRootedDeviceUseCase
import com.cynovio.holmes.domain.usecase.task.CreateTaskUseCase
import com.cynovio.holmes.domain.usecase.task.ExecuteTaskActionUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllActiveTaskBySearchQueryUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllActiveTaskByServiceGroupUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllActiveTaskUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllHistoryTaskUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllPendingSubmitTaskUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllServiceGroupUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllServiceTypeUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllTaskScreenUseCase
import com.cynovio.holmes.domain.usecase.task.GetAttachmentUseCase
import com.cynovio.holmes.domain.usecase.task.LoadTaskListUseCase
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCase
import com.cynovio.holmes.domain.usecase.task.TaskArchiveUseCase
import com.cynovio.holmes.domain.usecase.task.TaskDeleteUseCase
import com.cynovio.holmes.domain.usecase.task.TaskDownloadUseCase
import com.cynovio.holmes.domain.usecase.task.TaskToTaskListItemViewModelTransformer
import com.cynovio.holmes.domain.usecase.task.TaskUploadUseCase
import com.cynovio.holmes.domain.usecase.task.UndoActionUseCase
import com.cynovio.holmes.domain.usecase.task.UpdateAttachmentMobileFileNameUseCase
import com.cynovio.holmes.domain.usecase.task.ValidateAttachmentUseCase
import com.cynovio.holmes.domain.usecase.user.UserLocationSyncUseCase
import com.cynovio.holmes.domain.usecase.user.UserMonitoringUpdateUseCase
import com.cynovio.holmes.domain.usecase.version.CheckVersionUseCase
import com.cynovio.holmes.location.domain.usecase.CheckDeviceLocationSettingsUseCase
import com.cynovio.holmes.model.TaskValidationResult
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.presentation.DeviceEventDelegate
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.taskdetail.model.FormSectionModel
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.service.CalculationManager
import com.cynovio.holmes.service.PhotoService
import com.cynovio.holmes.service.ServiceTypeService
import com.cynovio.holmes.service.refdata.RefDataColumnService
import com.cynovio.holmes.service.refdata.RefDataSearchUseCase
import com.cynovio.holmes.service.refdata.RefDataValueService
import com.cynovio.holmes.validator.TaskValidator

import java.util.concurrent.Executor

/**
 * Enables injection of production implementations for
 * [UseCase].
 */
@Suppress("TooManyFunctions", "LargeClass")
object InjectionCore {

    /**
     * Session values come from SessionLocalDataSource.getInstance(null). Every agent-id and
     * tenant-id lookup in this object goes through here, so each database provider below depends
     * on what this source holds when it is called.
     */
    fun provideSessionValuesDataSource(): SessionValuesDataSource {
        return SessionLocalDataSource.getInstance(null)
    }

    /**
     * The settings source comes from SettingsLocalDataSource.getInstance() and needs no context,
     * DAO or agent id. Many use cases below receive it without any null check.
     */
    fun provideSettingsDataSource(): SettingsDataSource {
        return SettingsLocalDataSource.getInstance()
    }

    /**
     * Returns null when the session holds no agent id or the factory has no notification DAO.
     * provideGetAllNotificationUseCase, providePurgeNotificationUseCase and
     * provideTaskUploadUseCase test for that null and switch to an empty use case.
     */
    fun provideNotificationDataSource(context: Context): NotificationDataSource? {
        val daoFactory = getDaoFactory(context)
        val notificationDao = daoFactory?.notificationDao
        return notificationDao?.let { NotificationLocalDataSource(context, it) }
    }

    /**
     * Builds a new TaskScreenLocalDataSource on each call and hands it to
     * TaskScreenRepository.getInstance. The DAO goes in even when it is null, for example before
     * an agent id is stored. Unlike the nullable providers, this one therefore always returns a
     * repository and never reports a missing database.
     */
    fun provideAllTaskScreenDataSource(): TaskScreenDataSource {
        val context = LocationAwareApplication.context
        val daoFactory = getDaoFactory(context)
        val taskScreenDao = daoFactory?.taskScreenDao
        val taskScreenLocalDataSource = TaskScreenLocalDataSource(taskScreenDao)
        return TaskScreenRepository.getInstance(taskScreenLocalDataSource)
    }

    /**
     * Builds the same chain as provideAllTaskScreenDataSource: application context, agent-scoped
     * DAO factory, task screen DAO, local source, repository. provideCreateTaskUseCase calls this
     * one, and the other task-screen consumers call the former.
     */
    fun provideTaskScreenDataSource(): TaskScreenDataSource {
        val context = LocationAwareApplication.context
        val daoFactory = getDaoFactory(context)
        val taskScreenDao = daoFactory?.taskScreenDao
        val taskScreenLocalDataSource = TaskScreenLocalDataSource(taskScreenDao)
        return TaskScreenRepository.getInstance(taskScreenLocalDataSource)
    }


    /**
     * Unlike the getDaoFactory-based providers, this one requires every piece to be present. A
     * missing agent id, application context, factory or task status DAO each ends in a
     * NullPointerException from !!, not in a null return. provideConfigDownloadUseCase calls it,
     * so config download needs a stored agent id.
     */
    fun provideTaskStatusDataSource(): TaskStatusDataSource {
        val agentId = provideSessionValuesDataSource().agentId
        val context = LocationAwareApplication.context?.applicationContext!!
        val taskStatusDao = OrmLiteDaoFactory.getInstance(context, agentId!!)!!.taskStatusDao
        val localDataSource = TaskStatusLocalDataSource(taskStatusDao!!)
        return TaskStatusRepository.getInstance(localDataSource)
    }

    /**
     * Private, and used only by provideAllServiceGroupUseCase and provideConfigDownloadUseCase.
     * Like the task screen providers, it passes a possibly null DAO into the local source and
     * always returns a repository.
     */
    private fun provideServiceGroupDataSource(): ServiceGroupDataSource {
        val context = LocationAwareApplication.context
        val daoFactory = getDaoFactory(context)
        val serviceGroupDao = daoFactory?.serviceGroupDao
        val localDataSource = ServiceGroupLocalDataSource(serviceGroupDao)
        return ServiceGroupRepository.getInstance(localDataSource)
    }

    /**
     * Follows the same strict pattern as provideTaskStatusDataSource: a missing agent id, context,
     * factory or web view DAO throws instead of giving null. provideGetAllWebViewUseCase and
     * provideConfigDownloadUseCase depend on it.
     */
    fun provideWebViewDataSource(): WebViewDataSource {
        val agentId = provideSessionValuesDataSource().agentId
        val context = LocationAwareApplication.context?.applicationContext!!
        val webViewDao = OrmLiteDaoFactory.getInstance(context, agentId!!)!!.webViewDao
        val localDataSource = WebViewLocalDataSource(webViewDao!!)
        return WebViewRepository.getInstance(localDataSource)
    }

    /**
     * Returns null at the first missing piece: DAO factory (no agent id), user DAO, geolocation
     * DAO or login DAO. The login DAO comes from AuthOrmLiteDaoFactory, keyed only by the
     * application context, while the other two DAOs are agent-scoped. FCM registration, password
     * change and monitoring update unwrap this result with !!. Location sync tests it for null.
     */
    private fun provideUsersDataSource(): UsersDataSource? {
        val context = LocationAwareApplication.context
        val daoFactory = getDaoFactory(context) ?: return null
        val userDao = daoFactory.userDao ?: return null
        val agentGeolocationDao = daoFactory.agentGeolocationDao ?: return null
        // The application context must exist here, because !! throws on a null context even though
        // the steps before it let a null context pass.
        val loginDao = AuthOrmLiteDaoFactory.getInstance(context?.applicationContext!!).loginDao ?: return null
        return UsersRepository.getInstance(
            UsersLocalDataSource(userDao, agentGeolocationDao, loginDao),
            UsersRemoteDataSource(provideWebService())
        )
    }

    /**
     * Needs no database. Neither the local nor the remote contact source takes a DAO, and the
     * remote one is built on provideWebService.
     */
    private fun provideUserContactDataSource(): UserContactDataSource {
        return UserContactRepository.getInstance(
            UserContactLocalDataSource(),
            UserContactRemoteDataSource(provideWebService())
        )
    }

    /**
     * Wraps a new Firebase-backed source in a new RemoteConfigRepository on every call.
     * provideWebService and several use cases each call this separately, so each of them holds its
     * own wrapper object.
     */
    fun provideRemoteConfigDataSource(): RemoteConfigDataSource {
        val source = FirebaseRemoteConfigDataSource()
        return RemoteConfigRepository(source)
    }

    /**
     * Two overloads exist: this one reads the instance property and takes no context, while the
     * other passes a context to getInstance. provideCreateTaskUseCase uses this one, and
     * provideSaveFormFieldsUseCase uses the other.
     */
    fun provideTaskDetailSessionDataSource(): TaskDetailSessionDataSource {
        return TaskDetailSessionLocalDataSource.instance
    }

    /**
     * Null when there is no agent id or no photo DAO. provideValidateAttachmentUseCase unwraps it
     * with !!, while provideTaskUploadUseCase checks it and falls back.
     */
    fun providePhotoDataSource(): PhotoDataSource? {
        val context = LocationAwareApplication.context
        val daoFactory = getDaoFactory(context)
        val photoDao = daoFactory?.photoDao
        return photoDao?.let { PhotoLocalDataSource(it) }
    }

    /**
     * Null when there is no agent id or no field DAO. provideSaveFormFieldsUseCase,
     * provideAddAttachmentToFormFieldUseCase and provideTaskUploadUseCase each return an empty use
     * case on that null.
     */
    fun provideFieldDataSource(): FieldDataSource? {
        val context = LocationAwareApplication.context
        val daoFactory = getDaoFactory(context)
        val fieldDao = daoFactory?.fieldDao
        return fieldDao?.let { FieldLocalDataSource(it) }
    }

    /**
     * Null when there is no agent id or no form DAO. Only provideValidateAttachmentUseCase uses
     * it, and that provider unwraps it with !!.
     */
    fun provideFormDataSource(): FormDataSource? {
        val context = LocationAwareApplication.context
        val daoFactory = getDaoFactory(context)
        val formDao = daoFactory?.formDao
        return formDao?.let { FormLocalDataSource(it) }
    }

    /**
     * Needs both the attachment DAO and the address DAO, and returns null if either is missing.
     * The application context is passed on to AttachmentLocalDataSource together with both DAOs.
     */
    fun provideAttachmentDataSource(): AttachmentDataSource? {
        val context = LocationAwareApplication.context
        val daoFactory = getDaoFactory(context)
        val taskAttachmentDao = daoFactory?.taskAttachmentDao
        val addressDao = daoFactory?.addressDao
        return if (taskAttachmentDao != null && addressDao != null) {
            taskAttachmentDao.let { AttachmentLocalDataSource(context, it, addressDao) }
        } else {
            null
        }
    }

    /**
     * Passes the given context, which may be null, to
     * TaskDetailSessionLocalDataSource.getInstance. provideSaveFormFieldsUseCase calls this with
     * the application context.
     */
    fun provideTaskDetailSessionDataSource(context: Context?): TaskDetailSessionDataSource {
        return TaskDetailSessionLocalDataSource.getInstance(context)
    }

    /**
     * Pairs a DAO-free local policy source with a remote source on the web service, so building it
     * does not read the agent id. provideGetPasswordPolicyUseCase and provideConfigDownloadUseCase
     * use it.
     */
    fun providePasswordPolicyDataSource(): PasswordPolicyDataSource {
        return PasswordPolicyRepository.getInstance(
            PasswordPolicyLocalDataSource(),
            PasswordPolicyRemoteDataSource(provideWebService())
        )
    }

    /**
     * All three DAOs must be present (remark, attachment, address); if any one is missing, the
     * result is null. Its callers are the get-remarks, add-remarks, validate-attachment and
     * task-upload providers. The validate-attachment provider unwraps the result, and the others
     * fall back.
     */
    private fun provideRemarkDataSource(): RemarkDataSource? {
        val context = LocationAwareApplication.context
        val daoFactory = getDaoFactory(context)
        val remarkDao = daoFactory?.remarkDao
        val taskAttachmentDao = daoFactory?.taskAttachmentDao
        val addressDao = daoFactory?.addressDao
        return if (remarkDao != null && taskAttachmentDao != null && addressDao != null) {
            remarkDao.let {
                RemarkLocalDataSource(it, taskAttachmentDao, addressDao)
            }
        } else {
            null
        }
    }

    /**
     * This is the central task source, shared by most task use cases. It needs seven DAOs from the
     * agent-scoped factory: task, form, field, remark, attachment, address and photo. If the
     * factory or any one DAO is null, it returns null. Some callers check that null and return an
     * empty use case. Others unwrap it with !! and throw, for example when no agent id is stored.
     */
    fun provideTaskDataSource(context: Context): TaskDataSource? {
        val daoFactory = getDaoFactory(context)
        val taskDao = daoFactory?.taskDao
        val formDao = daoFactory?.formDao
        val formFieldDao = daoFactory?.fieldDao
        val remarkDao = daoFactory?.remarkDao
        val attachmentDao = daoFactory?.taskAttachmentDao
        val addressDao = daoFactory?.addressDao
        val photoDao = daoFactory?.photoDao
        return if (daoFactory != null && taskDao != null && formDao != null && formFieldDao != null && remarkDao != null &&
            attachmentDao != null && addressDao != null && photoDao != null
        ) {
            val localDataSource = TaskLocalDataSource(
                taskDao, formDao, formFieldDao, remarkDao, attachmentDao, addressDao, photoDao
            )
            // The local source is paired with a remote source on provideWebService, whose
            // dependencies are assembled again on this call.
            TaskRepository.getInstance(localDataSource, TaskRemoteDataSource(provideWebService()))
        } else {
            null
        }
    }

    /**
     * Returns null only when there is no DAO factory. Once a factory exists, a missing message DAO
     * throws at !! instead. Every caller here (sending, polling, unread, delete-read) unwraps the
     * result with !!, so the message use cases need a stored agent id.
     */
    fun provideMessageDataSource(context: Context): MessageDataSource? {
        return getDaoFactory(context)?.let {
            val messageDao = it.messageDao!!
            val localDataSource = MessageLocalDataSource(messageDao)
            val webService = provideWebService()
            MessageRepository.getInstance(
                localDataSource,
                MessageRemoteDataSource(webService)
            )
        }
    }

    /**
     * Repeats the getDaoFactory steps with explicit checks and LocationAwareApplication.context.
     * No agent id or no factory gives null, but a factory without an address DAO throws at !!.
     * Only provideAddAttachmentToFormFieldUseCase uses it.
     */
    fun provideAddressDataSource(): AddressDataSource? {
        val agentId = provideSessionValuesDataSource().agentId
        val context = LocationAwareApplication.context
        return if (agentId != null) {
            val daoFactory = OrmLiteDaoFactory.getInstance(context, agentId)
            if (daoFactory != null) {
                val addressDao = daoFactory.addressDao
                AddressLocalDataSource(addressDao!!)
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * Returns null when there is no DAO factory. A factory that lacks the status-log DAO throws at
     * !! inside the let block.
     */
    fun provideTaskStatusLogDataSource(context: Context): TaskStatusLogDataSource? {
        return getDaoFactory(context)?.let {
            TaskStatusLogRepository.getInstance(
                TaskStatusLogLocalDataSource(it.taskStatusLogDao!!)
            )
        }
    }

    /**
     * Has the same shape as provideTaskStatusLogDataSource, but for the audit-log DAO: null
     * without a factory, and a throw without the DAO.
     */
    fun provideTaskAuditLogDataSource(context: Context): TaskAuditLogDataSource? {
        return getDaoFactory(context)?.let {
            TaskAuditLogRepository.getInstance(
                TaskAuditLogLocalDataSource(it.taskAuditLogDao!!)
            )
        }
    }

    /**
     * Needs only a context, with no DAO or agent id, and its return type is non-null. Task
     * deletion and task upload use it.
     */
    fun provideFileDataSource(context: Context): FileDataSource {
        return FileLocalDataSource(context)
    }

    /**
     * Null when there is no factory or no action-update-detail DAO. The repository is created with
     * its constructor, not through getInstance, so each call yields a new repository object.
     */
    fun provideTaskActionUpdateDetailDataSource(context: Context): TaskActionUpdateDetailDataSource? {
        val detailDao = getDaoFactory(context)?.taskActionUpdateDetailDao
        return detailDao?.let { TaskActionUpdateDetailRepository(TaskActionUpdateDetailLocalDataSource(it)) }
    }

    /**
     * Keyed on the tenant id rather than the agent id, and uses the reference-data DAO factory
     * instead of getDaoFactory. A missing tenant id throws at !!.
     */
    fun provideDataLogDataSource(context: Context): DataLogDataSource {
        val tenantId = provideSessionValuesDataSource().tenantId!!
        val dataLogDao = RefDataOrmLiteDaoFactory.getInstance(context, tenantId).dataLogDao
        return DataLogLocalDataSource(dataLogDao)
    }

    /**
     * Both template DAOs are needed, and the result is null otherwise. provideCreateTaskUseCase
     * checks that null, while provideConfigDownloadUseCase unwraps it with !!.
     */
    fun provideTemplateDataSource(context: Context): TemplateDataSource? {
        val daoFactory = getDaoFactory(context)
        val templateDao = daoFactory?.templateDao
        val serviceTypeTemplateInfoDao = daoFactory?.serviceTypeTemplateInfoDao
        return if (templateDao != null && serviceTypeTemplateInfoDao != null) {
            TemplateLocalDataSource(templateDao, serviceTypeTemplateInfoDao)
        } else {
            null
        }
    }

    /**
     * Null when there is no factory or no template field DAO. The template field DAO comes from
     * the same agent-scoped factory as the others.
     */
    fun provideTemplateFieldDataSource(context: Context): TemplateFieldDataSource? {
        val daoFactory = getDaoFactory(context)
        val templateFieldDao = daoFactory?.templateFieldDao
        return templateFieldDao?.let { TemplateFieldLocalDataSource(it) }
    }

    /**
     * Every agent-scoped provider goes through here. The agent id is read from the session on each
     * call, so the factory follows whichever agent is currently stored. With no agent id the
     * result is null, and the nullable providers return null in turn. Example: before an agent id
     * is stored, provideTaskDataSource gives null, so provideTaskUpdateUseCase returns its empty
     * fallback and provideLoadTaskListUseCase throws.
     */
    fun getDaoFactory(context: Context): DaoFactory? {
        val agentId = provideSessionValuesDataSource().agentId
        return agentId?.let { OrmLiteDaoFactory.getInstance(context, it) }
    }

    /**
     * Returns the instance member of UseCaseHandler; no handler is built here.
     */
    fun provideUseCaseHandler(): UseCaseHandler {
        return UseCaseHandler.instance
    }

    /**
     * Both reference-data services are created new on every call, so each search use case gets its
     * own pair.
     */
    fun provideRefDataSearchUseCase(): RefDataSearchUseCase {
        return RefDataSearchUseCase(RefDataValueService(), RefDataColumnService())
    }

    /**
     * Passes CalculationManager.instance, the same object that provideSaveFormFieldsUseCase gives
     * to form saving.
     */
    fun providePerformCalculationUseCase(): PerformCalculationUseCase {
        return PerformCalculationUseCase(
            CalculationManager.instance
        )
    }


    /**
     * Throws at !! when provideUsersDataSource returns null, for example with no agent id or no
     * login DAO.
     */
    fun provideRegisterFcmToWebUseCase(): RegisterFcmToWebUseCase {
        val sessionValuesDataSource = provideSessionValuesDataSource()
        val usersDataSource = provideUsersDataSource()!!
        return RegisterFcmToWebUseCase(sessionValuesDataSource, usersDataSource)
    }

    /**
     * Building login reads no DAO or agent id: it uses a new UsersRemoteDataSource on the web
     * service, the session source and a new AESCryptor. This provider can therefore run before an
     * agent id is stored, when the agent-scoped factories still give null.
     */
    fun provideLoginUseCase(): LoginUseCase {
        return LoginUseCase(UsersRemoteDataSource(provideWebService()), provideSessionValuesDataSource(), AESCryptor())
    }

    /**
     * Needs only the web service and the session source, with no DAO factory involved.
     */
    fun provideCheckVersionUseCase(): CheckVersionUseCase {
        return CheckVersionUseCase(provideWebService(), provideSessionValuesDataSource())
    }

    /**
     * Throws at !! when the message source is null, which happens when there is no agent id.
     */
    fun provideMessageSendingUseCase(context: Context): MessageSendingUseCase {
        val localDataSource = provideMessageDataSource(context)!!
        return MessageSendingUseCase(localDataSource)
    }

    /**
     * Contacts come through provideUserContactDataSource, which needs no database.
     */
    fun provideDownloadContactUseCase(): DownloadContactsUseCase {
        return DownloadContactsUseCase(provideUserContactDataSource())
    }

    /**
     * Throws at !! when the task source is null. The service type source is built regardless, and
     * it never returns null.
     */
    fun provideAllActiveTaskUseCase(context: Context): GetAllActiveTaskUseCase {
        return GetAllActiveTaskUseCase(
            provideTaskDataSource(context)!!,
            provideServiceTypeDataSource()
        )
    }

    /**
     * Uses the same inputs and the same !! precondition as provideAllActiveTaskUseCase.
     */
    fun provideAllHistoryTaskUseCase(context: Context): GetAllHistoryTaskUseCase {
        return GetAllHistoryTaskUseCase(
            provideTaskDataSource(context)!!,
            provideServiceTypeDataSource()
        )
    }

    /**
     * All four sources must be non-null to build the real use case. The return type is the base
     * UseCase, so the real use case and the anonymous empty one both fit.
     */
    fun provideUndoActionUseCase(context: Context): UseCase<UseCaseRequest<UndoActionUseCase.Request>, UseCaseResponse<Void>> {
        val taskActionUpdateDetailDataSource = provideTaskActionUpdateDetailDataSource(context)
        val taskDataSource = provideTaskDataSource(context)
        val taskStatusLogDataSource = provideTaskStatusLogDataSource(context)
        val taskAuditLogDataSource = provideTaskAuditLogDataSource(context)
        return if (taskActionUpdateDetailDataSource != null && taskDataSource != null &&
            taskStatusLogDataSource != null && taskAuditLogDataSource != null
        ) {
            UndoActionUseCase(
                taskActionUpdateDetailDataSource,
                taskDataSource,
                taskStatusLogDataSource,
                taskAuditLogDataSource
            )
        } else {
            // Data sources unavailable: a use case that does nothing
            object : UseCase<UseCaseRequest<UndoActionUseCase.Request>, UseCaseResponse<Void>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<UndoActionUseCase.Request>) {
                }
            }
        }
    }

    /**
     * Returns the empty use case when the attachment source is null, that is, with no agent id or
     * with a missing attachment or address DAO.
     */
    fun provideAddAttachmentUseCase(): UseCase<UseCaseRequest<TaskAttachment>, UseCaseResponse<TaskAttachment>> {
        val attachmentDataSource = provideAttachmentDataSource()
        return if (attachmentDataSource != null) {
            AddAttachmentUseCase(attachmentDataSource)
        } else {
            object : UseCase<UseCaseRequest<TaskAttachment>, UseCaseResponse<TaskAttachment>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<TaskAttachment>) {
                }
            }
        }
    }

    /**
     * Throws at !! when the attachment source is null; unlike provideAddAttachmentUseCase, it has
     * no empty fallback.
     */
    fun provideUpdateAttachmentMobileFileNameUseCase(context: Context): UpdateAttachmentMobileFileNameUseCase {
        return UpdateAttachmentMobileFileNameUseCase(provideAttachmentDataSource()!!)
    }

    /**
     * Same inputs and !! precondition as provideAllActiveTaskUseCase; only the use case class
     * differs.
     */
    fun provideGetAllActiveTaskBySearchQuery(context: Context): GetAllActiveTaskBySearchQueryUseCase {
        return GetAllActiveTaskBySearchQueryUseCase(
            provideTaskDataSource(context)!!,
            provideServiceTypeDataSource()
        )
    }

    /**
     * Same inputs and !! precondition as provideAllActiveTaskUseCase, building the service-group
     * variant.
     */
    fun provideAllActiveTaskByServiceGroupUseCase(context: Context): GetAllActiveTaskByServiceGroupUseCase {
        return GetAllActiveTaskByServiceGroupUseCase(
            provideTaskDataSource(context)!!,
            provideServiceTypeDataSource()
        )
    }

    /**
     * Throws at !! when the attachment source is null.
     */
    fun provideGetAttachmentUseCase(context: Context): GetAttachmentUseCase {
        return GetAttachmentUseCase(provideAttachmentDataSource()!!)
    }

    /**
     * With no attachment source, the empty anonymous use case takes an Int request, matching the
     * real use case's request type.
     */
    fun provideGetAttachmentByTaskIdUseCase(): UseCase<UseCaseRequest<Int>, UseCaseResponse<List<TaskAttachment>>> {
        val attachmentDataSource = provideAttachmentDataSource()
        return if (attachmentDataSource != null) {
            GetAllAttachmentByTaskIdUseCase(attachmentDataSource)
        } else {
            object : UseCase<UseCaseRequest<Int>, UseCaseResponse<List<TaskAttachment>>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<Int>) {
                }
            }
        }

    }

    /**
     * The fallback overrides the no-argument executeUseCase of UseCaseNoPayload. In the real
     * branch, service types reach the use case through a new
     * TaskToTaskListItemViewModelTransformer, which matches the list-item result type.
     */
    fun provideAllPendingSubmitTaskUseCase(context: Context): UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<TaskListItemViewModel>>> {
        val taskActionUpdateDetailDataSource = provideTaskActionUpdateDetailDataSource(context)
        return if (taskActionUpdateDetailDataSource != null) {
            GetAllPendingSubmitTaskUseCase(
                taskActionUpdateDetailDataSource,
                TaskToTaskListItemViewModelTransformer(provideServiceTypeDataSource())
            )
        } else {
            object : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<TaskListItemViewModel>>>() {
                override fun executeUseCase() {
                }
            }
        }

    }

    /**
     * Uses provideAllTaskScreenDataSource, which never returns null, so this provider has no
     * fallback.
     */
    fun provideAllTaskScreenUseCase(): GetAllTaskScreenUseCase {
        return GetAllTaskScreenUseCase(provideAllTaskScreenDataSource())
    }

    /**
     * Through provideWebViewDataSource, this throws when there is no agent id, factory or web view
     * DAO.
     */
    fun provideGetAllWebViewUseCase(): GetAllWebViewUseCase {
        return GetAllWebViewUseCase(provideWebViewDataSource())
    }

    /**
     * Throws at !! when the message source is null.
     */
    fun provideGetAllUnreadMessageUseCase(context: Context): GetAllUnreadMessagesUseCase {
        return GetAllUnreadMessagesUseCase(provideMessageDataSource(context)!!)
    }

    /**
     * Throws at !! when the message source is null, like the other message providers.
     */
    fun provideDeleteAllReadMessageUseCase(context: Context): DeleteAllReadMessageUseCase {
        return DeleteAllReadMessageUseCase(provideMessageDataSource(context)!!)
    }

    /**
     * Service groups come from a repository that is always returned, even with a null DAO.
     */
    fun provideAllServiceGroupUseCase(): GetAllServiceGroupUseCase {
        return GetAllServiceGroupUseCase(provideServiceGroupDataSource())
    }

    /**
     * Like the task screen providers, this passes a null DAO into the local source, so it always
     * returns a repository. Many task use cases call it without any check, even when they guard
     * their other sources.
     */
    fun provideServiceTypeDataSource(): ServiceTypeDataSource {
        val context = LocationAwareApplication.context
        val daoFactory = getDaoFactory(context)
        val serviceTypeDao = daoFactory?.serviceTypeDao
        val localDataSource = ServiceTypeLocalDataSource(serviceTypeDao)
        return ServiceTypeRepository.getInstance(localDataSource)
    }

    /**
     * All three sources have non-null types, so this builds the real use case on every call.
     */
    fun provideAllServiceTypeUseCase(): GetAllServiceTypeUseCase {
        return GetAllServiceTypeUseCase(
            provideServiceTypeDataSource(),
            provideSessionValuesDataSource(),
            provideAllTaskScreenDataSource()
        )
    }

    /**
     * Throws at !! when the message source is null. The session source is passed alongside it.
     */
    fun provideMessagePollUseCase(context: Context): MessagePollUseCase {
        val messageDataSource = provideMessageDataSource(context)!!
        val sessionValuesDataSource = provideSessionValuesDataSource()
        return MessagePollUseCase(messageDataSource, sessionValuesDataSource)
    }

    /**
     * Needs only the web service.
     */
    fun provideHeartbeatUseCase(): HeartbeatUseCase {
        return HeartbeatUseCase(provideWebService())
    }

    /**
     * Works without an agent id, because the password policy source uses no DAO.
     */
    fun provideGetPasswordPolicyUseCase(): GetPasswordPolicyUseCase {
        return GetPasswordPolicyUseCase(providePasswordPolicyDataSource())
    }

    /**
     * A new DESCryptor and a new AESCryptor are passed, in that order, as the use case's two
     * cryptor arguments. The provider throws at !! when the users source is null.
     */
    fun provideChangePasswordUseCase(): ChangePasswordUseCase {
        val userDataSource = provideUsersDataSource()!!
        val sessionValuesDataSource = provideSessionValuesDataSource()
        val cryptor = DESCryptor()
        val editCryptor = AESCryptor()
        return ChangePasswordUseCase(userDataSource, sessionValuesDataSource, cryptor, editCryptor)
    }

    /**
     * Five dependencies are passed in, including a new ServiceTypeService. It throws at !! when
     * the users source is null.
     */
    fun provideUpdateUserLocationUseCase(): UserMonitoringUpdateUseCase {
        return UserMonitoringUpdateUseCase(
            provideSettingsDataSource(),
            provideSessionValuesDataSource(),
            provideRemoteConfigDataSource(),
            provideUsersDataSource()!!,
            ServiceTypeService()
        )
    }

    /**
     * The delegate receives the application context derived from the given context, not the
     * context itself.
     */
    fun provideCheckRootedDeviceUseCase(context: Context): CheckRootedDeviceUseCase {
        return CheckRootedDeviceUseCase(provideSettingsDataSource(), DeviceEventDelegate(context.applicationContext))
    }

    /**
     * The default argument reads LocationAwareApplication.context at call time and throws if that
     * is unset. Only its application context reaches the delegate.
     */
    fun provideCheckDeviceLocationSettingsUseCase(context: Context = LocationAwareApplication.context!!): CheckDeviceLocationSettingsUseCase {
        return CheckDeviceLocationSettingsUseCase(provideSettingsDataSource(), DeviceEventDelegate(context.applicationContext))
    }

    /**
     * Same defaulting and delegate setup as the location-settings provider, but for time settings.
     */
    fun provideCheckDeviceTimeSettingsUseCase(context: Context = LocationAwareApplication.context!!): CheckDeviceTimeSettingsUseCase {
        return CheckDeviceTimeSettingsUseCase(provideSettingsDataSource(), DeviceEventDelegate(context.applicationContext))
    }

    /**
     * Internal; it needs only the web service.
     */
    internal fun provideRequestMobileNumberOtpOnlineUseCase(): RequestMobileNumberOtpOnlineUseCase {
        return RequestMobileNumberOtpOnlineUseCase(provideWebService())
    }

    /**
     * Reads the application context directly and throws if it is unset. Each call creates a new
     * AndroidDeviceService through provideAndroidDeviceService.
     */
    internal fun provideRequestMobileNumberOtpViaSmsUseCase(): RequestMobileNumberOtpViaSmsUseCase {
        return RequestMobileNumberOtpViaSmsUseCase(LocationAwareApplication.context!!, provideSettingsDataSource(), provideAndroidDeviceService())
    }

    /**
     * Needs only the settings source.
     */
    fun provideValidateMobileNumberOtpUseCase(): ValidateMobileNumberOtpUseCase {
        return ValidateMobileNumberOtpUseCase(provideSettingsDataSource())
    }

    /**
     * The users source is looked up once for the null test and again for the constructor argument.
     * Each lookup goes through getDaoFactory and the auth factory.
     */
    fun provideUserLocationSyncUseCase(): UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>> {
        return if (provideUsersDataSource() != null) {
            UserLocationSyncUseCase(provideUsersDataSource()!!)
        } else {
            object : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>() {
                override fun executeUseCase() {
                }
            }
        }
    }

    /**
     * Task, status-log, audit-log and action-update-detail sources decide between the real use
     * case and the empty one. Service type, session and remote config sources are built regardless
     * and passed in the real branch.
     */
    fun provideExecuteTaskActionUseCase(context: Context):
            UseCase<UseCaseRequest<ExecuteTaskActionUseCase.Request>, UseCaseResponse<ExecuteTaskActionUseCase.Response>> {
        val taskDataSource = provideTaskDataSource(context)
        val taskStatusLogDataSource = provideTaskStatusLogDataSource(context)
        val taskAuditLogDataSource = provideTaskAuditLogDataSource(context)
        val taskActionUpdateDetailDataSource = provideTaskActionUpdateDetailDataSource(context)
        val serviceTypeDataSource = provideServiceTypeDataSource()
        val sessionValuesDataSource = provideSessionValuesDataSource()

        return if (taskDataSource != null && taskStatusLogDataSource != null &&
            taskAuditLogDataSource != null && taskActionUpdateDetailDataSource != null
        ) {
            ExecuteTaskActionUseCase(
                taskDataSource, taskActionUpdateDetailDataSource,
                taskStatusLogDataSource, taskAuditLogDataSource, serviceTypeDataSource,
                sessionValuesDataSource, provideRemoteConfigDataSource()
            )
        } else {
            object : UseCase<UseCaseRequest<ExecuteTaskActionUseCase.Request>, UseCaseResponse<ExecuteTaskActionUseCase.Response>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<ExecuteTaskActionUseCase.Request>) {
                }
            }
        }
    }

    /**
     * All four sources are unwrapped with !!, so any null (for example with no agent id) throws.
     */
    fun provideValidateAttachmentUseCase(): ValidateAttachmentUseCase {
        return ValidateAttachmentUseCase(
            providePhotoDataSource()!!, provideRemarkDataSource()!!,
            provideAttachmentDataSource()!!, provideFormDataSource()!!
        )
    }

    /**
     * Returns the empty no-payload use case when the notification source is null.
     */
    fun provideGetAllNotificationUseCase(context: Context): UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<Notification>>> {
        val notificationDataSource = provideNotificationDataSource(context)
        return if (notificationDataSource != null) {
            GetAllNotificationUseCase(notificationDataSource)
        } else {
            object : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<Notification>>>() {
                override fun executeUseCase() {
                }
            }
        }

    }

    /**
     * A missing notification source (no agent id or no notification DAO) selects the empty use
     * case. Otherwise the notification and remote config sources go to PurgeNotificationUseCase.
     */
    fun providePurgeNotificationUseCase(context: Context): UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<*>> {
        val notificationDataSource = provideNotificationDataSource(context)
        val remoteConfigDataSource = provideRemoteConfigDataSource()
        return if (notificationDataSource != null && remoteConfigDataSource != null) {
            PurgeNotificationUseCase(notificationDataSource, remoteConfigDataSource)
        } else {
            object : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<*>>() {
                override fun executeUseCase() {
                }
            }
        }
    }

    /**
     * Only the field source decides the fallback. In the real branch, the task detail session
     * source is fetched with LocationAwareApplication.context, which must be set or !! throws.
     */
    fun provideSaveFormFieldsUseCase(): UseCase<UseCaseRequest<SaveFormFieldsUseCase.Request>,
            UseCaseResponse<FormSectionModel>> {
        val formFieldDataSource = provideFieldDataSource()
        return if (formFieldDataSource != null) {
            SaveFormFieldsUseCase(
                provideTaskDetailSessionDataSource(LocationAwareApplication.context!!), CalculationManager.instance,
                formFieldDataSource
            )
        } else {
            object : UseCase<UseCaseRequest<SaveFormFieldsUseCase.Request>, UseCaseResponse<FormSectionModel>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<SaveFormFieldsUseCase.Request>) {
                }
            }
        }
    }

    /**
     * Address, field and attachment sources must all be non-null. Note that the address source
     * throws rather than returning null when a factory exists but its address DAO is missing.
     */
    fun provideAddAttachmentToFormFieldUseCase(): UseCase<UseCaseRequest<FormField>, UseCaseResponse<Void>> {
        val addressDataSource = provideAddressDataSource()
        val formFieldDataSource = provideFieldDataSource()
        val taskAttachmentDataSource = provideAttachmentDataSource()
        return if (addressDataSource != null && formFieldDataSource != null &&
            taskAttachmentDataSource != null
        ) {
            AddAttachmentToFormFieldUseCase(formFieldDataSource, taskAttachmentDataSource, addressDataSource)
        } else {
            object : UseCase<UseCaseRequest<FormField>, UseCaseResponse<Void>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<FormField>) {
                }
            }
        }
    }

    /**
     * The validator is built before the null check, even when the empty use case is returned. The
     * real use case also gets the all-task-screen source and the session source.
     */
    fun provideValidateFormFieldsUseCase(context: Context):
            UseCase<UseCaseRequest<ValidateFormFieldsUseCase.Request>, UseCaseResponse<TaskValidationResult>> {
        val validator = provideTaskValidator(context)
        val taskDataSource = provideTaskDataSource(context)
        return if (taskDataSource == null) {
            object : UseCase<UseCaseRequest<ValidateFormFieldsUseCase.Request>, UseCaseResponse<TaskValidationResult>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<ValidateFormFieldsUseCase.Request>) {
                }
            }
        } else {
            ValidateFormFieldsUseCase(
                validator, provideAllTaskScreenDataSource(), provideSessionValuesDataSource(),
                taskDataSource
            )
        }
    }

    /**
     * Both the task source and the action-update-detail source are needed. The file source is
     * built only in the real branch.
     */
    fun provideTaskDeleteUseCase(context: Context):
            UseCase<UseCaseRequest<TaskDeleteUseCase.Request>, UseCaseResponse<TaskDeleteUseCase.Response>> {
        val taskDataSource = provideTaskDataSource(context)
        val taskActionUpdateDetailDataSource = provideTaskActionUpdateDetailDataSource(context)
        return if (taskDataSource == null || taskActionUpdateDetailDataSource == null) {
            object : UseCase<UseCaseRequest<TaskDeleteUseCase.Request>, UseCaseResponse<TaskDeleteUseCase.Response>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<TaskDeleteUseCase.Request>) {
                }
            }
        } else {
            TaskDeleteUseCase(taskDataSource, provideFileDataSource(context), taskActionUpdateDetailDataSource)
        }
    }

    /**
     * The settings source is never null, so the other four sources choose the branch. The
     * constructor takes settings first, then those four.
     */
    fun provideTaskArchiveUseCase(context: Context):
            UseCase<UseCaseRequest<List<TaskActionUpdateDetail>>, UseCaseResponse<Void>> {
        val taskDataSource = provideTaskDataSource(context)
        val taskStatusLogDataSource = provideTaskStatusLogDataSource(context)
        val taskAuditLogDataSource = provideTaskAuditLogDataSource(context)
        val settingsDataSource = provideSettingsDataSource()
        val taskActionUpdateDetailDataSource = provideTaskActionUpdateDetailDataSource(context)
        return if (taskDataSource == null || taskStatusLogDataSource == null ||
            taskAuditLogDataSource == null || taskActionUpdateDetailDataSource == null
        ) {
            object : UseCase<UseCaseRequest<List<TaskActionUpdateDetail>>, UseCaseResponse<Void>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<List<TaskActionUpdateDetail>>) {
                }
            }
        } else {
            TaskArchiveUseCase(
                settingsDataSource,
                taskDataSource, taskStatusLogDataSource, taskAuditLogDataSource, taskActionUpdateDetailDataSource
            )
        }
    }

    /**
     * Only the task source decides. The service type source is added in the real branch.
     */
    fun provideTaskUpdateUseCase(context: Context): UseCase<UseCaseRequest<Task>, UseCaseResponse<Task>> {
        val taskDataSource = provideTaskDataSource(context)
        return if (taskDataSource == null) {
            object : UseCase<UseCaseRequest<Task>, UseCaseResponse<Task>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<Task>) {
                }
            }
        } else {
            TaskUpdateUseCase(taskDataSource, provideServiceTypeDataSource())
        }
    }

    /**
     * Throws at !! when the task source is null, because there is no empty fallback here.
     */
    fun provideLoadTaskListUseCase(context: Context): LoadTaskListUseCase {
        val taskDataSource = provideTaskDataSource(context)!!
        val serviceTypeDataSource = provideServiceTypeDataSource()
        return LoadTaskListUseCase(taskDataSource, serviceTypeDataSource)
    }

    /**
     * Needs the task and template sources. The task screen source is built before the check and is
     * never null. The real branch adds the session, remote config, service type, context-free task
     * detail session source and a new TaskValidator.
     */
    fun provideCreateTaskUseCase(context: Context):
            UseCase<UseCaseRequest<CreateTaskUseCase.Request>, UseCaseResponse<CreateTaskUseCase.Response>> {
        val taskDataSource = provideTaskDataSource(context)
        val templateDataSource = provideTemplateDataSource(context)
        val taskScreenDataSource = provideTaskScreenDataSource()

        return if (taskDataSource == null || templateDataSource == null) {
            object : UseCase<UseCaseRequest<CreateTaskUseCase.Request>, UseCaseResponse<CreateTaskUseCase.Response>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<CreateTaskUseCase.Request>) {
                }
            }
        } else {
            CreateTaskUseCase(
                provideSessionValuesDataSource(),
                provideRemoteConfigDataSource(),
                taskDataSource,
                provideServiceTypeDataSource(),
                templateDataSource,
                taskScreenDataSource,
                provideTaskDetailSessionDataSource(),
                provideTaskValidator(context)
            )
        }
    }

    /**
     * The real branch uses an explicit return inside the if expression. Both branches still
     * satisfy the declared UseCase type.
     */
    fun provideLoadTaskUseCase(context: Context): UseCase<UseCaseRequest<LoadTaskUseCase.Request>, UseCaseResponse<LoadTaskUseCase.Response>> {
        val taskDataSource = provideTaskDataSource(context)
        return if (taskDataSource == null) {
            object : UseCase<UseCaseRequest<LoadTaskUseCase.Request>, UseCaseResponse<LoadTaskUseCase.Response>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<LoadTaskUseCase.Request>) {
                }
            }
        } else {
            return LoadTaskUseCase(taskDataSource)
        }
    }

    /**
     * Collects twelve dependencies up front, building every DAO-backed source even if an earlier
     * one is null. If any of them is null, the empty no-payload use case is returned. Otherwise
     * the real one gets them, along with a new remote config source and a file source built from
     * the given context.
     */
    fun provideTaskUploadUseCase(context: Context): UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<TaskUploadUseCase.TaskUploadUseCaseResponse>> {
        val photoDataSource = providePhotoDataSource()
        val remarkDataSource = provideRemarkDataSource()
        val formFieldDataSource = provideFieldDataSource()
        val taskAttachmentDataSource = provideAttachmentDataSource()
        val taskDataSource = provideTaskDataSource(context)
        val taskStatusLogDataSource = provideTaskStatusLogDataSource(context)
        val taskAuditLogDataSource = provideTaskAuditLogDataSource(context)
        val taskActionUpdateDetailDataSource = provideTaskActionUpdateDetailDataSource(context)
        val notificationDataSource = provideNotificationDataSource(context)
        val taskScreenDataSource = provideAllTaskScreenDataSource()
        val settingsDataSource = provideSettingsDataSource()
        val sessionValuesDataSource = provideSessionValuesDataSource()

        return if (photoDataSource == null || taskDataSource == null || taskStatusLogDataSource == null ||
            taskAuditLogDataSource == null || remarkDataSource == null || formFieldDataSource == null ||
            taskAttachmentDataSource == null || taskActionUpdateDetailDataSource == null || notificationDataSource == null ||
            taskScreenDataSource == null || settingsDataSource == null || sessionValuesDataSource == null
        ) {
            object : UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<TaskUploadUseCase.TaskUploadUseCaseResponse>>() {
                override fun executeUseCase() {
                }
            }
        } else {
            TaskUploadUseCase(
                photoDataSource,
                remarkDataSource,
                formFieldDataSource,
                taskAttachmentDataSource,
                taskDataSource,
                taskActionUpdateDetailDataSource,
                notificationDataSource,
                taskScreenDataSource,
                settingsDataSource,
                provideRemoteConfigDataSource(),
                sessionValuesDataSource,
                provideFileDataSource(context)
            )
        }
    }

    /**
     * Only the task source decides. The real use case also gets settings, service type, the
     * all-task-screen source and a new validator for the given context.
     */
    fun provideTaskDownloadUseCase(context: Context):
            UseCase<UseCaseRequest<String>, UseCaseResponse<TaskDownloadUseCase.Response>> {
        val taskDataSource = provideTaskDataSource(context)
        return if (taskDataSource == null) {
            object : UseCase<UseCaseRequest<String>, UseCaseResponse<TaskDownloadUseCase.Response>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<String>) {
                }
            }
        } else {
            TaskDownloadUseCase(
                taskDataSource,
                provideSettingsDataSource(),
                provideServiceTypeDataSource(),
                provideAllTaskScreenDataSource(),
                provideTaskValidator(context)
            )
        }
    }

    /**
     * Returns the empty use case, which takes an Int request, when the remark source is null.
     */
    fun provideGetAllRemarksUseCase(): UseCase<UseCaseRequest<Int>, UseCaseResponse<List<Remark>>> {
        val remarkDataSource = provideRemarkDataSource()
        return if (remarkDataSource == null) {
            object : UseCase<UseCaseRequest<Int>, UseCaseResponse<List<Remark>>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<Int>) {
                }
            }
        } else {
            GetAllRemarksUseCase(remarkDataSource)
        }
    }

    /**
     * The real branch pairs the session source with the remark source. A missing remark,
     * attachment or address DAO selects the empty use case.
     */
    fun provideAddRemarksUseCase(): UseCase<UseCaseRequest<AddRemarksUseCase.Request>, UseCaseResponse<Remark>> {
        val remarkDataSource = provideRemarkDataSource()
        return if (remarkDataSource != null) {
            AddRemarksUseCase(provideSessionValuesDataSource(), remarkDataSource)
        } else {
            object : UseCase<UseCaseRequest<AddRemarksUseCase.Request>, UseCaseResponse<Remark>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<AddRemarksUseCase.Request>) {
                }
            }
        }
    }

    /**
     * Config download gathers twelve dependencies, and several of them throw instead of falling
     * back. The task status and web view sources need an agent id, a factory and their DAOs, and
     * the template source is unwrapped with !!. This provider therefore needs a stored agent id.
     * The given context supplies only its package name string.
     */
    fun provideConfigDownloadUseCase(context: Context): ConfigDownloadUseCase {
        return ConfigDownloadUseCase(
            provideSettingsDataSource(),
            providePasswordPolicyDataSource(),
            provideSessionValuesDataSource(),
            provideRemoteConfigDataSource(),
            provideWebService(),
            context.packageName,
            provideWebViewDataSource(),
            provideAllTaskScreenDataSource(),
            provideTaskStatusDataSource(),
            provideServiceTypeDataSource(),
            provideTemplateDataSource(context)!!,
            provideServiceGroupDataSource()
        )
    }

    /**
     * Needs only settings and the web service, with no DAO factory.
     */
    fun provideCheckDownloadUseCase(): CheckConfigUpdateUseCase {
        return CheckConfigUpdateUseCase(
            provideSettingsDataSource(),
            provideWebService()
        )
    }

    /**
     * Creates a new validator on every call from the given context and the service type source.
     * Task creation, download and form validation each get their own.
     */
    fun provideTaskValidator(context: Context): TaskValidator {
        return TaskValidator(context, provideServiceTypeDataSource())
    }

    /**
     * Returns the instance member of CallbackExecutor. provideWebService passes it on as the web
     * service's executor.
     */
    fun provideCallbackExecutor(): Executor {
        return CallbackExecutor.instance
    }

    /**
     * Each call creates a new AndroidDeviceService.
     */
    fun provideAndroidDeviceService(): DeviceService {
        return AndroidDeviceService()
    }

    /**
     * Each call assembles new dependencies (a session source, a new remote config repository and a
     * new RetrofitRequestManager) and passes them with the callback executor to
     * MPowerWebService.getInstance. Most remote data sources and several use cases above call
     * this.
     */
    fun provideWebService(): WebService {
        return MPowerWebService.getInstance(
            provideCallbackExecutor(),
            provideSessionValuesDataSource(),
            provideRemoteConfigDataSource(),
            RetrofitRequestManager()
        )
    }

    /**
     * Each call creates a new PhotoService.
     */
    fun providePhotoService(): PhotoService {
        return PhotoService()
    }

    /**
     * Each call creates a new GoogleEventBus, so two callers receive different bus objects.
     */
    fun provideEventBus(): GoogleEventBus {
        return GoogleEventBus()
    }


}
