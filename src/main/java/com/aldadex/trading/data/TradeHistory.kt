/*
 * Immutable record of one closed trade; prices, lots and realizedPnl are required, while ticket,
 * stops, timestamps, close reason and margin may be null.
 */
package com.aldadex.trading.data

data class TradeHistory(
    val id: String,
    val ticketId: String?,
    val symbol: String,
    val side: String,
    val lots: Double,
    val entryPrice: Double,
    val closePrice: Double,
    val stopLoss: Double?,
    val takeProfit: Double?,
    val openedAt: String?,
    val closedAt: String?,
    val closeReason: String?,
    val realizedPnl: Double,
    val margin: Double?,
)
