/*
 * Hands out one data-access object per entity table, each wrapping an ORMLite Dao obtained from a
 * DataBaseManager opened for a given database prefix. A single shared factory lives in the
 * companion object. It is rebuilt when no factory exists, when its manager is missing or not open,
 * or when the requested prefix differs; a prefix change closes the old manager first. Each DAO
 * property is built on first read and cached in its backing field, and several wrappers read
 * others through their getters, so one read can build a whole chain. A missing manager, a missing
 * dependency or an SQLException leaves the field null, and the next read tries again. close()
 * drops the manager, the shared instance and every cached DAO, so the next getInstance starts
 * fresh.
 */
package com.cynovio.holmes.dao.ormlite

import android.content.Context

import com.cynovio.holmes.R
import com.cynovio.holmes.broadcast.event.DatabaseExceptionEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.dao.AgentDao
import com.cynovio.holmes.dao.AgentGeolocationDao
import com.cynovio.holmes.dao.DaoFactory
import com.cynovio.holmes.dao.DataBaseManager
import com.cynovio.holmes.dao.FormDao
import com.cynovio.holmes.dao.FormFieldDao
import com.cynovio.holmes.dao.HolmesGeofenceDao
import com.cynovio.holmes.dao.MessageDao
import com.cynovio.holmes.dao.NotificationDao
import com.cynovio.holmes.dao.PhotoDao
import com.cynovio.holmes.dao.RemarkDao
import com.cynovio.holmes.dao.ServiceGroupDao
import com.cynovio.holmes.dao.ServiceTypeDao
import com.cynovio.holmes.dao.ServiceTypeInfoDao
import com.cynovio.holmes.dao.ServiceTypeTemplateInfoDao
import com.cynovio.holmes.dao.TaskActionUpdateDetailDao
import com.cynovio.holmes.dao.TaskAttachmentDao
import com.cynovio.holmes.dao.TaskAuditLogDao
import com.cynovio.holmes.dao.TaskDao
import com.cynovio.holmes.dao.TaskScreenDao
import com.cynovio.holmes.dao.TaskStatusDao
import com.cynovio.holmes.dao.TaskStatusLogDao
import com.cynovio.holmes.dao.TemplateDao
import com.cynovio.holmes.dao.TemplateFieldDao
import com.cynovio.holmes.dao.TemplateFieldRefDataDao
import com.cynovio.holmes.dao.TemplateInfoDao
import com.cynovio.holmes.dao.UserContactDao
import com.cynovio.holmes.dao.UserDao
import com.cynovio.holmes.dao.UserGrantDao
import com.cynovio.holmes.dao.UserRoleDao
import com.cynovio.holmes.dao.WebViewDao
import com.cynovio.holmes.data.source.local.entity.AgentGeolocationEntity
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.Agent
import com.cynovio.holmes.model.repo.AuditLog
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.HolmesGeofence
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.model.repo.Photo
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.ServiceTypeInfo
import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskInfo
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.TaskStatus
import com.cynovio.holmes.model.repo.TaskStatusLog
import com.cynovio.holmes.model.repo.Template
import com.cynovio.holmes.model.repo.TemplateField
import com.cynovio.holmes.model.repo.TemplateFieldRefData
import com.cynovio.holmes.model.repo.TemplateInfo
import com.cynovio.holmes.model.repo.User
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.model.repo.UserGrant
import com.cynovio.holmes.model.repo.UserRole
import com.cynovio.holmes.model.repo.WebView
import com.j256.ormlite.dao.Dao

import java.sql.SQLException

/**
 * The private constructor means factories come only from getInstance. dataBaseManager is public
 * and mutable, and each getter reads it at build time. Once it is null, every getter returns null,
 * except webViewDao, which logs the resulting exception first.
 */
class OrmLiteDaoFactory private constructor(var dataBaseManager: DataBaseManager?) : DaoFactory {

    companion object {
        /**
         * Tag used for every log line written by this class, including those from the companion.
         */
        private val TAG = OrmLiteDaoFactory::class.java.simpleName
        /**
         * The one factory shared by all callers. It is replaced by initializeDatabase and set back
         * to null by close().
         */
        private var instance: OrmLiteDaoFactory? = null


        /**
         * Rebuilds the shared factory when any of four conditions holds: there is no instance, its
         * manager is null, the manager reports it is not open, or the instance was opened for
         * another prefix. For example, with an open instance for prefix A, a call with A changes
         * nothing, while a call with B closes A's manager and opens a new one for B.
         */
        private fun initializeDatabase(context: Context, dbPrefix: String) {
            if (instance == null || instance?.dataBaseManager == null || !instance!!.dataBaseManager!!.isOpen() || instance!!.dbPrefix != dbPrefix) {
                // Only a prefix change closes the old manager. In the other rebuild cases there is
                // either no instance or its manager is null or already reports not open.
                if (instance != null && instance!!.dbPrefix != dbPrefix) {
                    instance!!.dataBaseManager?.close()
                }
                // If DataBaseManager.newInstance throws, instance is not reassigned and the
                // exception propagates to getInstance.
                instance = OrmLiteDaoFactory(DataBaseManager.newInstance(context, dbPrefix))
                // dbPrefix is not a constructor parameter, so it is set right after construction.
                // Until it is set, the stored prefix is null and can never equal the requested
                // one.
                instance?.dbPrefix = dbPrefix
                instance?.resetDao()
            }
        }

        /**
         * Entry point for callers: makes sure a factory for dbPrefix exists, then returns the
         * shared instance. Failures are not thrown. They are logged and posted on the event bus as
         * a DatabaseExceptionEvent carrying the cannot-connect string resource. The caller then
         * receives whatever instance holds at that point, which may be null.
         */
        fun getInstance(context: Context, dbPrefix: String): DaoFactory? {
            try {
                initializeDatabase(context, dbPrefix)
            } catch (e: Exception) {
                Logger.e(TAG, "Error initializing database: $e", e)
                EventBusFactory.getInstance().eventBus.post(DatabaseExceptionEvent(e, R.string.error_cannot_connect_to_database))
            }
            return instance
        }
    }

    /**
     * Prefix the current manager was opened with. initializeDatabase compares it to decide whether
     * the factory must be rebuilt.
     */
    private var dbPrefix: String? = null
    /*
     ***** DAO ******
     */


    override var userDao: UserDao? = null
        /**
         * Built from the raw User Dao plus userRoleDao. Reading userRoleDao may in turn build
         * userGrantDao, so the first read of userDao can create three wrappers. If either part is
         * null, the field stays null and the whole chain is tried again on the next read.
         */
        private set
        get() {
        try {
            if (field == null) {
                val userDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<User, String>, User>(User::class.java) else null
                val userRoleDao = this.userRoleDao
                field = if(userDao_ != null && userRoleDao != null) {
                    UserOrmLiteDao(userDao_, userRoleDao)
                }
                else
                    null
            }
        } catch (e: SQLException) {
            // An SQLException from getDao is logged and swallowed, leaving the field null. Most
            // getters below follow the same pattern.
            Logger.e(TAG, "Error occurred while creating userDao, " + e.message, e)
        }
        return field
    }

    /**
     * Last link of the user chain. It needs only the raw UserGrant Dao, so it is the first wrapper
     * actually constructed when userDao or userRoleDao is read.
     */
    override var userGrantDao: UserGrantDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val userGrantDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<UserGrant, String>, UserGrant>(UserGrant::class.java) else null
                field = if(userGrantDao_ != null)
                    UserGrantOrmLiteDao(userGrantDao_)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating userGrantDao, " + e.message, e)
        }
        return field
    }

    /**
     * Needs userGrantDao. A failure to build grants therefore also leaves roles, and in turn
     * users, null.
     */
    override var userRoleDao: UserRoleDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val userRoleDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<UserRole, String>, UserRole>(UserRole::class.java) else null
                val userGrantDao = this.userGrantDao
                field = if(userRoleDao_ != null && userGrantDao != null) {
                    UserRoleOrmLiteDao(userRoleDao_, userGrantDao)
                }
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating userRoleDao, " + e.message, e)
        }
        return field
    }

    /**
     * Standalone wrapper over a String-keyed Dao. No other DAO is needed, so it fails only if the
     * manager is null or getDao throws.
     */
    override var userContactDao: UserContactDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val userContactDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<UserContact, String>, UserContact>(UserContact::class.java) else null
                field = if(userContactDao_ != null)
                    UserContactOrmLiteDao(userContactDao_)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating user contacts dao, " + e.message, e)
        }
        return field
    }

    override var agentDao: AgentDao? = null
        private set
        get() {
        try {
            if (field == null) {
                // The local holds the raw ORMLite Dao, not the wrapper; the wrapper is what gets
                // cached in the field.
                val agentOrmLiteDao = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<Agent, String>, Agent>(Agent::class.java) else null
                field = if(agentOrmLiteDao != null)
                    AgentOrmLiteDao(agentOrmLiteDao)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating agentDao, " + e.message, e)
        }
        return field
    }

    /**
     * Wraps an entity class from the local data-source package, keyed by Int instead of the repo
     * model types used by most other getters.
     */
    override var agentGeolocationDao: AgentGeolocationDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val agentGeolocationOrmLiteDao = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<AgentGeolocationEntity, Int>, AgentGeolocationEntity>(AgentGeolocationEntity::class.java) else null
                field = if(agentGeolocationOrmLiteDao != null)
                    AgentGeolocationOrmliteDao(agentGeolocationOrmLiteDao)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating agentGeolocationDao, " + e.message, e)
        }
        return field
    }

    /**
     * Needs two raw daos (Task and TaskInfo) and two wrappers. On a fresh factory, reading
     * taskAttachmentDao builds addressDao inside its own getter and then TaskAttachmentOrmLiteDao.
     * The following addressDao read finds the cached field, so the task and attachment wrappers
     * share one AddressOrmLiteDao.
     */
    override var taskDao: TaskDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val taskOrmLiteDao = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<Task, Int>, Task>(Task::class.java) else null
                // A second raw Dao from the same manager, for TaskInfo rows; both raw daos must be
                // non-null before the wrapper is built.
                val taskInfoOrmLiteDao = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<TaskInfo, Int>, TaskInfo>(TaskInfo::class.java) else null
                val taskAttachmentDao = this.taskAttachmentDao
                val addressDao = this.addressDao
                field = if(taskOrmLiteDao != null && taskInfoOrmLiteDao != null && taskAttachmentDao != null && addressDao != null)
                    TaskOrmLiteDao(taskOrmLiteDao, taskInfoOrmLiteDao, taskAttachmentDao, addressDao)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating taskDao, " + e.message, e)
        }
        return field
    }

    override var taskScreenDao: TaskScreenDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val taskScreenOrmLiteDao = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<TaskScreen, String>, TaskScreen>(TaskScreen::class.java) else null
                field = if(taskScreenOrmLiteDao != null)
                    TaskScreenOrmLiteDao(taskScreenOrmLiteDao)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating taskScreenDao, " + e.message, e)
        }
        return field
    }

    /**
     * Depends on fieldDao, which depends on taskAttachmentDao and addressDao. The first read of
     * formDao can therefore build up to four wrappers.
     */
    override var formDao: FormDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val formOrmLiteDao = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<Form, Int>, Form>(Form::class.java) else null
                val fieldDao = this.fieldDao
                field = if(formOrmLiteDao != null && fieldDao != null) {
                    FormOrmLiteDao(formOrmLiteDao, fieldDao)
                }
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating formDao, " + e.message, e)
        }
        return field
    }

    /**
     * Wraps FormField rows and is the dependency formDao reads. It needs the attachment and
     * address wrappers, which it shares with taskDao once they are cached.
     */
    override var fieldDao: FormFieldDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val formFieldOrmLiteDao = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<FormField, Int>, FormField>(FormField::class.java) else null
                val taskAttachmentDao = this.taskAttachmentDao
                val addressDao = this.addressDao
                field = if(formFieldOrmLiteDao != null && taskAttachmentDao != null && addressDao != null) {
                    FormFieldOrmLiteDao(formFieldOrmLiteDao, taskAttachmentDao, addressDao)
                }
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating fieldDao, " + e.message, e)
        }
        return field
    }

    override var photoDao: PhotoDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val photoDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<Photo, Int>, Photo>(Photo::class.java) else null
                field = if(photoDao_ != null) {
                    PhotoOrmLiteDao(photoDao_)
                }
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating photoDao, " + e.message, e)
        }
        return field
    }

    /**
     * Built only when taskAttachmentDao can be obtained, even though only the raw Remark Dao is
     * handed to RemarkOrmLiteDao. Reading remarkDao therefore also builds the attachment and
     * address wrappers.
     */
    override var remarkDao: RemarkDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val remarkDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<Remark, Int>, Remark>(Remark::class.java) else null
                val taskAttachmentDao = this.taskAttachmentDao
                field = if(remarkDao_ != null && taskAttachmentDao != null) {
                    RemarkOrmLiteDao(remarkDao_)
                }
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating remarkDao, " + e.message, e)
        }
        return field
    }

    /**
     * Standalone wrapper over a String-keyed Message Dao.
     */
    override var messageDao: MessageDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val messageDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<Message, String>, Message>(Message::class.java) else null
                field = if(messageDao_ != null)
                    MessageOrmLiteDao(messageDao_)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating messageDao, " + e.message, e)
        }
        return field
    }

    /**
     * Standalone wrapper over an Int-keyed Notification Dao. Its log line appends the exception
     * itself instead of its message.
     */
    override var notificationDao: NotificationDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val notificationDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<Notification, Int>, Notification>(Notification::class.java) else null
                field = if(notificationDao_ != null)
                    NotificationOrmLiteDao(notificationDao_)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occured while creating notificationDao " + e, e)
        }
        return field
    }

    /**
     * Pulls in five other wrappers: serviceTypeTemplateInfoDao, templateInfoDao, taskDao, and
     * through taskDao the attachment and address wrappers. The constructor takes templateInfoDao
     * before serviceTypeTemplateInfoDao, the reverse of the lookup order above.
     */
    override var serviceTypeDao: ServiceTypeDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val serviceTypeDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<ServiceType, String>, ServiceType>(ServiceType::class.java) else null
                val serviceTypeTemplateInfoDao = this.serviceTypeTemplateInfoDao
                val templateInfoDao = this.templateInfoDao
                val taskDao = this.taskDao
                field = if(serviceTypeDao_ != null && serviceTypeTemplateInfoDao != null && templateInfoDao != null && taskDao != null)
                    ServiceTypeOrmLiteDao(serviceTypeDao_, templateInfoDao, serviceTypeTemplateInfoDao, taskDao)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating serviceTypeDao, " + e.message, e)
        }
        return field
    }

    override var taskAttachmentDao: TaskAttachmentDao? = null
        private set
        get() {
        // Here the null check wraps the try, instead of the try wrapping the check. The result is
        // the same: the field stays null on failure and is retried on the next read.
        if (field == null) {
            try {
                val taskAttachmentDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<TaskAttachment, Int>, TaskAttachment>(TaskAttachment::class.java) else null
                val addressDao = this.addressDao
                field = if(taskAttachmentDao_ != null && addressDao != null)
                    TaskAttachmentOrmLiteDao(taskAttachmentDao_, addressDao)
                else
                    null
            } catch (e: SQLException) {
                Logger.e(TAG, "Error occurred while creating TaskAttachmentDao, " + e.message, e)
            }
        }
        return field
    }

    /**
     * Bottom of the task chain. taskDao, fieldDao and taskAttachmentDao all read it, and after the
     * first success they all receive the same cached instance.
     */
    override var addressDao: AddressDao? = null
        private set
        get() {
        if (field == null) {
            try {
                val addressDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<Address, Int>, Address>(Address::class.java) else null
                field = if(addressDao_ != null)
                    AddressOrmLiteDao(addressDao_)
                else
                    null
            } catch (e: SQLException) {
                Logger.e(TAG, "Error occured while creating AddressDao", e)
            }
        }
        return field
    }

    /**
     * Standalone wrapper over a String-keyed ServiceGroup Dao. serviceTypeInfoDao reads it as one
     * of its dependencies.
     */
    override var serviceGroupDao: ServiceGroupDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val serviceGroupDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<ServiceGroup, String>, ServiceGroup>(ServiceGroup::class.java) else null
                field = if(serviceGroupDao_ != null)
                    ServiceGroupOrmLiteDao(serviceGroupDao_)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating serviceGroupDao, " + e.message, e)
        }
        return field
    }

    /**
     * Top of the template chain: templateDao needs templateFieldDao, which in turn needs
     * templateFieldRefDataDao. A failure at any level leaves the levels above it null.
     */
    override var templateDao: TemplateDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val templateDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<Template, String>, Template>(Template::class.java) else null
                val templateFieldDao = this.templateFieldDao
                field = if(templateDao_ != null && templateFieldDao != null)
                    TemplateOrmLiteDao(templateDao_, templateFieldDao)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating templateDao, " + e.message, e)
        }
        return field
    }

    override var templateFieldDao: TemplateFieldDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val templateFieldDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<TemplateField, String>, TemplateField>(TemplateField::class.java) else null
                // templateFieldRefDataDao is read twice, once for the check and once for the !!.
                // The second read returns the field cached by the first, so the !! sees a non-null
                // value.
                field = if(templateFieldDao_ != null && templateFieldRefDataDao != null)
                    TemplateFieldOrmLiteDao(templateFieldDao_, templateFieldRefDataDao!!)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating templateFieldDao, " + e.message, e)
        }
        return field
    }

    override var templateFieldRefDataDao: TemplateFieldRefDataDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val templateFieldRefDataDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<TemplateFieldRefData, String>, TemplateFieldRefData>(TemplateFieldRefData::class.java) else null
                field =if(templateFieldRefDataDao_!=null)
                    TemplateFieldRefDataOrmLiteDao(templateFieldRefDataDao_)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating templateFieldRefDataDao, " + e.message, e)
        }

        return field
    }

    /**
     * Standalone wrapper over String-keyed TemplateInfo rows. serviceTypeDao reads it.
     */
    override var templateInfoDao: TemplateInfoDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val templateInfoDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<TemplateInfo, String>, TemplateInfo>(TemplateInfo::class.java) else null
                field = if(templateInfoDao_ != null)
                    TemplateInfoOrmLiteDao(templateInfoDao_)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating templateInfoDao, " + e.message, e)
        }
        return field
    }

    /**
     * Standalone wrapper over Int-keyed ServiceTypeTemplateInfo rows. serviceTypeDao also reads
     * it.
     */
    override var serviceTypeTemplateInfoDao: ServiceTypeTemplateInfoDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val serviceTypeTemplateInfoDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<ServiceTypeTemplateInfo, Int>, ServiceTypeTemplateInfo>(ServiceTypeTemplateInfo::class.java) else null
                field = if(serviceTypeTemplateInfoDao_ != null)
                    ServiceTypeTemplateInfoOrmLiteDao(serviceTypeTemplateInfoDao_)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating serviceTypeTemplateInfoDao, " + e.message, e)
        }

        return field
    }

    override var holmesGeofenceDao: HolmesGeofenceDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val holmesGeofenceDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<HolmesGeofence, String>, HolmesGeofence>(HolmesGeofence::class.java) else null
                field = if(holmesGeofenceDao_ != null)
                    HolmesGeofenceOrmLiteDao(holmesGeofenceDao_)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating holmesGeofenceDao, " + e.message, e)
        }
        return field
    }

    /**
     * Needs serviceTypeDao, taskScreenDao and serviceGroupDao. Counting serviceTypeDao's own
     * chain, its first read can build eight other wrappers. The !! arguments re-read the
     * properties, which return the instances cached during the check.
     */
    override var serviceTypeInfoDao: ServiceTypeInfoDao? = null
        private set
        get() {
        try {
            if (field == null) {
                // The key type here is the nullable Int?, unlike the plain Int keys used by the
                // other Int-keyed getters.
                val serviceTypeInfoDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<ServiceTypeInfo, Int?>, ServiceTypeInfo>(ServiceTypeInfo::class.java) else null
                field = if(serviceTypeInfoDao_ != null && serviceTypeDao != null && taskScreenDao != null && serviceGroupDao != null)
                    ServiceTypeInfoOrmLiteDao(serviceTypeInfoDao_, serviceTypeDao!!, taskScreenDao!!, serviceGroupDao!!)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating ServiceTypeInfoDao, " + e.message, e)
        }
        return field
    }

    override var taskStatusDao: TaskStatusDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val taskStatusDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<TaskStatus, String>, TaskStatus>(TaskStatus::class.java) else null
                field = if(taskStatusDao_ != null)
                    TaskStatusOrmLiteDao(taskStatusDao_)
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating taskStatusDao, " + e.message, e)
        }
        return field
    }

    /**
     * Combines the task wrapper with the status-log and audit-log wrappers, and all three must
     * exist. Reading it also builds taskDao's attachment and address chain.
     */
    override var taskActionUpdateDetailDao: TaskActionUpdateDetailDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val taskActionUpdateDetailDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<TaskActionUpdateDetail, Int>, TaskActionUpdateDetail>(TaskActionUpdateDetail::class.java) else null
                field = if(taskActionUpdateDetailDao_ != null && taskDao != null && taskStatusLogDao != null && taskAuditLogDao != null) {
                    TaskActionUpdateDetailOrmLiteDao(taskActionUpdateDetailDao_, taskDao!!, taskStatusLogDao!!, taskAuditLogDao!!)
                }
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating taskActionUpdateDetailDao, " + e.message, e)
        }
        return field
    }

    override var taskStatusLogDao: TaskStatusLogDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val taskStatusLogDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<TaskStatusLog, Int>, TaskStatusLog>(TaskStatusLog::class.java) else null
                field = if(taskStatusLogDao_ != null) {
                    TaskStatusLogOrmLiteDao(taskStatusLogDao_)
                }
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating taskStatusLogDao, " + e.message, e)
        }
        return field
    }

    /**
     * The raw Dao here is for AuditLog, not for a type named after the property.
     */
    override var taskAuditLogDao: TaskAuditLogDao? = null
        private set
        get() {
        try {
            if (field == null) {
                val taskAuditLogDao_ = if(dataBaseManager != null) dataBaseManager!!.getDao<Dao<AuditLog, Int>, AuditLog>(AuditLog::class.java) else null
                field = if(taskAuditLogDao_ != null) {
                    TaskAuditLogOrmLiteDao(taskAuditLogDao_)
                }
                else
                    null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating taskAuditLogDao, " + e.message, e)
        }
        return field
    }

    /**
     * Works differently from the others. dataBaseManager is dereferenced with !! and any Exception
     * is caught. A null manager therefore shows up as a logged NullPointerException with a null
     * result, not as a silent null.
     */
    override var webViewDao: WebViewDao? = null
        private set
        get() {
        try {
            if(field == null) {
                val webViewOrmDao = dataBaseManager!!.getDao<Dao<WebView, Int>, WebView>(WebView::class.java)
                field = WebViewOrmLiteDao(webViewOrmDao)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error occured while creating webViewDao", e)
        }
        return field
    }

    /**
     * Drops the manager reference and the shared instance, then clears the cached DAOs so this
     * object cannot hand out wrappers bound to the old manager. The manager itself is not closed
     * here. The shared instance is cleared even if this object is not the current one, and the
     * next getInstance then creates a new factory.
     */
    override fun close() {
        this.dataBaseManager = null
        instance = null
        resetDao()
    }

    /**
     * Sets every DAO field back to null through the private setters, so the next read of each
     * property rebuilds it against the current manager. Order does not matter, since nothing is
     * rebuilt until a getter runs.
     */
    private fun resetDao() {
        agentDao = null
        addressDao = null
        agentGeolocationDao = null
        fieldDao = null
        formDao = null
        messageDao = null
        notificationDao = null
        holmesGeofenceDao = null
        photoDao = null
        remarkDao = null
        serviceGroupDao = null
        serviceTypeDao = null
        serviceTypeInfoDao = null
        serviceTypeTemplateInfoDao = null
        taskDao = null
        taskActionUpdateDetailDao = null
        taskScreenDao = null
        taskStatusDao = null
        taskStatusLogDao = null
        taskAuditLogDao = null
        templateDao = null
        templateFieldDao = null
        templateFieldRefDataDao = null
        templateInfoDao = null
        taskAttachmentDao = null
        userDao = null
        agentGeolocationDao = null
        userGrantDao = null
        userContactDao = null
        userRoleDao = null
        webViewDao = null
    }
}
