package com.aldadex.trading.data

/**
 * A payment method as offered to the user; optional details are null when the server leaves them blank.
 */
data class PublicPaymentMethod(
    val id: String,
    val name: String,
    val code: String,
    val asset: String?,
    val network: String?,
    val walletAddress: String?,
    val supportedCurrencies: List<String>,
    val minAmount: Double?,
    val maxAmount: Double?,
    val feeType: String,
    val fixedFee: Double,
    val percentageFee: Double,
    val instructions: String?,
    val confirmationText: String?,
)
