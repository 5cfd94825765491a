package com.cynovio.holmes.model

class PurgeSetup {
    /**
     * Days an archived task stays in the mobile history; 0 when absent.
     */
    var purgeMobileHistoryRetentionInDays: Int = 0
        private set
}
