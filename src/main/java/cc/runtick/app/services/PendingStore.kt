/*
 * Keyed storage for pending upload events with prefix lookup and a conditional delete.
 */
package cc.runtick.app.services

import cc.runtick.app.core.PendingEvent

// 待上传事件的存储。
interface PendingStore {
    fun save(key: String, event: PendingEvent)
    fun load(key: String): PendingEvent?
    fun delete(key: String)

    // 仅当存储里仍是调用方读到的同一条事件时才删除。
    fun deleteIfUnchanged(key: String, event: PendingEvent) {
        // Compares with equals, so a newer but equal event is also deleted.
        if (load(key) == event) delete(key)
    }

    fun keysWithPrefix(prefix: String): List<String>
}
