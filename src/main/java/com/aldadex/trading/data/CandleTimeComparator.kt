/*
 * Orders candles by ascending time, comparing their time values with compareValues.
 */
package com.aldadex.trading.data

class CandleTimeComparator : Comparator<Candle> {
    override fun compare(a: Candle, b: Candle): Int = compareValues(a.time, b.time)
}
