// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService (absent from every
// served firebase-iid), extended by TokenService. A plain service host: started with the
// INSTANCE_ID_EVENT action it calls onTokenRefresh on a background thread, as the library does.
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class FirebaseInstanceIdService : Service() {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    open fun onTokenRefresh() {
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (ACTION_TOKEN_REFRESH == intent?.action) {
            executor.execute {
                try {
                    onTokenRefresh()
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
        const val ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT"
    }
}
