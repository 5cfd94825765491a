/*
 * Drives schema upgrades for the ORMLite tables, applying each step only when the database's old
 * version is below that step's target version. createTable adds a new table. updateTable runs, in
 * order, a class-specific alter script, index drops, table creation, an update script and a
 * class-specific drop script, all loaded from string resources. Both methods return the helper so
 * steps can be chained, and each compares against the same oldVersion given at construction. The
 * two when-lookups map entity classes to their resources and yield null for any class they do not
 * list.
 */
package com.cynovio.holmes.dao.ormlite

import android.content.Context
import android.support.annotation.StringRes
import com.cynovio.holmes.R
import com.cynovio.holmes.dao.SqliteOpenHelper
import com.cynovio.holmes.data.source.local.entity.AgentGeolocationEntity
import com.cynovio.holmes.model.Option
import com.cynovio.holmes.model.TemplateFieldGroupSetting
import com.cynovio.holmes.model.TemplateFieldOption
import com.cynovio.holmes.model.TemplateFieldScreenSetting
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.Agent
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.HolmesGeofence
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.Photo
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.TaskStatus
import com.cynovio.holmes.model.repo.TaskStatusLog
import com.cynovio.holmes.model.repo.Template
import com.cynovio.holmes.model.repo.TemplateField
import com.cynovio.holmes.model.repo.TemplateInfo
import com.cynovio.holmes.model.repo.User
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.model.repo.UserExtraField
import com.cynovio.holmes.model.repo.UserGrant
import com.cynovio.holmes.model.repo.UserRole
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import java.sql.SQLException

/**
 * oldVersion is the schema version found on disk, and every step runs only when it is lower than
 * that step's version. sqliteOpenHelper supplies the Dao used to execute raw SQL, and
 * connectionSource is passed to TableUtils.
 */
class DbUpdateHelper(private var context: Context, private var oldVersion: Int, private var connectionSource: ConnectionSource, private var sqliteOpenHelper: SqliteOpenHelper) {

    @Throws(SQLException::class)
    fun <T> createTable(clazz: Class<T>, version: Int): DbUpdateHelper {
        // The comparison is strict: with oldVersion 5, a step tagged 6 runs and one tagged 5 is
        // skipped. TableUtils.createTable fails on an existing table, so this relies on the
        // version check to avoid creating a table twice.
        if (oldVersion < version) {
            TableUtils.createTable(connectionSource, clazz)
        }
        return this
    }

    /**
     * updateScript is a string resource id whose SQL runs after the table has been created from
     * the entity class. version gates the whole sequence, as in createTable.
     */
    @Throws(SQLException::class)
    fun <T : Any> updateTable(clazz: Class<T>, @StringRes updateScript: Int, version: Int): DbUpdateHelper {
        if (oldVersion < version) {
            // The Dao is used here only to run raw SQL, not to map entities.
            val dao = sqliteOpenHelper.getDaoFor(clazz)
            // Any exception from the alter script is caught and discarded, so the remaining steps
            // run whether or not it succeeded.
            try {
                dao.executeRaw(getAlterScript(clazz))
            } catch (ignore: Exception) {
            }

            // Index drops are not wrapped in a try, so a failure here aborts the update with its
            // exception. Only TemplateField has any.
            for (script in getDropIndexScriptsFor(clazz)) {
                dao.executeRaw(script)
            }
            // The IfNotExists variant builds the table from the entity's current annotations and
            // leaves an existing table alone.
            TableUtils.createTableIfNotExists(connectionSource, clazz)
            // This must follow table creation so the script runs against the table just created,
            // and it must precede the drop script.
            dao.executeRaw(context.getString(updateScript))
            // Executes the class's drop resource last, once the update script has run.
            dao.executeRaw(getDropScript(clazz))
        }
        return this
    }

    /**
     * Drop any indexes associated with our template tables before updating the tables.
     */
    private fun <T : Any> getDropIndexScriptsFor(clazz: Class<T>): List<String> {
        // Only TemplateField yields scripts: two resource strings, run in list order. Every other
        // class gets an empty list, so the loop in updateTable does nothing.
        return when (clazz) {
            TemplateField::class.java -> listOf(context.getString(R.string.drop_index_templateField_id),
                    context.getString(R.string.drop_index_templateField_templateid))
            else -> listOf()
        }
    }

    /**
     * Maps an entity class to its alter resource by exact Class equality, so a subclass of a
     * listed entity falls through to null. Classes that are not listed also return null. The
     * result goes straight to executeRaw inside the try.
     */
    private fun <T> getAlterScript(clazz: Class<T>): String? =
            when (clazz) {
                Agent::class.java -> context.getString(R.string.alter_agent)
                Address::class.java -> context.getString(R.string.alter_address)
                AgentGeolocationEntity::class.java -> context.getString(R.string.alter_agentGeolocation)
                FormField::class.java -> context.getString(R.string.alter_field)
                Form::class.java -> context.getString(R.string.alter_form)
                HolmesGeofence::class.java -> context.getString(R.string.alter_holmesGeofence)
                Message::class.java -> context.getString(R.string.alter_message)
                Option::class.java -> context.getString(R.string.alter_option)
                Photo::class.java -> context.getString(R.string.alter_photo)
                Remark::class.java -> context.getString(R.string.alter_remark)
                ServiceGroup::class.java -> context.getString(R.string.alter_serviceGroup)
                ServiceType::class.java -> context.getString(R.string.alter_serviceType)
                ServiceTypeTemplateInfo::class.java -> context.getString(R.string.alter_serviceTypeTemplateInfo)
                Task::class.java -> context.getString(R.string.alter_task)
                TaskActionUpdateDetail::class.java -> context.getString(R.string.alter_taskActionUpdateDetail)
                TaskAttachment::class.java -> context.getString(R.string.alter_taskAttachment)
                TaskScreen::class.java -> context.getString(R.string.alter_taskScreen)
                TaskStatus::class.java -> context.getString(R.string.alter_taskStatus)
                TaskStatusLog::class.java -> context.getString(R.string.alter_taskStatusLog)
                Template::class.java -> context.getString(R.string.alter_template)
                TemplateField::class.java -> context.getString(R.string.alter_templateField)
                TemplateFieldOption::class.java -> context.getString(R.string.alter_templateFieldOption)
                TemplateFieldScreenSetting::class.java -> context.getString(R.string.alter_templateFieldScreenSetting)
                // The group-setting class maps to a resource named for service groups; the same
                // pairing appears in getDropScript.
                TemplateFieldGroupSetting::class.java -> context.getString(R.string.alter_templateFieldServiceGroupSetting)
                TemplateInfo::class.java -> context.getString(R.string.alter_templateInfo)
                User::class.java -> context.getString(R.string.alter_user)
                UserGrant::class.java -> context.getString(R.string.alter_userGrant)
                UserRole::class.java -> context.getString(R.string.alter_userRole)
                UserContact::class.java -> context.getString(R.string.alter_userContact)
                UserExtraField::class.java -> context.getString(R.string.alter_userExtraField)
                else -> null
            }

    /**
     * Public counterpart to getAlterScript, covering the same thirty classes in a different order.
     * The order does not matter, since each branch compares one exact class. updateTable runs its
     * result last, outside any try.
     */
    fun <T> getDropScript(clazz: Class<T>): String? =
            when (clazz) {
                User::class.java -> context.getString(R.string.drop_tmp_user)
                UserGrant::class.java -> context.getString(R.string.drop_tmp_userGrant)
                UserRole::class.java -> context.getString(R.string.drop_tmp_userRole)
                UserContact::class.java -> context.getString(R.string.drop_tmp_userContact)
                UserExtraField::class.java -> context.getString(R.string.drop_tmp_userExtraField)
                Agent::class.java -> context.getString(R.string.drop_tmp_agent)
                Address::class.java -> context.getString(R.string.drop_tmp_address)
                AgentGeolocationEntity::class.java -> context.getString(R.string.drop_tmp_agent_geolocation)
                FormField::class.java -> context.getString(R.string.drop_tmp_field)
                Form::class.java -> context.getString(R.string.drop_tmp_form)
                HolmesGeofence::class.java -> context.getString(R.string.drop_tmp_holmesGeofence)
                Message::class.java -> context.getString(R.string.drop_tmp_message)
                Option::class.java -> context.getString(R.string.drop_tmp_option)
                Photo::class.java -> context.getString(R.string.drop_tmp_photo)
                Remark::class.java -> context.getString(R.string.drop_tmp_remark)
                ServiceGroup::class.java -> context.getString(R.string.drop_tmp_serviceGroup)
                ServiceType::class.java -> context.getString(R.string.drop_tmp_serviceType)
                ServiceTypeTemplateInfo::class.java -> context.getString(R.string.drop_tmp_serviceTypeTemplateInfo)
                Task::class.java -> context.getString(R.string.drop_tmp_task)
                TaskActionUpdateDetail::class.java -> context.getString(R.string.drop_tmp_taskActionUpdateDetail)
                TaskAttachment::class.java -> context.getString(R.string.drop_tmp_taskAttachment)
                TaskScreen::class.java -> context.getString(R.string.drop_tmp_taskScreen)
                TaskStatus::class.java -> context.getString(R.string.drop_tmp_taskStatus)
                TaskStatusLog::class.java -> context.getString(R.string.drop_tmp_taskStatusLog)
                Template::class.java -> context.getString(R.string.drop_tmp_template)
                TemplateField::class.java -> context.getString(R.string.drop_tmp_templateField)
                TemplateFieldOption::class.java -> context.getString(R.string.drop_tmp_templateFieldOption)
                TemplateFieldScreenSetting::class.java -> context.getString(R.string.drop_tmp_templateFieldScreenSetting)
                TemplateFieldGroupSetting::class.java -> context.getString(R.string.drop_tmp_templateFieldServiceGroupSetting)
                TemplateInfo::class.java -> context.getString(R.string.drop_tmp_templateInfo)
                else -> null
            }
}
