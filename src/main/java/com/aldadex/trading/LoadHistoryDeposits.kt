/*
 * Fetches the deposit history through the view model's API client.
 */
package com.aldadex.trading

internal suspend fun loadHistoryDeposits(model: AppViewModel) = model.api.deposits()
