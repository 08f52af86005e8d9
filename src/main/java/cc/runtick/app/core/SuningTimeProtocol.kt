/*
 * Turns replies from an HTTP time service into a clock mapping. retryDelayMs sizes the back-off
 * after a throttled reply, and timestamp checks one response body and pulls out its millisecond
 * time. select then merges many round-trip samples into one offset with an error budget, anchored
 * to the monotonic clock.
 */
package cc.runtick.app.core

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.Serializable

object SuningTimeProtocol {
    /**
     * Any status other than 429 or 503 yields null, so no retry delay is offered.
     */
    fun retryDelayMs(status: Int, retryAfter: String?, nowMs: Long = System.currentTimeMillis()): Double? {
        if (status != 429 && status != 503) return null
        // A numeric Retry-After counts seconds: "5" gives 5000 ms, and "0" gives the 1000 ms
        // floor.
        retryAfter?.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 }?.let {
            return (it.coerceAtMost(31_536_000.0) * 1000).coerceAtLeast(1_000.0)
        }
        retryAfter?.let {
            // A fresh formatter is built on each call because SimpleDateFormat holds mutable
            // state; an unparseable date falls through to the fixed 60000 ms default.
            val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT")
            }
            runCatching { formatter.parse(it)?.time }.getOrNull()?.let { return (it - nowMs).toDouble().coerceAtLeast(1_000.0) }
        }
        return 60_000.0
    }
    fun timestamp(data: String, status: Int, age: String? = null): Double {
        // A non-null age header must parse to exactly zero, which rejects cached replies.
        require(status == 200 && data.length <= 16_384 && (age == null || age.toDoubleOrNull() == 0.0)) { "苏宁时间响应无效或被缓存" }
        val value = appJson.decodeFromString<Response>(data)
        require(value.api == "time" && value.code == "1" && value.currentTime in 946_684_800_000L..<4_102_444_800_001) { "苏宁时间响应无效" }
        return value.currentTime.toDouble()
    }
    fun select(samples: List<HTTPTimeSample>, config: SuningTimeConfig): ClockMapping {
        require(samples.size >= config.validSamples && samples.all { it.rtt.isFinite() && it.rtt >= 0 && it.rtt <= config.maxRttMs && it.offset.isFinite() }) { "HTTP 有效样本不足" }
        require(samples.maxOf { it.offset } - samples.minOf { it.offset } <= config.maxSpreadMs) { "HTTP 时间偏移不稳定，请重试" }
        // Keeps the lowest-RTT half, but at least three samples. With validSamples 8, four are
        // kept, and offsets [10,12,15,20] pick index 2, giving 15.
        val fastest = samples.sortedBy { it.rtt }.take((config.validSamples / 2).coerceAtLeast(3))
        val offset = fastest.map { it.offset }.sorted()[fastest.size / 2]
        val dispersion = fastest.maxOf { kotlin.math.abs(it.offset - offset) }
        // Half the worst round trip, the offset spread, a fixed margin and 50 ppm drift over the sampling window
        val uncertainty = fastest.maxOf { it.rtt } / 2 + dispersion + 25 + maxOf(0.0, samples.maxOf { it.received } - samples.minOf { it.sent }) * 50 / 1_000_000
        require(uncertainty <= config.maximumUncertaintyMs) { "HTTP 校时超出估计不确定度预算" }
        // now is read once, so the monotonic anchor and the wall time now + offset come from
        // the same instant.
        val now = MonotonicClock.now()
        return ClockMapping(offset, uncertainty, fastest.map { it.rtt }.average(), now, "f.m.suning.com", samples.size, 0.0, config.maximumAgeMs, config.maximumUncertaintyMs, 1.0, MonotonicClock.nanosAt(now), now + offset)
    }

    @Serializable
    private data class Response(val api: String, val code: String, val currentTime: Long)
}
