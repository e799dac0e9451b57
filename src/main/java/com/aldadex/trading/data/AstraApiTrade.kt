/*
 * Sends a trading payload under its non-blank operationId, or a new random UUID otherwise. The key
 * is written into the caller's payload and passed to request as well.
 */
package com.aldadex.trading.data

import java.util.UUID

import org.json.JSONObject

internal suspend fun AstraApi.tradeOperation(payload: JSONObject, accountId: String): JSONObject {
    val key = payload.optString("operationId").takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
    payload.put("operationId", key)
    return request("POST", "/api/accounts/$accountId/trading", payload.toString(), key)
}
