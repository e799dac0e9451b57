/*
 * Persists OkHttp cookies as one JSON array string under a single key in private shared
 * preferences and rebuilds Cookie objects from it on read. Each cookie is stored field by field,
 * so the host-only, secure and httpOnly flags can be restored. Expired entries are filtered out on
 * every read, and all three methods are synchronized on the store instance.
 */
package com.aldadex.trading.data

import android.content.Context
import okhttp3.Cookie
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the session cookies in app-private storage, so a restart can restore the session.
 */
class SecureSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("secure_session", Context.MODE_PRIVATE)

    @Synchronized
    fun cookies(): List<Cookie> {
        // A missing key reads as "[]", and stored text that does not parse as a JSON array falls
        // back to an empty list instead of throwing.
        val array = runCatching { JSONArray(prefs.getString("cookies", "[]")) }.getOrElse { JSONArray() }
        val now = System.currentTimeMillis()
        return (0 until array.length()).map { array.getJSONObject(it) }.map { json ->
            Cookie.Builder()
                .name(json.getString("name"))
                .value(json.getString("value"))
                .expiresAt(json.getLong("expiresAt"))
                .path(json.getString("path"))
                .apply {
                    // Restores the host-only flag: hostOnlyDomain makes the cookie match only that
                    // exact host, while domain also lets it match subdomains.
                    if (json.getBoolean("hostOnly")) hostOnlyDomain(json.getString("domain")) else domain(json.getString("domain"))
                    if (json.getBoolean("secure")) secure()
                    if (json.getBoolean("httpOnly")) httpOnly()
                }
                .build()
        }.filter { it.expiresAt > now }
    }

    @Synchronized
    fun save(cookies: List<Cookie>) {
        val array = JSONArray()
        cookies.forEach {
            array.put(
                JSONObject()
                    .put("name", it.name)
                    .put("value", it.value)
                    .put("expiresAt", it.expiresAt)
                    .put("domain", it.domain)
                    .put("path", it.path)
                    .put("hostOnly", it.hostOnly)
                    .put("secure", it.secure)
                    .put("httpOnly", it.httpOnly),
            )
        }
        // commit writes synchronously, so the new list is stored before save returns.
        prefs.edit().putString("cookies", array.toString()).commit()
    }

    @Synchronized
    fun clear() {
        prefs.edit().remove("cookies").commit()
    }
}
