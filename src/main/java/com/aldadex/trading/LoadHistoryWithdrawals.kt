/*
 * Fetches the withdrawal history from the view model's API; failures reach the caller.
 */
package com.aldadex.trading

internal suspend fun loadHistoryWithdrawals(model: AppViewModel) = model.api.withdrawals()
