/*
 * Reduces several clock samples to a single offset mapping and rejects the result when its
 * combined error bound exceeds 25 ms.
 */
package cc.runtick.app.core

import kotlin.math.abs

object NtpQuality {
    fun select(samples: List<ClockSample>, driftPpm: Double = 50.0): ClockMapping {
        // Keep the samples with the lowest round-trip delay
        val accepted = samples.sortedBy { (it.receivedAt - it.sentAt) - (it.serverSentAt - it.serverReceivedAt) }
            .take(maxOf(3, samples.size / 2))
        // Each offset is ((T2-T1)+(T3-T4))/2. Index size/2 picks the upper middle for even counts,
        // and an empty list fails here.
        val median = accepted.map { ((it.serverReceivedAt - it.sentAt) + (it.serverSentAt - it.receivedAt)) / 2.0 }.sorted()
            .let { it[it.size / 2] }
        val rtt = accepted.map { (it.receivedAt - it.sentAt) - (it.serverSentAt - it.serverReceivedAt) }.average()
        val dispersion = accepted.maxOf { abs(((it.serverReceivedAt - it.sentAt + (it.serverSentAt - it.receivedAt)) / 2.0) - median) }
        val elapsed = samples.maxOf { it.receivedAt } - samples.minOf { it.sentAt }
        // At the default 50 ppm, samples spanning 10,000 ms add 0.5 ms.
        val driftMs = maxOf(0.0, elapsed) * driftPpm / 1_000_000.0
        val rootDistance = accepted.maxOf { it.rootDistanceMs }
        // A fixed 2 ms margin is added on top of drift, half the mean RTT, the worst root distance
        // and the spread.
        val uncertainty = driftMs + rtt / 2.0 + rootDistance + dispersion + 2.0
        require(!uncertainty.isInfinite() && !uncertainty.isNaN() && uncertainty <= 25.0) {
            "NTP quality rejected"
        }
        return ClockMapping(median, uncertainty, rtt, MonotonicClock.now())
    }
}
