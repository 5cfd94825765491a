/*
 * Drives the service-type selection screen. On start it loads all service types through the use
 * case handler. When exactly one type exists it skips the list; otherwise it hands the view a list
 * of groups sorted by position. Selecting a type creates a task for the task screen id stored in
 * the session, records that task as the newest and current one, then opens its detail screen. The
 * constructor registers this presenter on the view, so the view can call back from then on.
 */
package com.cynovio.holmes.presentation.servicetype

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.domain.usecase.task.CreateTaskUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllServiceTypeUseCase
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCase
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.servicetype.model.ServiceGroupViewModel
import com.cynovio.holmes.presentation.servicetype.model.ServiceTypeViewModel
import com.cynovio.holmes.util.InjectionCore

class ServiceTypePresenter(
    private val view: ServiceTypeContract.View,
    private val navigator: ServiceTypeContract.Navigator,
    private val getAllServiceTypeUseCase: GetAllServiceTypeUseCase,
    private val useCaseHandler: UseCaseHandler,
    private val sessionValuesDataSource: SessionValuesDataSource,
    private val taskDetailSession: TaskDetailSessionDataSource
) : ServiceTypeContract.Presenter {

    /**
     * Registers as the view's presenter during construction, so calls from the view such as
     * onSelectServiceType reach this instance without a separate binding step.
     */
    init {
        view.presenter = this
    }

    override fun start() {
        loadAllServiceTypeUpdateView()
    }

    override fun stop() {

    }

    override fun onHomeClicked() {
        navigator.showPreviousScreen()
    }

    /**
     * Results arrive only through the callback, so the view update or navigation happens there
     * rather than when this method returns.
     */
    private fun loadAllServiceTypeUpdateView() {
        useCaseHandler.execute(getAllServiceTypeUseCase, object : UseCaseCallback<UseCaseResponse<List<ServiceType>>> {
            override fun onSuccess(response: UseCaseResponse<List<ServiceType>>?) {
                val serviceTypes = response?.responseValue
                if (serviceTypes != null && !serviceTypes.isEmpty()) {
                    // With exactly one type there is nothing to choose, so a task is created and
                    // opened at once and the list is never shown.
                    if (serviceTypes.size == 1) {
                        val serviceType = ServiceTypeViewModel(serviceTypes[0])
                        onSelectServiceType(serviceType)

                    } else {
                        // Types with a null group are dropped, and the rest are bucketed by group,
                        // one group model per bucket, ordered by position. For example, types
                        // A(g1), B(g1), C(null) and D(g2) give two groups: g1 holding A and B, and
                        // g2 holding D. C is not shown.
                        val serviceGroups = serviceTypes
                                .filter { it.group != null }
                                .groupBy { it.group }
                                .map { (group, types) -> ServiceGroupViewModel(group!!, types) }
                                .sortedBy { it.position }
                        view.updateView(serviceGroups)
                    }
                } else {
                    // A null response or an empty list only logs, and the view is left unchanged.
                    Logger.e(TAG, "No Service Types Loaded")
                }
            }

            override fun onFailure(error: Exception) {
                Logger.e(TAG, error.message ?: "Unable to load all service types.", error)
            }
        })
    }


    /**
     * Without a task screen id in the session no task can be created, so the selection is ignored
     * apart from a log entry.
     */
    override fun onSelectServiceType(serviceType: ServiceTypeViewModel) {
        if (sessionValuesDataSource.taskScreenId == null) {
            Logger.e(TAG, "No Task screen Loaded")
            return
        }

        val taskScreenId = sessionValuesDataSource.taskScreenId!!
        val serviceTypeId = serviceType.id

        val createTaskRequest = CreateTaskUseCase.Request(taskScreenId, serviceTypeId)
        // Uses a handler and a create-task use case obtained from InjectionCore, not the handler
        // passed to the constructor.
        InjectionCore.provideUseCaseHandler()
                .execute(
                        InjectionCore.provideCreateTaskUseCase(LocationAwareApplication.context), UseCaseRequest(createTaskRequest),
                        object : UseCaseCallback<UseCaseResponse<CreateTaskUseCase.Response>> {
                            override fun onSuccess(response: UseCaseResponse<CreateTaskUseCase.Response>?) {
                                // A response without a task does nothing, so no navigation
                                // happens.
                                response?.responseValue?.task?.let {
                                    // Clears the last dirty task id and records the new task's
                                    // mobile id as the last new one before navigating.
                                    taskDetailSession.apply {
                                        clearLastDirtyTaskId()
                                        lastNewTaskId = it.mobileTaskId
                                    }

                                    // Stores the task in a shared static on LoadTaskUseCase, where
                                    // code outside this presenter can read it.
                                    LoadTaskUseCase.currentTask = it
                                    navigator.showTaskDetailScreen(it.mobileTaskId, serviceType)
                                }
                            }

                            override fun onFailure(error: Exception) {
                                Logger.e(TAG, error.message ?: "Unable to create task.", error)
                            }
                        }
                )
    }

    companion object {
        val TAG: String = ServiceTypePresenter::class.java.simpleName!!
    }
}
