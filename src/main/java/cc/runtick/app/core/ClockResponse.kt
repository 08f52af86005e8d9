/*
 * Serializable timestamps a server returns for one clock-sync exchange.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class ClockResponse(
    val clientSentAt: Double,
    val receivedAt: Double,
    val sentAt: Double,
    val processingMs: Double,
)
