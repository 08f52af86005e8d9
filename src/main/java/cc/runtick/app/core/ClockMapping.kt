/*
 * Converts local time to UTC through a monotonic/UTC reference pair scaled by frequencyScale, or
 * else by adding a plain offset. average builds the offset and uncertainty from exchange samples
 * and throws ClientError on unusable data. Freshness then widens the uncertainty with age at
 * driftPpm.
 */
package cc.runtick.app.core

import kotlin.math.abs

data class ClockMapping(
    val offsetMs: Double,
    val uncertaintyMs: Double,
    val avgRttMs: Double,
    val sampledAtMs: Double,
    val server: String = "HTTP",
    val validSamples: Int = 0,
    val driftPpm: Double = 50.0,
    val maximumAgeMs: Double = 120_000.0,
    val maximumUncertaintyMs: Double = 25.0,
    val frequencyScale: Double = 1.0,
    val referenceMono: Long? = null,
    val referenceUTC: Double? = null,
) {
    val syncSource: String get() = if (server == "HTTP" || server == "f.m.suning.com") "HTTP" else "NTP"

    fun utcAt(localMs: Double): Double {
        return if (referenceMono != null && referenceUTC != null) {
            // Nanoseconds elapsed since referenceMono become milliseconds and are then scaled;
            // 2,000,000 ns at scale 1.0 adds 2 ms.
            referenceUTC + (MonotonicClock.nanosAt(localMs) - referenceMono).toDouble() / 1_000_000 * frequencyScale
        } else {
            localMs + offsetMs
        }
    }

    val ageMs: Double get() = (MonotonicClock.now() - sampledAtMs).coerceAtLeast(0.0)
    /**
     * At 50 ppm, 100,000 ms of age adds 5 ms, so an uncertainty of 5 ms becomes 10 ms.
     */
    val estimatedUncertaintyMs: Double get() = uncertaintyMs + ageMs * driftPpm / 1_000_000.0
    /**
     * With the defaults, a 5 ms mapping needs 400,000 ms to pass 25 ms, so the 120,000 ms age
     * limit expires it first.
     */
    val fresh: Boolean get() = ageMs <= maximumAgeMs && estimatedUncertaintyMs <= maximumUncertaintyMs

    companion object {
        // NTP-style round trip and offset per sample, averaged; uncertainty is half the RTT plus the largest spread.
        fun average(samples: List<ClockSample>): ClockMapping {
            if (samples.isEmpty()) throw ClientError(0, null, "网络延迟或波动过高，请重试校时")
            val rtts = samples.map { it.receivedAt - it.sentAt - (it.serverSentAt - it.serverReceivedAt) }
            val offsets = samples.map { ((it.serverReceivedAt - it.sentAt) + (it.serverSentAt - it.receivedAt)) / 2.0 }
            val avgRtt = rtts.sum() / rtts.size
            val offset = offsets.sum() / offsets.size
            // The extra 1 ms keeps the width positive even for zero RTT and identical offsets.
            val offsetWidth = avgRtt / 2 + (offsets.maxOf { abs(it - offset) }) + 1.0
            return if (!offset.isFinite() || !offsetWidth.isFinite() || offsetWidth > 250.0 || rtts.any { it < 0.0 }) {
                throw ClientError(0, null, "网络延迟或波动过高，请重试校时")
            } else {
                ClockMapping(offset, offsetWidth, avgRtt, MonotonicClock.now())
            }
        }
    }
}
