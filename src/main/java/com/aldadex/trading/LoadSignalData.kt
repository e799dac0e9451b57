/*
 * Fetches the active signal and the from–to signal history in parallel and pairs them; only a
 * history failure propagates.
 */
package com.aldadex.trading

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun loadSignalData(model: AppViewModel, from: String?, to: String?) =
    coroutineScope {
        val activeRequest = async { loadSignalActive(model) }
        val historyRequest = async { loadSignalHistory(model, from, to) }
        activeRequest.await() to historyRequest.await()
    }
