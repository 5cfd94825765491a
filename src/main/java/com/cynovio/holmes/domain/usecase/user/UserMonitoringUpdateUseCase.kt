/*
 * Builds and stores one geolocation record for an agent event, tagged with the event trigger, the
 * cached position and the tasks involved. executeUseCase first checks the event against the
 * settings. It then fills an AgentGeolocation with the current time, the session agent id, the
 * location if one is returned, and any tasks converted by GeolocationTaskTransformer, and passes
 * it to saveUserLocation. The outcome of that save is relayed to the use case callback.
 * Unsupported events fail at once and nothing is saved.
 */
package com.cynovio.holmes.domain.usecase.user

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.UsersDataSource
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.model.GeolocationTask
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.service.ServiceTypeService
import java.util.Date

/**
 * Use case that saves an [AgentGeolocation] record for a supported event.
 */
class UserMonitoringUpdateUseCase(private val settingsDataSource: SettingsDataSource,
                                  private val sessionValuesDataSource: SessionValuesDataSource,
                                  private val remoteConfigDataSource: RemoteConfigDataSource,
                                  private val usersDataSource: UsersDataSource,
                                  internal val serviceTypeService: ServiceTypeService
) : UseCase<UseCaseRequest<UserLocationModel>, UseCaseResponse<Void>>() {

    private var durationCalculator: DurationCalculator? = null

    override fun executeUseCase(requestValues: UseCaseRequest<UserLocationModel>) {
        durationCalculator = DurationCalculator().start()
        // The location is read before validation, using the remote config max age. A null result
        // leaves the record without an address.
        val currentLocation = sessionValuesDataSource.getCurrentLocation(remoteConfigDataSource.locationMaxAgeInMillis)
        val userLocationModel = requestValues.requestValue

        // A rejected event produces a failure callback and returns early, so no record is built or
        // saved.
        if (!isValidLocationEventStatus(userLocationModel.eventStatus)) {
            useCaseCallback?.onFailure(Exception("Event not supported"))
            return
        }

        val agentGeolocation = AgentGeolocation()
        // The capture time is the moment of execution, not the time the location was obtained.
        agentGeolocation.capturedLocationDateTime = Date()
        agentGeolocation.agentId = sessionValuesDataSource.agentId
        agentGeolocation.trigger = userLocationModel.eventStatus.intValue

        if (currentLocation != null) {
            agentGeolocation.address = Address(currentLocation.latitude, currentLocation.longitude)
        }

        // An empty task list leaves geolocationTasks as AgentGeolocation constructs it.
        if (!userLocationModel.tasks.isEmpty()) {
            agentGeolocation.geolocationTasks = CollectionUtil.transform(userLocationModel.tasks, GeolocationTaskTransformer())
        }

        // Success is relayed with no data. On failure, the event's actionValue names the record in
        // the error log before the exception is forwarded.
        usersDataSource.saveUserLocation(agentGeolocation, object : LoadDataCallback<Void> {
            override fun onSuccess(data: Void?) {
                useCaseCallback?.onSuccess()
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered while creating " + userLocationModel.eventStatus.actionValue + " AgentGeolocation record", e)
                useCaseCallback?.onFailure(e)
            }
        })
    }

    /**
     * Returns true if the event's settings value is listed in geolocationByActivity, or the event
     * is Time and mobilePullAgentLocationTime is above zero, or its settings value matches GpsOn
     * or GpsOff. For example, Time with mobilePullAgentLocationTime 0 and no entry in the list is
     * rejected.
     */
    private fun isValidLocationEventStatus(eventStatus: EventStatus): Boolean {
        return settingsDataSource.geolocationByActivity.contains(eventStatus.settingsValue)
                || EventStatus.Time == eventStatus && settingsDataSource.mobilePullAgentLocationTime > 0
                || eventStatus.settingsValue == EventStatus.GpsOn.settingsValue
                || eventStatus.settingsValue === EventStatus.GpsOff.settingsValue
    }

    /**
     * Declared inner so it can reach serviceTypeService. It maps each Task to a GeolocationTask
     * for CollectionUtil.transform.
     */
    inner class GeolocationTaskTransformer : Transformer<GeolocationTask, Task> {

        override fun transform(objectToTransform: Task): GeolocationTask? {
            val geolocationTask = GeolocationTask()
            geolocationTask.taskNumber = objectToTransform.taskNumber
            // The task's nextTaskStatus is stored as the recorded task status.
            geolocationTask.taskStatus = objectToTransform.nextTaskStatus
            // serviceTypeId must be set on every task. An id with no matching service type leaves
            // taskServiceType unset instead of failing.
            val serviceType = serviceTypeService.getServiceTypeById(objectToTransform.serviceTypeId!!)
            if (serviceType != null) {
                geolocationTask.taskServiceType = serviceType.name
            }
            return geolocationTask
        }
    }

    companion object {
        internal val TAG = UserMonitoringUpdateUseCase::class.java.simpleName
    }
}
