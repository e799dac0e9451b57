/*
 * Fetches quotes for a list of symbols and can overlay each symbol's market status on them. The
 * three-argument overload loads every quote first, then requests the statuses concurrently and
 * merges them in statusSymbols order.
 */
package com.aldadex.trading

import com.aldadex.trading.data.MarketStatus
import com.aldadex.trading.data.Quote
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun refreshMarketQuotes(model: AppViewModel, symbols: List<String>) =
    model.api.quotes(symbols)

/**
 * Statuses are awaited in list order. A symbol with no quote gets a placeholder with zero prices,
 * timestamp 0 and source mt5.
 */
internal suspend fun refreshMarketQuotes(
    statusSymbols: List<String>,
    model: AppViewModel,
    symbols: List<String>,
): Map<String, Quote> = coroutineScope {
    // Every quote is fetched before any status request starts.
    val next = refreshMarketQuotes(model, symbols).toMutableMap()
    statusSymbols.map { symbol ->
        async { refreshMarketStatus(model, symbol) }
    }.forEach { job ->
        val (symbol, status) = job.await()
        val current = next[symbol]
        // A null status comes from a status call that threw; it sets both status fields to
        // DATA_UNAVAILABLE.
        next[symbol] = if (status == null) {
            current?.copy(status = "DATA_UNAVAILABLE", marketStatus = "DATA_UNAVAILABLE") ?: Quote(
                symbol,
                0.0,
                0.0,
                timestamp = 0L,
                source = "mt5",
                status = "DATA_UNAVAILABLE",
                marketStatus = "DATA_UNAVAILABLE",
            )
        } else {
            current?.copy(status = status.status, marketStatus = status.marketStatus)
                ?: Quote(
                    symbol,
                    0.0,
                    0.0,
                    timestamp = 0L,
                    source = "mt5",
                    status = status.status,
                    marketStatus = status.marketStatus,
                )
        }
    }
    // Quotes for symbols missing from statusSymbols are returned unchanged.
    next
}
