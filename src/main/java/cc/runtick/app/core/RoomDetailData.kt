/*
 * Serializable snapshot of a room, its owner's login, and members (empty when omitted).
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class RoomDetailData(
    val room: Room,
    val ownerLoginId: String,
    val members: List<MemberState> = emptyList(),
)
