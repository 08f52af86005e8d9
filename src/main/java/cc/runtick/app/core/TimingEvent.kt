/*
 * Serializable timing event with a kind, a time and its uncertainty in milliseconds; the device,
 * session and clock-sync fields are optional and default to null.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class TimingEvent(
    val kind: String,
    val at: Double,
    val uncertaintyMs: Double,
    val monoNanos: String? = null,
    val deviceId: String? = null,
    val sessionId: String? = null,
    val syncServer: String? = null,
    val syncRttMs: Double? = null,
    val syncAgeMs: Double? = null,
    val syncOffsetMs: Double? = null,
    val syncSource: String? = null,
)
