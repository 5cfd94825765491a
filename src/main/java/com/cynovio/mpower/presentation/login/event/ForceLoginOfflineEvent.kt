package com.cynovio.mpower.presentation.login.event

/**
 * Event carrying the cause for forcing an offline login.
 */
class ForceLoginOfflineEvent {
    /**
     * Null until a cause is assigned, so readers must handle null.
     */
    var cause: String? = null
}
