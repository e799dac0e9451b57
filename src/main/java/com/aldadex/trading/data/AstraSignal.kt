/*
 * An immutable signal record filled by AstraApi.parseSignal. Prices are always present, with 0.0
 * when absent in the JSON, while the trailing nullable fields default to null; resultPoints feeds
 * signalHistory's point totals.
 */
package com.aldadex.trading.data

data class AstraSignal(
    val id: String,
    val symbol: String,
    val direction: String,
    val entryPrice: Double,
    val stopLoss: Double,
    val takeProfit1: Double,
    val takeProfit2: Double,
    val takeProfit3: Double,
    val status: String,
    val generatedAt: String?,
    val expiresAt: String?,
    val appliedAt: String?,
    val timeframe: String? = null,
    val confidence: Double? = null,
    val reason: String? = null,
    val context: String? = null,
    val provider: String? = null,
    val resultPrice: Double? = null,
    val resultAt: String? = null,
    val resultPoints: Double? = null
)
