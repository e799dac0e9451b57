/*
 * Registers this device's push token for the ANDROID platform and returns the raw response. The
 * app version is sent only when it is non-null.
 */
package com.aldadex.trading.data

import org.json.JSONObject

internal suspend fun AstraApi.registerPushTokenRequest(
    token: String,
    appVersion: String?
): JSONObject {
    val body = JSONObject()
        .put("token", token)
        .put("platform", "ANDROID")
    if (appVersion != null) {
        body.put("appVersion", appVersion)
    }
    return request("POST", "/api/notifications/device-token", body.toString())
}
