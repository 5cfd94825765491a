/*
 * Turns a throwable into text: its class name, its message or its printed stack trace.
 */
package com.cynovio.holmes.commons.extensions.exception

import java.io.PrintWriter
import java.io.StringWriter

val Throwable.className: String get() = this::class.java.name
/**
 * Falls back to the fully qualified class name when message is null.
 */
fun Throwable.messageOrClassname(): String = message ?: className

val Throwable.stackTraceString: String
    get() {
        return StringWriter().use { sw ->
            PrintWriter(sw).use { pw ->
                printStackTrace(pw)
            }
            sw.toString()
        }
    }
