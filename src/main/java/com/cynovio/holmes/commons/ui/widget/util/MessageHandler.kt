package com.cynovio.holmes.commons.ui.widget.util

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * A main-thread Handler that passes every message it receives to onMessage.
 */
class MessageHandler(private val onMessage: (Message) -> Unit) : Handler(Looper.getMainLooper()) {

    override fun handleMessage(msg: Message) {
        onMessage(msg)
    }
}
