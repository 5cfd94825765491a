/*
 * Measures elapsed wall-clock milliseconds in two ways. An instance is stamped by start() and
 * end(). The companion keeps a concurrent map of calculators keyed by tag. durationOf and
 * startTimeOf return null, and resetCalculator does nothing, until newCalculator has registered
 * the tag.
 */
package com.cynovio.holmes.commons.logs

import com.cynovio.holmes.commons.util.sinceFormatted
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Calculate the duration of a certain operation.
 */
class DurationCalculator(start: Long = 0, private val name: String = "") {

    companion object {
        private val calculators = ConcurrentHashMap<String, DurationCalculator>()

        fun newCalculator(tag: String) {
            // A repeat call for a tag keeps the earlier start time rather than restarting it.
            if (calculators.containsKey(tag)) {
                return
            }

            calculators[tag] = DurationCalculator(System.currentTimeMillis())
        }

        fun durationOf(tag: String): Long? {
            return calculators[tag]?.millisFromStart
        }

        fun startTimeOf(tag: String): Long? {
            return calculators[tag]?.startTime
        }

        fun removeCalculator(tag: String) {
            calculators.remove(tag)
        }

        fun resetCalculator(tag: String) {
            calculators[tag]?.startTime = Date().time
        }

    }

    var startTime = start
        private set

    private var end: Long = 0

    val SECOND_IN_MILLIS = 1000L

    val MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60

    /**
     * This holds only after end(). Before that, end is 0 and the result is negative.
     */
    val durationInMillis: Long get() = end - startTime

    val formattedTime: String get() = (end - startTime).sinceFormatted()

    /**
     * This is measured against the current time, not end, so log() reports the time elapsed so far
     * even after end().
     */
    val millisFromStart: Long get() = Date().time - startTime

    /**
     * Start the clock marking the [startTime]
     */
    fun start(): DurationCalculator {
        startTime = System.currentTimeMillis()
        return this
    }

    /**
     * End the clock marking the [end]
     */
    fun end(): DurationCalculator {
        end = System.currentTimeMillis()
        return this
    }

    /**
     * Debug the duration time.
     */
    fun log(tag: String) {
        Logger.d(tag, "$name duration: ${millisFromStart.sinceFormatted()}")
    }
}
