/*
 * Fetches the signal history for the from/to bounds, either of which may be null.
 */
package com.aldadex.trading

internal suspend fun loadSignalHistory(model: AppViewModel, from: String?, to: String?) =
    model.api.signalHistory(from, to)
