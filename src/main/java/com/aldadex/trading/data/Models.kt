/*
 * Extension that turns a null Double into 0.0 and returns any other value unchanged.
 */
package com.aldadex.trading.data

fun Double?.orZero(): Double = this ?: 0.0
