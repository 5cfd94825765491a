package com.cynovio.holmes.presentation

/**
 * Event carrying the result of a completed speed test.
 */
internal class SpeedTestCompleteEvent(val result: SpeedTestResult) {

    /**
     * Declared from worst to best, so the ordinal follows connection quality.
     */
    enum class SpeedTestResult {
        NO_INTERNET,
        SLOW_CONNECTION,
        GOOD_CONNECTION,
        EXCELLENT_CONNECTION
    }
}
