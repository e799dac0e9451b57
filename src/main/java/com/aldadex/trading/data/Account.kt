/*
 * Holds one trading account's balances, status, open positions and trade history as a read-only
 * value.
 */
package com.aldadex.trading.data

/**
 * Nullable figures may be absent; history is empty unless given.
 */
data class Account(
    val id: String,
    val type: String,
    val currency: String,
    val balance: Double,
    val equity: Double?,
    val creditBalance: Double?,
    val withdrawableCash: Double?,
    val tradingLogin: String?,
    val status: String,
    val leverage: Int?,
    val positions: List<Position>,
    val history: List<TradeHistory> = emptyList()
)
