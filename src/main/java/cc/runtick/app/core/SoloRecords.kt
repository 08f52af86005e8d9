/*
 * Pairs one page of solo records with whether more records follow.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class SoloRecords(
    val records: List<SoloRecord> = emptyList(),
    val hasMore: Boolean = false,
)
