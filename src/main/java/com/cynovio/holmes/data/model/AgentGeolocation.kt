/*
 * Mutable holder for one captured agent location: the agent, its address, capture time, trigger
 * and the geolocation tasks linked to it.
 */
package com.cynovio.holmes.data.model

import com.cynovio.holmes.model.GeolocationTask
import com.cynovio.holmes.model.repo.Address
import java.util.Date
import kotlin.jvm.Transient

class AgentGeolocation {
    var agentGeolocationId : Int = 0

    var agentId: String? = null
    var trigger: Int? = null
    var address: Address? = null
    var capturedLocationDateTime: Date? = null
    /**
     * Marked transient, so JVM serialization skips this flag.
     */
    @Transient
    var syncSuccessfully: Boolean? = null

    var geolocationTasks: List<GeolocationTask>? = null
}
