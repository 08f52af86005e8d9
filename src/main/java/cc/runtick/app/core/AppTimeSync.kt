/*
 * Selects HTTP or NTP clock synchronisation and exposes the selected source's latest mapping,
 * sample target and progress. HTTP synchronize runs under a mutex, reusing the stored mapping
 * while it is fresh and not stale, and forwards client state to the caller's progress callback.
 * invalidate marks the mapping stale and bumps a generation so running requests are discarded.
 */
package cc.runtick.app.core

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object AppTimeSync {
    enum class Source {
        SUNING_HTTP,
        NTP,
    }

    var source: Source = Source.SUNING_HTTP

    private val client = SuningTimeClient()
    private val mutex = Mutex()
    private val state = MutableStateFlow(0 to "准备 HTTP 校时")
    /**
     * Bumped by invalidate; a request whose starting value no longer matches ends with an error
     * instead of storing its mapping.
     */
    private val generation = AtomicLong()
    @Volatile private var httpLatest: ClockMapping? = null
    @Volatile private var stale = false

    val latest: ClockMapping?
        get() = if (source == Source.NTP) NativeTimeSync.latest else httpLatest

    /**
     * NTP progress always counts to 8; HTTP uses the client's configured valid-sample count.
     */
    val target: Int
        get() = if (source == Source.NTP) 8 else client.config.validSamples

    val latestRTT: Double?
        get() = client.latestRTT

    val averageRTT: Double?
        get() = client.averageRTT

    val detail: String
        get() = state.value.second

    fun invalidate() {
        stale = true
        generation.incrementAndGet()
        NativeTimeSync.invalidate()
    }

    suspend fun synchronize(progress: (Int) -> Unit = {}): ClockMapping = coroutineScope {
        if (source == Source.NTP) return@coroutineScope NativeTimeSync.synchronize(progress)
        // UNDISPATCHED starts collecting right away, so the current state reaches progress before
        // the lock is awaited.
        val forwarder = launch(start = CoroutineStart.UNDISPATCHED) {
            state.collect { progress(it.first) }
        }
        try {
            val result = mutex.withLock {
                httpLatest?.takeIf { it.fresh && !stale }?.let { mapping ->
                    return@withLock mapping
                }
                val startedGeneration = generation.get()
                try {
                    val mapping = client.synchronize { current, detail -> state.value = current to detail }
                    // Discard the result if the clock was invalidated while the request was running
                    if (startedGeneration != generation.get()) error("网络环境已变化，请重新校时")
                    httpLatest = mapping
                    stale = false
                    mapping
                } catch (failure: Exception) {
                    state.value = state.value.first to ("苏宁 HTTP 校时失败：${failure.message}")
                    throw failure
                }
            }
            // Ends progress at the mapping's sample count, including when a cached mapping is
            // returned.
            progress(result.validSamples)
            result
        } finally {
            // StateFlow collection never completes, so without this cancel coroutineScope would
            // never return.
            forwarder.cancel()
        }
    }
}
