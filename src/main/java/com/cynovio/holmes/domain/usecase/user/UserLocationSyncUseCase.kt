/*
 * Uploads pending agent geolocation records through the users data source, then deletes the local
 * copies that report a successful sync. executeUseCase starts a timer and passes this object to
 * syncUserLocation as its callback, so the result arrives in onSuccess or onFailure. onSuccess
 * filters the returned list and calls deleteUserLocation, and it reports to the use case callback
 * only after that delete finishes. The durationCalculator field is set in executeUseCase and read
 * on every completion path to log the elapsed time.
 */
package com.cynovio.holmes.domain.usecase.user

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Filter
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.data.source.UsersDataSource

/**
 * Use case that syncs unsynchronized [AgentGeolocation] records.
 */
class UserLocationSyncUseCase(private val usersDataSource: UsersDataSource) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>(), LoadDataCallback<List<AgentGeolocation>> {

    /**
     * A new timer is set on each execution and ended by whichever callback finishes the run. If a
     * callback fires before executeUseCase, the safe calls log null.
     */
    private var durationCalculator: DurationCalculator? = null

    override fun executeUseCase() {
        durationCalculator = DurationCalculator().start()
        usersDataSource.syncUserLocation(this)
    }

    override fun onSuccess(data: List<AgentGeolocation>?) {
        // Keeps only the records whose syncSuccessfully flag is true. The !! requires every
        // returned record to carry that flag.
        val syncSucceeded = CollectionUtil.find(data, object : Filter<AgentGeolocation> {
            override fun shouldAdd(t: AgentGeolocation): Boolean {
                return t.syncSuccessfully!!
            }
        })
        if (data != null && syncSucceeded != null) {
            // For example, 5 returned records with 3 successes logs that 2 failed. The failed
            // records are left out of the delete, and the use case still ends in success.
            if (data.size > syncSucceeded.size) {
                Logger.i(TAG, "There are " + (data.size - syncSucceeded.size) + " that failed to sync.")
            }
            // Completion is deferred to this nested callback, so the outcome passed to
            // useCaseCallback reflects the delete, not the sync.
            usersDataSource.deleteUserLocation(syncSucceeded, object : LoadDataCallback<List<AgentGeolocation>> {
                override fun onSuccess(data: List<AgentGeolocation>?) {
                    Logger.d("PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.formattedTime}")
                    useCaseCallback?.onSuccess(null)
                }

                override fun onFailure(e: Exception) {
                    Logger.d("PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.formattedTime}")
                    Logger.w(TAG, "Agent geolocation deletion failed. " + e.messageOrClassname())
                    useCaseCallback?.onFailure(e)
                }
            })
        } else {
            // Reached when the data source returns null or the filter yields null, and both cases
            // count as success. Success is reported before the log lines run.
            useCaseCallback?.onSuccess(null)
            Logger.i(TAG, "No agent location sync to web")
            Logger.d("PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.formattedTime}")
        }
    }

    /**
     * A sync failure skips deletion entirely and forwards the data source's exception unchanged.
     */
    override fun onFailure(e: Exception) {
        Logger.d("PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.formattedTime}")
        Logger.w(TAG, "Agent location sync failed.")
        useCaseCallback?.onFailure(e)
    }

    companion object {
        val TAG = UserLocationSyncUseCase::class.java.simpleName
    }
}
