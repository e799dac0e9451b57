/*
 * Posts a withdrawal with account, amount, payment method and a trimmed destination, then parses
 * the response's "withdrawal" object as a payment record tagged WITHDRAWAL.
 */
package com.aldadex.trading.data

import org.json.JSONObject

internal suspend fun AstraApi.createWithdrawalRecord(
    accountId: String,
    amount: Double,
    paymentMethodId: String,
    destination: String
): PaymentRecord {
    val body = JSONObject()
        .put("accountId", accountId)
        .put("amount", amount)
        .put("paymentMethodId", paymentMethodId)
        .put("destination", destination.trim())
    return parsePayment(request("POST", "/api/withdrawals", body.toString()).getJSONObject("withdrawal"), "WITHDRAWAL")
}
