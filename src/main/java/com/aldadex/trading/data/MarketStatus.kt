/*
 * Status record for one symbol, with an optional broker symbol and message.
 */
package com.aldadex.trading.data

data class MarketStatus(val symbol: String, val status: String, val marketStatus: String, val brokerSymbol: String? = null, val message: String? = null)
