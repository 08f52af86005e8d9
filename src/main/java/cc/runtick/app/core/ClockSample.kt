/*
 * Holds the four timestamps of one round trip, with an optional root distance that defaults to
 * zero.
 */
package cc.runtick.app.core

data class ClockSample(
    val sentAt: Double,
    val receivedAt: Double,
    val serverReceivedAt: Double,
    val serverSentAt: Double,
    val rootDistanceMs: Double = 0.0,
)
