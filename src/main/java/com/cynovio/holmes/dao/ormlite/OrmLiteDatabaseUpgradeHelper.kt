/*
 * Builds and upgrades the app's OrmLite schema. create makes every entity table from scratch,
 * while upgrade hands a DbUpdateHelper, built from the old version, a chain of per-entity SQL
 * scripts stored as string resources, each tagged with a schema version. Upgrade then runs two
 * one-off repairs for older schemas: recovering form fields from a tmp_field table, and rebuilding
 * the task table before removing duplicate task rows together with their forms, attachments,
 * addresses and remarks. Failures in either path, other than those in the tmp_field repair, are
 * rethrown as DatabaseException.
 */
package com.cynovio.holmes.dao.ormlite

import android.content.Context
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.data.source.local.DatabaseException
import com.cynovio.holmes.dao.DatabaseUpgradeHelper
import com.cynovio.holmes.dao.SqliteOpenHelper
import com.cynovio.holmes.data.source.local.entity.AgentGeolocationEntity
import com.cynovio.holmes.model.TemplateFieldGroupSetting
import com.cynovio.holmes.model.TemplateFieldScreenSetting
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
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.TaskStatus
import com.cynovio.holmes.model.repo.TaskStatusLog
import com.cynovio.holmes.model.repo.Template
import com.cynovio.holmes.model.repo.TemplateField
import com.cynovio.holmes.model.repo.TemplateFieldRefData
import com.cynovio.holmes.model.repo.TemplateInfo
import com.cynovio.holmes.model.repo.User
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.model.repo.UserExtraField
import com.cynovio.holmes.model.repo.UserGrant
import com.cynovio.holmes.model.repo.UserRole
import com.cynovio.holmes.model.repo.WebView
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils

class OrmLiteDatabaseUpgradeHelper(private val context: Context,
                                   private val sqliteOpenHelper: SqliteOpenHelper) : DatabaseUpgradeHelper {

    companion object {
        /**
         * Reported through version; it equals the highest tag used in upgrade, 3784 for the
         * Address script.
         */
        const val DATABASE_VERSION = 3784
        const val DATABASE_NAME = "holmes.db"
    }

    /**
     * Only oldVersion is used: it goes to DbUpdateHelper and is compared in the two repair blocks,
     * while newVersion is ignored.
     */
    override fun upgrade(connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        try {
            val dbUpdateHelper = DbUpdateHelper(context, oldVersion, connectionSource,
                    sqliteOpenHelper)

            // Each updateTable or createTable call names an entity, a script resource where there
            // is one, and a version tag. The calls are chained in ascending tag order, so a table
            // touched by several tags, such as TemplateField at 3700, 3737, 3752, 3766 and 3779,
            // gets its scripts in that order.
            dbUpdateHelper.updateTable(ServiceGroup::class.java,
                    R.string.serviceGroup_update_for_db_3615, 3615)
                    .createTable(WebView::class.java, 3700)
            // The four template scripts carry 3712 in their resource names but are tagged 3700,
            // the same tag as the WebView table creation.
            dbUpdateHelper.updateTable(Template::class.java,
                    R.string.template_update_for_db_3712, 3700)
                    .updateTable(TemplateField::class.java,
                            R.string.templateField_update_for_db_3712, 3700)
                    .updateTable(TemplateFieldScreenSetting::class.java,
                            R.string.templateFieldScreenSetting_update_for_db_3712, 3700)
                    .updateTable(TemplateFieldGroupSetting::class.java,
                            R.string.templateFieldServiceGroupSetting_update_for_db_3712, 3700)
                    .updateTable(TemplateField::class.java,
                            R.string.templateField_update_for_3737, 3737)
                    .updateTable(FormField::class.java,
                            R.string.field_update_for_3737, 3737)
                    .updateTable(TemplateField::class.java,
                            R.string.templateField_update_for_3752, 3752)
                    .updateTable(FormField::class.java,
                            R.string.field_update_for_3752, 3752)
                    .updateTable(TaskAttachment::class.java,
                            R.string.taskAttachment_update_for_db_3764, 3764)
                    .updateTable(TemplateField::class.java,
                            R.string.templateField_update_for_3766, 3766)
                    .updateTable(FormField::class.java,
                            R.string.field_update_for_3766, 3766)
                    .updateTable(TemplateField::class.java,
                            R.string.templateField_update_for_3779, 3779)
                    .updateTable(Task::class.java,
                            R.string.task_update_for_db_3783, 3783)
                    .updateTable(Address::class.java,
                            R.string.address_update_for_db_3784, 3784)

            // Repair for schemas older than 3756: if a tmp_field table still exists, the FormField
            // table is created when missing, the 3737 field script is run again and
            // DbUpdateHelper's FormField drop script is executed.
            if (oldVersion < 3756) {
                val fieldDao = sqliteOpenHelper.getDaoFor(FormField::class.java)
                try {
                    // Any exception in this block, whether from probing tmp_field when the table
                    // is absent or from the scripts, is swallowed by the empty catch below, so
                    // upgrade carries on to the task repair.
                    val result = fieldDao.queryRaw("select mobileFieldId from tmp_field")
                    try {
                        if (result != null) {
                            // createTableIfNotExists keeps an existing FormField table and only
                            // creates one when it is absent.
                            TableUtils.createTableIfNotExists(connectionSource, FormField::class.java)
                            fieldDao.executeRaw(context.getString(R.string.field_update_for_3737))
                            fieldDao.executeRaw(dbUpdateHelper.getDropScript(FormField::class.java))
                        }
                    } finally {
                        // Closing in finally releases the raw results even when one of the scripts
                        // throws.
                        result?.close()
                    }
                } catch (e: Exception) {
                    // Exception will result because we couldn't find the tmp_field table
                }
            }

            //Fix task id that have 2 same task records after upgrade.
            if (oldVersion < 3626) {
                // For schemas older than 3626 the scripts run in this order: alter_task, table
                // creation from the Task class, the two 3616 task scripts, then drop_tmp_task.
                // createTable fails if a table for Task still exists, so alter_task must run first
                // and leave no table under that name.
                val taskDao = sqliteOpenHelper.getDaoFor(Task::class.java)
                taskDao.executeRaw(context.getString(R.string.alter_task))
                TableUtils.createTable(connectionSource, Task::class.java)
                taskDao.executeRaw(context.getString(R.string.task_update_no_archive_date_for_db_3616))
                taskDao.executeRaw(context.getString(R.string.task_update_with_archive_date_for_db_3616))
                taskDao.executeRaw(context.getString(R.string.drop_tmp_task))

                //select all tasks.
                val tasks = taskDao.queryForAll()
                // Keeps the first task seen for each id in queryForAll order and deletes every
                // later row with the same id, together with its dependents. For example, three
                // rows with id "7" keep the first row and send the other two to
                // deleteTaskAndDependencies. Tasks with a null id are left alone.
                val map = HashMap<String, Task>()
                for (task in tasks) {
                    if (task.id != null) {
                        val key = task.id!!
                        val temp = map[key]
                        if (temp != null) {
                            deleteTaskAndDependencies(task)
                        } else {
                            map[key] = task
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // Every exception not swallowed by the tmp_field repair, including those from
            // DbUpdateHelper and the task rebuild, leaves upgrade wrapped in a DatabaseException.
            throw DatabaseException(e)
        }
    }

    /**
     * Deletes children before their parents: form field attachments, form fields and forms, then
     * task attachments, the dispatch and captured addresses, remark attachments and remarks, and
     * the task row last. Null or empty collections and references are skipped, and each delete
     * goes through the entity's own Dao.
     */
    private fun deleteTaskAndDependencies(task: Task) {
        val formDao = sqliteOpenHelper.getDaoFor(Form::class.java)
        val formFieldDao = sqliteOpenHelper.getDaoFor(FormField::class.java)
        val addressDao = sqliteOpenHelper.getDaoFor(Address::class.java)
        val taskAttachmentDao = sqliteOpenHelper.getDaoFor(TaskAttachment::class.java)
        val remarkDao = sqliteOpenHelper.getDaoFor(Remark::class.java)
        val taskDao = sqliteOpenHelper.getDaoFor(Task::class.java)

        //Delete forms
        task.forms?.let {
            if (!it.isEmpty()) {
                for (form in it) {
                    form.fields?.let { fs ->
                        if (!fs.isEmpty()) {
                            for (field in fs) {
                                field.attachment?.let { fa ->
                                    taskAttachmentDao.delete(fa)
                                }
                                formFieldDao.delete(field)
                            }
                        }
                    }

                    formDao.delete(form)
                }
            }
        }

        //Delete Task level attachments
        task.attachments?.let {
            if (!it.isEmpty()) {
                // Task-level attachments are removed in one delete call for the whole collection,
                // unlike the per-item deletes used for forms and remarks.
                taskAttachmentDao.delete(it)
            }
        }

        //Delete dispatch address.
        task.dispatchAddress?.let {
            addressDao.delete(it)
        }

        //Delete mobile captured location.
        task.capturedMobileLocation?.let {
            addressDao.delete(it)
        }

        //Delete remarks
        task.remarks?.let {
            if (!it.isEmpty()) {
                for (remark in it) {
                    remark.attachment?.let { ra ->
                        taskAttachmentDao.delete(ra)
                    }
                    remarkDao.delete(remark)
                }
            }
        }

        //Delete task.
        taskDao.delete(task)
    }

    /**
     * Wraps any failure from table creation in DatabaseException, as upgrade does.
     */
    override fun create(connectionSource: ConnectionSource) {
        try {
            createTables(connectionSource)
        } catch (e: Exception) {
            throw DatabaseException(e)
        }
    }

    /**
     * Uses createTable rather than createTableIfNotExists, so a table that already exists throws,
     * and the first failure stops creation of every table after it.
     */
    private fun createTables(connectionSource: ConnectionSource) {

        TableUtils.createTable(connectionSource, Agent::class.java)

        //Address
        TableUtils.createTable(connectionSource, Address::class.java)

        //Agent geolocation
        TableUtils.createTable(connectionSource, AgentGeolocationEntity::class.java)

        //FormField
        TableUtils.createTable(connectionSource, FormField::class.java)

        //Form
        TableUtils.createTable(connectionSource, Form::class.java)

        TableUtils.createTable(connectionSource, HolmesGeofence::class.java)

        //Message
        TableUtils.createTable(connectionSource, Message::class.java)

        //Photo
        TableUtils.createTable(connectionSource, Photo::class.java)

        //Remark
        TableUtils.createTable(connectionSource, Remark::class.java)

        //ServiceGroup Table
        TableUtils.createTable(connectionSource, ServiceGroup::class.java)

        //ServiceType Table
        TableUtils.createTable(connectionSource, ServiceType::class.java)

        //ServiceTypeInfo Table
        TableUtils.createTable(connectionSource, ServiceTypeInfo::class.java)

        //ServiceTypeTemplateInfo Table
        TableUtils.createTable(connectionSource, ServiceTypeTemplateInfo::class.java)

        //Task Table
        TableUtils.createTable(connectionSource, Task::class.java)

        //TaskActionUpdateDetail Table
        TableUtils.createTable(connectionSource, TaskActionUpdateDetail::class.java)

        //Task Attachment Table
        TableUtils.createTable(connectionSource, TaskAttachment::class.java)

        //TaskScreen Table
        TableUtils.createTable(connectionSource, TaskScreen::class.java)

        //TaskStatus Table
        TableUtils.createTable(connectionSource, TaskStatus::class.java)

        //Task Status Log Table
        TableUtils.createTable(connectionSource, TaskStatusLog::class.java)

        //Audit Log Table
        TableUtils.createTable(connectionSource, AuditLog::class.java)

        //Template Table
        TableUtils.createTable(connectionSource, Template::class.java)

        //TemplateField table
        TableUtils.createTable(connectionSource, TemplateField::class.java)

        //TemplateFieldRefData Table
        TableUtils.createTable(connectionSource, TemplateFieldRefData::class.java)

        //TemplateInfo Table
        TableUtils.createTable(connectionSource, TemplateInfo::class.java)

        //User Table
        TableUtils.createTable(connectionSource, User::class.java)

        //UserGrant Table
        TableUtils.createTable(connectionSource, UserGrant::class.java)

        //UserRole Table
        TableUtils.createTable(connectionSource, UserRole::class.java)

        //UserContact Table
        TableUtils.createTable(connectionSource, UserContact::class.java)

        //UserExtraField Table
        TableUtils.createTable(connectionSource, UserExtraField::class.java)

        //Notification Table
        TableUtils.createTable(connectionSource, Notification::class.java)

        //WebView Table
        TableUtils.createTable(connectionSource, WebView::class.java)
    }

    /**
     * Delegates to DATABASE_VERSION, so the constant and the reported version cannot differ.
     */
    override val version get() = DATABASE_VERSION
}
