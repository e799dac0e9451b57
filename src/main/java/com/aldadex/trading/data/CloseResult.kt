/*
 * Holds outcome counts for a close request, plus a status and an optional message.
 */
package com.aldadex.trading.data

data class CloseResult(val requested: Int, val closed: Int, val marketClosed: Int, val stale: Int, val dataUnavailable: Int, val failed: Int, val alreadyClosed: Int, val status: String, val message: String?)
