/*
 * Stores pending events as JSON strings in a private SharedPreferences file, one entry per
 * caller-chosen key.
 */
package cc.runtick.app.services

import android.content.Context

import cc.runtick.app.core.PendingEvent
import cc.runtick.app.core.appJson

class SharedPreferencesPendingStore(context: Context) : PendingStore {
    private val prefs = context.getSharedPreferences("runtick.pending", Context.MODE_PRIVATE)

    override fun save(key: String, event: PendingEvent) {
        // apply() commits asynchronously, but load sees the in-memory value at once.
        prefs.edit().putString(key, appJson.encodeToString(PendingEvent.serializer(), event)).apply()
    }

    override fun load(key: String): PendingEvent? {
        // A missing key yields null, the same as an undecodable one.
        val raw = prefs.getString(key, null) ?: return null
        return try {
            appJson.decodeFromString(PendingEvent.serializer(), raw)
        } catch (_: Throwable) {
            // 损坏 blob 不影响下一条 pending。
            null
        }
    }

    override fun delete(key: String) {
        prefs.edit().remove(key).apply()
    }

    /**
     * Scans every stored key; an empty prefix returns all of them.
     */
    override fun keysWithPrefix(prefix: String): List<String> =
        prefs.all.keys.filter { it.startsWith(prefix) }
}
