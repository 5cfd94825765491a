/*
 * Saves and updates tasks, first deriving each task's display text from the reference fields
 * configured on its service type. save and updateNoRecurse both set hasAttachment and the display
 * text and then write through the task DAO: save does so inside an OrmLite transaction, and
 * updateNoRecurse inside a DAO batch. The display text comes from looking up the service type,
 * decoding its JSON arrays of field ids and separators, and reading each field from the task's
 * forms or from its dispatch address. DisplayTextBuilder joins the non-empty values. The public
 * updateDisplayText runs updateNoRecurse over every stored task.
 */
package com.cynovio.holmes.service

import android.text.TextUtils
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.dao.ormlite.OrmLiteDaoFactory
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.util.DateTimeUtil
import com.j256.ormlite.misc.TransactionManager
import java.sql.SQLException
import java.util.Date
import java.util.concurrent.Callable

@Deprecated(message = "")
class TaskSaveService : HolmesService() {


    private val formService by lazy { FormService() }


    val serviceTypeService by lazy { ServiceTypeService() }


    /**
     * Save Task from Entity.
     *
     * @param task
     */
    @Throws(SQLException::class)
    fun save(task: Task) {

        val durationCalculator = DurationCalculator().start()

        updateDisplayText(task)

        // True only when attachments is non-null and has at least one entry.
        task.hasAttachment = !task.attachments.isNullOrEmpty()

        task.lastModifiedDate = DateTimeUtil.toWebUiDateFormat(Date())

        // Fails unless daoFactory is a non-null OrmLiteDaoFactory, because the transaction needs
        // its connection source.
        val dataBaseManager = daoFactory as OrmLiteDaoFactory

        val connection = dataBaseManager.dataBaseManager?.connectionSource

        // Whatever the DAO writes for the task is committed together or rolled back; an
        // SQLException propagates to the caller of save.
        TransactionManager.callInTransaction(connection, object : Callable<Void?> {
            @Throws(SQLException::class)
            override fun call(): Void? {
                daoFactory?.taskDao?.save(task)
                return null
            }
        })

    }

    /**
     * Updates a task, but won't create attachment and offline map objects.
     * @param task
     */
    fun updateNoRecurse(task: Task) {

        val duration = DurationCalculator().start()

        // Any exception from the batch is logged and swallowed, so callers cannot tell that an
        // update failed.
        try {
            val taskDao = daoFactory?.taskDao
            taskDao?.callBatchTask {
                val attachments = task.attachments
                task.hasAttachment = !(attachments == null || attachments.isEmpty())
                updateDisplayText(task)
                task.isSaved = true
                taskDao.updateNoRecurse(task)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error updatingNoRecurse", e)
        }
        Logger.d("PerformanceLogger", TAG + ".updateNoRecurse: " + duration.end().formattedTime)
    }


    /**
     * Builds task info summary from the custom service type fields inside work type.
     *
     * @param task
     * @return Task information summary as string
     */
    fun buildTaskInfoSummaryFromServiceTypeSettings(task: Task): String {


        val calculator = DurationCalculator().start()
        // The !! throws if serviceTypeId is null; the private updateDisplayText only calls this
        // with a non-empty id.
        val serviceType = serviceTypeService.getServiceTypeById(task.serviceTypeId!!)

        // No service type, or no configured field ids, gives an empty summary.
        if (serviceType == null || TextUtils.isEmpty(serviceType.taskDisplayReferenceFieldIdsString)) {
            return ""
        }


        val attributeIds =  GsonUtil.fromJson(serviceType.taskDisplayReferenceFieldIdsString, Array<String>::class.java)
        // The arrays are read in parallel, with separators[i] paired to attributeIds[i], so
        // separators needs at least as many entries as attributeIds.
        val separators = GsonUtil.fromJson(serviceType.taskDisplayReferenceSeparatorsString, Array<String>::class.java)
        val tableForms = formService.getFormIdsByMobileTaskId(task.mobileTaskId)
        // With no forms for the task the summary is empty, even if a dispatch address field is
        // configured.
        if (tableForms.size == 0) {
            Logger.d("PerformanceLogger", "$TAG.buildTaskInfoSummaryFromServiceTypeSettings() completed in: ${calculator.end().formattedTime}")
            return ""
        }
        val displayTextBuilder =
            DisplayTextBuilder()

        var value: String?
        for (i in attributeIds!!.indices) {
            val fieldId = attributeIds[i]
            val separator = separators!![i]
            // The dispatch address field comes from the task itself rather than from a form.
            value = if (ServiceType.DISPATCH_ADDRESS_FIELD_ID == fieldId) {
                task.dispatchAddress?.toString()
            } else {
                formService.getFormFieldValueByFormIdAndFieldId(tableForms,fieldId)
            }
            displayTextBuilder.append(separator, value)
        }
        Logger.d("PerformanceLogger", "$TAG.buildTaskInfoSummaryFromServiceTypeSettings() completed in: ${calculator.end().formattedTime}" )

        return displayTextBuilder.toString()
    }


    fun updateDisplayText() {
        val duration = DurationCalculator().start()
        try {
            val existingTasks = daoFactory?.taskDao?.findAll()
            if (existingTasks != null) {
                // These log strings are collected only for the single info line below.
                val existingTaskIds = ArrayList<String>(existingTasks.size + 1)
                for (task in existingTasks) {
                    existingTaskIds.add(task.toLogString())
                }
                Logger.i(TAG, "Existing task found: $existingTaskIds")
                // Each task gets its own batch through updateNoRecurse, which logs its own
                // failures, so one failing task does not stop the loop.
                for (task in existingTasks) {
                    updateNoRecurse(task)
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error updating display text", e)
        }
        Logger.d("PerformanceLogger", TAG + ".updateDisplayText: " + duration.end().formattedTime)
    }

    private fun updateDisplayText(task: Task) {

        val calculator = DurationCalculator().start()

        // Tasks without a service type keep whatever displayText they already have.
        if (!TextUtils.isEmpty(task.serviceTypeId)) {
            task.displayText = buildTaskInfoSummaryFromServiceTypeSettings(task)
        }

        Logger.d("PerformanceLogger", "$TAG.updateDisplayText: ${calculator.end().formattedTime}")
    }

    /**
     * Joins values and skips null or empty ones, so no stray separator appears. Example:
     * append(",", "A"), append(",", null), append("\n", "B"), append("-", "C") gives "A\nB - C".
     */
    private inner class DisplayTextBuilder {
        private val builder = StringBuilder()

        fun append(separator: String, value: String?): DisplayTextBuilder {
            if (TextUtils.isEmpty(value)) {
                return this
            }

            // The first non-empty value is written without its separator, so a leading separator
            // is always dropped.
            if (builder.toString().isEmpty()) {
                builder.append(value)
            } else {
                // Newline and single-space separators are used as they are; any other separator
                // gets one space on each side.
                if (separator == STRING_SEPARATOR_NEWLINE) {
                    builder.append(STRING_SEPARATOR_NEWLINE).append(value)
                } else if (separator == STRING_SEPARATOR_SPACE) {
                    builder.append(separator).append(value)
                } else {
                    builder.append(STRING_SEPARATOR_SPACE).append(separator).append(STRING_SEPARATOR_SPACE).append(value)
                }
            }

            return this
        }

        override fun toString(): String {
            return builder.toString()
        }
    }

    companion object {
        private val TAG = TaskSaveService::class.java.simpleName
        private val STRING_SEPARATOR_SPACE = " "

        private val STRING_SEPARATOR_NEWLINE = "\n"
    }

}
