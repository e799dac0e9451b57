/*
 * Enumerates chart intervals, pairing each API code with its span in seconds.
 */
package com.aldadex.trading.data

enum class Timeframe(val apiValue: String, val seconds: Long) {
    M1("M1", 60L),
    M5("M5", 300L),
    M15("M15", 900L),
    H1("H1", 3600L),
    H4("H4", 14400L),
    D1("D1", 86400L),
}
