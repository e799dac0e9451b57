/*
 * Position record whose ticket ID, current price, stop-loss, take-profit, open time, PnL and
 * margin are nullable.
 */
package com.aldadex.trading.data

data class Position(val id: String, val ticketId: String?, val symbol: String, val side: String, val lots: Double, val entryPrice: Double, val currentPrice: Double?, val stopLoss: Double?, val takeProfit: Double?, val openedAt: String?, val floatingPnl: Double?, val margin: Double?)
