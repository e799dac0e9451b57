/*
 * Hosts the Compose UI and connects it to AppViewModel by forwarding notification intents,
 * foreground state and sound alerts. Intents reach the view model on creation and on each new
 * delivery, and onStart and onStop toggle the foreground flag. Sound alerts are played through an
 * AudioAlerts instance that is released in onDestroy. Each start also checks for an app update and
 * holds it as Compose state that AppRoot shows.
 */
package com.aldadex.trading

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.aldadex.trading.ui.AppRoot
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()
    private val audioAlerts: AudioAlerts = AudioAlerts()
    /**
     * Kept only for this activity instance and starting at 0, so a first fetch with versionCode 12
     * prompts and stores 12, and a later fetch of 12 does not prompt again.
     */
    private var lastPromptedVersionCode = 0
    /**
     * Compose state, so setting it recomposes AppRoot, and null hides the update prompt.
     */
    private var updateInfo by mutableStateOf<AppUpdateInfo?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.handleNotificationIntent(intent)

        // On Android 13+ ask for the notification permission, but only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) {
            val prefs = getSharedPreferences("notification_permissions", MODE_PRIVATE)
            if (!prefs.getBoolean("post_notifications_requested", false)) {
                // The flag is saved before the request, so a denied or dismissed prompt is never
                // shown again by this code.
                prefs.edit().putBoolean("post_notifications_requested", true).apply()
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7001)
            }
        }

        setContent {
            val state by viewModel.state.collectAsStateWithLifecycle()
            AppRoot(
                viewModel = viewModel,
                state = state,
                updateInfo = updateInfo,
                onDismissUpdate = { updateInfo = null },
                onDownloadUpdate = { update ->
                    updateInfo = null
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl)))
                }
            )
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection stops at onStop and resumes at onStart, so alerts play only while the
                // activity is visible.
                viewModel.soundAlerts.collect { audioAlerts.play(it) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later calls to getIntent see the newest one.
        setIntent(intent)
        viewModel.handleNotificationIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        viewModel.setForeground(true)
        // Check for an app update whenever the app comes to the foreground;
        // each new version is offered only once.
        lifecycleScope.launch {
            // Runs in lifecycleScope, so it is cancelled on destroy but not on stop.
            val update = fetchAvailableAppUpdate()
            if (update != null && update.versionCode > lastPromptedVersionCode) {
                lastPromptedVersionCode = update.versionCode
                updateInfo = update
            }
        }
    }

    override fun onStop() {
        viewModel.setForeground(false)
        super.onStop()
    }

    override fun onDestroy() {
        audioAlerts.release()
        super.onDestroy()
    }
}
