package com.aldadex.trading

/**
 * One call covers every symbol, so any failure throws for the whole list.
 */
internal suspend fun refreshMarketQuotes(model: AppViewModel, symbols: List<String>) =
    model.api.quotes(symbols)
