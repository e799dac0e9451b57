/*
 * Updates an account's auto-trading settings and parses the response. acceptedRisk always equals
 * enabled, so enabling also accepts the risk for the given consent version.
 */
package com.aldadex.trading.data

import org.json.JSONObject

internal suspend fun AstraApi.setAutoTradingSettings(
    enabled: Boolean,
    consentVersion: String,
    accountId: String
): AutoTradingSettings {
    val body = JSONObject()
        .put("enabled", enabled)
        .put("acceptedRisk", enabled)
        .put("consentVersion", consentVersion)
    return parseAutoTrading(request("PUT", "/api/accounts/$accountId/auto-trading", body.toString()))
}
