package com.aldadex.trading.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun String.toRequestBodyJson(): RequestBody =
    toRequestBody("application/json; charset=utf-8".toMediaType())

/**
 * optDouble alone yields NaN for a missing or JSON-null field; this returns null for both instead.
 */
internal fun JSONObject.optNullableDouble(name: String): Double? =
    if (has(name) && !isNull(name)) optDouble(name) else null
