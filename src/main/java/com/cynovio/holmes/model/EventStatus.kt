/*
 * Lists event kinds, each with an integer code, an action name and a settings name; only Submit
 * and Start use different action and settings names. The four findByValue overloads convert
 * between these forms by a linear search over values(): Int to constant, action string to code,
 * nullable Int to action string, and constant to itself. Each returns null when nothing matches,
 * and a null argument never matches.
 */
package com.cynovio.holmes.model

enum class EventStatus(val intValue: Int, val actionValue: String, val settingsValue: String) {
    Time(0, "Time", "Time"),
    Submit(1, "Submit", "SubmitTask"),
    Login(2, "Login", "Login"),
    Logout(3, "Logout", "Logout"),
    Start(4, "Start", "StartTask"),
    GpsOn(5, "GpsOn", "GpsOn"),
    GpsOff(6, "GpsOff", "GpsOff");

    companion object {
        fun findByValue(value: Int): EventStatus? {
            for (e in EventStatus.values()) {
                if (e.intValue == value) {
                    return e
                }
            }
            return null
        }

        fun findByValue(value: String?): Int? {
            for (e in EventStatus.values()) {
                if (e.actionValue == value) {
                    return e.intValue
                }
            }
            return null
        }

        fun findByValue(value: Int?): String? {
            for (e in EventStatus.values()) {
                if (value != null && e.intValue == value) {
                    return e.actionValue
                }
            }
            return null
        }

        fun findByValue(value: EventStatus): EventStatus? {
            for (e in EventStatus.values()) {
                if (e == value) {
                    return e
                }
            }
            return null
        }
    }
}
