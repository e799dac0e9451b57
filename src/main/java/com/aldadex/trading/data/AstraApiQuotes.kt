/*
 * Fetches quotes for several symbols in one request and keys them by symbol in response order. It
 * then lays each entry of the "statuses" array over the matching quote.
 */
package com.aldadex.trading.data

import java.util.LinkedHashMap

import org.json.JSONArray

internal suspend fun AstraApi.fetchQuotes(symbols: List<String>): LinkedHashMap<String, Quote> {
    // Duplicates are dropped before joining, so ["A", "A", "B"] is requested as "A,B".
    val requested = symbols.distinct().joinToString(",")
    val response = request("GET", "/api/market/quotes?symbols=$requested")
    val quotes = linkedMapOf<String, Quote>()
    response.optJSONArray("quotes")?.let { values ->
        for (index in 0 until values.length()) {
            parseQuote(values.getJSONObject(index)).let { quotes[it.symbol] = it }
        }
    }
    val statuses = response.optJSONArray("statuses") ?: JSONArray()
    for (index in 0 until statuses.length()) {
        val item = statuses.getJSONObject(index)
        val symbol = item.optString("symbol")
        val quote = quotes[symbol]
        val status = item.optString("status", "DATA_UNAVAILABLE")
        // When a status names a symbol that has no quote, a zero-priced placeholder is added for
        // it. A missing status defaults to DATA_UNAVAILABLE.
        quotes[symbol] = quote?.copy(status = status, marketStatus = status)
            ?: Quote(symbol, 0.0, 0.0, timestamp = 0L, source = "mt5", status = status, marketStatus = status)
    }
    return quotes
}
