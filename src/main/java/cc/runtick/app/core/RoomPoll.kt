/*
 * Serializable poll payload carrying member states, readiness, starter stage delays and an
 * optional race, null when absent.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class RoomPoll(
    val members: List<MemberState>,
    val ready: Boolean,
    val starterSettings: List<StageDelay>,
    val race: Race? = null,
)
