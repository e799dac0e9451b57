/*
 * Posts a MARKET_TICK action for one symbol to the account's trading endpoint and returns the
 * parsed account, or null when the response has none.
 */
package com.aldadex.trading.data

import org.json.JSONObject

internal suspend fun AstraApi.syncMarketAccount(symbol: String, accountId: String): Account? {
    val body = JSONObject().put("action", "MARKET_TICK").put("symbol", symbol)
    val account = request("POST", "/api/accounts/$accountId/trading", body.toString()).optJSONObject("account")
    return account?.let { parseAccount(it) }
}
