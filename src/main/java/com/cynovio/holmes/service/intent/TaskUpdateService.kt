/*
 * Saves one task after editing. The task is loaded by its mobile id, marked as saved, and its due
 * date is refreshed from any filled due-date form field. It is optionally validated against a
 * screen, then written through the update use case on the use case handler. On success the service
 * broadcasts ACTION_UPDATE_FINISHED with the id taken from the use case response, while failures
 * are only logged. Callers use startServiceFrom, which packs the id, screen and type into the
 * extras that runInBackground reads back.
 */
package com.cynovio.holmes.service.intent

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.FormFieldIndicator
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.validator.TaskValidator
import java.io.Serializable
import java.util.ArrayList

/**
 * A task intent service to update task details with their ids. This service sends an
 * [ACTION_UPDATE_FINISHED] broadcast after saving the task.
 */
class TaskUpdateService : TaskIntentService(TAG) {

    private val context = LocationAwareApplication.context
    private val useCaseHandler = InjectionCore.provideUseCaseHandler()
    private val taskUpdateUseCase by lazy { InjectionCore.provideTaskUpdateUseCase(context) }

    override fun runInBackground(intent: Intent?) {
        if (intent == null) {
            return
        }

        // A missing id falls back to 0, and so does a missing type. A type passed as null to
        // startServiceFrom is stored as a null extra, which also reads back as 0.
        val taskId = intent.getIntExtra(EXTRA_TASK_ID, 0)
        val typeId = intent.getIntExtra(EXTRA_TASK_TYPE, 0)
        val screenUrl = intent.getStringExtra(EXTRA_TASK_SCREEN_URL)
        // If no task matches the id, the let block below is skipped and no broadcast is sent.
        val task = getTaskSearchService().findTaskById(taskId)

        task?.let {
            it.isSaved = true
            // if we have a due date form field and it is set, update the due date to the new value
            it.forms?.let { forms ->
                for (form in ArrayList(forms)) {
                    form.fields!!.forEach { field ->
                        if (field.indicator != 0 && FormFieldIndicator.DueDate.`value` == field.indicator) {
                            if (!TextUtils.isEmpty(field.value)) {
                                it.dueDate = DateTimeUtil.toWebUiDateFormat(field.value!!)
                            }
                        }
                    }
                }
            }

            // Validity is recomputed only when a screen was passed in; otherwise the task keeps
            // its current isValid value.
            screenUrl?.let { url -> it.isValid = isTaskValid(url, typeId, it) }
            useCaseHandler.execute(taskUpdateUseCase, UseCaseRequest(it), object : UseCaseCallback<UseCaseResponse<Task>> {
                override fun onSuccess(response: UseCaseResponse<Task>?) {
                    val intent = Intent()
                    // The id comes from the saved task in the response, not from the incoming
                    // extra, and it is null if the response carries no task.
                    intent.putExtra(EXTRA_TASK_ID, response?.responseValue?.mobileTaskId as Serializable?)
                    intent.action = ACTION_UPDATE_FINISHED
                    this@TaskUpdateService.sendBroadcast(intent)
                }

                override fun onFailure(error: Exception) {
                    Logger.e(TAG, "Error saving task: " + it.toLogString(), error)
                }
            })
        }
    }

    private fun isTaskValid(taskScreen: String, taskType: Int, task: Task): Boolean {
        val taskValidator = TaskValidator(applicationContext, InjectionCore.provideServiceTypeDataSource())
        val taskValidationResult = taskValidator.validate(taskType, taskScreen, listOf(task))
        // A task counts as valid exactly when validation reports no missing form fields.
        return taskValidationResult.missingFormFields.isEmpty()
    }

    companion object {
        private const val TAG = "TaskUpdateService"
        val EXTRA_TASK_ID = "com.cynovio.holmes.EXTRA_TASK_ID"
        val ACTION_UPDATE_FINISHED = "com.cynovio.holmes.ACTION_UPDATE_FINISHED"
        val EXTRA_TASK_SCREEN_URL = "com.cynovio.holmes.EXTRA_TASK_SCREEN_URL"
        val EXTRA_TASK_TYPE = "com.cynovio.holmes.EXTRA_TASK_TYPE"

        fun startServiceFrom(context: Context, mobileTaskId: Int, taskScreen: String? = null, taskType: Int? = null) {
            val intent = Intent(context, TaskUpdateService::class.java)
            intent.putExtra(EXTRA_TASK_ID, mobileTaskId)
            intent.putExtra(EXTRA_TASK_SCREEN_URL, taskScreen)
            intent.putExtra(EXTRA_TASK_TYPE, taskType as Serializable?)
            context.startService(intent)
        }
    }
}
