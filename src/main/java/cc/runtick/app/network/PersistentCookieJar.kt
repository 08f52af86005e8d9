/*
 * Keeps OkHttp cookies in memory and mirrors them into a preferences file so they survive
 * restarts. Each cookie is stored as its header text and parsed again against every request URL.
 * All reads and writes synchronize on the jar.
 */
package cc.runtick.app.network

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class PersistentCookieJar(context: Context?) : CookieJar {
    private val prefs = context?.getSharedPreferences("runtick.cookies", Context.MODE_PRIVATE)
    /**
     * Keys join name, domain and path with a pipe, so a new cookie with the same three values
     * replaces the old one.
     */
    private val cache = mutableMapOf<String, String>()

    init {
        synchronized(this) {
            // Preference values that are not strings are skipped.
            prefs?.all?.forEach { (name, value) ->
                if (value is String) cache[name] = value
            }
        }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = synchronized(this) {
        cookies.forEach { cookie -> cache["${cookie.name}|${cookie.domain}|${cookie.path}"] = cookie.toString() }
        persist()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(this) {
        // Entries that fail to parse for this URL, or whose domain, path or secure rules don't
        // match it, are left out but stay cached.
        cache.values.mapNotNull { runCatching { Cookie.parse(url, it) }.getOrNull() }
            .filter { it.matches(url) }
    }

    fun clear() {
        synchronized(this) {
            cache.clear()
            prefs?.edit()?.clear()?.apply()
        }
    }

    /**
     * The whole file is rewritten from the cache each time, so dropped keys never linger; callers
     * already hold the lock.
     */
    private fun persist() {
        prefs?.edit()?.let { editor ->
            editor.clear()
            cache.forEach { (key, value) -> editor.putString(key, value) }
            editor.apply()
        }
    }
}
