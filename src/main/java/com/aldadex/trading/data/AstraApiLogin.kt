/*
 * Posts email and password to the login endpoint and builds a user from the response's "user"
 * object.
 */
package com.aldadex.trading.data

import org.json.JSONObject

internal suspend fun AstraApi.loginUser(email: String, password: String): User {
    val body = JSONObject().put("email", email).put("password", password)
    val response = request("POST", "/api/auth/login", body.toString())
    return parseUser(response.getJSONObject("user"))
}
