/*
 * Checks whether a quote is tradable and folds each tradable bid into the candle for its
 * timeframe, keeping at most 2000 candles.
 */
package com.aldadex.trading.data

import kotlin.math.max
import kotlin.math.min

object MarketDataRules {
    /**
     * A quote passes only if it is present and OPEN, is not flagged STALE, UNAVAILABLE or
     * INVALID_QUOTE, and has a positive bid, ask and timestamp.
     */
    fun allowsTrading(quote: Quote?): Boolean = quote != null && quote.marketStatus == "OPEN" && quote.freshness != "STALE" && quote.freshness != "UNAVAILABLE" && quote.freshness != "INVALID_QUOTE" && quote.bid > 0 && quote.ask > 0 && quote.timestamp > 0

    fun updateCurrentCandle(candles: List<Candle>, quote: Quote?, timeframe: Timeframe): List<Candle> {
        if (!allowsTrading(quote)) return candles
        quote!!
        val ms = normalizeTimestamp(quote.timestamp)
        // Floors the time to the start of its frame: with 60-second frames, 125000 ms becomes
        // 120000.
        val bucket = (ms / (timeframe.seconds * 1000L)) * (timeframe.seconds * 1000L)
        val list = candles.toMutableList()
        val last = list.lastOrNull()
        when {
            last?.time == bucket -> {
                list[list.lastIndex] = last.copy(high = max(last.high, quote.bid), low = min(last.low, quote.bid), close = quote.bid)
            }
            // If the bucket is older than the last candle, neither branch runs, so the candles are
            // only trimmed.
            last == null || bucket > last.time -> list += Candle(bucket, quote.bid, quote.bid, quote.bid, quote.bid)
        }
        return list.takeLast(2000)
    }

    // Values below 10^10 are taken as seconds and converted to milliseconds.
    fun normalizeTimestamp(value: Long): Long = if (value < 10_000_000_000L) value * 1000L else value
}
