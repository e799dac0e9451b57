/*
 * Immutable aggregate of signal outcome counts and point totals, with generated per-field
 * equality.
 */
package com.aldadex.trading.data

data class SignalStats(
    val total: Int,
    val wins: Int,
    val losses: Int,
    val completed: Int,
    val waitOrOther: Int,
    val profitablePoints: Double,
    val losingPoints: Double,
    val netPoints: Double,
)
