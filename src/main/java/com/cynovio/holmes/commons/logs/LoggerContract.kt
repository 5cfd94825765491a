/*
 * Is the sink interface that Logger forwards to: d, e, i and w each take a tag and message, with
 * an overload adding an optional Throwable, and setDeviceInfo passes a key/value pair.
 */
package com.cynovio.holmes.commons.logs

interface LoggerContract {

    fun d(tag: String, msg: String)

    fun d(tag: String, msg: String, tr: Throwable?)

    fun e(tag: String, msg: String)

    fun e(tag: String, msg: String, tr: Throwable?)

    fun i(tag: String, msg: String)

    fun i(tag: String, msg: String, tr: Throwable?)

    fun setDeviceInfo(key: String, value: String)

    fun w(tag: String, msg: String)

    fun w(tag: String, msg: String, tr: Throwable?)
}
