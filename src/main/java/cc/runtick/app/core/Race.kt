/*
 * Holds one race's record, serializable with kotlinx.serialization, and decides through accepts
 * whether an incoming copy may overwrite the stored one, so older or regressing updates are
 * dropped.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class Race(
    val id: String,
    val status: String,
    val createdAt: Double,
    val startAt: Double? = null,
    val finishAt: Double? = null,
    val elapsedMs: Double? = null,
    val uncertaintyMs: Double? = null,
    val startUserId: Long,
    val finishUserId: Long,
    val starterSettings: List<StageDelay>? = null,
    val savedResult: SavedResult? = null,
    val reactionMs: Double? = null,
    val reactionStatus: String? = null,
    val cueTimeline: List<CuePoint>? = null,
    val discarded: Boolean = false,
) {
    /**
     * Only the status strings ready and running count as active; any other value is inactive.
     */
    val active: Boolean
        get() = status == "ready" || status == "running"

    /**
     * Whether [newer] may replace this race. It must not be older. For the same race it must not
     * turn an inactive race active again, nor lose the start time, the finish time or the saved
     * result (unless it is discarded).
     */
    fun accepts(newer: Race): Boolean {
        // Equal createdAt passes, so a copy of the same age can still replace.
        if (newer.createdAt < createdAt) return false
        // A different race that is not older wins without the field checks below.
        if (newer.id != id) return true
        // For example, a stored race with a start time rejects a copy whose startAt is null.
        return (active || !newer.active) &&
            (savedResult == null || newer.savedResult != null || newer.discarded) &&
            (startAt == null || newer.startAt != null) &&
            (finishAt == null || newer.finishAt != null)
    }
}
