/*
 * Declares one method, post, which publishes any object as an event.
 */
package com.cynovio.holmes.broadcast

interface EventBusWrapper {
    fun post(event: Any)
}
