/*
 * Reports a failed call with its HTTP status, an optional API code and a message.
 */
package com.aldadex.trading.data

class ApiException(
    val httpCode: Int,
    val apiCode: String? = null,
    override val message: String
) : Exception(message)
