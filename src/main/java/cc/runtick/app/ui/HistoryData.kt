/*
 * Serializable history page of athletes, distances, records and cursor fields.
 */
package cc.runtick.app.ui

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as empty or zero.
 */
@Serializable
data class HistoryData(
    val athletes: List<HistoryAthlete> = emptyList(),
    val athleteId: Long = 0,
    val distances: List<Int> = emptyList(),
    val records: List<HistoryRecordDto> = emptyList(),
    val hasMore: Boolean = false,
    val nextCursor: String? = null
)
