/*
 * Holds one payment entry; asset, network, hash and creation time may be null.
 */
package com.aldadex.trading.data

data class PaymentRecord(val id: String, val kind: String, val amount: Double, val status: String, val method: String, val asset: String?, val network: String?, val transactionHash: String?, val createdAt: String?)
