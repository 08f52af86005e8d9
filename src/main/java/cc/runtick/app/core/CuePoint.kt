/*
 * Serializable pairing of a stage number with its time value.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class CuePoint(
    val stage: Int,
    val at: Double,
)
