// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (the served 20.x
// is AndroidX and declares the message non-null), extended by FCMMessageReceiverService. A plain
// service host: started with the MESSAGING_EVENT action, it hands the intent's extras as a
// RemoteMessage to onMessageReceived on a background thread, as the library does.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class FirebaseMessagingService : Service() {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    open fun onMessageReceived(remoteMessage: RemoteMessage?) {
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (ACTION_MESSAGING_EVENT == intent?.action) {
            val message = RemoteMessage(intent.extras ?: Bundle())
            executor.execute {
                try {
                    onMessageReceived(message)
                } finally {
                    stopSelfResult(startId)
                }
            }
        } else {
            stopSelfResult(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
    }
}
