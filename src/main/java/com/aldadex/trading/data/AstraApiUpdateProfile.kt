/*
 * Adds an extension on AstraApi that sends the four profile fields as a JSON PATCH to
 * /api/auth/profile through request and parses the reply's nested user object with parseUser.
 */
package com.aldadex.trading.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun AstraApi.updateProfile(
    firstName: String,
    lastName: String,
    phone: String,
    address: String
): User = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("firstName", firstName)
        .put("lastName", lastName)
        .put("phone", phone)
        .put("address", address)
    val response = request(
        "PATCH",
        "/api/auth/profile",
        body.toString()
    )
    parseUser(response.getJSONObject("user"))
}
