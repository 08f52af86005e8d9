/*
 * Holds one saved race result for an athlete and who recorded it, as kotlinx.serialization data.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

/**
 * The three nullable fields default to null, so input that omits them still decodes, while every
 * other field, isPb included, must be present.
 */
@Serializable
data class HistoryRecord(
    val raceId: String,
    val athleteId: Long,
    val recorderId: Long,
    val distance: Int,
    /** Elapsed time in ms. */
    val elapsedMs: Double,
    /** When the race was performed. */
    val performedAt: Double,
    /** When the record was saved. */
    val savedAt: Double,
    val isPb: Boolean,
    /** PB improvement vs previous best, ms. */
    val pbImprovementMs: Double? = null,
    /** Reaction ms. */
    val reactionMs: Double? = null,
    val reactionStatus: String? = null,
)
