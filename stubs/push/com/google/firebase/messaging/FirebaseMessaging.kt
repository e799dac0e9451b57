// Stand-in for the push client (Firebase Cloud Messaging needs Google Play services, which cannot
// run here). It hands out one device token for the life of the process; no message is received.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val deviceToken = "local-" + UUID.randomUUID().toString()

    val token: Task<String> get() = Task(deviceToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
