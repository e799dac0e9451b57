/*
 * An account's auto-trading state as read by AstraApi.parseAutoTrading; the optional fields are
 * null when the reply leaves them out.
 */
package com.aldadex.trading.data

data class AutoTradingSettings(
    val accountId: String,
    val enabled: Boolean,
    val consentVersion: String,
    val executionAvailable: Boolean,
    val blockedReason: String? = null,
    val latestStatus: String? = null,
    val latestReason: String? = null
)
