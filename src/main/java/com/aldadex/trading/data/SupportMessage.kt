/*
 * Immutable value for one support conversation message; createdAt may be null.
 */
package com.aldadex.trading.data

data class SupportMessage(
    val id: String,
    val senderType: String,
    val message: String,
    val createdAt: String?,
)
