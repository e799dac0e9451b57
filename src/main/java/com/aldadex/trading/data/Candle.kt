/*
 * A single OHLC bar; AstraApi.parseCandle builds one only with a positive time and finite prices.
 */
package com.aldadex.trading.data

data class Candle(
    val time: Long,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double
)
