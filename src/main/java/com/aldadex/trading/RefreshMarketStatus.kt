/*
 * Pairs a symbol with its market status, or with null if the status request throws.
 */
package com.aldadex.trading

internal suspend fun refreshMarketStatus(model: AppViewModel, symbol: String) =
    symbol to runCatching { model.api.marketStatus(symbol) }.getOrNull()
