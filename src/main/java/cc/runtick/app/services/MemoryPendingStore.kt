/*
 * Keeps pending events in a concurrent map that lives only as long as this object, so nothing
 * survives a process restart.
 */
package cc.runtick.app.services

import cc.runtick.app.core.PendingEvent
import java.util.concurrent.ConcurrentHashMap

class MemoryPendingStore : PendingStore {
    private val map = ConcurrentHashMap<String, PendingEvent>()

    override fun save(key: String, event: PendingEvent) {
        map[key] = event
    }

    override fun load(key: String): PendingEvent? = map[key]

    override fun delete(key: String) {
        map.remove(key)
    }

    /**
     * ConcurrentHashMap's two-argument remove checks and removes atomically, comparing the stored
     * event with equals.
     */
    override fun deleteIfUnchanged(key: String, event: PendingEvent) {
        map.remove(key, event)
    }

    override fun keysWithPrefix(prefix: String): List<String> = map.keys.filter { it.startsWith(prefix) }
}
