/*
 * User profile needing only id and email; names and role default to empty strings, contact fields
 * to null.
 */
package com.aldadex.trading.data

data class User(
    val id: String,
    val email: String,
    val firstName: String = "",
    val lastName: String = "",
    val role: String = "",
    val country: String? = null,
    val phone: String? = null,
    val address: String? = null,
)
