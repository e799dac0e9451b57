package com.aldadex.trading.notifications

import android.app.Application
import com.aldadex.trading.BuildConfig
import com.aldadex.trading.R
import com.aldadex.trading.data.AstraApi
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Sends the device's push token to the server after login, and revokes it before logout.
 * Nothing happens when the push client is not configured; failures are ignored.
 */
object PushRegistration {
    suspend fun registerIfConfigured(application: Application, api: AstraApi) {
        val token = deviceToken(application) ?: return
        runCatching { api.registerPushToken(token, BuildConfig.VERSION_NAME) }
    }

    suspend fun revokeIfConfigured(application: Application, api: AstraApi) {
        val token = deviceToken(application) ?: return
        runCatching { api.revokePushToken(token) }
    }

    private suspend fun deviceToken(application: Application): String? {
        if (application.getString(R.string.google_app_id).isBlank()) return null
        return suspendCancellableCoroutine { continuation ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                continuation.resume(if (task.isSuccessful) task.result else null)
            }
        }
    }
}
