package com.aldadex.trading

import com.aldadex.trading.data.apiBaseUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** The newest Android version the server offers. */
data class AppUpdateInfo(val versionCode: Int, val downloadUrl: String)

private val updateClient by lazy { OkHttpClient() }

/**
 * Asks the server for the newest Android version; null unless it is newer than this build, or
 * when the request fails.
 */
suspend fun fetchAvailableAppUpdate(): AppUpdateInfo? = withContext(Dispatchers.IO) {
    runCatching {
        val request = Request.Builder()
            .url("${apiBaseUrl()}/api/app/version?platform=ANDROID")
            .header("Accept", "application/json")
            .build()
        updateClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            val json = JSONObject(response.body?.string().orEmpty())
            AppUpdateInfo(json.getInt("versionCode"), json.getString("downloadUrl"))
                .takeIf { it.versionCode > BuildConfig.VERSION_CODE && it.downloadUrl.isNotBlank() }
        }
    }.getOrNull()
}
