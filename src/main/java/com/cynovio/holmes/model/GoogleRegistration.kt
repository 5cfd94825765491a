/*
 * Carries a device registration id tagged as an Android device type, plus an agent id marked
 * transient so serializers that honor transient skip it.
 */
package com.cynovio.holmes.model

class GoogleRegistration {
    /**
     * Both constructors assign this value, so every instance has deviceType 1.
     */
    private val DEVICE_TYPE_ANDROID = 1
    private val deviceType: Int
    private var registrationId: String? = null
    @Transient
    var agentId: String? = null

    constructor(registrationId: String) {
        deviceType = DEVICE_TYPE_ANDROID
        this.registrationId = registrationId
    }

    constructor(registrationId: String, agentId: String) {
        deviceType = DEVICE_TYPE_ANDROID
        this.registrationId = registrationId
        this.agentId = agentId
    }

    /**
     * Prints only the registration id; the device type and agent id are left out.
     */
    override fun toString(): String {
        return "GoogleRegistration{" +
                "registrationId='" + registrationId + '\'' +
                '}'
    }
}
