/*
 * Runs the deposit and withdrawal requests concurrently and returns them as a (deposits,
 * withdrawals) pair.
 */
package com.aldadex.trading

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * If either request fails, the other is cancelled and the error is rethrown.
 */
internal suspend fun loadHistoryRecords(model: AppViewModel) = coroutineScope {
    val depositsRequest = async { loadHistoryDeposits(model) }
    val withdrawalsRequest = async { loadHistoryWithdrawals(model) }
    depositsRequest.await() to withdrawalsRequest.await()
}
