// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage, read by
// FCMMessageReceiverService: a push message built from the extras of the MESSAGING_EVENT intent.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {

    /**
     * The message's data payload: every string extra except the keys the transport reserves.
     */
    val data: Map<String, String>
        get() {
            val data = LinkedHashMap<String, String>()
            for (key in bundle.keySet()) {
                val value = bundle.get(key)
                if (value is String && !key.startsWith("google.") && !key.startsWith("gcm.") &&
                        key != "from" && key != "message_type" && key != "collapse_key") {
                    data[key] = value
                }
            }
            return data
        }
}
