/*
 * Posts a deposit for an account, amount and payment method, then parses the response's "deposit"
 * object as a payment record tagged DEPOSIT.
 */
package com.aldadex.trading.data

import org.json.JSONObject

internal suspend fun AstraApi.createDepositRecord(
    accountId: String,
    amount: Double,
    paymentMethodId: String,
    transactionHash: String?
): PaymentRecord {
    val body = JSONObject()
        .put("accountId", accountId)
        .put("amount", amount)
        .put("paymentMethodId", paymentMethodId)
    // A null, empty or whitespace-only hash is left out of the body, and any other hash is sent
    // trimmed.
    if (!transactionHash.isNullOrBlank()) {
        body.put("transactionHash", transactionHash.trim())
    }
    return parsePayment(request("POST", "/api/deposits", body.toString()).getJSONObject("deposit"), "DEPOSIT")
}
