/*
 * Fetches the active signal; any exception from the call yields null instead.
 */
package com.aldadex.trading

internal suspend fun loadSignalActive(model: AppViewModel) =
    runCatching { model.api.activeSignal() }.getOrNull()
