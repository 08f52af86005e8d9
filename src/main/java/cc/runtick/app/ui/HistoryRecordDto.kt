/*
 * Holds one serializable history entry pairing a race and athlete with distance, timing and
 * optional personal-best or reaction details.
 */
package cc.runtick.app.ui

import kotlinx.serialization.Serializable

/**
 * When decoding, absent isPb and the three nullable fields are optional and take their declared
 * defaults.
 */
@Serializable
data class HistoryRecordDto(
    val raceId: String,
    val athleteId: Long,
    val recorderId: Long,
    val distance: Int,
    val elapsedMs: Double,
    val performedAt: Double,
    val savedAt: Double,
    val isPb: Boolean = false,
    val pbImprovementMs: Double? = null,
    val reactionMs: Double? = null,
    val reactionStatus: String? = null,
)
