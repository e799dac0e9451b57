package com.aldadex.trading.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Cookies the server sets replace stored ones of the same name, domain and path; expired ones are dropped.
 */
class SecureCookieJar(private val store: SecureSessionStore) : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val now = System.currentTimeMillis()
        val kept = store.cookies().filterNot { old ->
            cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path }
        }
        store.save(kept + cookies.filter { it.expiresAt > now })
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = store.cookies().filter { it.matches(url) }
}
