package com.aldadex.trading.data

/**
 * status is the data status (for example DATA_UNAVAILABLE); marketStatus is OPEN, CLOSED or the like.
 */
data class Quote(
    val symbol: String,
    val bid: Double,
    val ask: Double,
    val change: Double? = null,
    val changePct: Double? = null,
    val timestamp: Long,
    val source: String?,
    val freshness: String? = null,
    val status: String,
    val marketStatus: String,
)
