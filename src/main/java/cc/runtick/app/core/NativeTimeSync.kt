/*
 * Caches the latest ClockMapping from NtpClient and reuses it while it is fresh. configure swaps
 * the client and forces a new query on the next synchronize, and invalidate also forces a new
 * query. Because synchronize and configure both hold the mutex, a client swap waits for any sync
 * that is already running.
 */
package cc.runtick.app.core

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object NativeTimeSync {
    @Volatile
    var latest: ClockMapping? = null
        private set

    @Volatile
    private var needsRefresh = false

    private var client = NtpClient()
    private val mutex = Mutex()

    suspend fun synchronize(progress: (Int) -> Unit = {}): ClockMapping = mutex.withLock {
        val cached = latest
        if (cached != null && cached.fresh && !needsRefresh) {
            return cached
        }
        val result = client.synchronize(progress)
        latest = result
        needsRefresh = false
        result
    }

    suspend fun configure(config: NtpConfig) = mutex.withLock {
        client = NtpClient(config)
        needsRefresh = true
    }

    fun invalidate() {
        needsRefresh = true
    }
}
